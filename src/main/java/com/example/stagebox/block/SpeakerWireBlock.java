/*
 * Defines a coloured speaker wire as a flat slab 2 pixels high, with no block entity or state
 * properties and one block instance per dye colour. Server-side placement and removal notify
 * StageBoxSpeakerWireNetwork at the wire's position. The empty occlusion shape keeps the faces of
 * blocks next to the thin slab drawn.
 */
package com.example.stagebox.block;

import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// A wire only conducts; the network reads no wire state, so the block has none.
public class SpeakerWireBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 0.125D, 1.0D);

    private final DyeColor color;
    private final MapCodec<SpeakerWireBlock> codec;

    public SpeakerWireBlock(BlockBehaviour.Properties properties, DyeColor color) {
        super(properties);
        this.color = color;
        // simpleCodec hands the factory only the properties, so each instance builds its own codec
        // that captures its colour; one static codec could not rebuild the right colour.
        this.codec = simpleCodec(codecProperties -> new SpeakerWireBlock(codecProperties, color));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return this.codec;
    }

    public DyeColor getColor() {
        return this.color;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // A state update that keeps the same block does not count as a placement.
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Swapping a wire for one of another colour counts as a removal, since each colour is its
        // own block.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }
}
