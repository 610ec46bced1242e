// Stand-in for the Minecraft/Forge type net.minecraft.world.level.block.RenderShape, written from StageBox's calls.
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    ENTITYBLOCK_ANIMATED,
    MODEL
}
