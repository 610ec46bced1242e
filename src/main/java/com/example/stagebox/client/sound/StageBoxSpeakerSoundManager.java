/*
 * Keeps the client's speaker sounds in step with the loaded speaker block entities, with at most
 * one sound instance per audio network id. Each tick, loaded speakers are grouped by network id,
 * and each group is reduced to a snapshot taken from one canonical speaker. syncNetwork then
 * stops, adopts, updates or starts a StageBoxSpeakerSoundInstance stored under that id. Three
 * static maps keyed by network id hold the shared state: running sounds, failed sessions and
 * locally silenced sessions. A session is identified by song path plus playback revision, so a
 * failed or locally stopped session is not restarted until the server changes the song or
 * revision, or until a suppression expires.
 */
package com.example.stagebox.client.sound;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.network.SpeakerPlaybackErrorPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public final class StageBoxSpeakerSoundManager {

    /**
     * Game ticks a local stop stays in force. For example, a stop at game time 1000 expires at
     * 1040, after which the same session may start again.
     */
    private static final int LOCAL_SUPPRESSION_TICKS = 40;

    /**
     * The current sound for each network id. syncNetwork and stopNetwork keep this map holding at
     * most one entry per network.
     */
    private static final Map<Long, StageBoxSpeakerSoundInstance> ACTIVE_SOUNDS = new HashMap<>();
    /**
     * The last session that failed on each network. It blocks retries of that exact song and
     * revision.
     */
    private static final Map<Long, FailedPlayback> FAILED_PLAYBACKS = new HashMap<>();
    /**
     * Sessions the player silenced through stopSpeaker, each with its expiry game time.
     */
    private static final Map<Long, LocalSuppression> SUPPRESSED_PLAYBACKS = new HashMap<>();

    private StageBoxSpeakerSoundManager() {
    }

    /**
     * Syncs every network that has a playable group, then sweeps stale sounds. Without a level or
     * sound manager, all state is discarded instead.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || minecraft.getSoundManager() == null) {
            clearAll();
            return;
        }

        // Networks whose canonical speaker is not playing, or whose playback is past its duration,
        // are absent from this map. Their sounds are therefore removed by the sweep below.
        Map<Long, SpeakerNetworkGroup> groups = collectNetworkGroups(level);
        Set<Long> syncedNetworkIds = new HashSet<>();
        for (SpeakerNetworkGroup group : groups.values()) {
            syncNetwork(minecraft, group);
            syncedNetworkIds.add(group.networkId());
        }

        Iterator<Map.Entry<Long, StageBoxSpeakerSoundInstance>> iterator = ACTIVE_SOUNDS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, StageBoxSpeakerSoundInstance> entry = iterator.next();
            StageBoxSpeakerSoundInstance instance = entry.getValue();
            // An entry is kept only if its network was synced this tick and the sound is still
            // running or flagged as failed. Sounds that stopped on their own, or whose network
            // disappeared, are stopped and removed through the iterator so the map is not changed
            // mid-iteration.
            if ((!instance.isStopped() || instance.hasFailed()) && syncedNetworkIds.contains(entry.getKey())) {
                continue;
            }

            instance.stopPlayback();
            minecraft.getSoundManager().stop(instance);
            iterator.remove();
        }
    }

    /**
     * Prefers a running sound that already lists this position. Otherwise the id is worked out
     * from the block entity the same way tick does.
     */
    public static void stopSpeaker(BlockPos speakerPos) {
        Long networkId = findActiveNetworkForSpeaker(speakerPos);
        if (networkId == null) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level != null && minecraft.level.getBlockEntity(speakerPos) instanceof StageBoxSpeakerBlockEntity speaker) {
                networkId = resolveClientAudioNetworkId(minecraft.level, speaker);
            }
        }

        if (networkId != null) {
            // Must run before stopNetwork, because suppressCurrentPlayback reads the instance from
            // ACTIVE_SOUNDS and stopNetwork removes it. If nothing is playing, both calls do
            // nothing.
            suppressCurrentPlayback(networkId);
            stopNetwork(networkId);
        }
    }

    /**
     * Also empties the failure and suppression records, so sessions blocked earlier may play again
     * after this call.
     */
    public static void clearAll() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getSoundManager() != null) {
            for (StageBoxSpeakerSoundInstance instance : ACTIVE_SOUNDS.values()) {
                instance.stopPlayback();
                minecraft.getSoundManager().stop(instance);
            }
        }
        ACTIVE_SOUNDS.clear();
        FAILED_PLAYBACKS.clear();
        SUPPRESSED_PLAYBACKS.clear();
    }

    private static Map<Long, SpeakerNetworkGroup> collectNetworkGroups(ClientLevel level) {
        Map<Long, List<StageBoxSpeakerBlockEntity>> grouped = new HashMap<>();
        // Speakers with the same resolved id end up in one list. A list whose group cannot be
        // built is dropped by the null check below.
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            long networkId = resolveClientAudioNetworkId(level, speaker);
            grouped.computeIfAbsent(networkId, ignored -> new ArrayList<>()).add(speaker);
        }

        Map<Long, SpeakerNetworkGroup> result = new HashMap<>();
        for (Map.Entry<Long, List<StageBoxSpeakerBlockEntity>> entry : grouped.entrySet()) {
            SpeakerNetworkGroup group = SpeakerNetworkGroup.create(entry.getKey(), entry.getValue());
            if (group != null) {
                result.put(entry.getKey(), group);
            }
        }
        return result;
    }

    /**
     * An explicit audio network id wins. Otherwise the key is the wire network's root position
     * packed with BlockPos.asLong, so wired speakers without an id share one key.
     */
    private static long resolveClientAudioNetworkId(ClientLevel level, StageBoxSpeakerBlockEntity speaker) {
        if (speaker.hasAudioNetworkId()) {
            return speaker.getAudioNetworkId();
        }
        return StageBoxSpeakerWireNetwork.findLoadedSpeakerNetwork(level, speaker.getBlockPos()).rootPos().asLong();
    }

    private static void syncNetwork(Minecraft minecraft, SpeakerNetworkGroup group) {
        // A locally stopped session stays silent until the suppression expires or the session changes.
        LocalSuppression suppression = SUPPRESSED_PLAYBACKS.get(group.networkId());
        if (suppression != null) {
            // Without a level, the time is 0, so only a suppression whose expiry is at or below 0
            // counts as expired.
            long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
            if (suppression.isExpired(now)) {
                SUPPRESSED_PLAYBACKS.remove(group.networkId());
            } else if (suppression.matches(group.songPath(), group.playbackRevision())) {
                stopNetwork(group.networkId());
                return;
            } else {
                SUPPRESSED_PLAYBACKS.remove(group.networkId());
            }
        }

        FailedPlayback failedPlayback = FAILED_PLAYBACKS.get(group.networkId());
        if (failedPlayback != null) {
            // The same failed session keeps the network silent. Any change in song or revision
            // drops the record and allows one new attempt.
            if (failedPlayback.matches(group.songPath(), group.playbackRevision())) {
                stopNetwork(group.networkId());
                return;
            }
            FAILED_PLAYBACKS.remove(group.networkId());
        }

        StageBoxSpeakerSoundInstance instance = ACTIVE_SOUNDS.get(group.networkId());
        if (instance == null) {
            // When no sound is stored under this key, a running sound for the same session stored
            // under another key is moved here instead of restarting. This covers cases such as the
            // network's resolved id changing.
            Long adoptableNetworkId = findAdoptableSoundKey(group);
            if (adoptableNetworkId != null) {
                instance = ACTIVE_SOUNDS.remove(adoptableNetworkId);
                ACTIVE_SOUNDS.put(group.networkId(), instance);
            }
        }

        if (instance != null && instance.hasFailed()) {
            handlePlaybackFailure(minecraft, group, instance);
            return;
        }
        // The same session is still running, so only positions, volume and timing are pushed into
        // it, without restarting the audio.
        if (instance != null
                && !instance.isStopped()
                && instance.matchesPlaybackSession(group.songPath(), group.playbackRevision())) {
            instance.updateNetworkState(
                    group.networkId(),
                    group.speakerPositions(),
                    group.contributorPositions(),
                    group.volumeScale(),
                    group.targetPlaybackTicks(),
                    group.durationTicks(),
                    group.playStartGameTime(),
                    group.hasPlayStartGameTime()
            );
            return;
        }

        // In every other case (no sound, a stopped sound or a different session), any old sound is
        // stopped and a fresh instance is built from the group snapshot.
        stopNetwork(group.networkId());

        long clientStartTime = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        instance = new StageBoxSpeakerSoundInstance(
                group.networkId(),
                group.reportBlockPos(),
                group.songPath(),
                group.targetPlaybackTicks(),
                group.durationTicks(),
                group.playbackRevision(),
                group.playStartGameTime(),
                group.hasPlayStartGameTime(),
                clientStartTime,
                group.speakerPositions(),
                group.contributorPositions(),
                group.volumeScale()
        );
        // The instance is stored only after play returns. A RuntimeException from play is turned
        // into a failure, so the session is recorded and reported like any other failure.
        try {
            minecraft.getSoundManager().play(instance);
            ACTIVE_SOUNDS.put(group.networkId(), instance);
        } catch (RuntimeException exception) {
            instance.failPlayback("Could not start StageBox speaker network sound", exception);
            handlePlaybackFailure(minecraft, group, instance);
        }
    }

    // Finds a running sound stored under another network key that already covers one of the group's speakers.
    private static Long findAdoptableSoundKey(SpeakerNetworkGroup group) {
        // Entries are checked in HashMap order, and the first qualifying key is returned when
        // several match.
        for (Map.Entry<Long, StageBoxSpeakerSoundInstance> entry : ACTIVE_SOUNDS.entrySet()) {
            if (entry.getKey().equals(group.networkId())) {
                continue;
            }

            StageBoxSpeakerSoundInstance instance = entry.getValue();
            if (!instance.isStopped()
                    && instance.matchesPlaybackSession(group.songPath(), group.playbackRevision())
                    && instance.hasAnySpeaker(group.speakerPositions())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Returns the key of the first sound whose speaker list contains the position, or null when
     * none does.
     */
    private static Long findActiveNetworkForSpeaker(BlockPos speakerPos) {
        for (Map.Entry<Long, StageBoxSpeakerSoundInstance> entry : ACTIVE_SOUNDS.entrySet()) {
            if (entry.getValue().containsSpeaker(speakerPos)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * The entry is removed even when there is no sound manager. In that case the instance is not
     * stopped.
     */
    private static void stopNetwork(long networkId) {
        Minecraft minecraft = Minecraft.getInstance();
        StageBoxSpeakerSoundInstance instance = ACTIVE_SOUNDS.remove(networkId);
        if (instance != null && minecraft.getSoundManager() != null) {
            instance.stopPlayback();
            minecraft.getSoundManager().stop(instance);
        }
    }

    /**
     * The expiry is counted from the current game time. No suppression is recorded when the
     * network has no stored sound.
     */
    private static void suppressCurrentPlayback(long networkId) {
        StageBoxSpeakerSoundInstance instance = ACTIVE_SOUNDS.get(networkId);
        if (instance == null) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        long now = minecraft.level == null ? 0L : minecraft.level.getGameTime();
        SUPPRESSED_PLAYBACKS.put(
                networkId,
                new LocalSuppression(
                        instance.getSongPath(),
                        instance.getPlaybackRevision(),
                        now + LOCAL_SUPPRESSION_TICKS
                )
        );
    }

    /**
     * The failure is recorded before the network is stopped, so the next tick's syncNetwork sees
     * it and does not retry. The error packet, sent only when a connection exists, carries the
     * canonical speaker's position with the song and revision.
     */
    private static void handlePlaybackFailure(Minecraft minecraft, SpeakerNetworkGroup group, StageBoxSpeakerSoundInstance instance) {
        FAILED_PLAYBACKS.put(group.networkId(), new FailedPlayback(instance.getSongPath(), instance.getPlaybackRevision()));
        stopNetwork(group.networkId());
        notifyPlaybackFailure(minecraft, instance);
        if (minecraft.getConnection() != null) {
            StageBoxNetwork.sendToServer(new SpeakerPlaybackErrorPacket(
                    group.reportBlockPos(),
                    instance.getSongPath(),
                    instance.getPlaybackRevision()
            ));
        }
    }

    /**
     * Shown as an overlay message (the second argument is true) with the song's display name.
     * Nothing is shown when there is no player.
     */
    private static void notifyPlaybackFailure(Minecraft minecraft, StageBoxSpeakerSoundInstance instance) {
        if (minecraft.player == null) {
            return;
        }

        String songName = StageBoxMusicLibrary.getSongDisplayName(instance.getSongPath());
        minecraft.player.displayClientMessage(
                Component.literal("StageBox: Khong phat duoc \"" + songName + "\". Da dung loa."),
                true
        );
    }

    /**
     * Null and removed speakers are skipped. Returns null when none remain; otherwise returns the
     * winner under isNewerPlaybackState.
     */
    private static StageBoxSpeakerBlockEntity resolveCanonicalSpeaker(List<StageBoxSpeakerBlockEntity> speakers) {
        StageBoxSpeakerBlockEntity canonical = null;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.isRemoved()) {
                continue;
            }
            if (canonical == null || isNewerPlaybackState(speaker, canonical)) {
                canonical = speaker;
            }
        }
        return canonical;
    }

    /**
     * The order is: higher mergePriority state, then higher revision, then a non-empty song path
     * over an empty one, then the lower position. When both paths are non-empty but differ, this
     * returns false, so the speaker met earlier in the list stays canonical. For example, with
     * equal state, revision and song at y=64 and y=70, the y=64 speaker wins.
     */
    private static boolean isNewerPlaybackState(StageBoxSpeakerBlockEntity candidate, StageBoxSpeakerBlockEntity canonical) {
        StageBoxPlaybackState candidateState = candidate.getPlaybackState();
        StageBoxPlaybackState canonicalState = canonical.getPlaybackState();
        if (candidateState != canonicalState) {
            return candidateState.mergePriority() > canonicalState.mergePriority();
        }
        if (candidate.getPlaybackRevision() != canonical.getPlaybackRevision()) {
            return candidate.getPlaybackRevision() > canonical.getPlaybackRevision();
        }
        if (!candidate.getPlayingSongPath().equals(canonical.getPlayingSongPath())) {
            return !candidate.getPlayingSongPath().isEmpty() && canonical.getPlayingSongPath().isEmpty();
        }
        return compareBlockPos(candidate.getBlockPos(), canonical.getBlockPos()) < 0;
    }

    /**
     * Ascending Y, then X, then Z. This gives a fixed tie-break independent of list order.
     */
    private static int compareBlockPos(BlockPos first, BlockPos second) {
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
     * An immutable snapshot of one network's playback, built by create from its canonical speaker.
     */
    private record SpeakerNetworkGroup(
            long networkId,
            String songPath,
            int targetPlaybackTicks,
            int durationTicks,
            int playbackRevision,
            long playStartGameTime,
            boolean hasPlayStartGameTime,
            float volumeScale,
            List<BlockPos> speakerPositions,
            List<BlockPos> contributorPositions,
            BlockPos reportBlockPos
    ) {
        /**
         * Returns null when there is no canonical speaker, it is not playing, its song path is
         * empty, playback has reached the duration, or no speaker contributes.
         */
        private static SpeakerNetworkGroup create(long networkId, List<StageBoxSpeakerBlockEntity> speakers) {
            StageBoxSpeakerBlockEntity canonical = resolveCanonicalSpeaker(speakers);
            if (canonical == null || !canonical.getPlaybackState().isPlaying() || canonical.getPlayingSongPath().isEmpty()) {
                return null;
            }

            int durationTicks = resolveDurationTicks(speakers, canonical);
            int targetPlaybackTicks = canonical.getSynchronizedPlaybackTicks();
            // A duration of 0 or less is treated as unknown and never ends the session here. With
            // a duration of 2400, a target of 2400 already returns null.
            if (durationTicks > 0 && targetPlaybackTicks >= durationTicks) {
                return null;
            }

            List<BlockPos> speakerPositions = new ArrayList<>();
            List<BlockPos> contributorPositions = new ArrayList<>();
            for (StageBoxSpeakerBlockEntity speaker : speakers) {
                if (speaker == null || speaker.isRemoved()) {
                    continue;
                }
                // The positions are copied with immutable() before being kept. Every live speaker
                // is listed, but only active and playing ones count as contributors.
                BlockPos pos = speaker.getBlockPos().immutable();
                speakerPositions.add(pos);
                if (speaker.isActive() && speaker.getPlaybackState().isPlaying()) {
                    contributorPositions.add(pos);
                }
            }

            if (contributorPositions.isEmpty()) {
                return null;
            }

            return new SpeakerNetworkGroup(
                    networkId,
                    canonical.getPlayingSongPath(),
                    targetPlaybackTicks,
                    durationTicks,
                    canonical.getPlaybackRevision(),
                    canonical.getPlayStartGameTime(),
                    canonical.hasPlayStartGameTime(),
                    canonical.getVolumeScale(),
                    List.copyOf(speakerPositions),
                    List.copyOf(contributorPositions),
                    canonical.getBlockPos().immutable()
            );
        }

        /**
         * Takes the longest duration among speakers playing the canonical song at the canonical
         * revision, starting from the canonical value. For example, canonical 0 and another
         * speaker at 2400 gives 2400.
         */
        private static int resolveDurationTicks(List<StageBoxSpeakerBlockEntity> speakers, StageBoxSpeakerBlockEntity canonical) {
            int durationTicks = canonical.getPlayingDurationTicks();
            for (StageBoxSpeakerBlockEntity speaker : speakers) {
                if (speaker == null
                        || !speaker.getPlaybackState().isPlaying()
                        || speaker.getPlaybackRevision() != canonical.getPlaybackRevision()
                        || !speaker.getPlayingSongPath().equals(canonical.getPlayingSongPath())) {
                    continue;
                }
                durationTicks = Math.max(durationTicks, speaker.getPlayingDurationTicks());
            }
            return durationTicks;
        }
    }

    /**
     * The song and revision of a session that could not play on a network.
     */
    private record FailedPlayback(String songPath, int playbackRevision) {
        private boolean matches(String songPath, int playbackRevision) {
            return this.playbackRevision == playbackRevision && this.songPath.equals(songPath);
        }
    }

    /**
     * A locally stopped session plus the game time from which isExpired reports true.
     */
    private record LocalSuppression(String songPath, int playbackRevision, long expiresGameTime) {
        private boolean matches(String songPath, int playbackRevision) {
            return this.playbackRevision == playbackRevision && this.songPath.equals(songPath);
        }

        private boolean isExpired(long now) {
            return now >= expiresGameTime;
        }
    }
}
