// Stand-in for the Minecraft/Forge type com.mojang.blaze3d.vertex.VertexFormat, written from StageBox's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) { // host:
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public enum Mode {
        TRIANGLES(3), QUADS(4);

        public final int primitiveLength;

        Mode(int primitiveLength) {
            this.primitiveLength = primitiveLength;
        }
    }
}
