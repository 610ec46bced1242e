/*
 * Implements the main half of a speaker cabinet that is two blocks wide and, by its shape, two
 * blocks tall. Placement first checks the part position in getStateForPlacement, then setPlacedBy
 * writes the part block; onRemove deletes a matching part. Both placement and removal on the
 * server notify StageBoxSpeakerWireNetwork. The block entity ticks only on the server and opens
 * its menu when a player uses the block. Static helpers convert between main and part positions
 * and give the cabinet centre and a yaw angle for a facing.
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

// Two-block speaker: this main block (left half, holds the block entity) and a part block on its right.
public class StageBoxSpeakerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<StageBoxSpeakerBlock> CODEC = simpleCodec(StageBoxSpeakerBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Starts false both in the default state and at placement; nothing in this class sets it to
     * true.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * The cabinet rises two blocks from this cell, and getSpeakerCenter uses half of this value
     * (1.0) as the centre height.
     */
    private static final double CABINET_HEIGHT = 2.0D;
    /**
     * Covers only this block's cell horizontally but extends to y 2.0, above the cell; the same
     * box serves as both the outline and the collision shape.
     */
    private static final VoxelShape SHAPE = Shapes.box(0.0D, 0.0D, 0.0D, 1.0D, CABINET_HEIGHT, 1.0D);

    public StageBoxSpeakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StageBoxSpeakerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // The ticker exists only on the server and only for the speaker block entity type, which
        // keeps the cast in the lambda valid.
        if (level.isClientSide || type != StageBox.STAGEBOX_SPEAKER_BLOCK_ENTITY.get()) {
            return null;
        }

        return (tickLevel, tickPos, tickState, blockEntity) ->
                ((StageBoxSpeakerBlockEntity) blockEntity).serverTick();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu opens only on the server, for a ServerPlayer, when the speaker block entity is
        // present; pos is passed along with the menu.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer
                && level.getBlockEntity(pos) instanceof StageBoxSpeakerBlockEntity speakerBlockEntity) {
            serverPlayer.openMenu(speakerBlockEntity, pos);
        }

        // Reports success on both sides even when no menu was opened, so the client does not fall
        // through to other interaction handling.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The block faces back toward the placing player. For example, a player looking north
        // places a south-facing speaker, and its part goes clockwise of south, which is west.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        BlockPos partPos = getPartPos(context.getClickedPos(), facing);
        // A null result cancels placement. This ensures the main block is never placed unless its
        // part cell is inside the world border, replaceable, and not blocked by an entity
        // colliding with the part's shape.
        if (
                !level.getWorldBorder().isWithinBounds(partPos)
                        || !level.getBlockState(partPos).canBeReplaced(context)
                        || !level.isUnobstructed(createPartState(facing), partPos, CollisionContext.empty())
        ) {
            return null;
        }

        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(ACTIVE, false);
    }

    @Override
    public void setPlacedBy(
            Level level,
            BlockPos pos,
            BlockState state,
            @Nullable LivingEntity placer,
            ItemStack stack
    ) {
        Direction facing = state.getValue(FACING);
        // Runs after the main block has been set from an item. It writes the part with the same
        // facing, using UPDATE_ALL so neighbours and clients see it.
        level.setBlock(getPartPos(pos, facing), createPartState(facing), Block.UPDATE_ALL);
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as a rotation of the current facing, so it reuses rotate above.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, ACTIVE);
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
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // The empty occlusion shape means the cabinet never hides the faces of neighbouring
        // blocks.
        return Shapes.empty();
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);
        // The network is notified only when the block itself changes, not on a state-only change
        // such as ACTIVE flipping.
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // The part is removed and the network notified before super.onRemove runs, and only when
        // the block is really replaced rather than changing state.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            removePart(level, pos, state);
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    public static BlockPos getPartPos(BlockPos mainPos, Direction facing) {
        // The part sits one block clockwise of the facing; for a NORTH facing at (0,64,2), the
        // part is EAST at (1,64,2).
        return mainPos.relative(facing.getClockWise());
    }

    public static BlockPos getMainPos(BlockPos partPos, Direction facing) {
        // This is the inverse of getPartPos: one step counter-clockwise from the part back to the
        // main block.
        return partPos.relative(facing.getClockWise().getOpposite());
    }

    // Centre of the cabinet: halfway between main and part, half of the cabinet height up.
    public static Vec3 getSpeakerCenter(BlockPos mainPos, Direction facing) {
        Direction right = facing.getClockWise();
        // Example: main at (0,64,2) facing NORTH gives right = EAST (step x 1, z 0), so the centre
        // is (1.0, 65.0, 2.5), on the shared edge of the two cells.
        return new Vec3(
                mainPos.getX() + 0.5D + right.getStepX() * 0.5D,
                mainPos.getY() + CABINET_HEIGHT * 0.5D,
                mainPos.getZ() + 0.5D + right.getStepZ() * 0.5D);
    }

    public static float getYRotation(Direction direction) {
        // NORTH and any non-horizontal direction fall to the default of 0 degrees.
        return switch (direction) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    private static BlockState createPartState(Direction facing) {
        // The part carries the same facing as the main block, which removePart relies on to
        // recognise its own part.
        return StageBox.STAGEBOX_SPEAKER_PART.get().defaultBlockState()
                .setValue(StageBoxSpeakerPartBlock.FACING, facing);
    }

    private static void removePart(Level level, BlockPos mainPos, BlockState mainState) {
        Direction facing = mainState.getValue(FACING);
        BlockPos partPos = getPartPos(mainPos, facing);
        // If the part's chunk is not loaded, the part is left untouched.
        if (!level.hasChunkAt(partPos)) {
            return;
        }

        BlockState partState = level.getBlockState(partPos);
        // Only a part block with the same facing is removed, so a different block, or a part
        // facing another way, at that cell survives.
        if (partState.is(StageBox.STAGEBOX_SPEAKER_PART.get())
                && partState.getValue(StageBoxSpeakerPartBlock.FACING) == facing) {
            level.removeBlock(partPos, false);
        }
    }
}
