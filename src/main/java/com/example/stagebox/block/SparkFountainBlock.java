/*
 * Defines the spark fountain as a stage device with a box 10 pixels square and 12 pixels tall,
 * drawn from its model and backed by a SparkFountainBlockEntity. A ticker is installed only in
 * client levels, where it calls SparkFountainBlockEntity.clientTick, so the server never ticks
 * these block entities.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;

import org.jetbrains.annotations.Nullable;

// Sparks rise from the top; wires connect only directly behind FACING.
public class SparkFountainBlock extends StageDeviceBlock {
    public static final MapCodec<SparkFountainBlock> CODEC = simpleCodec(SparkFountainBlock::new);

    public SparkFountainBlock(BlockBehaviour.Properties properties) {
        // The box runs from 3/16 to 13/16 across and from 0 to 0.75 in height.
        super(properties, Shapes.box(0.1875D, 0.0D, 0.1875D, 0.8125D, 0.75D, 0.8125D), RenderShape.MODEL);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SparkFountainBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // The type check guarantees that the ticker only receives a SparkFountainBlockEntity, so
        // the cast below holds; any other type, or the server side, gets null.
        if (!level.isClientSide || type != StageBox.SPARK_FOUNTAIN_BLOCK_ENTITY.get()) {
            return null;
        }

        return (tickLevel, tickPos, tickState, blockEntity) ->
                SparkFountainBlockEntity.clientTick(tickLevel, tickPos, tickState, (SparkFountainBlockEntity) blockEntity);
    }
}
