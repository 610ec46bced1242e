// Stand-in for the Minecraft/Forge type net.minecraft.world.level.block.Blocks, written from StageBox's calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    // host: what empty positions hold.
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().replaceable().noCollission().air());
    // host: a plain full block for building test stages (floors, walls).
    public static final Block STONE = new Block(BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F));

    private Blocks() {}
}
