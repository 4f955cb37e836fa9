// Stand-in for Forge's early display (not Forge's code): written from the methods that
// DeltaEarlyWindow defines, so the project builds and runs without Forge.
package net.minecraftforge.fml.loading;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * An early loading window, found through java.util.ServiceLoader and picked by its name().
 */
public interface ImmediateWindowProvider {
    String name();
    Runnable initialize(String[] arguments);
    void updateFramebufferSize(IntConsumer width, IntConsumer height);
    long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor);
    boolean positionWindow(Optional<Object> monitor, IntConsumer x, IntConsumer y, IntConsumer width, IntConsumer height);
    <T> Supplier<T> loadingOverlay(Supplier<?> mc, Supplier<?> resourceManager, Consumer<Optional<Throwable>> handler, boolean async);
    void updateModuleReads(ModuleLayer layer);
    void periodicTick();
    String getGLVersion();
}
