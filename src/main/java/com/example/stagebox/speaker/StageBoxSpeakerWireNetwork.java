/*
 * Collects the devices reachable over speaker-wire blocks from a speaker or from a DJ controller,
 * and keeps revision counters that tell other code when that wiring has changed. The traversal is
 * breadth-first over wire blocks. Each neighbour of a wire is tested against device rules, and a
 * newly found speaker or DJ controller adds its own wires to the queue. The public finders turn
 * the positions found into block entities and sort them by Y, then X, then Z. markNetworkChanged
 * advances the revisions and queues the level, and a later processPendingNetworkChanges call for
 * that level consumes the entry and tells each device type to re-resolve its links.
 */
package com.example.stagebox.speaker;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.DjControllerBlock;
import com.example.stagebox.block.DjControllerPartBlock;
import com.example.stagebox.block.PixelLightBlock;
import com.example.stagebox.block.SmokeMachineBlock;
import com.example.stagebox.block.SparkFountainBlock;
import com.example.stagebox.block.SpeakerWireBlock;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.block.StageBoxSpeakerPartBlock;
import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.block.StageLightBlock;
import com.example.stagebox.block.TrackingSpotlightBlock;
import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.pixel.PixelLightNetworkManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Обходит сеть проводов от колонки или DJ-контроллера и собирает подключённые устройства.
 * <p>
 * Также умеет проверять, подключён ли конкретный {@link StageLightBlockEntity} к заданной колонке.
 */
public final class StageBoxSpeakerWireNetwork {
    /**
     * Global counter shared by all levels, read and written only through the class-level
     * synchronized methods. It starts at 0 and wraps from Long.MAX_VALUE to 1, so 0 only means it
     * has never been advanced.
     */
    private static long networkRevision;
    /**
     * Advanced by every markNetworkLoaded call, so it moves whenever networkRevision does.
     * markStageLightStateChanged advances it alone, so it can run ahead of networkRevision.
     */
    private static long stageLightStateRevision;
    /**
     * Per-level topology counter, advanced only by markNetworkChanged. Weak keys let an unloaded
     * level be collected. The read-modify-write in incrementRuntimeTopologyRevision locks the map
     * object, which is the same lock the synchronized wrapper uses.
     */
    private static final Map<Level, Long> RUNTIME_TOPOLOGY_REVISIONS =
            Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Levels waiting for reconciliation. Because this is a set, several markNetworkChanged calls
     * before the next processPendingNetworkChanges collapse into one entry. Weak keys keep a
     * queued level from being held in memory.
     */
    private static final Set<Level> PENDING_NETWORK_RECONCILIATIONS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private StageBoxSpeakerWireNetwork() {
    }

    // ------------------------------------------------------------------
    // Ревизия сети.
    // ------------------------------------------------------------------

    /**
     * Текущая ревизия сети.
     */
    public static synchronized long getNetworkRevision() {
        return networkRevision;
    }

    /**
     * Возвращает отдельную ревизию состояния лазера/диско-лампы.
     */
    public static synchronized long getStageLightStateRevision() {
        return stageLightStateRevision;
    }

    /**
     * Returns 0 for a level that has never been marked changed. Unlike the two global revisions,
     * this value is separate for each level and does not move on markNetworkLoaded.
     */
    public static long getRuntimeTopologyRevision(Level level) {
        synchronized (RUNTIME_TOPOLOGY_REVISIONS) {
            return RUNTIME_TOPOLOGY_REVISIONS.getOrDefault(level, 0L);
        }
    }

    /**
     * Помечает топологию сети уровня как изменившуюся и ставит уровень в очередь
     * на пересборку связей устройств.
     */
    public static void markNetworkChanged(Level level, BlockPos pos) {
        // Client-side levels are ignored, so these counters and the pending set only change from
        // server-side calls.
        if (level == null || level.isClientSide) return;
        // A topology change also counts as a load, so the global network and light-state revisions
        // advance before the per-level topology revision.
        markNetworkLoaded(level, pos);
        incrementRuntimeTopologyRevision(level);
        // The level is only queued here. Device handlers run when processPendingNetworkChanges is
        // later called with this level.
        PENDING_NETWORK_RECONCILIATIONS.add(level);
    }

    /**
     * Продвигает ревизию сети и ревизию состояния света без пересборки связей устройств.
     */
    public static void markNetworkLoaded(Level level, BlockPos pos) {
        if (level == null || level.isClientSide) return;
        incrementNetworkRevision();
        incrementStageLightStateRevision();
    }

    /**
     * Если уровень ожидает пересборки, уведомляет устройства всех типов об изменении сети.
     */
    public static void processPendingNetworkChanges(Level level) {
        if (level == null || level.isClientSide) return;
        boolean shouldReconcile;
        synchronized (PENDING_NETWORK_RECONCILIATIONS) {
            // remove returns true only if the level was queued, so of two concurrent callers only
            // one reconciles. The flag is cleared before the handlers run, so a change marked
            // during them is queued for the next call rather than lost.
            shouldReconcile = PENDING_NETWORK_RECONCILIATIONS.remove(level);
        }
        if (!shouldReconcile) return;
        // Stage lights, pixel lights, tracking spotlights, smoke machines, spark fountains and DJ
        // controllers are notified, in that order. Speakers and LED screens get no handler call
        // here.
        StageLightBlockEntity.handleNetworkChanged(level);
        PixelLightBlockEntity.handleNetworkChanged(level);
        TrackingSpotlightBlockEntity.handleNetworkChanged(level);
        SmokeMachineBlockEntity.handleNetworkChanged(level);
        SparkFountainBlockEntity.handleNetworkChanged(level);
        DjControllerBlockEntity.handleNetworkChanged(level);
    }

