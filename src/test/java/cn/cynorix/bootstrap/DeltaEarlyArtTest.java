/*
 * Renders DeltaEarlyArt once in a hidden GLFW window, then checks that no GL error was raised and
 * that the state set beforehand reads back unchanged.
 */
package cn.cynorix.bootstrap;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL32C.*;

import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL;

import net.minecraftforge.fml.earlydisplay.RenderElement;

class DeltaEarlyArtTest {
    /** One render leaves the host's program, vertex array, unit, texture, depth and blend as found. */
    @Test
    void renderLeavesTheHostGlStateAsItFoundIt() {
        assertTrue(glfwInit());
        glfwDefaultWindowHints();
        // The window stays hidden, and the hints ask for the same 3.2 core, forward-compatible
        // context that the early window opens.
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 3);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 2);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        glfwWindowHint(GLFW_OPENGL_FORWARD_COMPAT, GLFW_TRUE);
        long window = glfwCreateWindow(64, 36, "test", 0, 0);
        assertNotEquals(0L, window);
        glfwMakeContextCurrent(window);
        GL.createCapabilities();
        int vao = glGenVertexArrays();
        glBindVertexArray(vao);
        int texture = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, texture);
        // The texture was bound while unit 0 was active. Selecting unit 3 afterwards lets the
        // checks tell the active unit apart from the unit that holds the texture.
        glActiveTexture(GL_TEXTURE3);
        glEnable(GL_DEPTH_TEST);
        glDisable(GL_BLEND);

        new DeltaEarlyArt().render(new RenderElement.DisplayContext(64, 36), 0);

        assertEquals(GL_NO_ERROR, glGetError());
        assertEquals(0, glGetInteger(GL_CURRENT_PROGRAM));
        assertEquals(vao, glGetInteger(GL_VERTEX_ARRAY_BINDING));
        assertEquals(GL_TEXTURE3, glGetInteger(GL_ACTIVE_TEXTURE));
        // The texture binding was made on unit 0, so that unit must be active again to read it.
        glActiveTexture(GL_TEXTURE0);
        assertEquals(texture, glGetInteger(GL_TEXTURE_BINDING_2D));
        assertTrue(glIsEnabled(GL_DEPTH_TEST));
        assertFalse(glIsEnabled(GL_BLEND));
        glfwDestroyWindow(window);
    }
}
