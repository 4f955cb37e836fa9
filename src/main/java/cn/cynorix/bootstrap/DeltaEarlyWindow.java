/*
 * Acts as Forge's immediate window provider by wrapping a DisplayWindow and passing every call
 * through to it. initialize() also waits for the window's setup to finish. It then reaches into
 * the window's private fields to replace its render elements with a single DeltaEarlyArt element.
 * Each wait has a timeout, and any failure aborts startup with an IllegalStateException.
 */
package cn.cynorix.bootstrap;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import net.minecraftforge.fml.earlydisplay.DisplayWindow;
import net.minecraftforge.fml.earlydisplay.RenderElement;
import net.minecraftforge.fml.loading.ImmediateWindowProvider;

public final class DeltaEarlyWindow implements ImmediateWindowProvider {
    /**
     * Every provider call delegates to this one window, and field() reads its private state.
     */
    private final DisplayWindow window = new DisplayWindow();

    public String name() { return "deltaearlywindow"; }

    public Runnable initialize(String[] arguments) {
        Runnable frame = window.initialize(arguments);
        try {
            Future<?> initialization = (Future<?>)field("initializationFuture");
            // Waits up to 30 seconds for the window's own setup before its fields are used; a
            // timeout throws and is wrapped below.
            initialization.get(30, TimeUnit.SECONDS);
            ScheduledExecutorService scheduler = (ScheduledExecutorService)field("renderScheduler");
            // Swap the default render elements on Forge's render thread.
            Future<?> installation = scheduler.submit(() -> {
                try {
                    List<RenderElement> elements = (List<RenderElement>)field("elements");
                    DeltaEarlyArt art = new DeltaEarlyArt();
                    // Clearing first leaves the art as the only element, so Forge's default
                    // elements no longer draw.
                    elements.clear();
                    elements.add(art.element());
                    System.out.println("[delta-bootstrap] branded early loading installed");
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot install Delta loading artwork", e);
                }
            });
            // Blocks for up to 10 seconds until the swap has run, so the frame runnable is
            // returned only after the artwork is installed. An exception inside the task surfaces
            // here wrapped in an ExecutionException.
            installation.get(10, TimeUnit.SECONDS);
            return frame;
        } catch (Exception e) {
            throw new IllegalStateException("Delta early window initialization failed", e);
        }
    }

    /**
     * Reads a private field of the wrapped window by name; an unknown name throws
     * NoSuchFieldException.
     */
    private Object field(String name) throws ReflectiveOperationException {
        Field field = DisplayWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(window);
    }

    public void updateFramebufferSize(IntConsumer width, IntConsumer height) { window.updateFramebufferSize(width, height); }
    public long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        return window.setupMinecraftWindow(width, height, title, monitor);
    }
    public boolean positionWindow(Optional<Object> monitor, IntConsumer x, IntConsumer y, IntConsumer width, IntConsumer height) {
        return window.positionWindow(monitor, x, y, width, height);
    }
    public <T> Supplier<T> loadingOverlay(Supplier<?> mc, Supplier<?> resourceManager, Consumer<Optional<Throwable>> handler, boolean async) {
        return window.loadingOverlay(mc, resourceManager, handler, async);
    }
    public void updateModuleReads(ModuleLayer layer) { window.updateModuleReads(layer); }
    public void periodicTick() { window.periodicTick(); }
    public String getGLVersion() { return window.getGLVersion(); }
}
