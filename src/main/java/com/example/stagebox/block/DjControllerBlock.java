/*
 * Defines a horizontally facing controller block that takes up a three-wide footprint. The main
 * block holds a block entity and places two wing part blocks beside it, and its outline shapes
 * span all three cells. Placement first checks both wing positions and returns null if any is
 * blocked; setPlacedBy then fills them in, and onRemove clears any part still tied to this main
 * position. Static helpers compute part and wire-port positions from the main position and facing,
 * and findConnectedMain does the reverse lookup from a wire to its controller. A right-click on
 * the server refreshes the block entity and opens a menu backed by the first speaker found on the
 * wire network, or a disconnected menu when there is none.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public final class DjControllerBlock extends HorizontalDirectionalBlock implements EntityBlock {
    /**
     * Reuses the inherited horizontal facing property, so rotation, mirroring and the shape
     * lookups all read the same key; it only takes the four horizontal directions.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Outline segment for one cell of a north-facing controller. The lower box reaches 4.6/16 of a
     * block past the north face up to a height of 1.05, and the upper box reaches 3.2/16 past it
     * up to 1.35, so the outline sticks out of the cell on the facing side.
     */
    private static final VoxelShape NORTH_MODEL_SEGMENT_SHAPE = Shapes.or(
            Shapes.box(0, 0, -4.6d / 16, 1, 1.05, 1),
            Shapes.box(0, 1.05, -3.2d / 16, 1, 1.35, 1)
    ).optimize();
    /**
     * The east, south and west segments match the north one turned to their facing. East and south
     * push the far edge to 1.2875 and 1.2 (1 + 4.6/16 and 1 + 3.2/16), while west starts at the
     * same negative offsets on x.
     */
    private static final VoxelShape EAST_MODEL_SEGMENT_SHAPE = Shapes.or(
            Shapes.box(0, 0, 0, 1.2875, 1.05, 1),
            Shapes.box(0, 1.05, 0, 1.2, 1.35, 1)
    ).optimize();
    private static final VoxelShape SOUTH_MODEL_SEGMENT_SHAPE = Shapes.or(
            Shapes.box(0, 0, 0, 1, 1.05, 1.2875),
            Shapes.box(0, 1.05, 0, 1, 1.35, 1.2)
    ).optimize();
    private static final VoxelShape WEST_MODEL_SEGMENT_SHAPE = Shapes.or(
            Shapes.box(-4.6d / 16, 0, 0, 1, 1.05, 1),
            Shapes.box(-3.2d / 16, 1.05, 0, 1, 1.35, 1)
    ).optimize();
    /**
     * Unlike the outline segments, collision boxes stay inside the unit cell horizontally. Only
     * the upper box, from 1.05 to 1.35, is trimmed by 0.04 on the side opposite the facing.
     */
    private static final VoxelShape NORTH_MAIN_COLLISION_SHAPE = Shapes.or(
            Shapes.box(0, 0, 0, 1, 1.05, 1),
            Shapes.box(0, 1.05, 0, 1, 1.35, 0.96)
    ).optimize();
    private static final VoxelShape EAST_MAIN_COLLISION_SHAPE = Shapes.or(
            Shapes.box(0, 0, 0, 1, 1.05, 1),
            Shapes.box(0.04, 1.05, 0, 1, 1.35, 1)
    ).optimize();
    private static final VoxelShape SOUTH_MAIN_COLLISION_SHAPE = Shapes.or(
            Shapes.box(0, 0, 0, 1, 1.05, 1),
            Shapes.box(0, 1.05, 0.04, 1, 1.35, 1)
    ).optimize();
    private static final VoxelShape WEST_MAIN_COLLISION_SHAPE = Shapes.or(
            Shapes.box(0, 0, 0, 1, 1.05, 1),
            Shapes.box(0, 1.05, 0, 0.96, 1.35, 1)
    ).optimize();
    /**
     * Full outlines are built once at class load from each segment; they must be declared after
     * the segment fields, because static initialisers run in textual order.
     */
    private static final VoxelShape NORTH_SHAPE = assembleModelShape(Direction.NORTH, NORTH_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape EAST_SHAPE = assembleModelShape(Direction.EAST, EAST_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape SOUTH_SHAPE = assembleModelShape(Direction.SOUTH, SOUTH_MODEL_SEGMENT_SHAPE);
    private static final VoxelShape WEST_SHAPE = assembleModelShape(Direction.WEST, WEST_MODEL_SEGMENT_SHAPE);
    /**
     * Only LEFT and RIGHT are placed and checked as wings; this class only ever removes the other
     * Side values and never places them.
     */
    private static final List<DjControllerPartBlock.Side> MAIN_ROW_WINGS = List.of(
            DjControllerPartBlock.Side.LEFT,
            DjControllerPartBlock.Side.RIGHT
    );

    private final DjControllerVariant variant;
    private final MapCodec<DjControllerBlock> codec;

    public DjControllerBlock(BlockBehaviour.Properties properties, DjControllerVariant variant) {
        super(properties);
        this.variant = variant;
        // The codec lambda captures this instance's variant, so a block rebuilt from properties
        // through the codec keeps the same variant.
        this.codec = simpleCodec(codecProperties -> new DjControllerBlock(codecProperties, variant));
        // NORTH is only the default; getStateForPlacement replaces it with a facing derived from
        // the placer.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    public DjControllerVariant getVariant() {
        return variant;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DjControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(
            Level level,
            BlockState state,
            BlockEntityType<T> type
    ) {
        // There is no ticker on the server, and none for any other block-entity type; the type
        // check is what makes the cast below hold.
        if (!level.isClientSide || type != StageBox.DJ_CONTROLLER_BLOCK_ENTITY.get()) {
            return null;
        }

        return (tickLevel, tickPos, tickState, blockEntity) ->
                DjControllerBlockEntity.clientTick((DjControllerBlockEntity) blockEntity);
    }

    @Override
    protected InteractionResult useWithoutItem(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            BlockHitResult hit
    ) {
        // All work happens on the server; the client only returns success below, and the menu
        // reaches it through openMenu.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            if (level.getBlockEntity(pos) instanceof DjControllerBlockEntity controller) {
                // This runs before the speaker lookup, and it is skipped when no controller block
                // entity is present at pos.
                controller.refreshNetworkState();
            }

            List<StageBoxSpeakerBlockEntity> speakers = StageBoxSpeakerWireNetwork.findConnectedSpeakersFromDj(level, pos);
            // When several speakers are connected, only the first one in the list returned by the
            // network search backs the menu.
            StageBoxSpeakerBlockEntity speaker = speakers.isEmpty() ? null : speakers.get(0);
            Component title = Component.translatable("block.stagebox.dj_controller");
            // The factory picks between a disconnected menu that carries only this position and a
            // menu created by the chosen speaker. Because speaker is effectively final, the
            // factory and the buffer writer both see the same choice.
            SimpleMenuProvider provider = new SimpleMenuProvider(
                    (containerId, inventory, ignored) -> speaker == null
                            ? StageBoxSpeakerMenu.disconnectedDj(containerId, inventory, pos)
                            : speaker.createDjMenu(containerId, inventory, pos),
                    title
            );
            serverPlayer.openMenu(
                    provider,
                    buffer -> {
                        // Extra data for the client is written as four fields in a fixed order: a
                        // target position (the speaker, or the controller itself when none was
                        // found), a constant true, the controller position, and whether a speaker
                        // is connected. Whatever reads it must use the same order and types.
                        buffer.writeBlockPos(speaker == null ? pos : speaker.getBlockPos());
                        buffer.writeBoolean(true);
                        buffer.writeBlockPos(pos);
                        buffer.writeBoolean(speaker != null);
                    }
            );
        }

        // Returns SUCCESS on the client and CONSUME on the server, so the interaction counts as
        // handled on both sides.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Takes the opposite of the direction the player looks, so the front faces the player; for
        // example, a player looking north gets FACING south.
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos mainPos = context.getClickedPos();
        Level level = context.getLevel();

        // Any failing wing cancels placement by returning null. A controller is therefore never
        // placed with a wing position outside the world border, on a block that can't be replaced,
        // or overlapping an entity that collides with the part's shape.
        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            BlockState partState = createPartState(facing, side);
            if (
                    !level.getWorldBorder().isWithinBounds(partPos)
                            || !level.getBlockState(partPos).canBeReplaced(context)
                            || !level.isUnobstructed(partState, partPos, CollisionContext.empty())
            ) {
                return null;
            }
        }

        return defaultBlockState().setValue(FACING, facing);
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
        // Wings go in with UPDATE_ALL once the main block exists; this loop runs on both sides,
        // while the network change is flagged only on the server.
        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            level.setBlock(getPartPos(pos, facing, side), createPartState(facing, side), Block.UPDATE_ALL);
        }

        if (!level.isClientSide) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror applies to the current facing, so it
        // reuses rotate.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline, interaction and visual shapes all use the three-wide model outline, while
        // collision uses only the single-cell box.
        return getModelShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCollisionSegmentShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getModelShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getModelShape(state.getValue(FACING));
    }

    /**
     * Any facing other than EAST, SOUTH or WEST, including NORTH and the vertical directions,
     * falls through to the north outline; the collision lookup below works the same way.
     */
    public static VoxelShape getModelShape(Direction facing) {
        return switch (facing) {
            case EAST -> EAST_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case WEST -> WEST_SHAPE;
            default -> NORTH_SHAPE;
        };
    }

    public static VoxelShape getCollisionSegmentShape(Direction facing) {
        return switch (facing) {
            case EAST -> EAST_MAIN_COLLISION_SHAPE;
            case SOUTH -> SOUTH_MAIN_COLLISION_SHAPE;
            case WEST -> WEST_MAIN_COLLISION_SHAPE;
            default -> NORTH_MAIN_COLLISION_SHAPE;
        };
    }

    /**
     * The right-hand direction is the clockwise turn of the facing; for example, NORTH gives EAST.
     */
    public static Direction getRightDirection(Direction facing) {
        return facing.getClockWise();
    }

    /**
     * Moves lateralOffset blocks along the right-hand direction, then frontOffset blocks along the
     * facing. Both offsets come from the Side value, so negative values move left or backward.
     */
    public static BlockPos getPartPos(BlockPos mainPos, Direction facing, DjControllerPartBlock.Side side) {
        return mainPos
                .relative(getRightDirection(facing), side.lateralOffset())
                .relative(facing, side.frontOffset());
    }

    /**
     * The side port sits at twice the wing's lateral offset from the main block; for example, an
     * offset of 1 on a north-facing controller puts the port two blocks east of the main block.
     */
    public static BlockPos getSideWirePos(BlockPos mainPos, Direction facing, DjControllerPartBlock.Side side) {
        if (!side.isMainRowWing()) {
            throw new IllegalArgumentException("Only left/right main-row DJ parts expose side ports");
        }
        return mainPos.relative(getRightDirection(facing), side.lateralOffset() * 2);
    }

    public static BlockPos getBottomWirePos(BlockPos mainPos, Direction facing, int lateralOffset) {
        // Only offsets -1, 0 and 1 are accepted, giving the three cells directly below the main
        // block and its two lateral neighbours; any other value throws.
        if (lateralOffset < -1 || lateralOffset > 1) {
            throw new IllegalArgumentException("DJ bottom-port offset must be -1, 0, or 1");
        }
        return mainPos.relative(getRightDirection(facing), lateralOffset).below();
    }

    /**
     * Always returns three positions, ordered left to right along the right-hand direction.
     */
    public static List<BlockPos> getBottomConnectorPositions(BlockPos mainPos, Direction facing) {
        return List.of(
                getBottomWirePos(mainPos, facing, -1),
                getBottomWirePos(mainPos, facing, 0),
                getBottomWirePos(mainPos, facing, 1)
        );
    }

    @Nullable
    public static BlockPos findConnectedMain(LevelAccessor level, BlockPos wirePos, Direction direction) {
        // direction points from the wire to the neighbour that might belong to a controller.
        BlockPos neighborPos = wirePos.relative(direction);
        BlockState neighborState = level.getBlockState(neighborPos);

        // A main block only accepts a wire directly below it, reached going UP from
        // mainPos.below(); contact from any other side returns null.
        if (neighborState.getBlock() instanceof DjControllerBlock) {
            Direction facing = neighborState.getValue(FACING);
            return direction == Direction.UP && wirePos.equals(getBottomWirePos(neighborPos, facing, 0))
                    ? neighborPos
                    : null;
        }

        if (!(neighborState.getBlock() instanceof DjControllerPartBlock)) {
            return null;
        }

        // A part block is resolved to its main position and accepted only if isValidPart confirms
        // it still belongs there, so stray parts connect nothing.
        BlockPos mainPos = DjControllerPartBlock.getMainPos(neighborPos, neighborState);
        if (!DjControllerPartBlock.isValidPart(level, neighborPos, neighborState, mainPos)) {
            return null;
        }

        Direction facing = neighborState.getValue(DjControllerPartBlock.FACING);
        DjControllerPartBlock.Side side = neighborState.getValue(DjControllerPartBlock.SIDE);
        // A wing accepts a wire below it through the bottom port at the wing's own lateral offset;
        // for example, a wing with offset 1 matches getBottomWirePos(mainPos, facing, 1).
        if (
                side.isMainRowWing()
                        && direction == Direction.UP
                        && wirePos.equals(getBottomWirePos(mainPos, facing, side.lateralOffset()))
        ) {
            return mainPos;
        }
        // Otherwise a wing accepts only a wire at its side-port position, and non-wing parts never
        // connect.
        return side.isMainRowWing() && wirePos.equals(getSideWirePos(mainPos, facing, side))
                ? mainPos
                : null;
    }

    public static void ensureCollisionParts(Level level, BlockPos mainPos, BlockState mainState) {
        // Runs on the server only, and does nothing if the given state is not this block type.
        if (level.isClientSide || !(mainState.getBlock() instanceof DjControllerBlock)) {
            return;
        }

        Direction facing = mainState.getValue(FACING);
        // Rear parts that belong to this main block are removed first, before the wings are
        // checked and restored.
        removeObsoleteRearParts(level, mainPos, facing);
        for (DjControllerPartBlock.Side side : MAIN_ROW_WINGS) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            // Positions in unloaded chunks are skipped, so this call only touches loaded cells.
            if (!level.hasChunkAt(partPos)) {
                continue;
            }

            BlockState existing = level.getBlockState(partPos);
            if (DjControllerPartBlock.isValidPart(level, partPos, existing, mainPos)) {
                continue;
            }

            // A missing wing is restored only onto air or a replaceable block; if any other block
            // holds the spot, it stays and the wing remains missing.
            if (existing.isAir() || existing.canBeReplaced()) {
                level.setBlock(partPos, createPartState(facing, side), Block.UPDATE_ALL);
            }
        }
    }

    public static List<DjControllerPartBlock.Side> getMainRowWings() {
        return MAIN_ROW_WINGS;
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // An empty occlusion shape means the controller never culls the faces of neighbouring
        // blocks.
        return Shapes.empty();
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean moving) {
        super.onPlace(state, level, pos, oldState, moving);
        // Only a real block change flags the network; a state change on the same block, such as a
        // new facing, does not.
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Parts are cleared and the network is flagged before super.onRemove runs, and only when
        // the block itself is replaced, not on a state change of the same block.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            removeCollisionParts(level, pos, state);
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }
        super.onRemove(state, level, pos, newState, moving);
    }

    private static BlockState createPartState(Direction facing, DjControllerPartBlock.Side side) {
        // Builds a part state with the controller's facing and the given side; this class only
        // calls it with wing sides.
        return StageBox.DJ_CONTROLLER_PART.get().defaultBlockState()
                .setValue(DjControllerPartBlock.FACING, facing)
                .setValue(DjControllerPartBlock.SIDE, side);
    }

    private static void removeCollisionParts(Level level, BlockPos mainPos, BlockState mainState) {
        Direction facing = mainState.getValue(FACING);
        // Walks every Side value, rear ones included, and removes only parts that isValidPart ties
        // to this main position, so a part of another controller nearby survives.
        for (DjControllerPartBlock.Side side : DjControllerPartBlock.Side.values()) {
            BlockPos partPos = getPartPos(mainPos, facing, side);
            if (!level.hasChunkAt(partPos)) {
                continue;
            }

            BlockState partState = level.getBlockState(partPos);
            if (DjControllerPartBlock.isValidPart(level, partPos, partState, mainPos)) {
                level.removeBlock(partPos, false);
            }
        }
    }

    private static void removeObsoleteRearParts(Level level, BlockPos mainPos, Direction facing) {
        for (DjControllerPartBlock.Side side : DjControllerPartBlock.Side.values()) {
            // Wings are kept; only non-wing sides are treated as obsolete here.
            if (side.isMainRowWing()) {
                continue;
            }

            BlockPos partPos = getPartPos(mainPos, facing, side);
            if (!level.hasChunkAt(partPos)) {
                continue;
            }

            BlockState partState = level.getBlockState(partPos);
            if (DjControllerPartBlock.isValidPart(level, partPos, partState, mainPos)) {
                level.removeBlock(partPos, false);
            }
        }
    }

    // Copies the segment onto the left and right neighbours to cover the full three-wide model.
    private static VoxelShape assembleModelShape(Direction facing, VoxelShape segment) {
        // For NORTH, clockwise is EAST (stepX 1, stepZ 0), so the two copies move one block to +x
        // and one to -x, and the outline spans x from -1 to 2.
        Direction side = facing.getClockWise();
        return Shapes.or(
                segment,
                segment.move(side.getStepX(), 0, side.getStepZ()),
                segment.move(-side.getStepX(), 0, -side.getStepZ())
        ).optimize();
    }
}
