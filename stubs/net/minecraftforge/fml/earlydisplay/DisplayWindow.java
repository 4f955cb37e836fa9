// Stand-in for Forge's early display (not Forge's code): written from the project's calls and from
// what its comments say of Forge, so the project builds and runs without Forge. It opens a real
// GLFW window with an OpenGL 3.2 core context and draws its elements on a render thread.
package net.minecraftforge.fml.earlydisplay;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL32C.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

public class DisplayWindow {
    private Future<?> initializationFuture;
    private ScheduledExecutorService renderScheduler;
    private final List<RenderElement> elements = new ArrayList<>();
    private long window;
    private int width;
    private int height;
    private int framebuffer;
    private int frame;
    private String glVersion;

    /**
     * Opens the window (--width and --height among the arguments, else 854x480), then draws a frame
     * every 50 ms on the render thread. The returned Runnable is the periodic tick.
     */
    public Runnable initialize(String[] arguments) {
        int[] size = {854, 480};
        for (int i = 0; i + 1 < arguments.length; i++) {
            if (arguments[i].equals("--width")) size[0] = Integer.parseInt(arguments[i + 1]);
            if (arguments[i].equals("--height")) size[1] = Integer.parseInt(arguments[i + 1]);
        }
        GLFWErrorCallback.createPrint(System.err).set();
        if (!glfwInit()) throw new IllegalStateException("GLFW cannot start");
        glfwDefaultWindowHints();
        // The art's shaders are #version 150, which needs a 3.2 core, forward-compatible context.
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        window = glfwCreateWindow(size[0], size[1], "Loading", 0, 0);
        if (window == 0) throw new IllegalStateException("GLFW cannot open the window");
        updateFramebufferSize(w -> width = w, h -> height = h);
        renderScheduler = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "early-display"));
        initializationFuture = renderScheduler.submit(() -> {
            glfwMakeContextCurrent(window);
            GL.createCapabilities();
            glVersion = glGetString(GL_VERSION);
            // Elements draw into an offscreen framebuffer of the window's size.
            framebuffer = glGenFramebuffers();
            int colour = glGenRenderbuffers();
            glBindRenderbuffer(GL_RENDERBUFFER, colour);
            glRenderbufferStorage(GL_RENDERBUFFER, GL_RGBA8, width, height);
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
            glFramebufferRenderbuffer(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_RENDERBUFFER, colour);
        });
        renderScheduler.scheduleWithFixedDelay(this::renderFrame, 50, 50, TimeUnit.MILLISECONDS);
        return this::periodicTick;
    }

    private void renderFrame() {
        try {
            glBindFramebuffer(GL_FRAMEBUFFER, framebuffer);
            glViewport(0, 0, width, height);
            glClearColor(0, 0, 0, 1);
            glClear(GL_COLOR_BUFFER_BIT);
            RenderElement.DisplayContext context = new RenderElement.DisplayContext(width, height);
            for (RenderElement element : elements) element.render(framebuffer, context, frame);
            frame++;
            // Presents the framebuffer to the window with the source Y range flipped.
            glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0);
            glBlitFramebuffer(0, height, width, 0, 0, 0, width, height, GL_COLOR_BUFFER_BIT, GL_NEAREST);
            glfwSwapBuffers(window);
        } catch (RuntimeException e) {
            // A failed frame stops the frame loop, so it is reported here.
            e.printStackTrace();
            throw e;
        }
    }

    public void periodicTick() { glfwPollEvents(); }

    public void updateFramebufferSize(IntConsumer width, IntConsumer height) {
        int[] w = new int[1], h = new int[1];
        glfwGetFramebufferSize(window, w, h);
        width.accept(w[0]);
        height.accept(h[0]);
    }

    public boolean positionWindow(Optional<Object> monitor, IntConsumer x, IntConsumer y, IntConsumer width, IntConsumer height) {
        int[] a = new int[1], b = new int[1];
        glfwGetWindowPos(window, a, b);
        x.accept(a[0]);
        y.accept(b[0]);
        glfwGetWindowSize(window, a, b);
        width.accept(a[0]);
        height.accept(b[0]);
        return true;
    }

    /** Stops the render thread and hands the window and its context to the calling thread. */
    public long setupMinecraftWindow(IntSupplier width, IntSupplier height, Supplier<String> title, LongSupplier monitor) {
        // Shutting down inside the task cancels the frame loop before the context is released.
        renderScheduler.execute(() -> {
            renderScheduler.shutdown();
            glfwMakeContextCurrent(0);
        });
        try {
            if (!renderScheduler.awaitTermination(10, TimeUnit.SECONDS)) throw new IllegalStateException("Render thread did not stop");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        glfwSetWindowSize(window, width.getAsInt(), height.getAsInt());
        glfwSetWindowTitle(window, title.get());
        return window;
    }

    public String getGLVersion() { return glVersion; }

    /** The game's loading overlay does not exist here. */
    public <T> Supplier<T> loadingOverlay(Supplier<?> mc, Supplier<?> resourceManager, Consumer<Optional<Throwable>> handler, boolean async) {
        return () -> null;
    }

    /** The game's module layer does not exist here. */
    public void updateModuleReads(ModuleLayer layer) {}
}
