// Stand-in for Minecraft's GlConst (not served here): only what the mod calls.
package com.mojang.blaze3d.platform;

public class GlConst {
    public static final int GL_LEQUAL = 515;
}
