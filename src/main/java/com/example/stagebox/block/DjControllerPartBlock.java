/*
 * Implements an invisible side wing of the multi-block DJ controller; each wing finds its main
 * block from its own FACING and SIDE through getMainPos. Use, pick and breaking all go through
 * isMatchingMain. It accepts the main block only when it is a DjControllerBlock with the same
 * facing whose getPartPos for this side names this exact position. Then the use is forwarded, the
 * main block's item is cloned or the main block is destroyed. The outline, interaction and visual
 * shapes are the whole desk moved onto the main block, and server-side placement or removal
 * notifies the speaker wire network.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.mojang.serialization.MapCodec;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class DjControllerPartBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<DjControllerPartBlock> CODEC = simpleCodec(DjControllerPartBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Both constants have frontOffset 0, so each wing sits in the main block's row, one block to
     * the left or to the right.
     */
    public static final EnumProperty<Side> SIDE = EnumProperty.create("side", Side.class);

    public DjControllerPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(SIDE, Side.LEFT));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation turns the whole desk, so left and right stay as they were and only FACING
        // changes.
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        Direction facing = state.getValue(FACING);
        Direction right = DjControllerBlock.getRightDirection(facing);
        BlockState mirrored = state.rotate(mirror.getRotation(facing));
        // Facing and its right direction lie on different axes and each real mirror flips one
        // axis, so only a mirror that flips neither, such as Mirror.NONE, returns here with SIDE
        // kept.
        if (mirror.mirror(facing) == facing && mirror.mirror(right) == right) {
            return mirrored;
        }

        // A mirror swaps left and right, while the main block only turns its facing.
        return mirrored.setValue(SIDE, state.getValue(SIDE) == Side.LEFT ? Side.RIGHT : Side.LEFT);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, SIDE);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getDeskShape(state);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision depends on the facing alone and is not moved onto the main block, unlike the
        // three desk-wide shapes.
        return DjControllerBlock.getCollisionSegmentShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getDeskShape(state);
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getDeskShape(state);
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape keeps neighbouring block faces from being culled behind this
        // invisible block.
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        BlockPos mainPos = getMainPos(pos, state);
        BlockState mainState = level.getBlockState(mainPos);
        // Only a verified main block receives the use, and it gets its own state and position, so
        // it acts as for a click on itself.
        if (isMatchingMain(mainState, mainPos, state, pos) && mainState.getBlock() instanceof DjControllerBlock controller) {
            return controller.useWithoutItem(mainState, level, mainPos, player, hitResult);
        }

        // With no matching main block the click is still reported as success, so it is consumed
        // and nothing else acts on it.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        BlockPos mainPos = getMainPos(pos, state);
        BlockState mainState = level.getBlockState(mainPos);
        if (isMatchingMain(mainState, mainPos, state, pos)) {
            return new ItemStack(mainState.getBlock());
        }

        // A wing whose main block is gone or does not match still gives the DJ controller item.
        return new ItemStack(StageBox.DJ_CONTROLLER_ITEM.get());
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Breaking a wing takes the main block with it, dropping loot only when the player is not
        // in creative mode.
        removeMain(level, pos, state, !player.isCreative());
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // Comparing blocks rather than states skips a state change of this same block, so only a
        // real placement counts.
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            // When playerWillDestroy has already destroyed the main block, that position no longer
            // holds a DjControllerBlock, so this call finds no match and nothing drops twice.
            removeMain(level, pos, state, true);
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    public static BlockPos getMainPos(BlockPos partPos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Side side = state.getValue(SIDE);
        // Steps back by the side's offsets: a LEFT wing (lateral -1) finds its main block one step
        // toward getRightDirection(facing), a RIGHT wing one step the other way, and frontOffset 0
        // adds no forward step.
        return partPos
                .relative(DjControllerBlock.getRightDirection(facing), -side.lateralOffset())
                .relative(facing, -side.frontOffset());
    }

    // Structural check only: the main block may already be gone while its onRemove clears the wings.
    public static boolean isValidPart(LevelAccessor level, BlockPos partPos, BlockState partState, BlockPos mainPos) {
        return partState.getBlock() instanceof DjControllerPartBlock
                && getMainPos(partPos, partState).equals(mainPos);
    }

    /**
     * The reverse check through getPartPos keeps a wing from claiming a neighbouring controller
     * that faces another way or owns other wing positions.
     */
    private static boolean isMatchingMain(BlockState mainState, BlockPos mainPos, BlockState partState, BlockPos partPos) {
        if (!(mainState.getBlock() instanceof DjControllerBlock)) {
            return false;
        }

        Direction facing = partState.getValue(FACING);
        return mainState.getValue(DjControllerBlock.FACING) == facing
                && DjControllerBlock.getPartPos(mainPos, facing, partState.getValue(SIDE)).equals(partPos);
    }

    private static void removeMain(Level level, BlockPos pos, BlockState state, boolean dropBlock) {
        if (level.isClientSide) {
            return;
        }

        BlockPos mainPos = getMainPos(pos, state);
        if (!isMatchingMain(level.getBlockState(mainPos), mainPos, state, pos)) {
            return;
        }

        level.destroyBlock(mainPos, dropBlock);
    }

    // The wing outlines the whole desk, like the main block does.
    private static VoxelShape getDeskShape(BlockState state) {
        // getMainPos from the origin gives the main block's offset from this wing, one block
        // toward the right direction for a LEFT wing; moving the desk model shape by it lines the
        // outline up with the main block.
        BlockPos mainOffset = getMainPos(BlockPos.ZERO, state);
        return DjControllerBlock.getModelShape(state.getValue(FACING))
                .move(mainOffset.getX(), mainOffset.getY(), mainOffset.getZ());
    }

    public enum Side implements StringRepresentable {
        LEFT(-1, 0, true),
        RIGHT(1, 0, true);

        private final int lateralOffset;
        private final int frontOffset;
        private final boolean mainRowWing;

        Side(int lateralOffset, int frontOffset, boolean mainRowWing) {
            this.lateralOffset = lateralOffset;
            this.frontOffset = frontOffset;
            this.mainRowWing = mainRowWing;
        }

        public int lateralOffset() {
            return lateralOffset;
        }

        public int frontOffset() {
            return frontOffset;
        }

        public boolean isMainRowWing() {
            return mainRowWing;
        }

        @Override
        public String getSerializedName() {
            // Serialised names are left and right; Locale.ROOT keeps the lowercasing the same
            // under any system locale.
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