    /**
     * Только продвигает ревизию состояния лазера и диско-лампы.
     */
    public static void markStageLightStateChanged() {
        // Takes no level and does no client-side check, so any caller advances the global
        // light-state revision. The network and topology revisions stay unchanged.
        incrementStageLightStateRevision();
    }

    // ------------------------------------------------------------------
    // Обход сети от колонки.
    // ------------------------------------------------------------------

    /**
     * Вызывает {@code action} для каждой колонки в подключённой цепи.
     */
    public static void forConnectedSpeakers(StageBoxSpeakerBlockEntity source,
                                               Consumer<StageBoxSpeakerBlockEntity> action) {
        // Runs one full traversal and then calls action on each speaker in Y, X, Z order.
        for (StageBoxSpeakerBlockEntity speaker : findConnectedSpeakers(source)) action.accept(speaker);
    }

    /**
     * Находит все колонки, подключённые проводами к заданной колонке.
     * Список отсортирован по координатам.
     */
    public static List<StageBoxSpeakerBlockEntity> findConnectedSpeakers(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        // A source without a level still yields a one-element list holding itself, so callers
        // always get at least the source.
        if (level == null) return List.of(source);

        // When the source's chunk is unloaded, the snapshot's list is empty and does not contain
        // the source. There is no client-side check on this path.
        SpeakerNetworkSnapshot snapshot = findLoadedSpeakerNetwork(level, source.getBlockPos());
        return snapshot.speakers();
    }

