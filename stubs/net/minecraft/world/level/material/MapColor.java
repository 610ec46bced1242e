// Stand-in for the Minecraft/Forge type net.minecraft.world.level.material.MapColor, written from StageBox's calls.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor STONE = new MapColor(11, 0x707070);
    public static final MapColor METAL = new MapColor(6, 0xA7A7A7);
    public static final MapColor COLOR_CYAN = new MapColor(23, 0x4C7F99);
    public static final MapColor COLOR_BLACK = new MapColor(29, 0x191919);

    public MapColor(int id, int col) {
    }
}
