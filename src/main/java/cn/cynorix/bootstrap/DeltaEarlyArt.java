/*
 * Draws a full-screen branded loading image for Forge's early display window, with a small
 * spinning ring near one corner. element() wraps this object in a RenderElement through reflective
 * proxies, so that each frame Forge calls render(). The first render call builds the GL program,
 * vertex array and texture through init(), and every call saves and restores the GL state it
 * changes. On the second rendered frame, the framebuffer is written to a PNG if the
 * delta.early.capture system property names a path.
 */
package cn.cynorix.bootstrap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import net.minecraftforge.fml.earlydisplay.RenderElement;

import org.lwjgl.opengl.GL33C;

public final class DeltaEarlyArt {
    /**
     * Zero until init() runs; render() tests it to create the GL objects on the first frame rather
     * than at construction.
     */
    private int program;
    private int vao;
    private int texture;
    /**
     * Counts render calls so that the diagnostic capture runs on the second frame.
     */
    private int renderedFrames;
    /**
     * Start time in nanoseconds for the shader's time uniform.
     */
    private final long started = System.nanoTime();

    public RenderElement element() {
        try {
            // The nested Forge interfaces are looked up by name and implemented through proxies.
            Class<?> initializerClass = Class.forName("net.minecraftforge.fml.earlydisplay.RenderElement$Initializer");
            Class<?> rendererClass = Class.forName("net.minecraftforge.fml.earlydisplay.RenderElement$Renderer");
            // Only accept is handled, with args[1] as the display context and args[2] as the
            // screen value; every other call returns null.
            Object renderer = Proxy.newProxyInstance(rendererClass.getClassLoader(), new Class<?>[]{rendererClass}, (proxy, method, args) -> {
                if (method.getName().equals("accept")) render((RenderElement.DisplayContext)args[1], (Integer)args[2]);
                return null;
            });
            // The initializer answers every call with the same renderer, so all rendering goes to
            // this object.
            Object initializer = Proxy.newProxyInstance(initializerClass.getClassLoader(), new Class<?>[]{initializerClass}, (proxy, method, args) -> renderer);
            return RenderElement.class.getConstructor(initializerClass).newInstance(initializer);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unsupported Forge early renderer", e);
        }
    }

    /**
     * Compiles one shader stage and returns its id, throwing with the driver's info log when
     * compilation fails.
     */
    private static int shader(int type, String source) {
        int id = GL33C.glCreateShader(type);
        GL33C.glShaderSource(id, source);
        GL33C.glCompileShader(id);
        if (GL33C.glGetShaderi(id, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE) {
            throw new IllegalStateException(GL33C.glGetShaderInfoLog(id));
        }
        return id;
    }

    private void init() {
        program = GL33C.glCreateProgram();
        // Draws one triangle with no vertex data: gl_VertexID 0, 1 and 2 give p = (0,0), (2,0) and
        // (0,2), so the clip positions (-1,-1), (3,-1) and (-1,3) cover the whole screen, and uv
        // runs 0..1 across it.
        int vertex = shader(GL33C.GL_VERTEX_SHADER, "#version 150\nout vec2 uv;void main(){vec2 p=vec2((gl_VertexID<<1)&2,gl_VertexID&2);uv=p;gl_Position=vec4(p*2.-1.,0,1);}");
        // The art is cropped to the window's aspect ratio: a 4:3 window gives a = 1.333 and crop =
        // (0.75, 1), which shows the middle 75% of the width. Pixels between 7 and 9 units from a
        // point 36 in from the x end and 32 from the y end become a ring whose brightness runs
        // 0.35..1 and turns at 3 radians per second.
        int fragment = shader(GL33C.GL_FRAGMENT_SHADER, "#version 150\nin vec2 uv;out vec4 color;uniform sampler2D art;uniform vec2 size;uniform float time;\nvoid main(){\n    float a=size.x/size.y;vec2 crop=vec2(min(1.,a/(16./9.)),min(1.,(16./9.)/a));\n    // Forge EarlyFramebuffer.draw flips the source Y range on presentation.\n    // Keep the uploaded top-down artwork here; do not flip it twice.\n    vec2 p=(uv-.5)*crop+.5;color=texture(art,p);\n    vec2 ring=(uv*size-vec2(size.x-36.,size.y-32.));float r=length(ring);\n    if(r>7.&&r<9.){float angle=atan(ring.y,ring.x)+time*3.;float v=.35+.65*(sin(angle)*.5+.5);color=vec4(vec3(.65,.9,.85)*v,1);}\n}\n");
        GL33C.glAttachShader(program, vertex);
        GL33C.glAttachShader(program, fragment);
        GL33C.glLinkProgram(program);
        // Deleting the shaders after attaching them only flags them; they stay alive while
        // attached to the program.
        GL33C.glDeleteShader(vertex);
        GL33C.glDeleteShader(fragment);
        if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) throw new IllegalStateException(GL33C.glGetProgramInfoLog(program));
        vao = GL33C.glGenVertexArrays();
        texture = GL33C.glGenTextures();
        try (InputStream in = getClass().getResourceAsStream("/delta-loading.png")) {
            if (in == null) throw new IllegalStateException("Missing loading artwork");
            BufferedImage art = ImageIO.read(in);
            // The artwork is scaled onto a fixed 1920x1080 canvas and dimmed with a dark overlay
            // of alpha 75/255. A title is then drawn at the upper left and a status line at the
            // lower right.
            BufferedImage source = new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = source.createGraphics();
            g.drawImage(art, 0, 0, 1920, 1080, null);
            g.setColor(new java.awt.Color(5, 15, 22, 75));
            g.fillRect(0, 0, 1920, 1080);
            g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new java.awt.Color(235, 245, 242));
            g.setFont(new java.awt.Font("Microsoft YaHei", java.awt.Font.BOLD, 48));
            g.drawString("断界行动", 52, 90);
            g.setFont(new java.awt.Font("Microsoft YaHei", java.awt.Font.PLAIN, 25));
            g.drawString("正在启动", 1640, 1020);
            g.dispose();
            // The buffer holds 1920*1080*4 = 8,294,400 bytes, four per pixel, with rows in
            // top-down order as the shader comment expects.
            ByteBuffer pixels = org.lwjgl.BufferUtils.createByteBuffer(1920 * 1080 * 4);
            for (int y = 0; y < 1080; y++) for (int x = 0; x < 1920; x++) {
                int rgb = source.getRGB(x, y);
                // Alpha is forced to 0xFF, so the texture is opaque whatever the image held.
                pixels.put((byte)(rgb >> 16)).put((byte)(rgb >> 8)).put((byte)rgb).put((byte)0xFF);
            }
            // flip() sets the limit to the bytes written and moves the position back to zero, so
            // glTexImage2D reads the whole buffer.
            pixels.flip();
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
            // Filtering is linear without mipmaps; the default minification filter would need mip
            // levels that are never uploaded.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_LINEAR);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, 1920, 1080, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        } catch (IOException e) { throw new IllegalStateException(e); }
    }

