/*
 * Backs the speaker's second block, which carries only FACING. Through
 * StageBoxSpeakerBlock.getMainPos and getPartPos it is tied to the main block with the same
 * facing. A use on it opens the main block entity's menu on the server, and picking it gives the
 * speaker item. Breaking it destroys the main block once removeMain confirms that block is the
 * speaker with the same facing and that the speaker's part position is this one. Server-side
 * placement and removal notify StageBoxSpeakerWireNetwork.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// Right half of the speaker; the model and the block entity belong to the main block.
public class StageBoxSpeakerPartBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<StageBoxSpeakerPartBlock> CODEC = simpleCodec(StageBoxSpeakerPartBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Two blocks tall: the outline and collision reach one block above this position.
     */
    private static final VoxelShape SHAPE = Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, 2.0D, 1.0D);

    public StageBoxSpeakerPartBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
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
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring only turns the facing; with no side property there is nothing to swap, unlike
        // the DJ controller wing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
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
        // Empty so neighbouring faces are not culled behind a block that draws nothing.
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            // The menu and its position come from the main block, so using either half opens the
            // same speaker.
            BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(pos, state.getValue(FACING));
            if (level.getBlockEntity(mainPos) instanceof StageBoxSpeakerBlockEntity speakerBlockEntity) {
                serverPlayer.openMenu(speakerBlockEntity, mainPos);
            }
        }

        // Returned even when no speaker block entity is found at the main position, so the click
        // is consumed either way.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Always the speaker item, whatever stands at the main position.
        return new ItemStack(StageBox.STAGEBOX_SPEAKER_ITEM.get());
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // The main block drops loot only when the player is not in creative mode.
        removeMain(level, pos, state, !player.isCreative());
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            // If playerWillDestroy already destroyed the main block, the check in removeMain no
            // longer finds the speaker there, so nothing drops a second time.
            removeMain(level, pos, state, true);
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    private static void removeMain(Level level, BlockPos pos, BlockState state, boolean dropBlock) {
        if (level.isClientSide) {
            return;
        }

        Direction facing = state.getValue(FACING);
        BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(pos, facing);
        BlockState mainState = level.getBlockState(mainPos);
        // All three checks must pass: another block, a speaker facing elsewhere, or a speaker
        // whose part lies elsewhere is left standing.
        if (!mainState.is(StageBox.STAGEBOX_SPEAKER.get())
                || mainState.getValue(StageBoxSpeakerBlock.FACING) != facing
                || !StageBoxSpeakerBlock.getPartPos(mainPos, facing).equals(pos)) {
            return;
        }

        level.destroyBlock(mainPos, dropBlock);
    }
}
