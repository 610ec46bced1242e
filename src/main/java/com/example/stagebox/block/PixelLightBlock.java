/*
 * Defines a full-cube block drawn from its model, whose block entity is PixelLightBlockEntity; it
 * registers no ticker. Server-side placement and removal tell PixelLightNetworkManager that the
 * topology changed at that position. isPixelLight identifies the block by comparing against the
 * registered PIXEL_LIGHT instance.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class PixelLightBlock extends Block implements EntityBlock {
    public static final MapCodec<PixelLightBlock> CODEC = simpleCodec(PixelLightBlock::new);
    /**
     * One full-cube shape is shared by every pixel light for its outline.
     */
    private static final VoxelShape FULL_BLOCK_SHAPE = Shapes.block();

    public PixelLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new PixelLightBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return FULL_BLOCK_SHAPE;
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Comparing blocks rather than states means only a real placement, not a state update of
        // this same block, changes the topology.
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            PixelLightNetworkManager.markTopologyChanged(level, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs before super.onRemove, which is where the base block removes the block entity when
        // the block changes.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            PixelLightNetworkManager.markTopologyChanged(level, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    public static boolean isPixelLight(BlockState state) {
        return state.is(StageBox.PIXEL_LIGHT.get());
    }
}
