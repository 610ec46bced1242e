// Stand-in for the Minecraft/Forge type com.mojang.blaze3d.vertex.VertexFormat, written from StageBox's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public VertexFormat(String name) { // host:
    }

    public enum Mode {
        TRIANGLES(3), QUADS(4);

        Mode(int primitiveLength) {
        }
    }
}
