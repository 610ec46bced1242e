// Stand-in for the Minecraft/Forge type net.minecraft.util.StringRepresentable, written from StageBox's calls.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
