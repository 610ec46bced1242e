/*
 * Groups face-adjacent pixel-light blocks in loaded chunks into components, caches them per level
 * so position lookups are cheap, and keeps one shared group state (settings plus controller
 * position) on every member. findComponent floods outward from a position, roots the group at its
 * lowest position by y, x, z, orders the members into a strip, and picks the state in this order:
 * remote packet state, a snapshot left by invalidation, settings stored in a member block entity,
 * then defaults. Topology changes drop cached components at or beside the changed position and
 * keep their state as snapshots, so the rebuilt component inherits it. On the server, group state
 * is written into the member block entities and broadcast to the dimension, and on the client,
 * received state is recorded per position.
 */
package com.example.stagebox.pixel;

import com.example.stagebox.block.PixelLightBlock;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.network.PixelLightGroupStatePacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public final class PixelLightNetworkManager {
    /**
     * Fixed neighbour order shared by every traversal, so the flood fill, strip walk and
     * depth-first order give the same result for the same blocks each time.
     */
    private static final Direction[] DIRECTION_ORDER = new Direction[] {
            Direction.DOWN,
            Direction.UP,
            Direction.NORTH,
            Direction.SOUTH,
            Direction.WEST,
            Direction.EAST
    };
    /**
     * Caches are keyed weakly by level, so an unloaded level can be collected; every access here
     * is wrapped in a synchronized block on the map.
     */
    private static final Map<Level, LevelCache> LEVEL_CACHES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Server levels whose chunk loading changed the topology; each level is queued at most once,
     * so many chunk loads collapse into one speaker-network notice when
     * processPendingTopologyChanges runs.
     */
    private static final Set<Level> PENDING_LOAD_INVALIDATIONS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private PixelLightNetworkManager() {
    }

    /**
     * Invalidates cached components at and beside changedPos; on the server it also notifies the
     * speaker wire network immediately, whereas markChunkTopologyChanged defers that notice.
     */
    public static void markTopologyChanged(Level level, BlockPos changedPos) {
        if (level == null) {
            return;
        }
        invalidate(level, changedPos);
        if (!level.isClientSide) {
            StageBoxSpeakerWireNetwork.markNetworkChanged(level, changedPos);
        }
    }

    /**
     * Does the same cache invalidation as markTopologyChanged, but the server-side speaker notice
     * waits in PENDING_LOAD_INVALIDATIONS until processPendingTopologyChanges.
     */
    public static void markChunkTopologyChanged(Level level, BlockPos changedPos) {
        if (level == null) {
            return;
        }
        invalidate(level, changedPos);
        if (!level.isClientSide) {
            PENDING_LOAD_INVALIDATIONS.add(level);
        }
    }

    /**
     * Removing under the set's lock both tests and clears the entry, so an add that arrives
     * afterwards is kept for the next call; BlockPos.ZERO is passed because the queue holds no
     * position.
     */
    public static void processPendingTopologyChanges(Level level) {
        if (level == null || level.isClientSide) {
            return;
        }
        boolean pending;
        synchronized (PENDING_LOAD_INVALIDATIONS) {
            pending = PENDING_LOAD_INVALIDATIONS.remove(level);
        }
        if (pending) {
            StageBoxSpeakerWireNetwork.markNetworkLoaded(level, BlockPos.ZERO);
        }
    }

    /**
     * Only client-side invalidation advances this counter; a null level reads 0, and the first
     * read for a level creates its cache with revision 0.
     */
    public static long getTopologyRevision(Level level) {
        if (level == null) {
            return 0L;
        }
        return getCache(level).topologyRevision;
    }

    /**
     * Drops every cached component, snapshot and remote state for the level, together with any
     * queued speaker notice, so the next lookup starts from an empty cache.
     */
    public static void clearLevel(Level level) {
        if (level == null) {
            return;
        }
        synchronized (LEVEL_CACHES) {
            LEVEL_CACHES.remove(level);
        }
        synchronized (PENDING_LOAD_INVALIDATIONS) {
            PENDING_LOAD_INVALIDATIONS.remove(level);
        }
    }

    /**
     * Returns the cached component containing pos, or builds one from the connected loaded pixels;
     * null when pos is not a loaded pixel light.
     */
    @Nullable
    public static PixelLightComponent findComponent(Level level, BlockPos pos) {
        if (!isLoadedPixel(level, pos)) {
            return null;
        }

        LevelCache cache = getCache(level);
        PixelLightComponent cached = cache.currentByPosition.get(pos);
        if (cached != null) {
            return cached;
        }

        LinkedHashSet<BlockPos> positions = collectComponentPositions(level, pos);
        if (positions.isEmpty()) {
            return null;
        }

        // The root is the minimum by y, then x, then z: between (0,5,0) and (3,4,9) the root is
        // (3,4,9), because its y is lower.
        BlockPos rootPos = positions.stream()
                .min(PixelLightNetworkManager::compareBlockPos)
                .orElse(pos)
                .immutable();
        List<BlockPos> orderedPositions = orderPositions(positions, rootPos);
        // Remote state is checked first and defaults last, so a group that was split or joined
        // keeps its last known settings instead of falling back to stored or default ones.
        StoredState fallbackState = resolveRemoteState(cache, positions);
        if (fallbackState == null) {
            fallbackState = resolvePreviousState(cache, positions);
        }
        if (fallbackState == null) {
            fallbackState = resolveStoredState(level, orderedPositions, rootPos);
        }
        if (fallbackState == null) {
            fallbackState = new StoredState(PixelLightSettings.defaults(), null);
        }

        PixelLightComponent component = new PixelLightComponent(
                rootPos,
                orderedPositions,
                fallbackState.settings(),
                fallbackState.controllerPos()
        );
        // Every member maps to the same instance, and its snapshot is dropped because the new
        // component now carries that state.
        for (BlockPos memberPos : positions) {
            cache.currentByPosition.put(memberPos, component);
            cache.previousByPosition.remove(memberPos);
        }

        // The server writes the chosen state back into all members and broadcasts it, so members
        // with no stored settings, or different ones, end up agreeing.
        if (!level.isClientSide) {
            storeStateForComponent(level, component, fallbackState.settings(), fallbackState.controllerPos(), true);
        }
        return component;
    }

    /**
     * Calls findComponent for every loaded pixel entity, which may build uncached components and,
     * on the server, store and broadcast their state. Members share one object, so identity
     * removes duplicates, and the result is sorted by root.
     */
    public static List<PixelLightComponent> getLoadedComponents(Level level) {
        if (level == null) {
            return List.of();
        }

        Set<PixelLightComponent> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (PixelLightBlockEntity pixel : PixelLightBlockEntity.getLoadedPixels(level)) {
            PixelLightComponent component = findComponent(level, pixel.getBlockPos());
            if (component != null) {
                unique.add(component);
            }
        }

        List<PixelLightComponent> components = new ArrayList<>(unique);
        components.sort((first, second) -> compareBlockPos(first.rootPos(), second.rootPos()));
        return List.copyOf(components);
    }

    /**
     * Server-only entry point that writes the settings and controller to every member entity, the
     * component fallback and the root's sync, then sends a dimension-wide packet. It does nothing
     * on the client or when component is null.
     */
    public static void applySettings(
            Level level,
            PixelLightComponent component,
            PixelLightSettings settings,
            @Nullable BlockPos controllerPos
    ) {
        if (level == null || level.isClientSide || component == null) {
            return;
        }

        storeStateForComponent(level, component, settings, controllerPos, true);
    }

    /**
     * Client-only handler for group state: records the state per position so components built
     * later pick it up first, stores it in any member entities present, and updates cached
     * components holding those positions. The controller position is set to null in all three
     * places.
     */
    public static void applyRemoteGroupState(Level level, List<BlockPos> positions, PixelLightSettings settings) {
        if (level == null || !level.isClientSide || positions.isEmpty()) {
            return;
        }

        LevelCache cache = getCache(level);
        StoredState state = new StoredState(settings, null);
        Set<PixelLightComponent> affected = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BlockPos position : positions) {
            BlockPos immutablePos = position.immutable();
            cache.remoteStateByPosition.put(immutablePos, state);
            PixelLightComponent component = cache.currentByPosition.get(immutablePos);
            if (component != null) {
                affected.add(component);
            }
            if (level.getBlockEntity(immutablePos) instanceof PixelLightBlockEntity pixel) {
                pixel.storeGroupState(settings, null);
            }
        }

        for (PixelLightComponent component : affected) {
            component.updateFallbackState(settings, null);
        }
    }

    /**
     * Members whose block entity is missing or is not a pixel light are skipped; with syncRoot
     * false, only the member entities and the fallback are updated.
     */
    private static void storeStateForComponent(
            Level level,
            PixelLightComponent component,
            PixelLightSettings settings,
            @Nullable BlockPos controllerPos,
            boolean syncRoot
    ) {
        for (BlockPos memberPos : component.positions()) {
            if (level.getBlockEntity(memberPos) instanceof PixelLightBlockEntity pixel) {
                pixel.storeGroupState(settings, controllerPos);
            }
        }
        component.updateFallbackState(settings, controllerPos);
        if (syncRoot && level.getBlockEntity(component.rootPos()) instanceof PixelLightBlockEntity root) {
            root.syncRootState();
        }
        if (syncRoot && level instanceof ServerLevel serverLevel) {
            StageBoxNetwork.CHANNEL.send(new PixelLightGroupStatePacket(
                    component.rootPos(),
                    component.positions(),
                    settings
            ), PacketDistributor.DIMENSION.with(serverLevel.dimension()));
        }
    }

    private static LevelCache getCache(Level level) {
        synchronized (LEVEL_CACHES) {
            return LEVEL_CACHES.computeIfAbsent(level, ignored -> new LevelCache());
        }
    }

    /**
     * On the client, the revision wraps from Long.MAX_VALUE to 1, so it never returns to the
     * initial 0. Each cached component at changedPos or at one of its six neighbours is dropped
     * for all its members, leaving a snapshot under each member that resolvePreviousState reads
     * during the rebuild.
     */
    private static void invalidate(Level level, BlockPos changedPos) {
        LevelCache cache = getCache(level);
        if (level.isClientSide) {
            cache.topologyRevision = cache.topologyRevision == Long.MAX_VALUE ? 1L : cache.topologyRevision + 1L;
        }
        Set<PixelLightComponent> affected = Collections.newSetFromMap(new IdentityHashMap<>());
        PixelLightComponent direct = cache.currentByPosition.get(changedPos);
        if (direct != null) {
            affected.add(direct);
        }
        for (Direction direction : DIRECTION_ORDER) {
            PixelLightComponent neighbor = cache.currentByPosition.get(changedPos.relative(direction));
            if (neighbor != null) {
                affected.add(neighbor);
            }
        }

        for (PixelLightComponent component : affected) {
            // The snapshot prefers what the block entities hold now, and falls back to the
            // component's in-memory state when none has stored settings.
            StoredState storedState = resolveStoredState(level, component.positions(), component.rootPos());
            if (storedState == null) {
                storedState = new StoredState(component.fallbackSettings, component.fallbackControllerPos);
            }
            ComponentSnapshot snapshot = new ComponentSnapshot(
                    component.rootPos(),
                    storedState.settings(),
                    storedState.controllerPos()
            );
            for (BlockPos memberPos : component.positions()) {
                cache.previousByPosition.put(memberPos, snapshot);
                cache.currentByPosition.remove(memberPos);
            }
        }

        // Only the changed position loses its snapshot and remote state; the other members of the
        // old group keep theirs, so a rebuilt neighbour still inherits the state.
        cache.previousByPosition.remove(changedPos);
        cache.remoteStateByPosition.remove(changedPos);
    }

    /**
     * Breadth-first flood fill over face-adjacent loaded pixels, which returns an empty set when
     * startPos itself is not one; insertion order follows the fill.
     */
    private static LinkedHashSet<BlockPos> collectComponentPositions(Level level, BlockPos startPos) {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(startPos.immutable());

        while (!queue.isEmpty()) {
            BlockPos current = queue.removeFirst();
            // A position can be queued twice before it is accepted, so repeats are skipped when
            // dequeued.
            if (positions.contains(current) || !isLoadedPixel(level, current)) {
                continue;
            }

            positions.add(current);
            for (Direction direction : DIRECTION_ORDER) {
                BlockPos neighbor = current.relative(direction);
                if (!positions.contains(neighbor) && isLoadedPixel(level, neighbor)) {
                    queue.addLast(neighbor.immutable());
                }
            }
        }

        return positions;
    }

    /**
     * If every member has at most two neighbours, the group is a line or loop and is walked from
     * one end; a member with three or more neighbours switches to depth-first order from the root.
     * A set of one or zero gives only the root.
     */
    private static List<BlockPos> orderPositions(Set<BlockPos> component, BlockPos rootPos) {
        if (component.size() <= 1) {
            return List.of(rootPos.immutable());
        }

        boolean simple = true;
        List<BlockPos> endpoints = new ArrayList<>(2);
        for (BlockPos pos : component) {
            int degree = countNeighbors(component, pos);
            if (degree > 2) {
                simple = false;
                break;
            }
            if (degree <= 1) {
                endpoints.add(pos);
            }
        }

        // A loop has no endpoints, so the walk starts at the root; for a line it starts at
        // whichever endpoint is lowest by compareBlockPos.
        if (simple) {
            BlockPos start = endpoints.isEmpty()
                    ? rootPos
                    : endpoints.stream().min(PixelLightNetworkManager::compareBlockPos).orElse(rootPos);
            return walkSimpleComponent(component, start);
        }

        return depthFirstOrder(component, rootPos);
    }

    /**
     * At each step it moves to the first unvisited neighbour in DIRECTION_ORDER, and in a line or
     * loop that neighbour is the only candidate. Members the walk did not reach are appended in
     * compareBlockPos order.
     */
    private static List<BlockPos> walkSimpleComponent(Set<BlockPos> component, BlockPos start) {
        List<BlockPos> ordered = new ArrayList<>(component.size());
        Set<BlockPos> visited = new HashSet<>();
        BlockPos previous = null;
        BlockPos current = start;

        while (current != null && visited.add(current)) {
            ordered.add(current.immutable());
            BlockPos next = null;
            for (Direction direction : DIRECTION_ORDER) {
                BlockPos candidate = current.relative(direction);
                if (component.contains(candidate)
                        && !candidate.equals(previous)
                        && !visited.contains(candidate)) {
                    next = candidate;
                    break;
                }
            }
            previous = current;
            current = next;
        }

        if (ordered.size() < component.size()) {
            appendMissingDeterministically(ordered, component);
        }
        return List.copyOf(ordered);
    }

    /**
     * Neighbours are pushed in reverse DIRECTION_ORDER, so they pop DOWN first and EAST last. A
     * position may be pushed twice, and the visited check at pop skips the repeat.
     */
    private static List<BlockPos> depthFirstOrder(Set<BlockPos> component, BlockPos rootPos) {
        List<BlockPos> ordered = new ArrayList<>(component.size());
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> stack = new ArrayDeque<>();
        stack.push(rootPos);

        while (!stack.isEmpty()) {
            BlockPos current = stack.pop();
            if (!visited.add(current)) {
                continue;
            }
            ordered.add(current.immutable());
            for (int i = DIRECTION_ORDER.length - 1; i >= 0; i--) {
                BlockPos neighbor = current.relative(DIRECTION_ORDER[i]);
                if (component.contains(neighbor) && !visited.contains(neighbor)) {
                    stack.push(neighbor.immutable());
                }
            }
        }

        appendMissingDeterministically(ordered, component);
        return List.copyOf(ordered);
    }

    /**
     * Appends members missing from ordered, sorted by compareBlockPos; nothing changes when all
     * are present.
     */
    private static void appendMissingDeterministically(List<BlockPos> ordered, Set<BlockPos> component) {
        Set<BlockPos> present = new HashSet<>(ordered);
        component.stream()
                .filter(pos -> !present.contains(pos))
                .sorted(PixelLightNetworkManager::compareBlockPos)
                .map(BlockPos::immutable)
                .forEach(ordered::add);
    }

    /**
     * Counts face neighbours inside the set, from 0 to 6.
     */
    private static int countNeighbors(Set<BlockPos> component, BlockPos pos) {
        int count = 0;
        for (Direction direction : DIRECTION_ORDER) {
            if (component.contains(pos.relative(direction))) {
                count++;
            }
        }
        return count;
    }

    /**
     * When members carry snapshots from different former groups, as after two groups are joined,
     * the snapshot whose old root is lowest by compareBlockPos wins.
     */
    @Nullable
    private static StoredState resolvePreviousState(LevelCache cache, Set<BlockPos> positions) {
        ComponentSnapshot selected = null;
        for (BlockPos pos : positions) {
            ComponentSnapshot candidate = cache.previousByPosition.get(pos);
            if (candidate != null && (selected == null || compareBlockPos(candidate.rootPos(), selected.rootPos()) < 0)) {
                selected = candidate;
            }
        }
        return selected == null ? null : new StoredState(selected.settings(), selected.controllerPos());
    }

    /**
     * Returns the first remote state met in the set's iteration order, which is fill order when
     * called from findComponent.
     */
    @Nullable
    private static StoredState resolveRemoteState(LevelCache cache, Set<BlockPos> positions) {
        for (BlockPos pos : positions) {
            StoredState state = cache.remoteStateByPosition.get(pos);
            if (state != null) {
                return state;
            }
        }
        return null;
    }

    /**
     * Stored settings on the preferred root win; otherwise the lowest-positioned member with
     * stored settings is used, and the result is null when no member has any.
     */
    @Nullable
    private static StoredState resolveStoredState(Level level, List<BlockPos> positions, BlockPos preferredRoot) {
        if (level.getBlockEntity(preferredRoot) instanceof PixelLightBlockEntity preferred
                && preferred.hasStoredSettings()) {
            return new StoredState(preferred.getSettings(), preferred.getSyncControllerPos());
        }

        PixelLightBlockEntity selected = null;
        for (BlockPos pos : positions) {
            if (level.getBlockEntity(pos) instanceof PixelLightBlockEntity pixel
                    && pixel.hasStoredSettings()
                    && (selected == null || compareBlockPos(pos, selected.getBlockPos()) < 0)) {
                selected = pixel;
            }
        }
        return selected == null ? null : new StoredState(selected.getSettings(), selected.getSyncControllerPos());
    }

    /**
     * Positions in unloaded chunks count as non-pixels, so components end at unloaded chunk
     * borders; the short-circuit skips reading block state there.
     */
    private static boolean isLoadedPixel(Level level, BlockPos pos) {
        return level != null
                && level.hasChunkAt(pos)
                && PixelLightBlock.isPixelLight(level.getBlockState(pos));
    }

    /**
     * Orders by y, then x, then z: (1,2,3) against (0,2,9) has equal y and a larger x, so the
     * result is positive.
     */
    public static int compareBlockPos(BlockPos first, BlockPos second) {
        int yCompare = Integer.compare(first.getY(), second.getY());
        if (yCompare != 0) {
            return yCompare;
        }

        int xCompare = Integer.compare(first.getX(), second.getX());
        if (xCompare != 0) {
            return xCompare;
        }

        return Integer.compare(first.getZ(), second.getZ());
    }

    /**
     * currentByPosition maps each member of a live component; previousByPosition holds
     * invalidation snapshots until a rebuild removes them; remoteStateByPosition holds state
     * received on the client.
     */
    private static final class LevelCache {
        private final Map<BlockPos, PixelLightComponent> currentByPosition = new HashMap<>();
        private final Map<BlockPos, ComponentSnapshot> previousByPosition = new HashMap<>();
        private final Map<BlockPos, StoredState> remoteStateByPosition = new HashMap<>();
        private long topologyRevision;
    }

    private record StoredState(PixelLightSettings settings, @Nullable BlockPos controllerPos) {
    }

    private record ComponentSnapshot(BlockPos rootPos, PixelLightSettings settings, @Nullable BlockPos controllerPos) {
    }

    /**
     * Members, order and root are fixed at construction; only the fallback state changes
     * afterwards.
     */
    public static final class PixelLightComponent {
        private final BlockPos rootPos;
        private final List<BlockPos> positions;
        private final Map<BlockPos, Integer> indexes;
        private PixelLightSettings fallbackSettings;
        @Nullable
        private BlockPos fallbackControllerPos;

        private PixelLightComponent(
                BlockPos rootPos,
                List<BlockPos> positions,
                PixelLightSettings fallbackSettings,
                @Nullable BlockPos fallbackControllerPos
        ) {
            this.rootPos = rootPos.immutable();
            this.positions = List.copyOf(positions);
            Map<BlockPos, Integer> indexes = new HashMap<>();
            for (int i = 0; i < this.positions.size(); i++) {
                indexes.put(this.positions.get(i), i);
            }
            this.indexes = Map.copyOf(indexes);
            this.fallbackSettings = fallbackSettings;
            this.fallbackControllerPos = fallbackControllerPos == null ? null : fallbackControllerPos.immutable();
        }

        public BlockPos rootPos() {
            return rootPos;
        }

        public List<BlockPos> positions() {
            return positions;
        }

        public int size() {
            return positions.size();
        }

        /**
         * A position outside the component returns 0, the same as the first member, so contains is
         * needed to tell them apart.
         */
        public int indexOf(BlockPos pos) {
            return indexes.getOrDefault(pos, 0);
        }

        public boolean contains(BlockPos pos) {
            return indexes.containsKey(pos);
        }

        /**
         * A root block entity with stored settings takes precedence over the fallback, which
         * covers an unloaded or settings-less root.
         */
        public PixelLightSettings settings(Level level) {
            if (level != null
                    && level.getBlockEntity(rootPos) instanceof PixelLightBlockEntity root
                    && root.hasStoredSettings()) {
                return root.getSettings();
            }
            return fallbackSettings;
        }

        @Nullable
        public BlockPos controllerPos(Level level) {
            if (level != null
                    && level.getBlockEntity(rootPos) instanceof PixelLightBlockEntity root
                    && root.hasStoredSettings()) {
                return root.getSyncControllerPos();
            }
            return fallbackControllerPos;
        }

        private void updateFallbackState(PixelLightSettings settings, @Nullable BlockPos controllerPos) {
            fallbackSettings = settings;
            fallbackControllerPos = controllerPos == null ? null : controllerPos.immutable();
        }
    }
}