    /**
     * Returns one snapshot of all device roles found by a single traversal from the speaker,
     * each list sorted by position.
     */
    public static ConnectedNetworkSnapshot findConnectedNetwork(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        // On a client level, a missing level or an unloaded source chunk, the fallback holds only
        // the source as speaker and every other role empty.
        if (level == null || level.isClientSide || !level.hasChunkAt(source.getBlockPos())) {
            return new ConnectedNetworkSnapshot(List.of(source), List.of(), List.of(), List.of(), List.of(),
                    List.of(), List.of(), List.of());
        }

        // One traversal fills all roles at once. Each single-role finder below runs its own full
        // traversal instead.
        NetworkTraversal traversal = traverseFromSpeaker(level, source.getBlockPos());
        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        for (BlockPos speakerPos : traversal.speakerPositions()) {
            // A position is dropped if its block entity is missing or is not a speaker, for
            // example when the source position does not actually hold a speaker.
            if (level.getBlockEntity(speakerPos) instanceof StageBoxSpeakerBlockEntity speaker) {
                speakers.add(speaker);
            }
        }
        speakers.sort(Comparator.comparing(BlockEntity::getBlockPos, StageBoxSpeakerWireNetwork::compareBlockPos));

        List<StageLightBlockEntity> lights = new ArrayList<>();
        for (BlockPos lightPos : traversal.lightPositions()) {
            if (level.getBlockEntity(lightPos) instanceof StageLightBlockEntity light) lights.add(light);
        }
        lights.sort(Comparator.comparing(BlockEntity::getBlockPos, StageBoxSpeakerWireNetwork::compareBlockPos));

        // LED screen and pixel light groups are kept as root positions, not block entities.
        // Duplicates were already merged by the traversal's sets.
        List<BlockPos> ledScreenRoots = new ArrayList<>(traversal.ledScreenRootPositions());
        ledScreenRoots.sort(StageBoxSpeakerWireNetwork::compareBlockPos);
        List<BlockPos> pixelLightRoots = new ArrayList<>(traversal.pixelLightRootPositions());
        pixelLightRoots.sort(StageBoxSpeakerWireNetwork::compareBlockPos);
        List<TrackingSpotlightBlockEntity> trackingSpotlights = new ArrayList<>();
        for (BlockPos spotlightPos : traversal.trackingSpotlightPositions()) {
            if (level.getBlockEntity(spotlightPos) instanceof TrackingSpotlightBlockEntity spotlight) {
                trackingSpotlights.add(spotlight);
            }
        }
        trackingSpotlights.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));
        List<SmokeMachineBlockEntity> smokeMachines = new ArrayList<>();
        for (BlockPos machinePos : traversal.smokeMachinePositions()) {
            if (level.getBlockEntity(machinePos) instanceof SmokeMachineBlockEntity machine) {
                smokeMachines.add(machine);
            }
        }
        smokeMachines.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));
        List<SparkFountainBlockEntity> sparkFountains = new ArrayList<>();
        for (BlockPos fountainPos : traversal.sparkFountainPositions()) {
            if (level.getBlockEntity(fountainPos) instanceof SparkFountainBlockEntity fountain) {
                sparkFountains.add(fountain);
            }
        }
        sparkFountains.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));
        List<DjControllerBlockEntity> djControllers = new ArrayList<>();
        for (BlockPos controllerPos : traversal.djControllerPositions()) {
            if (level.getBlockEntity(controllerPos) instanceof DjControllerBlockEntity controller) {
                djControllers.add(controller);
            }
        }
        djControllers.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));

        // List.copyOf makes every list in the snapshot unmodifiable.
        return new ConnectedNetworkSnapshot(List.copyOf(speakers), List.copyOf(lights), List.copyOf(ledScreenRoots),
                List.copyOf(pixelLightRoots), List.copyOf(trackingSpotlights), List.copyOf(smokeMachines),
                List.copyOf(sparkFountains), List.copyOf(djControllers));
    }

    /**
     * Возвращает колонки сети из загруженных чанков, отсортированные по координатам.
     * Если чанк источника не загружен, список пуст.
     */
    public static SpeakerNetworkSnapshot findLoadedSpeakerNetwork(Level level, BlockPos sourcePos) {
        // Only the level and the source chunk are checked here, so this also runs on client
        // levels.
        if (level == null || !level.hasChunkAt(sourcePos)) {
            return new SpeakerNetworkSnapshot(sourcePos.immutable(), List.of());
        }

        NetworkTraversal traversal = traverseFromSpeaker(level, sourcePos);
        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        for (BlockPos speakerPos : traversal.speakerPositions()) {
            if (level.getBlockEntity(speakerPos) instanceof StageBoxSpeakerBlockEntity speaker) {
                speakers.add(speaker);
            }
        }
        // Сортировка делает корень сети детерминированным: им становится колонка
        // с минимальной позицией.
        speakers.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));

        // If no speaker entity could be resolved, the source position stands in as root. Example:
        // speakers at (5,64,0), (2,64,9) and (3,63,0) sort with (3,63,0) first because Y is
        // compared before X, so (3,63,0) becomes the root.
        BlockPos rootPos = speakers.isEmpty()
                ? sourcePos.immutable()
                : speakers.get(0).getBlockPos().immutable();
        return new SpeakerNetworkSnapshot(rootPos, List.copyOf(speakers));
    }

    /**
     * Находит все лазеры и диско-лампы, которые подключены к заданной колонке
     * через ту же цепь проводов, что и колонки.
     */
    public static List<StageLightBlockEntity> findConnectedStageLights(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        if (level == null || level.isClientSide) return List.of();

        // Unlike most finders here, the result is neither sorted nor copied. It keeps the
        // traversal's discovery order, which findConnectedStageLightSnapshot relies on when it
        // picks the first light of each type.
        NetworkTraversal traversal = traverseFromSpeaker(level, source.getBlockPos());
        List<StageLightBlockEntity> lights = new ArrayList<>();
        for (BlockPos lightPos : traversal.lightPositions()) {
            if (level.getBlockEntity(lightPos) instanceof StageLightBlockEntity light) lights.add(light);
        }
        return lights;
    }

    /**
     * Находит корневые позиции LED-экранов, подключённых к заданной колонке.
     * Секции одного экрана сводятся к одному root-адресу.
     */
    public static List<BlockPos> findConnectedLedScreenRoots(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        if (level == null || level.isClientSide) return List.of();

        NetworkTraversal traversal = traverseFromSpeaker(level, source.getBlockPos());
        // The copy into an ArrayList lets the roots be sorted. The returned list stays modifiable.
        List<BlockPos> roots = new ArrayList<>(traversal.ledScreenRootPositions());
        roots.sort(StageBoxSpeakerWireNetwork::compareBlockPos);
        return roots;
    }

    /**
     * Возвращает корневые позиции групп пиксельных ламп, подключённых к заданной колонке.
     */
    public static List<BlockPos> findConnectedPixelLightRoots(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        if (level == null || level.isClientSide) return List.of();

        NetworkTraversal traversal = traverseFromSpeaker(level, source.getBlockPos());
        // Pixel light roots come from whole pixel-light components, so several lamps of one group
        // reach this list as a single root.
        List<BlockPos> roots = new ArrayList<>(traversal.pixelLightRootPositions());
        roots.sort(StageBoxSpeakerWireNetwork::compareBlockPos);
        return roots;
    }

    /**
     * Any tracking spotlight touching a wire on any side is included. Unlike smoke machines and
     * spark fountains, the traversal applies no facing check. The result is sorted and
     * unmodifiable.
     */
    public static List<TrackingSpotlightBlockEntity> findConnectedTrackingSpotlights(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        if (level == null || level.isClientSide) return List.of();

        NetworkTraversal traversal = traverseFromSpeaker(level, source.getBlockPos());
        List<TrackingSpotlightBlockEntity> spotlights = new ArrayList<>();
        for (BlockPos spotlightPos : traversal.trackingSpotlightPositions()) {
            if (level.getBlockEntity(spotlightPos) instanceof TrackingSpotlightBlockEntity spotlight) {
                spotlights.add(spotlight);
            }
        }
        spotlights.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));
        return List.copyOf(spotlights);
    }

    /**
     * Находит машины дыма, подключённые к сети колонки проводом с задней стороны.
     */
    public static List<SmokeMachineBlockEntity> findConnectedSmokeMachines(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        // The traversal only reports a smoke machine whose back faces the wire, as checked in
        // getSmokeMachineConnectedToWire.
        if (level == null || level.isClientSide) return List.of();

        NetworkTraversal traversal = traverseFromSpeaker(level, source.getBlockPos());
        List<SmokeMachineBlockEntity> machines = new ArrayList<>();
        for (BlockPos machinePos : traversal.smokeMachinePositions()) {
            if (level.getBlockEntity(machinePos) instanceof SmokeMachineBlockEntity machine) {
                machines.add(machine);
            }
        }
        machines.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));
        return List.copyOf(machines);
    }

    /**
     * Находит искровые фонтаны, подключённые к сети колонки проводом с задней стороны.
     */
    public static List<SparkFountainBlockEntity> findConnectedSparkFountains(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        // As with smoke machines, only a fountain whose rear face touches the wire is reported.
        if (level == null || level.isClientSide) return List.of();

        NetworkTraversal traversal = traverseFromSpeaker(level, source.getBlockPos());
        List<SparkFountainBlockEntity> fountains = new ArrayList<>();
        for (BlockPos fountainPos : traversal.sparkFountainPositions()) {
            if (level.getBlockEntity(fountainPos) instanceof SparkFountainBlockEntity fountain) {
                fountains.add(fountain);
            }
        }
        fountains.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));
        return List.copyOf(fountains);
    }

    /**
     * Находит DJ-контроллеры, подключённые к сети колонки.
     */
    public static List<DjControllerBlockEntity> findConnectedDjControllers(StageBoxSpeakerBlockEntity source) {
        Level level = source.getLevel();
        // A controller found here was also expanded during the traversal, so devices beyond its
        // own wires are already part of this speaker's network.
        if (level == null || level.isClientSide) return List.of();

        NetworkTraversal traversal = traverseFromSpeaker(level, source.getBlockPos());
        List<DjControllerBlockEntity> controllers = new ArrayList<>();
        for (BlockPos controllerPos : traversal.djControllerPositions()) {
            if (level.getBlockEntity(controllerPos) instanceof DjControllerBlockEntity controller) {
                controllers.add(controller);
            }
        }
        controllers.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));
        return List.copyOf(controllers);
    }

    /**
     * Находит колонки, подключённые проводами к DJ-контроллеру.
     * <p>
     * Обход начинается с проводов самого контроллера и продолжается через другие
     * подключённые контроллеры и провода за найденными колонками.
     */
    public static List<StageBoxSpeakerBlockEntity> findConnectedSpeakersFromDj(Level level, BlockPos controllerPos) {
        // This traversal collects only speakers. Lights, screens and other devices along the way
        // are ignored.
        if (level == null || level.isClientSide) return List.of();
        if (!level.hasChunkAt(controllerPos)) return List.of();
        BlockState controllerState = level.getBlockState(controllerPos);
        // The position must hold the main controller block itself. Passing a part position gives
        // an empty list.
        if (!(controllerState.getBlock() instanceof DjControllerBlock)) return List.of();

        Set<BlockPos> visitedWires = new HashSet<>();
        Set<BlockPos> visitedControllers = new HashSet<>();
        // The starting controller is marked visited first, so a wire leading back to it does not
        // queue its wires a second time.
        visitedControllers.add(controllerPos.immutable());
        LinkedHashSet<BlockPos> speakerPositions = new LinkedHashSet<>();
        ArrayDeque<BlockPos> wireQueue = new ArrayDeque<>();
        enqueueDjControllerWires(level, controllerPos, controllerState, visitedWires, wireQueue);
        // A controller with no wire at any of its connection points has no speakers.
        if (wireQueue.isEmpty()) return List.of();

        while (!wireQueue.isEmpty()) {
            BlockPos wirePos = wireQueue.removeFirst();
            // A wire can sit in the queue more than once, because queuing only checks visitedWires
            // and not the queue. This skip makes each wire expand once.
            if (!visitedWires.add(wirePos)) continue;
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = wirePos.relative(direction);
                // Neighbours in unloaded chunks are skipped, so a network crossing an unloaded
                // chunk is only seen up to that point.
                if (!level.hasChunkAt(neighborPos)) continue;
                BlockState neighborState = level.getBlockState(neighborPos);
                if (neighborState.getBlock() instanceof SpeakerWireBlock) {
                    if (!visitedWires.contains(neighborPos)) wireQueue.add(neighborPos.immutable());
                    continue;
                }
                // A speaker counts only when this wire is directly behind its main block or its
                // part, as decided by getSpeakerConnectedToWire.
                BlockPos speakerPos = getSpeakerConnectedToWire(level, wirePos, neighborPos, neighborState);
                if (speakerPos != null && speakerPositions.add(speakerPos.immutable())) {
                    // От найденной колонки обход продолжается по проводам за ней.
                    enqueueBackWires(level, speakerPos, visitedWires, wireQueue);
                }
                // Unlike traverseFromSpeaker, this controller check also runs after a speaker
                // match on the same neighbour.
                BlockPos connectedControllerPos = getDjControllerConnectedToWire(level, wirePos, direction);
                if (connectedControllerPos != null && visitedControllers.add(connectedControllerPos.immutable())) {
                    // Ещё не посещённый контроллер добавляет в обход свои провода.
                    enqueueDjControllerWires(level, connectedControllerPos,
                            level.getBlockState(connectedControllerPos), visitedWires, wireQueue);
                }
            }
        }

        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        for (BlockPos speakerPos : speakerPositions) {
            // Speakers whose block entity is missing are dropped before sorting and copying.
            if (level.getBlockEntity(speakerPos) instanceof StageBoxSpeakerBlockEntity speaker) speakers.add(speaker);
        }
        speakers.sort(Comparator.comparing(BlockEntity::getBlockPos,
                StageBoxSpeakerWireNetwork::compareBlockPos));
        return List.copyOf(speakers);
    }

    /**
     * Возвращает сводное состояние всей сети лазеров и диско-ламп, подключённых к колонке.
     */
    public static StageLightNetworkSnapshot findConnectedStageLightSnapshot(StageBoxSpeakerBlockEntity source) {
        // The lights arrive in traversal order, so the first laser and the first disco ball found
        // from the speaker set the snapshot's control states.
        return StageLightNetworkSnapshot.from(findConnectedStageLights(source));
    }

    /**
     * Проверяет, подключён ли конкретно {@code light} к указанной колонке.
     */
    public static boolean isLightConnectedToSpeaker(StageLightBlockEntity light, BlockPos speakerPos) {
        Level level = light.getLevel();
        // Only the speaker's chunk must be loaded. The light's own chunk is not checked here.
        if (level == null || level.isClientSide || !level.hasChunkAt(speakerPos)) return false;
        if (!(level.getBlockEntity(speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) return false;

        // Each call runs a full traversal from the speaker and matches by position, not by object
        // identity.
        for (StageLightBlockEntity connected : findConnectedStageLights(speaker)) {
            if (connected.getBlockPos().equals(light.getBlockPos())) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Внутренний обход.
    // ------------------------------------------------------------------

    private static NetworkTraversal traverseFromSpeaker(Level level, BlockPos sourcePos) {
        // Breadth-first walk from a speaker. Insertion-ordered sets record each role once in
        // discovery order, and a FIFO queue holds wires still to expand.
        LinkedHashSet<BlockPos> speakerPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> lightPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> ledScreenRootPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> pixelLightRootPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> trackingSpotlightPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> smokeMachinePositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> sparkFountainPositions = new LinkedHashSet<>();
        LinkedHashSet<BlockPos> djControllerPositions = new LinkedHashSet<>();
        // Holds only wires already taken from the queue and expanded.
        Set<BlockPos> visitedWires = new HashSet<>();
        ArrayDeque<BlockPos> wireQueue = new ArrayDeque<>();

        BlockPos immutableSourcePos = sourcePos.immutable();
        // The source is recorded as a speaker without checking its block. enqueueBackWires then
        // queues nothing if the block is not a speaker, so the traversal ends at once.
        speakerPositions.add(immutableSourcePos);
        enqueueBackWires(level, immutableSourcePos, visitedWires, wireQueue);

        while (!wireQueue.isEmpty()) {
            BlockPos wirePos = wireQueue.removeFirst();
            // Duplicate queue entries are dropped here, the same way as in
            // findConnectedSpeakersFromDj.
            if (!visitedWires.add(wirePos)) continue;

            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = wirePos.relative(direction);
                if (!level.hasChunkAt(neighborPos)) continue;

                BlockState neighborState = level.getBlockState(neighborPos);
                // A wire neighbour is only queued. It is never tested for the device roles below.
                if (neighborState.getBlock() instanceof SpeakerWireBlock) {
                    if (!visitedWires.contains(neighborPos)) wireQueue.add(neighborPos.immutable());
                    continue;
                }

                BlockPos connectedSpeakerPos = getSpeakerConnectedToWire(level, wirePos, neighborPos, neighborState);
                // A newly found speaker extends the walk through the wires behind it, and the
                // remaining role checks are skipped for this neighbour. If the speaker was already
                // known, add returns false and the checks below still run.
                if (connectedSpeakerPos != null && speakerPositions.add(connectedSpeakerPos.immutable())) {
                    enqueueBackWires(level, connectedSpeakerPos, visitedWires, wireQueue);
                    continue;
                }

                // Stage lights count from any side of the wire, since getStageLightConnectedToWire
                // does not look at facing.
                BlockPos connectedLightPos = getStageLightConnectedToWire(neighborPos, neighborState);
                if (connectedLightPos != null) {
                    lightPositions.add(connectedLightPos.immutable());
                }
                // A screen section counts only when the wire is directly behind it. It is reported
                // as its group's root, so a multi-block screen gives one entry.
                BlockPos connectedLedScreenRootPos =
                        getLedScreenRootConnectedToWire(level, wirePos, neighborPos, neighborState, direction);
                if (connectedLedScreenRootPos != null) {
                    ledScreenRootPositions.add(connectedLedScreenRootPos.immutable());
                }
                // Any pixel lamp touching the wire brings in its whole component's root. A null
                // component adds nothing.
                if (neighborState.getBlock() instanceof PixelLightBlock) {
                    PixelLightNetworkManager.PixelLightComponent component =
                            PixelLightNetworkManager.findComponent(level, neighborPos);
                    if (component != null) pixelLightRootPositions.add(component.rootPos());
                }
                if (neighborState.getBlock() instanceof TrackingSpotlightBlock) {
                    trackingSpotlightPositions.add(neighborPos.immutable());
                }
                // Spark fountains below use the same rear-face rule as smoke machines.
                BlockPos connectedSmokeMachinePos =
                        getSmokeMachineConnectedToWire(wirePos, neighborPos, neighborState, direction);
                if (connectedSmokeMachinePos != null) {
                    smokeMachinePositions.add(connectedSmokeMachinePos.immutable());
                }
                BlockPos connectedSparkFountainPos =
                        getSparkFountainConnectedToWire(wirePos, neighborPos, neighborState, direction);
                if (connectedSparkFountainPos != null) {
                    sparkFountainPositions.add(connectedSparkFountainPos.immutable());
                }
                BlockPos connectedDjControllerPos =
                        getDjControllerConnectedToWire(level, wirePos, direction);
                // Only the first time a controller is seen are its wires queued, so a controller
                // reached by several wires expands once.
                if (connectedDjControllerPos != null &&
                        djControllerPositions.add(connectedDjControllerPos.immutable())) {
                    BlockState controllerState = level.getBlockState(connectedDjControllerPos);
                    enqueueDjControllerWires(level, connectedDjControllerPos, controllerState,
                            visitedWires, wireQueue);
                }
            }
        }

        return new NetworkTraversal(speakerPositions, lightPositions, ledScreenRootPositions,
                pixelLightRootPositions, trackingSpotlightPositions, smokeMachinePositions,
                sparkFountainPositions, djControllerPositions);
    }

    /**
     * Ставит в очередь провода, стоящие за основным блоком колонки и за её второй частью.
     */
    private static void enqueueBackWires(Level level, BlockPos speakerPos, Set<BlockPos> visitedWires,
                                         ArrayDeque<BlockPos> wireQueue) {
        // Only a main speaker block is accepted. A part position or any other block returns
        // without queuing anything.
        if (!level.hasChunkAt(speakerPos)) return;
        BlockState state = level.getBlockState(speakerPos);
        if (!state.is(StageBox.STAGEBOX_SPEAKER.get())) return;

        // The wires are looked for on the side opposite the facing. Example: a speaker facing
        // north at (0,64,0) has its back on the south, so the wire must be at (0,64,1).
        Direction facing = state.getValue(StageBoxSpeakerBlock.FACING);
        Direction back = facing.getOpposite();
        enqueueWireIfPresent(level, speakerPos.relative(back), visitedWires, wireQueue);
        // The second wire spot is behind the speaker's second block, whose position getPartPos
        // derives from the main position and facing.
        enqueueWireIfPresent(level, StageBoxSpeakerBlock.getPartPos(speakerPos, facing).relative(back),
                visitedWires, wireQueue);
    }

    /**
     * Queues a position only if its chunk is loaded, it holds a wire block and it has not been
     * expanded yet. It may already be in the queue.
     */
    private static void enqueueWireIfPresent(Level level, BlockPos pos, Set<BlockPos> visitedWires,
                                             ArrayDeque<BlockPos> wireQueue) {
        if (level.hasChunkAt(pos) &&
                level.getBlockState(pos).getBlock() instanceof SpeakerWireBlock &&
                !visitedWires.contains(pos)) {
            wireQueue.add(pos.immutable());
        }
    }

    private static void enqueueDjControllerWires(Level level, BlockPos controllerPos,
                                                 BlockState controllerState, Set<BlockPos> visitedWires,
                                                 ArrayDeque<BlockPos> wireQueue) {
        // Gives up when the state is not a DJ controller, so a stale or wrong position adds
        // nothing.
        if (!(controllerState.getBlock() instanceof DjControllerBlock)) return;
        Direction facing = controllerState.getValue(DjControllerBlock.FACING);
        for (DjControllerPartBlock.Side side : DjControllerBlock.getMainRowWings()) {
            BlockPos partPos = DjControllerBlock.getPartPos(controllerPos, facing, side);
            if (!level.hasChunkAt(partPos)) continue;
            BlockState partState = level.getBlockState(partPos);
            // A wing's side wire and bottom wire are used only while that wing's part is present
            // and belongs to this controller.
            if (DjControllerPartBlock.isValidPart(level, partPos, partState, controllerPos)) {
                enqueueWireIfPresent(level, DjControllerBlock.getSideWirePos(controllerPos, facing, side),
                        visitedWires, wireQueue);
                enqueueWireIfPresent(level,
                        DjControllerBlock.getBottomWirePos(controllerPos, facing, side.lateralOffset()),
                        visitedWires, wireQueue);
            }
        }
        // The centre bottom wire, at lateral offset 0, is checked whatever state the wings are in.
        enqueueWireIfPresent(level, DjControllerBlock.getBottomWirePos(controllerPos, facing, 0),
                visitedWires, wireQueue);
    }


    /**
     * Returns the main speaker position when the wire sits directly behind the main block or
     * behind its part, and null otherwise. Example: main at (0,64,0) facing north and wire at
     * (0,64,1) gives (0,64,0), while a wire at (1,64,0) beside it gives null.
     */
    private static BlockPos getSpeakerConnectedToWire(Level level, BlockPos wirePos,
                                                      BlockPos neighborPos, BlockState neighborState) {
        if (neighborState.is(StageBox.STAGEBOX_SPEAKER.get())) {
            Direction facing = neighborState.getValue(StageBoxSpeakerBlock.FACING);
            return wirePos.equals(neighborPos.relative(facing.getOpposite()))
                    ? neighborPos : null;
        }

        if (neighborState.is(StageBox.STAGEBOX_SPEAKER_PART.get())) {
            Direction facing = neighborState.getValue(StageBoxSpeakerPartBlock.FACING);
            BlockPos mainPos = StageBoxSpeakerBlock.getMainPos(neighborPos, facing);
            // A part whose main block lies in an unloaded chunk is not reported, even though the
            // part itself is loaded.
            if (!level.hasChunkAt(mainPos)) return null;
            BlockState mainState = level.getBlockState(mainPos);
            // The main block must face the same way as the part, so a part left from a different
            // or rotated speaker does not match.
            return mainState.is(StageBox.STAGEBOX_SPEAKER.get())
                    && mainState.getValue(StageBoxSpeakerBlock.FACING) == facing
                    && wirePos.equals(neighborPos.relative(facing.getOpposite()))
                    ? mainPos
                    : null;
        }
        return null;
    }

    /**
     * Any stage light block next to a wire is accepted whatever its orientation.
     */
    private static BlockPos getStageLightConnectedToWire(BlockPos neighborPos, BlockState neighborState) {
        return neighborState.getBlock() instanceof StageLightBlock ? neighborPos : null;
    }

    private static BlockPos getLedScreenRootConnectedToWire(Level level, BlockPos wirePos,
                                                            BlockPos neighborPos,
                                                            BlockState neighborState,
                                                            Direction direction) {
        // The block must carry a FACING property before that property is read.
        if (!neighborState.is(StageBox.STAGE_LED_SCREEN.get())
                || !neighborState.hasProperty(StageLedScreenBlock.FACING)) {
            return null;
        }
        Direction facing = neighborState.getValue(StageLedScreenBlock.FACING);
        // direction is the step from the wire to the screen, so direction equal to facing means
        // the wire touches the screen's back. A wire in front or to the side gives null.
        if (direction != facing || !wirePos.equals(neighborPos.relative(facing.getOpposite()))) {
            return null;
        }
        BlockPos rootPos;
        // The group root cached on the block entity is preferred. A null cache makes the section
        // its own root, and without a block entity the root is found by findGroupRoot.
        if (level.getBlockEntity(neighborPos) instanceof StageLedScreenBlockEntity screen) {
            StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = screen.getCachedGroupInfo();
            rootPos = groupInfo == null ? neighborPos : groupInfo.rootPos();
        } else {
            rootPos = StageLedScreenBlock.findGroupRoot(level, neighborPos, facing);
        }
        // The chosen root is accepted only if isMatchingMain confirms it for this facing.
        // Otherwise the section is not reported.
        return StageLedScreenBlock.isMatchingMain(level, rootPos, facing) ? rootPos : null;
    }

    private static BlockPos getSmokeMachineConnectedToWire(BlockPos wirePos,
                                                           BlockPos neighborPos,
                                                           BlockState neighborState,
                                                           Direction direction) {
        if (!(neighborState.getBlock() instanceof SmokeMachineBlock)) return null;
        Direction facing = neighborState.getValue(SmokeMachineBlock.FACING);
        // Example: a machine at (0,64,0) facing north is reached from a wire at (0,64,1) stepping
        // north, so it matches. The same machine seen from a wire at (1,64,0) does not.
        return direction == facing && wirePos.equals(neighborPos.relative(facing.getOpposite()))
                ? neighborPos : null;
    }

    private static BlockPos getSparkFountainConnectedToWire(BlockPos wirePos,
                                                            BlockPos neighborPos,
                                                            BlockState neighborState,
                                                            Direction direction) {
        if (!(neighborState.getBlock() instanceof SparkFountainBlock)) return null;
        Direction facing = neighborState.getValue(SparkFountainBlock.FACING);
        // Same rear-face rule as smoke machines: the wire must sit on the side opposite the
        // fountain's facing.
        return direction == facing && wirePos.equals(neighborPos.relative(facing.getOpposite()))
                ? neighborPos : null;
    }

    private static BlockPos getDjControllerConnectedToWire(Level level, BlockPos wirePos,
                                                           Direction direction) {
        // All controller matching, including which wire spots count, is left to
        // DjControllerBlock.findConnectedMain. It is given only the wire and the step direction.
        return DjControllerBlock.findConnectedMain(level, wirePos, direction);
    }

    /**
     * Orders positions by Y, then X, then Z. Example: (1,64,5) comes before (0,65,0) because 64 is
     * below 65, even though its X is larger.
     */
    private static int compareBlockPos(BlockPos first, BlockPos second) {
        int y = Integer.compare(first.getY(), second.getY());
        if (y != 0) return y;
        int x = Integer.compare(first.getX(), second.getX());
        if (x != 0) return x;
        return Integer.compare(first.getZ(), second.getZ());
    }

    private static synchronized void incrementNetworkRevision() {
        // Wraps from Long.MAX_VALUE to 1 instead of overflowing to a negative value.
        networkRevision = networkRevision == Long.MAX_VALUE ? 1L : networkRevision + 1L;
    }

    /**
     * The lock covers both getOrDefault and put, so two threads cannot read the same value and
     * lose an increment. An unknown level starts from 0 and becomes 1.
     */
    private static void incrementRuntimeTopologyRevision(Level level) {
        synchronized (RUNTIME_TOPOLOGY_REVISIONS) {
            long revision = RUNTIME_TOPOLOGY_REVISIONS.getOrDefault(level, 0L);
            RUNTIME_TOPOLOGY_REVISIONS.put(level, revision == Long.MAX_VALUE ? 1L : revision + 1L);
        }
    }

    private static synchronized void incrementStageLightStateRevision() {
        // Same wrap rule as the network revision.
        stageLightStateRevision = stageLightStateRevision == Long.MAX_VALUE
                ? 1L
                : stageLightStateRevision + 1L;
    }

    /**
     * Raw, unsorted traversal results. The sets keep discovery order and hold each position once.
     */
    private record NetworkTraversal(LinkedHashSet<BlockPos> speakerPositions,
                                    LinkedHashSet<BlockPos> lightPositions,
                                    LinkedHashSet<BlockPos> ledScreenRootPositions,
                                    LinkedHashSet<BlockPos> pixelLightRootPositions,
                                    LinkedHashSet<BlockPos> trackingSpotlightPositions,
                                    LinkedHashSet<BlockPos> smokeMachinePositions,
                                    LinkedHashSet<BlockPos> sparkFountainPositions,
                                    LinkedHashSet<BlockPos> djControllerPositions) {
    }

    /**
     * Корень сети и её колонки, отсортированные по позиции.
     */
    public record SpeakerNetworkSnapshot(BlockPos rootPos,
                                         List<StageBoxSpeakerBlockEntity> speakers) {
    }

    /** Устройства одной сети, каждый список отсортирован по позиции. */
    public record ConnectedNetworkSnapshot(List<StageBoxSpeakerBlockEntity> speakers,
                                           List<StageLightBlockEntity> stageLights,
                                           List<BlockPos> ledScreenRoots,
                                           List<BlockPos> pixelLightRoots,
                                           List<TrackingSpotlightBlockEntity> trackingSpotlights,
                                           List<SmokeMachineBlockEntity> smokeMachines,
                                           List<SparkFountainBlockEntity> sparkFountains,
                                           List<DjControllerBlockEntity> djControllers) {
    }

    /**
     * Сводка режима лазера и диско-лампы внутри одной цепи.
     */
    public record StageLightNetworkSnapshot(boolean hasLaser,
                                            boolean hasDiscoBall,
                                            int laserCount,
                                            int discoBallCount,
                                            StageLightControlState laserState,
                                            StageLightControlState discoBallState) {
        /**
         * Both flags false, both counts 0, and each state set to its type's defaults. This matches
         * what from returns for an empty list.
         */
        public static StageLightNetworkSnapshot empty() {
            return new StageLightNetworkSnapshot(
                    false,
                    false,
                    0,
                    0,
                    StageLightControlState.defaults(StageLightType.LASER),
                    StageLightControlState.defaults(StageLightType.DISCO_BALL)
            );
        }

        /**
         * Counts lights by type. Lights of any other type are neither counted nor used.
         */
        public static StageLightNetworkSnapshot from(List<StageLightBlockEntity> lights) {
            int laserCount = 0;
            int discoBallCount = 0;
            StageLightControlState laserState = StageLightControlState.defaults(StageLightType.LASER);
            StageLightControlState discoBallState = StageLightControlState.defaults(StageLightType.DISCO_BALL);

            for (StageLightBlockEntity light : lights) {
                if (light.getLightType() == StageLightType.LASER) {
                    laserCount++;
                    // Only the first laser and the first disco ball in list order set the state
                    // for their type. Later lights of the same type only raise the count. Example:
                    // lasers A, B, C give a laser count of 3 with A's state.
                    if (laserCount == 1) laserState = StageLightControlState.from(light);
                } else if (light.getLightType() == StageLightType.DISCO_BALL) {
                    discoBallCount++;
                    if (discoBallCount == 1) discoBallState = StageLightControlState.from(light);
                }
            }

            return new StageLightNetworkSnapshot(
                    laserCount > 0,
                    discoBallCount > 0,
                    laserCount,
                    discoBallCount,
                    laserState,
                    discoBallState
            );
        }
    }

    /**
     * Снимок состояния одного лазера или диско-лампы.
     */
    public record StageLightControlState(boolean active,
                                         boolean syncWithSpeaker,
                                         int speedPercent,
                                         int colorRgb,
                                         int effectMode,
                                         int brightnessPercent,
                                         int beamSizePercent,
                                         int beamRangeBlocks,
                                         boolean discoWideSpread) {
        /**
         * Copies the entity's current values at call time. active comes from isManualActive.
         */
        public static StageLightControlState from(StageLightBlockEntity light) {
            return new StageLightControlState(
                    light.isManualActive(),
                    light.isSyncWithSpeaker(),
                    light.getSpeedPercent(),
                    light.getColorRgb(),
                    light.getEffectMode(),
                    light.getBrightnessPercent(),
                    light.getBeamSizePercent(),
                    light.getBeamRangeBlocks(),
                    light.isDiscoWideSpread()
            );
        }

        /**
         * Effect mode 0 and both flags false. Only DISCO_BALL gets the disco colour, and every
         * other type gets the laser colour.
         */
        public static StageLightControlState defaults(StageLightType type) {
            return new StageLightControlState(
                    false,
                    false,
                    StageLightBlockEntity.DEFAULT_SPEED,
                    type == StageLightType.DISCO_BALL
                            ? StageLightBlockEntity.DEFAULT_DISCO_COLOR
                            : StageLightBlockEntity.DEFAULT_LASER_COLOR,
                    0,
                    StageLightBlockEntity.DEFAULT_BRIGHTNESS,
                    StageLightBlockEntity.DEFAULT_BEAM_SIZE,
                    StageLightBlockEntity.DEFAULT_BEAM_RANGE_BLOCKS,
                    false
            );
        }
    }
}
