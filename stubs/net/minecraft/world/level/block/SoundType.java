// Stand-in for the Minecraft/Forge type net.minecraft.world.level.block.SoundType, written from StageBox's calls.
package net.minecraft.world.level.block;

public class SoundType {
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);
    public static final SoundType METAL = new SoundType("metal", 1.0F, 1.5F);
    public static final SoundType GLASS = new SoundType("glass", 1.0F, 1.0F);
    public static final SoundType WOOL = new SoundType("wool", 1.0F, 1.0F);

    /**
     * Nothing is kept. Minecraft's SoundType holds volume, pitch and sounds.
     */
    public SoundType(String name, float volume, float pitch) {
    }
}
