/*
 * Defines the tracking spotlight as an invisible stage device backed by a
 * TrackingSpotlightBlockEntity. Its box spans 2 to 14 pixels across and 4 to 16 pixels high.
 * Unlike the spark fountain it ticks on both sides: getTicker gives client levels clientTick and
 * server levels serverTick.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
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

// FACING is the home direction of the beam; the fixture and the beam are drawn by the block entity renderer.
public class TrackingSpotlightBlock extends StageDeviceBlock {
    public static final MapCodec<TrackingSpotlightBlock> CODEC = simpleCodec(TrackingSpotlightBlock::new);

    public TrackingSpotlightBlock(BlockBehaviour.Properties properties) {
        // RenderShape.INVISIBLE leaves the block model undrawn, so this box only serves the
        // outline and collision.
        super(properties, Shapes.box(0.125D, 0.25D, 0.125D, 0.875D, 1.0D, 0.875D), RenderShape.INVISIBLE);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TrackingSpotlightBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // Any other block entity type gets no ticker, which is what makes the casts in both
        // lambdas hold.
        if (type != StageBox.TRACKING_SPOTLIGHT_BLOCK_ENTITY.get()) {
            return null;
        }

        if (level.isClientSide) {
            return (tickLevel, tickPos, tickState, blockEntity) ->
                    TrackingSpotlightBlockEntity.clientTick(tickLevel, tickPos, tickState, (TrackingSpotlightBlockEntity) blockEntity);
        }
        return (tickLevel, tickPos, tickState, blockEntity) ->
                TrackingSpotlightBlockEntity.serverTick(tickLevel, tickPos, tickState, (TrackingSpotlightBlockEntity) blockEntity);
    }
}
