// Stand-in for Minecraft's DefaultVertexFormat (not served here): only what the mod calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Names only, without Minecraft's vertex elements.
     */
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR");
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX");
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR");
}
