// Stand-in for Forge's early display (not Forge's code): written from the project's calls, so the
// project builds and runs without Forge.
package net.minecraftforge.fml.earlydisplay;

/**
 * One part of the early window's frame. The initializer is asked once, on the first frame, and its
 * renderer is then called every frame.
 */
public class RenderElement {
    private final Initializer initializer;
    private Renderer renderer;

    public RenderElement(Initializer initializer) { this.initializer = initializer; }

    void render(int framebuffer, DisplayContext context, int frame) {
        if (renderer == null) renderer = initializer.get(context);
        renderer.accept(framebuffer, context, frame);
    }

    public interface Initializer { Renderer get(DisplayContext context); }

    /** Draws into the bound framebuffer; frame counts the frames the window has drawn. */
    public interface Renderer { void accept(int framebuffer, DisplayContext context, int frame); }

    /** The window's size in scaled units. The stand-in draws at scale 1. */
    public record DisplayContext(int scaledWidth, int scaledHeight) {}
}
