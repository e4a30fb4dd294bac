// Stand-in for Minecraft's GlStateManager (not served here): only what the mod calls.
package com.mojang.blaze3d.platform;

import java.util.List;

/** No GL context exists here: the calls are accepted and do nothing. */
public class GlStateManager {
    public static void _activeTexture(int texture) {
    }

    public static void _bindTexture(int texture) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glUseProgram(int program) {
    }

    public static void glDeleteProgram(int program) {
    }

    public static void glShaderSource(int shader, List<String> lines) {
    }
}
