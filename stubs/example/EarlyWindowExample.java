// Example host (not Forge's code, left out of the jar): does Forge's part in loading an early
// window, so the project can be tried without the game. Arguments go to the window
// (--width N --height N); -Ddelta.early.capture=FILE saves the second frame.
package example;

import java.util.ServiceLoader;

import net.minecraftforge.fml.loading.ImmediateWindowProvider;

public final class EarlyWindowExample {
    /** Finds the early window provider named name through java.util.ServiceLoader, as Forge does. */
    public static ImmediateWindowProvider provider(String name) {
        return ServiceLoader.load(ImmediateWindowProvider.class).stream().map(ServiceLoader.Provider::get)
                .filter(provider -> provider.name().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No early window provider named " + name));
    }

    public static void main(String[] args) throws InterruptedException {
        ImmediateWindowProvider provider = provider("deltaearlywindow");
        Runnable tick = provider.initialize(args);
        // Ticks for three seconds, then hands over to the game as it would.
        for (int i = 0; i < 60; i++) {
            tick.run();
            Thread.sleep(50);
        }
        System.out.println("GL version: " + provider.getGLVersion());
        int[] size = new int[2];
        provider.updateFramebufferSize(width -> size[0] = width, height -> size[1] = height);
        System.out.println("Framebuffer size: " + size[0] + "x" + size[1]);
        long handle = provider.setupMinecraftWindow(() -> size[0], () -> size[1], () -> "Example game", () -> 0L);
        System.out.println("Game window handle: " + handle);
    }
}
