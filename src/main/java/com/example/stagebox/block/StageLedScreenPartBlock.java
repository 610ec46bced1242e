/*
 * Defines an invisible filler block that stands at a fixed sideways and vertical offset from a
 * main screen block, with the offset recorded in its state. Using a part finds the main through
 * getMainPos, then the group root, and opens the root's menu. Breaking a part destroys the main
 * block, which drops the screen item unless a creative player broke it. Picking it in creative
 * gives the screen item.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class StageLedScreenPartBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<StageLedScreenPartBlock> CODEC = simpleCodec(StageLedScreenPartBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Offsets range over the fixed grid: X from 0 to WIDTH_BLOCKS - 1 along the sideways axis, Y
     * from 0 to HEIGHT_BLOCKS - 1 upward.
     */
    public static final IntegerProperty X_OFFSET = IntegerProperty.create("x_offset", 0, StageLedScreenBlock.WIDTH_BLOCKS - 1);
    public static final IntegerProperty Y_OFFSET = IntegerProperty.create("y_offset", 0, StageLedScreenBlock.HEIGHT_BLOCKS - 1);

    public StageLedScreenPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state sits in the first column of the top row.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(X_OFFSET, 0)
                .setValue(Y_OFFSET, StageLedScreenBlock.HEIGHT_BLOCKS - 1));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Not drawn as a block model, yet its shapes still make it a full cube for collision and
        // clicks.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, X_OFFSET, Y_OFFSET);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return StageLedScreenBlock.getCellShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return StageLedScreenBlock.getCellShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return StageLedScreenBlock.getCellShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return StageLedScreenBlock.getCellShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            Direction facing = state.getValue(FACING);
            BlockPos mainPos = getMainPos(pos, state);
            // The root is searched for on every use; no cached group info is read here.
            BlockPos rootPos = StageLedScreenBlock.findGroupRoot(level, mainPos, facing);
            if (level.getBlockEntity(rootPos) instanceof StageLedScreenBlockEntity screenBlockEntity) {
                // The root's block entity is itself the menu provider, and only rootPos goes along
                // as extra opening data.
                serverPlayer.openMenu(screenBlockEntity, rootPos);
            }
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        return new ItemStack(StageBox.STAGE_LED_SCREEN_ITEM.get());
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // Runs before the part is removed, so a creative break destroys the main without a drop
        // before onRemove could ask for one.
        removeMain(level, pos, state, !player.isCreative());
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Covers removal by other means than a player break; once playerWillDestroy has destroyed
        // the main, the screen check in removeMain fails and nothing more happens.
        if (!state.is(newState.getBlock())) {
            removeMain(level, pos, state, true);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    /**
     * Reverses StageLedScreenBlock.getCellPos: facing NORTH (side EAST), a part at X 12, Y 65 with
     * offsets 2 and 1 leads to a main at X 10, Y 64, same Z.
     */
    public static BlockPos getMainPos(BlockPos partPos, BlockState state) {
        Direction facing = state.getValue(FACING);
        int xOffset = state.getValue(X_OFFSET);
        int yOffset = state.getValue(Y_OFFSET);
        return partPos.relative(StageLedScreenBlock.getHorizontalDirection(facing).getOpposite(), xOffset)
                .below(yOffset);
    }

    private static void removeMain(Level level, BlockPos pos, BlockState state, boolean dropBlock) {
        // Block changes are made on the server only.
        if (level.isClientSide) {
            return;
        }

        Direction facing = state.getValue(FACING);
        BlockPos mainPos = getMainPos(pos, state);
        BlockState mainState = level.getBlockState(mainPos);
        // Leaves any other block alone: the main must be a screen with the same facing whose cell
        // at this part's offsets is this very position.
        if (!mainState.is(StageBox.STAGE_LED_SCREEN.get())
                || mainState.getValue(StageLedScreenBlock.FACING) != facing
                || !StageLedScreenBlock.getCellPos(mainPos, facing, state.getValue(X_OFFSET), state.getValue(Y_OFFSET)).equals(pos)) {
            return;
        }

        level.destroyBlock(mainPos, dropBlock);
    }
}
