/*
 * Defines a stage light block that stores a fixed StageLightType and tracks three state values:
 * horizontal facing, the face it was attached to, and an active flag. Placement fills facing and
 * attachment from the player's view and the clicked face, and rotation and mirroring transform
 * both directions together. The block draws no model, has a fixed small hitbox and hides no
 * neighbouring faces. When the server places or removes it as a different block, the speaker wire
 * network at that position is marked changed.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class StageLightBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Unlike FACING, this allows all six directions, because it stores whichever face was clicked,
     * including UP and DOWN.
     */
    public static final DirectionProperty ATTACHMENT = DirectionProperty.create("attachment", Direction.values());
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * A 3/16-tall base plate inset 3/16 on each side, topped by a narrower body up to 0.75 high;
     * the shape methods use it for every state, whatever the facing or attachment.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            Shapes.box(0.1875D, 0.0D, 0.1875D, 0.8125D, 0.1875D, 0.8125D),
            Shapes.box(0.25D, 0.1875D, 0.25D, 0.75D, 0.75D, 0.75D));

    private final StageLightType lightType;
    private final MapCodec<StageLightBlock> codec;

    public StageLightBlock(BlockBehaviour.Properties properties, StageLightType lightType) {
        super(properties);
        this.lightType = lightType;
        // Block properties alone cannot rebuild this block, so the codec's factory captures the
        // same lightType.
        this.codec = simpleCodec(codecProperties -> new StageLightBlock(codecProperties, lightType));
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ATTACHMENT, Direction.UP)
                .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return this.codec;
    }

    public StageLightType getLightType() {
        return this.lightType;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StageLightBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the player's look direction, so the front points back at the
        // player: looking north gives FACING south.
        return this.defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite())
                .setValue(ATTACHMENT, context.getClickedFace())
                .setValue(ACTIVE, false);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation turns only horizontal directions, so an UP or DOWN attachment keeps its value.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)))
                .setValue(ATTACHMENT, rotation.rotate(state.getValue(ATTACHMENT)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.setValue(FACING, mirror.mirror(state.getValue(FACING)))
                .setValue(ATTACHMENT, mirror.mirror(state.getValue(ATTACHMENT)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ATTACHMENT, ACTIVE);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // With INVISIBLE, the chunk renderer draws no block model for any state.
        return RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape means adjacent blocks never cull their faces against this one.
        return Shapes.empty();
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(this);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Skipping same-block replacements means changes to properties alone, such as toggling
        // ACTIVE, do not mark the network.
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Uses the same same-block check as onPlace and marks the network before super.onRemove
        // runs.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    public static boolean isStageLight(BlockState state) {
        // Only these two registered blocks match; any other StageLightBlock instance returns false
        // here.
        return state.is(StageBox.STAGE_LASER_LIGHT.get()) || state.is(StageBox.DISCO_BALL_LIGHT.get());
    }
}
