// Stand-in for the Minecraft/Forge type com.mojang.blaze3d.vertex.DefaultVertexFormat, written from StageBox's calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
}