    public void render(RenderElement.DisplayContext context, int screen) {
        // The program, vertex array, active unit, unit 0's 2D texture and the depth and blend
        // flags are saved so that the finally block can put them back.
        int oldProgram = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        int oldVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        int oldUnit = GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        // This is read after unit 0 is selected, so it is unit 0's binding; the restore binds it
        // back before switching the unit back.
        int oldTexture = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        boolean depth = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
        boolean blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
        try {
            if (program == 0) init();
            // Depth testing and blending are turned off so that the opaque triangle overwrites the
            // whole frame.
            GL33C.glDisable(GL33C.GL_DEPTH_TEST);
            GL33C.glDisable(GL33C.GL_BLEND);
            GL33C.glUseProgram(program);
            GL33C.glBindVertexArray(vao);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
            GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "art"), 0);
            // size drives both the crop and the ring position, in scaled window units.
            GL33C.glUniform2f(GL33C.glGetUniformLocation(program, "size"), context.scaledWidth(), context.scaledHeight());
            // Elapsed seconds since construction; for example, 2.5e9 ns gives 2.5.
            GL33C.glUniform1f(GL33C.glGetUniformLocation(program, "time"), (System.nanoTime() - started) / 1_000_000_000f);
            GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
            renderedFrames++;
            // Only the second frame triggers the capture and the log line; later frames pass
            // through.
            if (renderedFrames == 2) {
                captureDiagnosticFramebuffer();
                System.out.println("[delta-bootstrap] branded early loading rendered");
            }
        } finally {
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, oldTexture);
            GL33C.glActiveTexture(oldUnit);
            GL33C.glBindVertexArray(oldVao);
            GL33C.glUseProgram(oldProgram);
            if (depth) GL33C.glEnable(GL33C.GL_DEPTH_TEST);
            if (blend) GL33C.glEnable(GL33C.GL_BLEND);
        }
    }

    /**
     * Does nothing unless the delta.early.capture property holds a non-blank path. Otherwise it
     * reads the current viewport as RGBA and writes it to that path as an opaque PNG.
     */
    private static void captureDiagnosticFramebuffer() {
        String path = System.getProperty("delta.early.capture");
        if (path == null || path.isBlank()) return;
        int[] viewport = new int[4];
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
        int width = viewport[2];
        int height = viewport[3];
        ByteBuffer pixels = org.lwjgl.BufferUtils.createByteBuffer(width * height * 4);
        GL33C.glReadPixels(viewport[0], viewport[1], width, height, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixels);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The framebuffer holds the frame top row first (Forge flips it when presenting), so the
        // rows are written as they are read.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Each pixel takes four bytes in row order: in a 1920-wide viewport, x = 1, y = 2
                // starts at (2*1920+1)*4 = 15364.
                int index = (y * width + x) * 4;
                int rgb = 0xFF000000 | ((pixels.get(index) & 255) << 16) | ((pixels.get(index + 1) & 255) << 8)
                        | (pixels.get(index + 2) & 255);
                image.setRGB(x, y, rgb);
            }
        }
        try {
            ImageIO.write(image, "png", new java.io.File(path));
        } catch (IOException e) {
            // A write failure propagates out of render(), whose finally block still restores the
            // GL state.
            throw new IllegalStateException("Cannot capture loading diagnostic", e);
        }
    }
}
