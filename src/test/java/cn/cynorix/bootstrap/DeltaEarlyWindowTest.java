package cn.cynorix.bootstrap;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import example.EarlyWindowExample;
import net.minecraftforge.fml.loading.ImmediateWindowProvider;

class DeltaEarlyWindowTest {
    /** Forge finds the provider by name, its window draws the art, captures it and hands over. */
    @Test
    void drawsAndCapturesTheArtThenHandsTheWindowOver(@TempDir Path folder) throws Exception {
        Path capture = folder.resolve("capture.png");
        System.setProperty("delta.early.capture", capture.toString());
        ImmediateWindowProvider provider = EarlyWindowExample.provider("deltaearlywindow");
        Runnable tick = provider.initialize(new String[]{"--width", "320", "--height", "200"});
        for (int i = 0; i < 200 && !Files.exists(capture); i++) {
            tick.run();
            Thread.sleep(50);
        }
        assertFalse(provider.getGLVersion().isBlank());
        int[] size = new int[2];
        provider.updateFramebufferSize(width -> size[0] = width, height -> size[1] = height);
        assertArrayEquals(new int[]{320, 200}, size);
        // Stopping the render thread also lets a capture still being written finish.
        assertNotEquals(0L, provider.setupMinecraftWindow(() -> 320, () -> 200, () -> "test", () -> 0L));

        BufferedImage image = ImageIO.read(capture.toFile());
        assertEquals(320, image.getWidth());
        assertEquals(200, image.getHeight());
        // The ring is centred 36 and 32 units from the framebuffer's high x and y edges, which the
        // window shows at its bottom right, and so must the capture. Its colour is (.65,.9,.85)
        // times a brightness.
        int ring = image.getRGB(320 - 36 + 8, 200 - 32);
        int red = ring >> 16 & 255, green = ring >> 8 & 255, blue = ring & 255;
        assertTrue(green >= 79, "ring " + Integer.toHexString(ring));
        assertEquals(green * .65 / .9, red, 3, "ring " + Integer.toHexString(ring));
        assertEquals(green * .85 / .9, blue, 3, "ring " + Integer.toHexString(ring));
        // Away from the ring and text: the placeholder under the overlay (5,15,22) at alpha 75/255.
        int art = ImageIO.read(DeltaEarlyArt.class.getResource("/delta-loading.png")).getRGB(0, 0);
        int centre = image.getRGB(160, 100);
        int[] overlay = {5, 15, 22};
        for (int c = 0; c < 3; c++) {
            int shift = 16 - 8 * c;
            assertEquals((art >> shift & 255) * 180 / 255.0 + overlay[c] * 75 / 255.0, centre >> shift & 255, 2, "channel " + c);
        }
    }
}
