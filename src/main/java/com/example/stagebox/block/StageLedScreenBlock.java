/*
 * Implements a one-block LED screen tile. Same-facing neighbours in the screen plane join into a
 * group of any shape, and one root block in that group owns the shared menu. Groups are found by a
 * breadth-first search over the four in-plane neighbours (sideways both ways, up, down), capped at
 * MAX_LINKED_SCREENS. The root is the first module in a bottom-row-first, then sideways ordering.
 * Placing, removing or turning a screen invalidates the block entity's group cache and, on the
 * server, marks the speaker wire network as changed. Right-clicking any module opens the root's
 * menu with both the root and the clicked position.
 */
package com.example.stagebox.block;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.mojang.serialization.MapCodec;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class StageLedScreenBlock extends HorizontalDirectionalBlock implements EntityBlock {
    public static final MapCodec<StageLedScreenBlock> CODEC = simpleCodec(StageLedScreenBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Width and height of the fixed part grid that removeLegacyParts clears; they also bound the
     * part block's offset properties to 0..2 and 0..1.
     */
    public static final int WIDTH_BLOCKS = 3;
    public static final int HEIGHT_BLOCKS = 2;
    /**
     * Upper bound on modules visited by one group search; a group that reaches it may be cut off,
     * which hasUnvisitedConnectedScreens detects.
     */
    public static final int MAX_LINKED_SCREENS = 16_384;
    /**
     * Step between neighbouring modules in the search, and the size in blocks of one module when
     * measuring a group.
     */
    public static final int TILE_BLOCKS = 1;
    private static final VoxelShape FULL_BLOCK_SHAPE = Shapes.block();

    public StageLedScreenBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StageLedScreenBlockEntity(pos, state);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext context) {
        // Turns the screen back toward the placing player: a player looking north places a
        // south-facing screen.
        Direction facing = context.getHorizontalDirection().getOpposite();
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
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
        builder.add(FACING);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCellShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCellShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getInteractionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return getCellShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getCellShape(state.getValue(FACING));
    }

    @Override
    public VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        // Reports no occluding shape, so faces of adjacent blocks are not culled against the
        // screen even though its outline is a full cube.
        return Shapes.empty();
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            Direction facing = state.getValue(FACING);
            // Reuses the block entity's cached group info when present, and falls back to a fresh
            // search only on a cache miss or when the clicked block has no screen block entity.
            StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = level.getBlockEntity(pos) instanceof StageLedScreenBlockEntity opened
                    ? opened.getCachedGroupInfo() : null;
            BlockPos rootPos = groupInfo == null ? findGroupRoot(level, pos, facing) : groupInfo.rootPos();

            // The menu is served by the root's block entity, so every module of a group opens the
            // same state; if the root has none, nothing opens but the click still counts as
            // handled.
            if (level.getBlockEntity(rootPos) instanceof StageLedScreenBlockEntity screenBlockEntity) {
                // Copied to an immutable position because it is captured by the menu factory and
                // written to the buffer later.
                BlockPos openedPos = pos.immutable();
                serverPlayer.openMenu(new SimpleMenuProvider(
                        (containerId, inventory, playerEntity) -> screenBlockEntity.createMenuForOpenedPos(containerId, inventory, openedPos),
                        screenBlockEntity.getDisplayName()
                ), buffer -> {
                    // Extra opening data sent to the client: root first, then the clicked
                    // position, so the reader must take them in that order.
                    buffer.writeBlockPos(rootPos);
                    buffer.writeBlockPos(openedPos);
                });
            }
        }

        // On the client this returns success without opening anything; the server sends the menu.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean isMoving) {
        super.onPlace(state, level, pos, oldState, isMoving);

        // Only a change of block counts as a network change; a facing change alone does not notify
        // the speaker network.
        if (!level.isClientSide && !state.is(oldState.getBlock())) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
        }

        // The group cache is cleared on both sides, for a new block or a changed facing; a state
        // update that keeps both leaves the cache alone.
        if (!state.is(oldState.getBlock()) || (oldState.hasProperty(FACING) && state.getValue(FACING) != oldState.getValue(FACING))) {
            StageLedScreenBlockEntity.invalidateGroupCache(level, pos, state.getValue(FACING));
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Skipped when the state changes within this block, such as a facing change, which onPlace
        // handles instead.
        if (!state.is(newState.getBlock())) {
            // Parts are cleared while the removed state still supplies the facing needed to locate
            // them.
            removeLegacyParts(level, pos, state);
            StageLedScreenBlockEntity.invalidateGroupCache(level, pos, state.getValue(FACING));
            if (!level.isClientSide) {
                StageBoxSpeakerWireNetwork.markNetworkChanged(level, pos);
            }
        }

        super.onRemove(state, level, pos, newState, isMoving);
    }

    /**
     * Returns the sideways axis of the screen plane, the facing turned clockwise: facing NORTH
     * gives EAST, so columns grow toward positive X.
     */
    public static Direction getHorizontalDirection(Direction facing) {
        return facing.getClockWise();
    }

    /**
     * NORTH and any non-horizontal direction fall through to 0 degrees.
     */
    public static float getYRotation(Direction direction) {
        return switch (direction) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    /**
     * Every facing gets the same full cube; the parameter does not change the result.
     */
    public static VoxelShape getCellShape(Direction facing) {
        return FULL_BLOCK_SHAPE;
    }

    public static boolean isMatchingMain(Level level, BlockPos pos, Direction facing) {
        // An unloaded chunk counts as no screen, so a search stops there without reading the
        // block.
        if (!level.hasChunkAt(pos)) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        return state.is(StageBox.STAGE_LED_SCREEN.get())
                && state.hasProperty(FACING)
                && state.getValue(FACING) == facing;
    }

    /**
     * True when some connected screen sorts before mainPos; a position that is not a matching
     * screen has an empty group and gives false.
     */
    public static boolean hasPreviousScreen(Level level, BlockPos mainPos, Direction facing) {
        return !findGroupRoot(level, mainPos, facing).equals(mainPos);
    }

    /**
     * Scans the whole connected set for the smallest module by compareModuleOrder. When mainPos is
     * not a matching screen the search is empty and mainPos itself comes back; a group cut at
     * MAX_LINKED_SCREENS yields the smallest visited module only.
     */
    public static BlockPos findGroupRoot(Level level, BlockPos mainPos, Direction facing) {
        BlockPos root = mainPos;
        for (BlockPos modulePos : collectConnectedScreens(level, mainPos, facing)) {
            if (compareModuleOrder(modulePos, root, facing) < 0) {
                root = modulePos;
            }
        }
        return root;
    }

    /**
     * Returns the connected modules sorted with the root first and lower rows before higher ones;
     * the list is empty when rootPos is not a matching screen.
     */
    public static List<BlockPos> collectGroup(Level level, BlockPos rootPos, Direction facing) {
        List<BlockPos> modules = collectConnectedScreens(level, rootPos, facing);

        modules.sort((first, second) -> compareModuleOrder(first, second, facing));
        return modules;
    }

    // Only a group cut off at the size limit can still have unvisited neighbours.
    public static boolean hasUnvisitedConnectedScreens(Level level, List<BlockPos> group, Direction facing) {
        if (group.size() < MAX_LINKED_SCREENS) {
            return false;
        }

        // Positions go into a set for constant-time lookups while each module's four neighbours
        // are probed.
        Set<BlockPos> visited = new HashSet<>();
        for (BlockPos pos : group) {
            visited.add(pos.immutable());
        }

        Direction side = getHorizontalDirection(facing);
        for (BlockPos pos : group) {
            if (isUnvisitedConnectedScreen(level, visited, pos.relative(side, TILE_BLOCKS), facing)
                    || isUnvisitedConnectedScreen(level, visited, pos.relative(side.getOpposite(), TILE_BLOCKS), facing)
                    || isUnvisitedConnectedScreen(level, visited, pos.above(TILE_BLOCKS), facing)
                    || isUnvisitedConnectedScreen(level, visited, pos.below(TILE_BLOCKS), facing)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves xOffset blocks along the sideways axis and yOffset blocks up; negative offsets go the
     * other way.
     */
    public static BlockPos getCellPos(BlockPos mainPos, Direction facing, int xOffset, int yOffset) {
        return mainPos.relative(getHorizontalDirection(facing), xOffset).above(yOffset);
    }

    /**
     * Projects the offset from the root onto the sideways axis. Facing NORTH (side EAST, step X
     * 1), root X 10 and module X 12 give column 2; facing SOUTH (side WEST), the same positions
     * give -2.
     */
    public static int getModuleColumn(BlockPos rootPos, BlockPos modulePos, Direction facing) {
        Direction side = getHorizontalDirection(facing);
        return (modulePos.getX() - rootPos.getX()) * side.getStepX()
                + (modulePos.getZ() - rootPos.getZ()) * side.getStepZ();
    }

    public static int getModuleRow(BlockPos rootPos, BlockPos modulePos) {
        return modulePos.getY() - rootPos.getY();
    }

    public static int getGroupWidthBlocks(BlockPos rootPos, List<BlockPos> group, Direction facing) {
        if (group.isEmpty()) {
            return TILE_BLOCKS;
        }

        // Extremes start at 0, so the root's own column is always inside the span. Columns -1 to 2
        // give 2 - (-1) + 1 = 4 blocks, and an empty group counts as one block wide.
        int minColumn = 0;
        int maxColumn = 0;
        for (BlockPos modulePos : group) {
            int column = getModuleColumn(rootPos, modulePos, facing);
            minColumn = Math.min(minColumn, column);
            maxColumn = Math.max(maxColumn, column);
        }
        return maxColumn - minColumn + TILE_BLOCKS;
    }

    public static int getGroupHeightBlocks(BlockPos rootPos, List<BlockPos> group) {
        if (group.isEmpty()) {
            return TILE_BLOCKS;
        }

        // Works like the width: rows 0 to 2 give a height of 3.
        int minRow = 0;
        int maxRow = 0;
        for (BlockPos modulePos : group) {
            int row = getModuleRow(rootPos, modulePos);
            minRow = Math.min(minRow, row);
            maxRow = Math.max(maxRow, row);
        }
        return maxRow - minRow + TILE_BLOCKS;
    }

    // Breadth-first search over same-facing screens in the screen plane, capped at MAX_LINKED_SCREENS.
    private static List<BlockPos> collectConnectedScreens(Level level, BlockPos startPos, Direction facing) {
        List<BlockPos> modules = new ArrayList<>();
        if (!isMatchingMain(level, startPos, facing)) {
            return modules;
        }

        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // Positions are marked visited when first probed, matching or not, so each one is checked
        // against the world at most once.
        Set<BlockPos> visited = new HashSet<>();
        BlockPos start = startPos.immutable();
        queue.add(start);
        visited.add(start);

        Direction side = getHorizontalDirection(facing);
        // The cap is checked before each dequeue, so the list holds at most MAX_LINKED_SCREENS
        // entries and anything still queued is dropped.
        while (!queue.isEmpty() && modules.size() < MAX_LINKED_SCREENS) {
            BlockPos pos = queue.removeFirst();
            modules.add(pos);

            addConnectedCandidate(level, queue, visited, pos.relative(side, TILE_BLOCKS), facing);
            addConnectedCandidate(level, queue, visited, pos.relative(side.getOpposite(), TILE_BLOCKS), facing);
            addConnectedCandidate(level, queue, visited, pos.above(TILE_BLOCKS), facing);
            addConnectedCandidate(level, queue, visited, pos.below(TILE_BLOCKS), facing);
        }

        return modules;
    }

    private static void addConnectedCandidate(Level level, ArrayDeque<BlockPos> queue, Set<BlockPos> visited,
                                              BlockPos pos, Direction facing) {
        BlockPos immutable = pos.immutable();
        // visited.add is false for a position already probed, which skips the world lookup and
        // keeps duplicates out of the queue.
        if (visited.add(immutable) && isMatchingMain(level, immutable, facing)) {
            queue.add(immutable);
        }
    }

    private static boolean isUnvisitedConnectedScreen(Level level, Set<BlockPos> visited, BlockPos pos, Direction facing) {
        BlockPos immutable = pos.immutable();
        return !visited.contains(immutable) && isMatchingMain(level, immutable, facing);
    }

    /**
     * Total order used to pick the root: lower Y first, then the smaller position along the
     * sideways axis, with X and Z breaking any remaining tie so the result is deterministic.
     */
    private static int compareModuleOrder(BlockPos first, BlockPos second, Direction facing) {
        int yCompare = Integer.compare(first.getY(), second.getY());
        if (yCompare != 0) {
            return yCompare;
        }

        Direction side = getHorizontalDirection(facing);
        int sideCompare = Integer.compare(moduleSideCoordinate(first, side), moduleSideCoordinate(second, side));
        if (sideCompare != 0) {
            return sideCompare;
        }

        int xCompare = Integer.compare(first.getX(), second.getX());
        if (xCompare != 0) {
            return xCompare;
        }
        return Integer.compare(first.getZ(), second.getZ());
    }

    private static int moduleSideCoordinate(BlockPos pos, Direction side) {
        // Dot product with the side step: for side EAST this is X, for WEST -X, for SOUTH Z and
        // for NORTH -Z.
        return pos.getX() * side.getStepX() + pos.getZ() * side.getStepZ();
    }

    // Clears part blocks left over from the fixed 3x2 multiblock layout.
    private static void removeLegacyParts(Level level, BlockPos pos, BlockState state) {
        // Runs on the server only; a state without FACING cannot locate its parts.
        if (level.isClientSide || !state.hasProperty(FACING)) {
            return;
        }

        Direction facing = state.getValue(FACING);
        for (int y = 0; y < HEIGHT_BLOCKS; y++) {
            for (int x = 0; x < WIDTH_BLOCKS; x++) {
                // Offset (0,0) is this block itself.
                if (x == 0 && y == 0) {
                    continue;
                }

                BlockPos partPos = getCellPos(pos, facing, x, y);
                BlockState partState = level.getBlockState(partPos);
                // Only a part whose facing and offsets point back at this exact block is removed,
                // so parts belonging to another screen nearby stay in place.
                if (partState.is(StageBox.STAGE_LED_SCREEN_PART.get())
                        && partState.getValue(StageLedScreenPartBlock.FACING) == facing
                        && partState.getValue(StageLedScreenPartBlock.X_OFFSET) == x
                        && partState.getValue(StageLedScreenPartBlock.Y_OFFSET) == y) {
                    level.removeBlock(partPos, false);
                }
            }
        }
    }
}
