// Stand-in for the Minecraft/Forge type net.minecraft.world.level.LevelReader, written from StageBox's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.border.WorldBorder;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    boolean isClientSide();

    WorldBorder getWorldBorder();
}
