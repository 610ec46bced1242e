/*
 * Server-side state and control for one speaker block: which song is selected and which is
 * playing, its state, revision, start time and volume, saved to NBT and pushed to clients as block
 * updates and as 27 menu data slots. Speakers joined by wire form a network whose master is
 * resolved from the loaded members. Network commands merge the members' state into one
 * NetworkPlaybackState, apply it to every speaker, and queue a device sync that
 * processPendingDevicePlaybackSyncs applies on a later tick. serverTick derives position from game
 * time, hands track end to the master, auto-pauses with no player in range and keeps per-speaker
 * topology caches keyed by network revisions.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageBoxSpeakerBlock;
import com.example.stagebox.client.sound.StageBoxSpeakerSoundManager;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxOggDurationCache;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Also the menu provider for the speaker screen: both createMenu and createDjMenu give the menu
 * this entity together with the live dataAccess, so the screen reads the current fields rather
 * than a copy taken when it opened.
 */
public class StageBoxSpeakerBlockEntity extends BlockEntity implements MenuProvider {

    /**
     * Radius used by hasNearbyPlayers, compared as a squared distance: 128 × 128 = 16384 against
     * each player's squared distance to the speaker centre.
     */
    public static final int SPEAKER_RANGE_BLOCKS = 128;
    /**
     * Must match the cases served by dataAccess.get, indices 0 through 26; any index beyond the
     * last case reads 0.
     */
    public static final int DATA_SLOT_COUNT = 27;

    /**
     * Registry of speakers that have run onLoad and not yet setRemoved, read by getLoadedSpeakers.
     * Weak keys let an entity dropped without setRemoved be collected; the synchronized wrapper
     * still needs an explicit lock around iteration, which getLoadedSpeakers takes.
     */
    private static final Set<StageBoxSpeakerBlockEntity> LOADED_SPEAKERS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Period for pushing a block update while playing: serverTick calls syncState only when
     * playbackTicks is a multiple of 20, for example at ticks 0, 20 and 40.
     */
    private static final int SERVER_SYNC_INTERVAL_TICKS = 20;
    /**
     * Delay between scheduling and running a load resync, and also the minimum gap that
     * claimLoadResync keeps between two claims for the same network key.
     */
    private static final int LOAD_RESYNC_DEBOUNCE_TICKS = 1;
    // Sentinel values meaning "no start time" / "no network id assigned yet".
    private static final long PLAY_START_UNSET = Long.MIN_VALUE;
    private static final long AUDIO_NETWORK_UNSET = Long.MIN_VALUE;
    /**
     * Per level, maps a master speaker's packed position to the game time of its last load resync;
     * weak level keys let the entry go when the level object is collected.
     */
    private static final Map<Level, Map<Long, Long>> LAST_LOAD_RESYNC_TICKS = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Per level, at most one pending device sync per audio network id; queueDevicePlaybackSync
     * writes entries and processPendingDevicePlaybackSyncs drains the ones that are due.
     */
    private static final Map<Level, Map<Long, PendingDevicePlaybackSync>> PENDING_DEVICE_PLAYBACK_SYNCS =
            Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * The selected fields hold what the menu shows as chosen, the playing fields what is actually
     * playing; they are only brought together when playSelectedTrack or an applied network state
     * copies one into the other.
     */
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    private int volumePercent = 100;
    /**
     * Last known position in the track. While playing, serverTick recomputes it from
     * playStartGameTime instead of counting ticks, so a skipped tick does not make it drift.
     */
    private int playbackTicks;
    private int playingDurationTicks;
    /**
     * Counter bumped by each play, stop, pause, resume or seek that creates a new session state;
     * used to pick the newest state when merging speakers and to tell sessions apart.
     */
    private int playbackRevision;
    /**
     * Game time at which tick 0 of the current track would have played, so position = now −
     * playStartGameTime; at game time 1000 and position 40 this is 960. Reset to the sentinel
     * whenever the speaker is not PLAYING.
     */
    private long playStartGameTime = PLAY_START_UNSET;
    /**
     * Shared id for all speakers on one wire network, set by assignAudioNetworkIds to the master's
     * packed position; it is also the key of pending device syncs.
     */
    private long audioNetworkId = AUDIO_NETWORK_UNSET;

    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    /**
     * True when the speaker is logically PLAYING but its block is inactive because no player is
     * within range; position keeps advancing from playStartGameTime meanwhile.
     */
    private boolean autoPaused;
    /**
     * Armed by scheduleLoadNetworkResync and consumed once by processQueuedLoadNetworkResync when
     * game time reaches loadNetworkResyncGameTime; Long.MAX_VALUE there means scheduling has never
     * succeeded.
     */
    private boolean queuedLoadNetworkResync;
    private long loadNetworkResyncGameTime = Long.MAX_VALUE;
    /**
     * Revision caches start at Long.MIN_VALUE so the first comparison with the wire network's
     * counters misses. Topology revisions gate refreshSpeakerNetworkStateIfNeeded; membership
     * revisions gate getPlaybackNetworkContext.
     */
    private long cachedSpeakerNetworkRevision = Long.MIN_VALUE;
    private long cachedTopologyNetworkRevision = Long.MIN_VALUE;
    private long cachedRuntimeTopologyRevision = Long.MIN_VALUE;
    private long cachedMembershipNetworkRevision = Long.MIN_VALUE;
    private long cachedMembershipRuntimeRevision = Long.MIN_VALUE;
    /**
     * Laser and disco ball summary served to dataAccess; getStageLightSnapshot rebuilds it on the
     * server when the wire network's stage light revision moves.
     */
    private StageBoxSpeakerWireNetwork.StageLightNetworkSnapshot cachedStageLightSnapshot = StageBoxSpeakerWireNetwork.StageLightNetworkSnapshot.empty();
    private long cachedStageLightStateRevision = Long.MIN_VALUE;
    /**
     * Positions of every member of this speaker's network from the last refresh, shared by all
     * speakers on it. They let getPlaybackNetworkContext skip a wire scan and let
     * refreshConnectedDevices tell newly connected devices from known ones.
     */
    private Set<BlockPos> cachedConnectedSpeakerPositions = Set.of();
    private Set<BlockPos> cachedConnectedStageLightPositions = Set.of();
    private Set<BlockPos> cachedConnectedLedScreenRoots = Set.of();
    private Set<BlockPos> cachedConnectedPixelLightRoots = Set.of();
    private Set<BlockPos> cachedConnectedTrackingSpotlightPositions = Set.of();
    private Set<BlockPos> cachedConnectedSmokeMachinePositions = Set.of();
    private Set<BlockPos> cachedConnectedSparkFountainPositions = Set.of();
    private Set<BlockPos> cachedConnectedDjControllerPositions = Set.of();
    /**
     * Last laser settings seen on this network. refreshConnectedDevices pushes them onto a newly
     * connected laser when no known laser remains, and they are kept when the network loses every
     * laser.
     */
    @Nullable
    private StageBoxSpeakerWireNetwork.StageLightControlState cachedLaserControlState;
    @Nullable
    private StageBoxSpeakerWireNetwork.StageLightControlState cachedDiscoBallControlState;
    /**
     * False until a full topology refresh has cached the network; while false,
     * refreshConnectedDevices does not push remembered light settings onto lights it sees for the
     * first time.
     */
    private boolean networkTopologyInitialized;
    /**
     * False until getPlaybackNetworkContext or a topology refresh has filled the cached member
     * sets for this speaker.
     */
    private boolean playbackMembershipInitialized;

    /**
     * Menu-facing view of speaker and stage light state. Slots 7 to 23 and 25 to 26 read the stage
     * light snapshot, which on the server may be rebuilt from the wire network when the light
     * revision changed. Only slots 1 to 3 accept writes; set ignores every other index.
     */
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                // Slot 0 reflects the block's ACTIVE property, not the playback state, so an
                // auto-paused speaker reads 0 here while slot 4 reads 1.
                case 0 -> isActive() ? 1 : 0;
                case 1 -> volumePercent;
                case 2 -> playbackTicks;
                case 3 -> playingDurationTicks;
                case 4 -> playbackState.isPlaying() ? 1 : 0;
                case 5 -> autoPaused ? 1 : 0;
                case 6 -> playbackRevision;
                // Bit 0 when a laser is connected, bit 1 for a disco ball; with both present the
                // slot reads 3.
                case 7 -> packStageLightAvailability(getStageLightSnapshot());
                // Flags from packStageLightFlags: active = 1, sync with speaker = 2, wide spread =
                // 4.
                case 8 -> packStageLightFlags(getStageLightSnapshot().laserState());
                case 9 -> getStageLightSnapshot().laserState().speedPercent();
                case 10 -> getStageLightSnapshot().laserState().colorRgb();
                case 11 -> getStageLightSnapshot().laserState().effectMode();
                case 12 -> getStageLightSnapshot().laserState().brightnessPercent();
                case 13 -> getStageLightSnapshot().laserState().beamSizePercent();
                case 14 -> getStageLightSnapshot().laserCount();
                case 15 -> packStageLightFlags(getStageLightSnapshot().discoBallState());
                case 16 -> getStageLightSnapshot().discoBallState().speedPercent();
                case 17 -> getStageLightSnapshot().discoBallState().colorRgb();
                case 18 -> getStageLightSnapshot().discoBallState().effectMode();
                // Ordinal of StageBoxPlaybackState, so reordering that enum changes the number the
                // screen receives for each state.
                case 19 -> getStageLightSnapshot().discoBallState().brightnessPercent();
                case 20 -> getStageLightSnapshot().discoBallState().beamSizePercent();
                case 21 -> getStageLightSnapshot().discoBallCount();
                case 22 -> getStageLightSnapshot().laserState().beamRangeBlocks();
                case 23 -> getStageLightSnapshot().discoBallState().beamRangeBlocks();
                case 24 -> playbackState.ordinal();
                // Upper 16 bits of the colors, sent in separate slots
                case 25 -> (getStageLightSnapshot().laserState().colorRgb() >>> 16) & 0xFFFF;
                case 26 -> (getStageLightSnapshot().discoBallState().colorRgb() >>> 16) & 0xFFFF;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Writes clamp the same way the server setters do: volume to 0–100 and times to at
            // least 0, so a value of −5 for index 2 becomes 0.
            if (index == 1) {
                volumePercent = clampVolume(value);
            } else if (index == 2) {
                playbackTicks = Math.max(0, value);
            } else if (index == 3) {
                playingDurationTicks = Math.max(0, value);
            }
        }

        @Override
        public int getCount() {
            return DATA_SLOT_COUNT;
        }
    };

    public StageBoxSpeakerBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.STAGEBOX_SPEAKER_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Widens the render box by 1.5 blocks horizontally and 1 block vertically around the block, so
     * rendering is not culled while any part of that larger box is in view.
     */
    public AABB getRenderBoundingBox() {
        return new AABB(worldPosition).inflate(1.5D, 1.0D, 1.5D);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        LOADED_SPEAKERS.add(this);
        cachedSpeakerNetworkRevision = Long.MIN_VALUE;
        cachedTopologyNetworkRevision = Long.MIN_VALUE;
        cachedRuntimeTopologyRevision = Long.MIN_VALUE;
        cachedMembershipNetworkRevision = Long.MIN_VALUE;
        cachedMembershipRuntimeRevision = Long.MIN_VALUE;
        cachedStageLightStateRevision = Long.MIN_VALUE;
        cachedConnectedSpeakerPositions = Set.of();
        cachedConnectedStageLightPositions = Set.of();
        cachedConnectedLedScreenRoots = Set.of();
        cachedConnectedPixelLightRoots = Set.of();
        cachedConnectedTrackingSpotlightPositions = Set.of();
        cachedConnectedSmokeMachinePositions = Set.of();
        cachedConnectedSparkFountainPositions = Set.of();
        cachedConnectedDjControllerPositions = Set.of();
        networkTopologyInitialized = false;
        playbackMembershipInitialized = false;
        if (level != null && !level.isClientSide()) {
            // Only on the server is the wire network told about the load at this position, before
            // the resync is armed.
            StageBoxSpeakerWireNetwork.markNetworkLoaded(level, worldPosition);
        }
        // Arms the load resync one tick ahead; on the client, or with no level yet, this does
        // nothing and serverTick arms it later.
        scheduleLoadNetworkResync();
    }

    @Override
    public void setRemoved() {
        // Leaving the registry first means getLoadedSpeakers stops returning this speaker
        // immediately.
        LOADED_SPEAKERS.remove(this);
        if (level != null && level.isClientSide()) {
            // Stops this speaker's local stream as soon as the client sees the block go.
            StageBoxSpeakerSoundManager.stopSpeaker(worldPosition);
        }
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("SelectedPlaylist", selectedPlaylistName);
        tag.putString("SelectedSongPath", selectedSongPath);
        tag.putString("PlayingPlaylist", playingPlaylistName);
        tag.putString("PlayingSongPath", playingSongPath);
        tag.putInt("VolumePercent", volumePercent);
        tag.putInt("PlaybackTicks", playbackTicks);
        tag.putInt("PlayingDurationTicks", playingDurationTicks);
        tag.putInt("PlaybackRevision", playbackRevision);
        tag.putLong("PlayStartGameTime", playStartGameTime);
        tag.putLong("AudioNetworkId", audioNetworkId);
        tag.putBoolean("WantsPlayback", playbackState.isPlaying());
        tag.putString("PlaybackState", playbackState.name());
        tag.putBoolean("AutoPaused", autoPaused);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        selectedPlaylistName = tag.getString("SelectedPlaylist");
        // Song paths are normalized on load so comparisons with library paths and between speakers
        // use one form.
        selectedSongPath = StageBoxMusicLibrary.normalizeSongPath(tag.getString("SelectedSongPath"));
        playingPlaylistName = tag.getString("PlayingPlaylist");
        playingSongPath = StageBoxMusicLibrary.normalizeSongPath(tag.getString("PlayingSongPath"));
        // A missing volume defaults to 100; a stored 150 is clamped to 100 and −20 to 0.
        volumePercent = tag.contains("VolumePercent") ? clampVolume(tag.getInt("VolumePercent")) : 100;
        playbackTicks = Math.max(0, tag.getInt("PlaybackTicks"));
        playingDurationTicks = Math.max(0, tag.getInt("PlayingDurationTicks"));
        playbackRevision = tag.contains("PlaybackRevision") ? Math.max(0, tag.getInt("PlaybackRevision")) : 0;
        playStartGameTime = tag.contains("PlayStartGameTime") ? tag.getLong("PlayStartGameTime") : PLAY_START_UNSET;
        audioNetworkId = tag.contains("AudioNetworkId") ? tag.getLong("AudioNetworkId") : AUDIO_NETWORK_UNSET;
        // Older saves only stored "WantsPlayback"; derive a state from it when "PlaybackState" is missing.
        boolean legacyWantsPlayback = tag.contains("WantsPlayback") && tag.getBoolean("WantsPlayback");
        // Worked case: a legacy tag with WantsPlayback false, a playing song and 120 saved ticks
        // gives PAUSED; the same tag with 0 ticks gives STOPPED.
        StageBoxPlaybackState legacyState = legacyWantsPlayback
                ? StageBoxPlaybackState.PLAYING
                : (!playingSongPath.isEmpty() && playbackTicks > 0
                        ? StageBoxPlaybackState.PAUSED
                        : StageBoxPlaybackState.STOPPED);
        playbackState = tag.contains("PlaybackState")
                ? StageBoxPlaybackState.byName(tag.getString("PlaybackState"), legacyState)
                : legacyState;
        autoPaused = tag.contains("AutoPaused") && tag.getBoolean("AutoPaused");
        // A blank playlist name is recovered from the playlist part of the song path.
        if (selectedPlaylistName.isBlank()) {
            selectedPlaylistName = StageBoxMusicLibrary.extractPlaylistName(selectedSongPath);
        }
        if (playingPlaylistName.isBlank()) {
            playingPlaylistName = StageBoxMusicLibrary.extractPlaylistName(playingSongPath);
        }
        // The checks run in this order on purpose: forcing STOPPED first makes the next two checks
        // also clear the start time, the auto-pause flag and the position.
        if (playingSongPath.isEmpty()) {
            playbackState = StageBoxPlaybackState.STOPPED;
        }
        if (!playbackState.isPlaying()) {
            playStartGameTime = PLAY_START_UNSET;
            autoPaused = false;
        }
        if (playbackState.isStopped()) {
            playbackTicks = 0;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved tag doubles as the client update payload, so the client entity runs the
        // same loadAdditional, including its normalization and state rules.
        return saveWithoutMetadata(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Packet built from getUpdateTag; the sendBlockUpdated call in syncState is what makes the
        // server send it to clients tracking the block.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.stagebox.stagebox_speaker");
    }

    @Nullable
    @Override
    public StageBoxSpeakerMenu createMenu(int containerId, Inventory inventory, Player player) {
        // The menu gets this entity's live dataAccess, so what it shows follows the current
        // fields.
        return new StageBoxSpeakerMenu(containerId, inventory, this, dataAccess);
    }

    /**
     * Same menu with the DJ controller's position passed along, for opening this speaker through a
     * controller.
     */
    public StageBoxSpeakerMenu createDjMenu(int containerId, Inventory inventory, BlockPos djControllerPos) {
        return new StageBoxSpeakerMenu(containerId, inventory, this, dataAccess, djControllerPos);
    }

    /**
     * Returns a new list of registered speakers in the given level that are not removed. The lock
     * is held while copying because iterating a synchronized set is not synchronized by itself; a
     * null level matches speakers whose level is null.
     */
    public static List<StageBoxSpeakerBlockEntity> getLoadedSpeakers(@Nullable Level level) {
        List<StageBoxSpeakerBlockEntity> speakers = new ArrayList<>();
        synchronized (LOADED_SPEAKERS) {
            for (StageBoxSpeakerBlockEntity speaker : LOADED_SPEAKERS) {
                if (speaker != null && !speaker.isRemoved() && speaker.getLevel() == level) {
                    speakers.add(speaker);
                }
            }
        }
        return speakers;
    }

    public String getSelectedPlaylistName() {
        return selectedPlaylistName;
    }

    public String getSelectedSongPath() {
        return selectedSongPath;
    }

    public String getPlayingPlaylistName() {
        return playingPlaylistName;
    }

    public String getPlayingSongPath() {
        return playingSongPath;
    }

    public int getVolumePercent() {
        return volumePercent;
    }

    public float getVolumeScale() {
        // Maps 0–100 to 0.0–1.0; a volume of 75 gives 0.75.
        return volumePercent / 100.0F;
    }

    public int getPlaybackTicks() {
        return playbackTicks;
    }

    /**
     * While playing, the position is derived from game time rather than the stored value, so
     * callers between sync ticks get the live position; in any other case the stored ticks are
     * returned.
     */
    public int getSynchronizedPlaybackTicks() {
        if (level == null || !playbackState.isPlaying() || playingSongPath.isEmpty()) {
            return playbackTicks;
        }
        return getPlaybackTicksAt(level.getGameTime());
    }

    public long getPlayStartGameTime() {
        return playStartGameTime;
    }

    public boolean hasPlayStartGameTime() {
        return playStartGameTime != PLAY_START_UNSET;
    }

    public boolean hasAudioNetworkId() {
        return audioNetworkId != AUDIO_NETWORK_UNSET;
    }

    public long getAudioNetworkId() {
        // Before any id is assigned, this speaker's own packed position is used, the same value it
        // would get as master of a network of one.
        return hasAudioNetworkId() ? audioNetworkId : worldPosition.asLong();
    }

    public int getPlayingDurationTicks() {
        return playingDurationTicks;
    }

    public int getPlaybackRevision() {
        return playbackRevision;
    }

    public boolean wantsPlayback() {
        return playbackState.isPlaying();
    }

    public StageBoxPlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isAutoPaused() {
        return autoPaused;
    }

    public boolean isActive() {
        // False both when the block state lacks the ACTIVE property and when that property is
        // false.
        return getBlockState().hasProperty(StageBoxSpeakerBlock.ACTIVE) && getBlockState().getValue(StageBoxSpeakerBlock.ACTIVE);
    }

    /**
     * A non-empty song path decides the playlist: it is taken from the path and the given name is
     * ignored. Only with no song does the trimmed argument, or an empty string for null, become
     * the selected playlist.
     */
    public void setSelectedSong(String playlistName, String songPath) {
        String normalizedSongPath = StageBoxMusicLibrary.normalizeSongPath(songPath);
        selectedSongPath = normalizedSongPath;
        if (!normalizedSongPath.isEmpty()) {
            selectedPlaylistName = StageBoxMusicLibrary.extractPlaylistName(normalizedSongPath);
        } else {
            selectedPlaylistName = playlistName == null ? "" : playlistName.trim();
        }
        // A selection change only updates this speaker and pushes a block update; it neither
        // starts nor stops playback.
        syncState();
    }

    public void playSelection(String playlistName, String songPath, int durationTicks, int startTicks) {
        setSelectedSong(playlistName, songPath);
        playSelectedTrack(durationTicks, startTicks);
    }

    /**
     * Server only. Starts the selected song on this speaker alone; network-wide play goes through
     * playSelectionForConnectedNetwork, which builds one shared state instead.
     */
    public void playSelectedTrack(int durationTicks, int startTicks) {
        if (level == null || level.isClientSide()) {
            return;
        }

        // An empty selection stops playback and clears the playing song, yet still bumps the
        // revision so this state counts as newer when speakers are merged.
        if (selectedSongPath.isEmpty()) {
            playingSongPath = "";
            playingPlaylistName = "";
            playbackState = StageBoxPlaybackState.STOPPED;
            autoPaused = false;
            playStartGameTime = PLAY_START_UNSET;
            playbackRevision++;
            setActiveState(false);
            syncState();
            return;
        }

        playingSongPath = selectedSongPath;
        playingPlaylistName = selectedPlaylistName.isBlank() ? StageBoxMusicLibrary.extractPlaylistName(playingSongPath) : selectedPlaylistName;
        playingDurationTicks = Math.max(0, durationTicks);
        // Clamps the start inside the track: with a 200-tick duration, a start of 250 becomes 199
        // and −10 becomes 0.
        playbackTicks = clampPlaybackTicks(startTicks, playingDurationTicks);
        // Anchors the session so later positions are derived from game time; at game time 5000
        // with a start of 199 the anchor is 4801.
        playStartGameTime = level.getGameTime() - playbackTicks;
        playbackState = StageBoxPlaybackState.PLAYING;
        // With nobody in range the session starts already auto-paused and the block stays inactive
        // until serverTick sees a player.
        autoPaused = !hasNearbyPlayers();
        playbackRevision++;
        setActiveState(!autoPaused);
        syncState();
    }

    /**
     * Keeps the playing song path, so the stopped speaker still names what it last played while
     * the position returns to 0.
     */
    public void stopPlayback() {
        playbackState = StageBoxPlaybackState.STOPPED;
        autoPaused = false;
        playbackTicks = 0;
        playStartGameTime = PLAY_START_UNSET;
        playbackRevision++;
        setActiveState(false);
        syncState();
    }

    /**
     * Only acts when a song is loaded. A stopped speaker stays at 0 whatever position is asked
     * for, a paused one moves its position but keeps no start time, and only a playing one
     * re-anchors, re-checks nearby players and bumps the revision.
     */
    public void seekPlayback(int playbackTicks, int durationTicks) {
        if (level == null || level.isClientSide() || playingSongPath.isEmpty()) {
            return;
        }

        StageBoxPlaybackState stateBeforeSeek = playbackState;
        playingDurationTicks = Math.max(0, durationTicks);
        this.playbackTicks = stateBeforeSeek.isStopped()
                ? 0
                : clampPlaybackTicks(playbackTicks, playingDurationTicks);
        if (stateBeforeSeek.isPlaying()) {
            playStartGameTime = level.getGameTime() - this.playbackTicks;
            autoPaused = !hasNearbyPlayers();
            playbackRevision++;
            setActiveState(!autoPaused);
        } else {
            playStartGameTime = PLAY_START_UNSET;
            autoPaused = false;
            setActiveState(false);
        }
        syncState();
    }

    public void setVolumePercent(int volumePercent) {
        int clampedVolume = clampVolume(volumePercent);
        if (this.volumePercent == clampedVolume) {
            return;
        }

        this.volumePercent = clampedVolume;
        syncState();
    }

    /**
     * Ids are assigned before the loop, so every speaker carries the master's id by the time each
     * selection change pushes its block update.
     */
    public void setSelectedSongForConnectedNetwork(String playlistName, String songPath) {
        List<StageBoxSpeakerBlockEntity> speakers = getPlaybackNetworkContext().speakers();
        assignAudioNetworkIds(speakers, StageBoxSpeakerWireNetwork.getNetworkRevision(), false);
        for (StageBoxSpeakerBlockEntity connectedSpeaker : speakers) {
            connectedSpeaker.setSelectedSong(playlistName, songPath);
        }
    }

    /**
     * Builds one shared state for the whole network: a revision above every member's, a duration
     * that prefers the server's cached song length, and for an empty song path a STOPPED state
     * with no start time. It is applied to every speaker and may queue a device sync.
     */
    public void playSelectionForConnectedNetwork(String playlistName, String songPath, int durationTicks, int startTicks, int volumePercent) {
        if (level == null || level.isClientSide()) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        int clampedVolume = clampVolume(volumePercent);
        // A duration known to the server cache overrides the supplied one: a cached 3600 with a
        // supplied 3000 gives 3600, while an uncached song with −1 supplied gives 0.
        int clampedDuration = resolveDurationTicks(songPath, durationTicks);
        String normalizedSongPath = StageBoxMusicLibrary.normalizeSongPath(songPath);
        String selectedPlaylist = normalizedSongPath.isEmpty()
                ? (playlistName == null ? "" : playlistName.trim())
                : StageBoxMusicLibrary.extractPlaylistName(normalizedSongPath);
        // The revision comes from the whole network, not this speaker, so the new state outranks
        // every member in isNewerPlaybackState.
        int nextRevision = nextNetworkPlaybackRevision(speakers);
        long currentGameTime = level.getGameTime();
        int startPlaybackTicks = normalizedSongPath.isEmpty() ? 0 : clampPlaybackTicks(startTicks, clampedDuration);
        NetworkPlaybackState networkState = new NetworkPlaybackState(
                selectedPlaylist,
                normalizedSongPath,
                normalizedSongPath.isEmpty() ? "" : selectedPlaylist,
                normalizedSongPath,
                normalizedSongPath.isEmpty() ? StageBoxPlaybackState.STOPPED : StageBoxPlaybackState.PLAYING,
                nextRevision,
                startPlaybackTicks,
                clampedDuration,
                clampedVolume,
                normalizedSongPath.isEmpty() ? PLAY_START_UNSET : currentGameTime - startPlaybackTicks
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, networkState);
    }

    public void stopPlaybackForConnectedNetwork() {
        if (level == null || level.isClientSide()) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        // Current merged state of the network. For an empty speaker list it is null, and the
        // STOPPED state built from this speaker's fields makes the next check return without
        // changes.
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, level.getGameTime());
        if (currentState == null) {
            currentState = new NetworkPlaybackState(
                    selectedPlaylistName,
                    selectedSongPath,
                    playingPlaylistName,
                    playingSongPath,
                    StageBoxPlaybackState.STOPPED,
                    playbackRevision,
                    0,
                    playingDurationTicks,
                    volumePercent,
                    PLAY_START_UNSET
            );
        }
        // Stopping an already stopped network returns early, so no revision is bumped and no sync
        // is queued.
        if (currentState.playbackState().isStopped()) {
            return;
        }
        NetworkPlaybackState stoppedState = new NetworkPlaybackState(
                currentState.selectedPlaylistName(),
                currentState.selectedSongPath(),
                currentState.playingPlaylistName(),
                currentState.playingSongPath(),
                StageBoxPlaybackState.STOPPED,
                nextNetworkPlaybackRevision(speakers),
                0,
                currentState.durationTicks(),
                currentState.volumePercent(),
                PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, stoppedState);
    }

    public void pausePlaybackForConnectedNetwork() {
        if (level == null || level.isClientSide()) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        // Pause needs a playing session with a song; the paused state keeps the live position
        // computed at this game time and drops the start time.
        NetworkPlaybackState current = resolveNetworkPlaybackState(speakers, level.getGameTime());
        if (current == null
                || current.playingSongPath().isEmpty()
                || !current.playbackState().isPlaying()) {
            return;
        }
        NetworkPlaybackState paused = new NetworkPlaybackState(
                current.selectedPlaylistName(),
                current.selectedSongPath(),
                current.playingPlaylistName(),
                current.playingSongPath(),
                StageBoxPlaybackState.PAUSED,
                nextNetworkPlaybackRevision(speakers),
                current.playbackTicks(),
                current.durationTicks(),
                current.volumePercent(),
                PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, paused);
    }

    public void resumePlaybackForConnectedNetwork() {
        if (level == null || level.isClientSide()) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        NetworkPlaybackState current = resolveNetworkPlaybackState(speakers, level.getGameTime());
        if (current == null
                || current.playingSongPath().isEmpty()
                || !current.playbackState().isPaused()) {
            return;
        }
        // The position is clamped to the duration before re-anchoring; a paused position of 500
        // resumed at game time 10000 gets a start time of 9500.
        int ticks = clampPlaybackTicks(current.playbackTicks(), current.durationTicks());
        NetworkPlaybackState resumed = new NetworkPlaybackState(
                current.selectedPlaylistName(),
                current.selectedSongPath(),
                current.playingPlaylistName(),
                current.playingSongPath(),
                StageBoxPlaybackState.PLAYING,
                nextNetworkPlaybackRevision(speakers),
                ticks,
                current.durationTicks(),
                current.volumePercent(),
                level.getGameTime() - ticks
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, resumed);
    }

    public void seekPlaybackForConnectedNetwork(int playbackTicks, int durationTicks) {
        if (level == null || level.isClientSide()) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, level.getGameTime());
        // Seeking a stopped or empty network does nothing; a paused network keeps PAUSED and only
        // moves its position, with no start time.
        if (currentState == null || currentState.playingSongPath().isEmpty() || currentState.playbackState().isStopped()) {
            return;
        }
        // The duration is resolved again for the playing song, so the server's cached length still
        // wins over the caller's value.
        int clampedDuration = resolveDurationTicks(currentState.playingSongPath(), durationTicks);
        int clampedPlaybackTicks = clampPlaybackTicks(playbackTicks, clampedDuration);
        NetworkPlaybackState seekState = new NetworkPlaybackState(
                currentState.selectedPlaylistName(),
                currentState.selectedSongPath(),
                currentState.playingPlaylistName(),
                currentState.playingSongPath(),
                currentState.playbackState(),
                nextNetworkPlaybackRevision(speakers),
                clampedPlaybackTicks,
                clampedDuration,
                currentState.volumePercent(),
                currentState.playbackState().isPlaying() ? level.getGameTime() - clampedPlaybackTicks : PLAY_START_UNSET
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, seekState);
    }

    public void setVolumePercentForConnectedNetwork(int volumePercent) {
        // Same pattern as selection: ids first, then each speaker sets its own volume, and a
        // speaker already at the clamped volume pushes no update.
        List<StageBoxSpeakerBlockEntity> speakers = getPlaybackNetworkContext().speakers();
        assignAudioNetworkIds(speakers, StageBoxSpeakerWireNetwork.getNetworkRevision(), false);
        for (StageBoxSpeakerBlockEntity connectedSpeaker : speakers) {
            connectedSpeaker.setVolumePercent(volumePercent);
        }
    }

    /**
     * Sorts roots by Y, then X, then Z so the list order is stable between calls; the result is an
     * unmodifiable copy.
     */
    public List<BlockPos> getConnectedLedScreenRootsForControl() {
        List<BlockPos> roots = new ArrayList<>(getPlaybackNetworkContext().membership().ledScreenRoots());
        roots.sort((first, second) -> {
            int yCompare = Integer.compare(first.getY(), second.getY());
            if (yCompare != 0) {
                return yCompare;
            }
            int xCompare = Integer.compare(first.getX(), second.getX());
            return xCompare != 0 ? xCompare : Integer.compare(first.getZ(), second.getZ());
        });
        return List.copyOf(roots);
    }

    public boolean isConnectedLedScreenRootForControl(BlockPos rootPos) {
        // Reads the cached membership when revisions match, so repeated calls from the screen
        // usually avoid a wire scan.
        return rootPos != null && getPlaybackNetworkContext().membership().ledScreenRoots().contains(rootPos);
    }

    /**
     * Server only. Only loaded lights of the given type that do not follow the speaker are
     * switched, since lights following the speaker take their state from playback. The settings
     * are then remembered for lights connected later, and the menu snapshot is marked for rebuild.
     */
    public void setStageLightsActiveForConnectedNetwork(StageLightType lightType, boolean active) {
        if (level == null || level.isClientSide()) {
            return;
        }
        PlaybackNetworkContext context = getPlaybackNetworkContext();
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(context.speakers());
        // The master's position is recorded as the controller, falling back to this speaker when
        // no master can be resolved.
        BlockPos controllerPos = controller == null ? worldPosition : controller.getBlockPos();
        for (BlockPos pos : context.membership().stageLights()) {
            if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof StageLightBlockEntity light
                    && light.getLightType() == lightType
                    && !light.isSyncWithSpeaker()) {
                light.setManualActive(active, controllerPos);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsSyncForConnectedNetwork(StageLightType lightType, boolean syncWithSpeaker) {
        if (level == null || level.isClientSide()) {
            return;
        }
        PlaybackNetworkContext context = getPlaybackNetworkContext();
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(context.speakers());
        BlockPos controllerPos = controller == null ? worldPosition : controller.getBlockPos();
        // Lights switched to follow the speaker start from the logical playing state, which also
        // counts auto-paused speakers as playing.
        boolean stageLightsPlaying = isNetworkLogicallyPlaying(context.speakers());
        for (BlockPos pos : context.membership().stageLights()) {
            if (level.hasChunkAt(pos)
                    && level.getBlockEntity(pos) instanceof StageLightBlockEntity light
                    && light.getLightType() == lightType) {
                light.setSyncWithSpeaker(syncWithSpeaker, controllerPos, stageLightsPlaying);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    /**
     * These setters take lights from findConnectedStageLights rather than the cached membership
     * and pass this speaker's position, not the master's, as the controller position.
     */
    public void setStageLightsSpeedForConnectedNetwork(StageLightType lightType, int speedPercent) {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setSpeedPercent(speedPercent, worldPosition);
            }
        }
        // Copies the first matching light's settings to every connected speaker, then marks the
        // snapshot stale so the next dataAccess read rebuilds it.
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsBrightnessForConnectedNetwork(StageLightType lightType, int brightnessPercent) {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBrightnessPercent(brightnessPercent, worldPosition);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsBeamSizeForConnectedNetwork(StageLightType lightType, int beamSizePercent) {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBeamSizePercent(beamSizePercent, worldPosition);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsBeamRangeForConnectedNetwork(StageLightType lightType, int beamRangeBlocks) {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setBeamRangeBlocks(beamRangeBlocks, worldPosition);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsColorForConnectedNetwork(StageLightType lightType, int colorRgb) {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setColorRgb(colorRgb, worldPosition);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    public void setStageLightsEffectForConnectedNetwork(StageLightType lightType, int effectMode) {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == lightType) {
                light.setEffectMode(effectMode, worldPosition);
            }
        }
        rememberStageLightStateForConnectedNetwork(lightType);
        invalidateStageLightSnapshot();
    }

    /**
     * Wide spread applies to disco balls only, so the type is fixed here and only the disco ball
     * settings are remembered.
     */
    public void setDiscoBallWideSpreadForConnectedNetwork(boolean wideSpread) {
        if (level == null || level.isClientSide()) {
            return;
        }
        for (StageLightBlockEntity light : StageBoxSpeakerWireNetwork.findConnectedStageLights(this)) {
            if (light.getLightType() == StageLightType.DISCO_BALL) {
                light.setDiscoWideSpread(wideSpread, worldPosition);
            }
        }
        rememberStageLightStateForConnectedNetwork(StageLightType.DISCO_BALL);
        invalidateStageLightSnapshot();
    }

    /**
     * Server only, once per tick. The order matters: refresh network caches, arm a resync if none
     * was ever armed, advance time and detect track end, run a due load resync, handle active and
     * auto-pause transitions, and push a client update every 20 playback ticks.
     */
    public void serverTick() {
        if (level == null || level.isClientSide()) {
            return;
        }

        long currentGameTime = level.getGameTime();
        refreshSpeakerNetworkStateIfNeeded(currentGameTime);
        // Long.MAX_VALUE with no armed resync is only left when scheduling never succeeded, for
        // example when onLoad ran while level was null, so the resync is armed here instead.
        if (!queuedLoadNetworkResync && loadNetworkResyncGameTime == Long.MAX_VALUE) {
            scheduleLoadNetworkResync();
        }
        if (playbackState.isPlaying() && !playingSongPath.isEmpty()) {
            ensurePlayStartGameTime(currentGameTime);
            playbackTicks = getPlaybackTicksAt(currentGameTime);
            // End detection uses the unclamped elapsed time: for a 2400-tick track anchored at
            // 10000, game time 12400 gives 2400 ≥ 2400, so the network advances and this tick ends
            // early, while playbackTicks itself was clamped to 2399.
            if (playingDurationTicks > 0 && getElapsedPlaybackTicks(currentGameTime) >= playingDurationTicks) {
                advancePlaybackAtEnd();
                return;
            }
        }
        processQueuedLoadNetworkResync(currentGameTime);
        // When not playing, any leftover ACTIVE block state is switched off and nothing else runs
        // this tick.
        if (!playbackState.isPlaying() || playingSongPath.isEmpty()) {
            if (isActive()) {
                syncActiveStateAndDevices(false);
            }
            return;
        }

        // Without players in range the speaker stays logically playing but goes inactive.
        boolean hasNearbyPlayers = hasNearbyPlayers();
        if (!hasNearbyPlayers) {
            // Acts only on entering auto-pause, so a speaker already auto-paused and inactive does
            // no work on later ticks.
            if (!autoPaused || isActive()) {
                autoPaused = true;
                syncActiveStateAndDevices(false);
            }
            return;
        }

        // A player is back in range: auto-pause is cleared and the block reactivated, which queues
        // a device sync if the network's effective playing state flips.
        if (autoPaused || !isActive()) {
            autoPaused = false;
            syncActiveStateAndDevices(true);
        }

        if (isActive()) {
            // The entity is marked dirty every playing tick, but clients only get a block update
            // when the position lands on a multiple of 20.
            playbackTicks = getPlaybackTicksAt(currentGameTime);
            setChanged();
            if (playbackTicks % SERVER_SYNC_INTERVAL_TICKS == 0) {
                syncState();
            }
        }
    }

    /**
     * Writes ACTIVE only when it differs, avoiding redundant block updates; the return value tells
     * whether the block state actually changed.
     */
    private boolean setActiveState(boolean active) {
        if (level == null) {
            return false;
        }

        BlockState state = getBlockState();
        if (state.hasProperty(StageBoxSpeakerBlock.ACTIVE) && state.getValue(StageBoxSpeakerBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(StageBoxSpeakerBlock.ACTIVE, active), Block.UPDATE_ALL);
            return true;
        }
        return false;
    }

    /**
     * Captures the network's playing flags before ACTIVE is changed, so the effect of the change
     * can be compared afterwards. The context is only resolved when the requested value differs
     * from the current one, and a device sync is queued only when the effective playing state
     * flipped.
     */
    private void syncActiveStateAndDevices(boolean active) {
        PlaybackNetworkContext context = null;
        boolean wasEffectivelyPlaying = false;
        boolean stageLightsPlaying = false;
        if (isActive() != active) {
            context = getPlaybackNetworkContext();
            wasEffectivelyPlaying = isNetworkEffectivelyPlaying(context.speakers());
            stageLightsPlaying = isNetworkLogicallyPlaying(context.speakers());
        }
        boolean activeChanged = setActiveState(active);
        syncState();
        if (activeChanged && context != null) {
            boolean isEffectivelyPlaying = isNetworkEffectivelyPlaying(context.speakers());
            if (wasEffectivelyPlaying != isEffectivelyPlaying) {
                queueDevicePlaybackSync(context, resolveNetworkPlaybackState(context.speakers()), stageLightsPlaying, isEffectivelyPlaying, false);
            }
        }
    }

    /**
     * Marks the entity dirty for saving and sends a block update, which makes the server send
     * getUpdatePacket to clients; with no level only setChanged runs.
     */
    private void syncState() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * On the client the field is never rebuilt and keeps its initial empty snapshot, so client
     * screens rely on the synced data slots. On the server a changed stage light revision triggers
     * a fresh snapshot.
     */
    private StageBoxSpeakerWireNetwork.StageLightNetworkSnapshot getStageLightSnapshot() {
        if (level == null || level.isClientSide()) {
            return cachedStageLightSnapshot;
        }

        long revision = StageBoxSpeakerWireNetwork.getStageLightStateRevision();
        if (cachedStageLightStateRevision != revision) {
            cachedStageLightSnapshot = StageBoxSpeakerWireNetwork.findConnectedStageLightSnapshot(this);
            cachedStageLightStateRevision = revision;
        }
        return cachedStageLightSnapshot;
    }

    private void invalidateStageLightSnapshot() {
        // Resets to the same value the field starts with, so the next getStageLightSnapshot call
        // sees a mismatch and rebuilds.
        cachedStageLightStateRevision = Long.MIN_VALUE;
    }

    /**
     * Applies a queued device sync. Each position is checked for a loaded chunk and a matching
     * block entity, so unloaded or replaced devices are skipped. Stage lights get the logical
     * playing flag, other devices the effective one; a controllers-only sync skips everything but
     * DJ controllers.
     */
    private static void applyDevicePlaybackSync(Level level, PendingDevicePlaybackSync pending) {
        if (level == null || level.isClientSide()) {
            return;
        }
        BlockPos controllerPos = pending.controllerPos();
        boolean stageLightsPlaying = pending.stageLightsPlaying();
        boolean effectivelyPlaying = pending.effectivelyPlaying();
        DeviceMembership membership = pending.membership();
        if (!pending.djControllersOnly()) {
            for (BlockPos pos : membership.stageLights()) {
                if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof StageLightBlockEntity light) {
                    light.applySpeakerSync(controllerPos, stageLightsPlaying);
                }
            }
            for (BlockPos root : membership.ledScreenRoots()) {
                if (level.hasChunkAt(root) && level.getBlockEntity(root) instanceof StageLedScreenBlockEntity screen) {
                    StageLedScreenBlockEntity.applySpeakerSyncForGroup(screen, controllerPos, effectivelyPlaying);
                }
            }
            for (BlockPos root : membership.pixelLightRoots()) {
                if (level.hasChunkAt(root) && level.getBlockEntity(root) instanceof PixelLightBlockEntity pixelLight) {
                    PixelLightBlockEntity.applySpeakerSyncForGroup(pixelLight, controllerPos, effectivelyPlaying);
                }
            }
            for (BlockPos pos : membership.trackingSpotlights()) {
                if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof TrackingSpotlightBlockEntity spotlight) {
                    spotlight.applySpeakerSync(controllerPos, effectivelyPlaying);
                }
            }
            for (BlockPos pos : membership.smokeMachines()) {
                if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof SmokeMachineBlockEntity machine) {
                    machine.applySpeakerSync(controllerPos, effectivelyPlaying);
                }
            }
            for (BlockPos pos : membership.sparkFountains()) {
                if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof SparkFountainBlockEntity fountain) {
                    fountain.applySpeakerSync(controllerPos, effectivelyPlaying);
                }
            }
        }
        for (BlockPos pos : membership.djControllers()) {
            if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof DjControllerBlockEntity controller) {
                controller.applyNetworkPlaybackState(controllerPos, pending.playbackState(), effectivelyPlaying);
            }
        }
    }

    private static int packStageLightAvailability(StageBoxSpeakerWireNetwork.StageLightNetworkSnapshot snapshot) {
        int flags = 0;
        if (snapshot.hasLaser()) {
            flags |= 1;
        }
        if (snapshot.hasDiscoBall()) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * Worked value: an active light with wide spread and no speaker sync gives 1 | 4 = 5.
     */
    private static int packStageLightFlags(StageBoxSpeakerWireNetwork.StageLightControlState state) {
        int flags = 0;
        if (state.active()) {
            flags |= 1;
        }
        if (state.syncWithSpeaker()) {
            flags |= 2;
        }
        if (state.discoWideSpread()) {
            flags |= 4;
        }
        return flags;
    }

    /**
     * Server only; sets the fire time one tick ahead of the current game time.
     */
    private void scheduleLoadNetworkResync() {
        if (level == null || level.isClientSide()) {
            return;
        }

        queuedLoadNetworkResync = true;
        loadNetworkResyncGameTime = level.getGameTime() + LOAD_RESYNC_DEBOUNCE_TICKS;
    }

    /**
     * Runs once per arming. A lone speaker, a stopped network or one with no song does nothing;
     * otherwise the speaker that claims the master's key re-applies the merged state to every
     * member, re-anchoring the start time to the current game time.
     */
    private void processQueuedLoadNetworkResync(long currentGameTime) {
        if (!queuedLoadNetworkResync || currentGameTime < loadNetworkResyncGameTime) {
            return;
        }

        queuedLoadNetworkResync = false;
        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        // The flag is cleared before these checks, so a resync that is turned down here is not
        // retried.
        if (speakers.size() <= 1) {
            return;
        }
        NetworkPlaybackState networkState = resolveNetworkPlaybackState(speakers, currentGameTime);
        if (networkState == null || networkState.playbackState().isStopped() || networkState.playingSongPath().isEmpty()) {
            return;
        }
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        // Claims are keyed by the master's position, so all speakers on one network compete for
        // the same entry.
        if (master == null || !claimLoadResync(level, master.getBlockPos().asLong(), currentGameTime)) {
            return;
        }

        int playbackTicks = clampPlaybackTicks(networkState.playbackTicks(), networkState.durationTicks());
        NetworkPlaybackState syncedState = new NetworkPlaybackState(
                networkState.selectedPlaylistName(),
                networkState.selectedSongPath(),
                networkState.playingPlaylistName(),
                networkState.playingSongPath(),
                networkState.playbackState(),
                networkState.playbackRevision(),
                playbackTicks,
                networkState.durationTicks(),
                networkState.volumePercent(),
                networkState.playbackState().isPlaying() ? currentGameTime - playbackTicks : PLAY_START_UNSET
        );
        // The revision is kept rather than bumped; applyNetworkPlaybackStateToNetwork forces an
        // update on every member regardless.
        applyNetworkPlaybackStateToNetwork(connectedNetwork, syncedState);
    }

    // Lets only one speaker per network resync within the debounce window.
    private static boolean claimLoadResync(Level level, long networkKey, long currentGameTime) {
        // Check and write happen under one lock, so two speakers racing for the same key cannot
        // both win.
        synchronized (LAST_LOAD_RESYNC_TICKS) {
            Map<Long, Long> levelResyncs = LAST_LOAD_RESYNC_TICKS.computeIfAbsent(level, ignored -> new HashMap<>());
            Long lastResync = levelResyncs.get(networkKey);
            // With a debounce of 1, a claim at game time 500 blocks a second claim at 500 but not
            // one at 501.
            if (lastResync != null && currentGameTime - lastResync < LOAD_RESYNC_DEBOUNCE_TICKS) {
                return false;
            }
            levelResyncs.put(networkKey, currentGameTime);
            return true;
        }
    }

    /**
     * Server only, with a cheap exit while the global network revision is unchanged since this
     * speaker's last refresh. Otherwise it rescans; a non-master only records the revisions, while
     * the master reassigns audio ids, merges playback if the speaker set changed at runtime, and
     * refreshes devices and caches for every member.
     */
    private void refreshSpeakerNetworkStateIfNeeded(long currentGameTime) {
        if (level == null || level.isClientSide()) {
            return;
        }
        long networkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();

        if (cachedTopologyNetworkRevision == networkRevision) {
            return;
        }

        long runtimeTopologyRevision = StageBoxSpeakerWireNetwork.getRuntimeTopologyRevision(level);
        StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot connectedNetwork = StageBoxSpeakerWireNetwork.findConnectedNetwork(this);
        // An empty scan result is treated as a network of just this speaker.
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers().isEmpty()
                ? List.of(this)
                : connectedNetwork.speakers();
        Set<BlockPos> currentSpeakerPositions = speakerPositions(speakers);
        boolean initialBootstrap = !networkTopologyInitialized;
        boolean runtimeTopologyChanged = cachedRuntimeTopologyRevision != runtimeTopologyRevision;
        // Membership only counts as changed after the first refresh, when the runtime topology
        // counter moved and the speaker set differs, so initial loading never triggers a playback
        // merge.
        boolean speakerMembershipChanged = !initialBootstrap
                && runtimeTopologyChanged
                && !cachedConnectedSpeakerPositions.equals(currentSpeakerPositions);

        // Only the network master refreshes the shared topology; the others just record the revision.
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master != this) {
            cachedTopologyNetworkRevision = networkRevision;
            cachedRuntimeTopologyRevision = runtimeTopologyRevision;
            return;
        }

        // Ids are assigned first so that speakers whose id changed are synced, either by the merge
        // or by the loop below.
        boolean networkIdChanged = assignAudioNetworkIds(speakers, networkRevision, false);
        boolean playbackReconciled = false;
        // A merge is done only for a changed set of two or more speakers; the newest state among
        // them is pushed to all.
        NetworkPlaybackState networkState = speakerMembershipChanged && speakers.size() > 1
                ? resolveNetworkPlaybackState(speakers, currentGameTime)
                : null;
        if (networkState != null) {
            applyNetworkPlaybackStateToNetwork(PlaybackNetworkContext.from(connectedNetwork), networkState);
            playbackReconciled = true;
        }

        // When the merge ran it already forced an update on each speaker, so the separate sync
        // would repeat it.
        if (networkIdChanged && !playbackReconciled) {
            for (StageBoxSpeakerBlockEntity speaker : speakers) {
                speaker.syncState();
            }
        }

        refreshConnectedDevices(
                speakers,
                currentSpeakerPositions,
                connectedNetwork.stageLights(),
                connectedNetwork.ledScreenRoots(),
                connectedNetwork.pixelLightRoots(),
                connectedNetwork.trackingSpotlights(),
                connectedNetwork.smokeMachines(),
                connectedNetwork.sparkFountains(),
                connectedNetwork.djControllers(),
                runtimeTopologyRevision
        );
    }

    /**
     * Runs on the master. Newly connected lights on an initialized network receive the remembered
     * settings; other devices following the speaker are refreshed only when new, pointed at
     * another controller, or out of step with the effective playing state. The same member sets
     * and light settings are then cached on every speaker.
     */
    private void refreshConnectedDevices(
            List<StageBoxSpeakerBlockEntity> speakers,
            Set<BlockPos> currentSpeakerPositions,
            List<StageLightBlockEntity> lights,
            List<BlockPos> ledScreenRoots,
            List<BlockPos> pixelLightRoots,
            List<TrackingSpotlightBlockEntity> trackingSpotlights,
            List<SmokeMachineBlockEntity> smokeMachines,
            List<SparkFountainBlockEntity> sparkFountains,
            List<DjControllerBlockEntity> djControllers,
            long runtimeTopologyRevision
    ) {
        boolean canApplyCachedState = networkTopologyInitialized;
        // Effective playing needs at least one active playing speaker; logical playing also counts
        // auto-paused ones. Stage lights use the logical flag, every other device kind the
        // effective one.
        boolean networkPlaying = isNetworkEffectivelyPlaying(speakers);
        boolean stageLightsPlaying = isNetworkLogicallyPlaying(speakers);
        // Resolved before the caches are overwritten, so lights from the previous refresh still
        // count as known.
        StageBoxSpeakerWireNetwork.StageLightControlState laserState = resolveHotConnectLightState(StageLightType.LASER, lights);
        StageBoxSpeakerWireNetwork.StageLightControlState discoBallState = resolveHotConnectLightState(StageLightType.DISCO_BALL, lights);

        // Newly connected lights take over the network's existing settings.
        for (StageLightBlockEntity light : lights) {
            boolean newlyConnected = !cachedConnectedStageLightPositions.contains(light.getBlockPos());
            StageBoxSpeakerWireNetwork.StageLightControlState state = light.getLightType() == StageLightType.DISCO_BALL
                    ? discoBallState
                    : laserState;
            // Otherwise only lights following the speaker are re-pointed at this speaker with the
            // logical playing flag; any other light is left as it is.
            if (canApplyCachedState && newlyConnected && state != null) {
                light.applyNetworkControlState(state, worldPosition, stageLightsPlaying);
            } else if (light.isSyncWithSpeaker()) {
                light.refreshSpeakerConnection(worldPosition, stageLightsPlaying);
            }
        }
        if (level != null) {
            for (BlockPos root : ledScreenRoots) {
                if (level.getBlockEntity(root) instanceof StageLedScreenBlockEntity screen
                        && screen.isSyncWithSpeaker()
                        && (!cachedConnectedLedScreenRoots.contains(root)
                        || !worldPosition.equals(screen.getSyncControllerPos())
                        || screen.isScreenOn() != networkPlaying)) {
                    StageLedScreenBlockEntity.refreshSpeakerConnectionForGroup(screen, worldPosition, networkPlaying);
                }
            }
            for (BlockPos root : pixelLightRoots) {
                if (level.getBlockEntity(root) instanceof PixelLightBlockEntity pixelLight) {
                    // Pixel light groups keep their settings in the network manager's component,
                    // so the sync, controller and active values are read there instead of from the
                    // block entity.
                    PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(level, root);
                    if (component != null
                            && component.settings(level).syncWithSpeaker()
                            && (!cachedConnectedPixelLightRoots.contains(root)
                            || !worldPosition.equals(component.controllerPos(level))
                            || component.settings(level).active() != networkPlaying)) {
                        PixelLightBlockEntity.refreshSpeakerConnectionForGroup(pixelLight, worldPosition, networkPlaying);
                    }
                }
            }
            for (TrackingSpotlightBlockEntity spotlight : trackingSpotlights) {
                BlockPos spotlightPos = spotlight.getBlockPos();
                if (spotlight.getSettings().syncWithSpeaker()
                        && (!cachedConnectedTrackingSpotlightPositions.contains(spotlightPos)
                        || !worldPosition.equals(spotlight.getSyncControllerPos())
                        || spotlight.getSettings().active() != networkPlaying)) {
                    spotlight.refreshSpeakerConnection(worldPosition, networkPlaying);
                }
            }
            for (SmokeMachineBlockEntity machine : smokeMachines) {
                BlockPos machinePos = machine.getBlockPos();
                if (machine.getSettings().syncWithSpeaker()
                        && (!cachedConnectedSmokeMachinePositions.contains(machinePos)
                        || !worldPosition.equals(machine.getSyncControllerPos())
                        || machine.getSettings().active() != networkPlaying)) {
                    machine.refreshSpeakerConnection(worldPosition, networkPlaying);
                }
            }
            for (SparkFountainBlockEntity fountain : sparkFountains) {
                BlockPos fountainPos = fountain.getBlockPos();
                if (fountain.getSettings().syncWithSpeaker()
                        && (!cachedConnectedSparkFountainPositions.contains(fountainPos)
                        || !worldPosition.equals(fountain.getSyncControllerPos())
                        || fountain.getSettings().active() != networkPlaying)) {
                    fountain.refreshSpeakerConnection(worldPosition, networkPlaying);
                }
            }
        }

        Set<BlockPos> currentLightPositions = lightPositions(lights);
        Set<BlockPos> currentLedScreenRoots = immutablePositions(ledScreenRoots);
        Set<BlockPos> currentPixelLightRoots = immutablePositions(pixelLightRoots);
        Set<BlockPos> currentTrackingSpotlightPositions = trackingSpotlightPositions(trackingSpotlights);
        Set<BlockPos> currentSmokeMachinePositions = smokeMachinePositions(smokeMachines);
        Set<BlockPos> currentSparkFountainPositions = sparkFountainPositions(sparkFountains);
        Set<BlockPos> currentDjControllerPositions = djControllerPositions(djControllers);
        // The first light of each type now on the network supplies the settings to remember; with
        // no light of that type the earlier resolved state carries over, and a null never clears
        // the cache.
        StageBoxSpeakerWireNetwork.StageLightControlState currentLaserState = firstLightState(StageLightType.LASER, lights);
        StageBoxSpeakerWireNetwork.StageLightControlState currentDiscoBallState = firstLightState(StageLightType.DISCO_BALL, lights);
        if (currentLaserState == null) {
            currentLaserState = laserState;
        }
        if (currentDiscoBallState == null) {
            currentDiscoBallState = discoBallState;
        }
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            speaker.cacheConnectedTopology(
                    currentSpeakerPositions,
                    currentLightPositions,
                    currentLedScreenRoots,
                    currentPixelLightRoots,
                    currentTrackingSpotlightPositions,
                    currentSmokeMachinePositions,
                    currentSparkFountainPositions,
                    currentDjControllerPositions,
                    currentLaserState,
                    currentDiscoBallState,
                    runtimeTopologyRevision
            );
        }
    }

    /**
     * Prefers the settings of a light that was already on the network, so a newly connected light
     * copies its peers; with no known light of the type, falls back to the remembered state, which
     * may be null.
     */
    @Nullable
    private StageBoxSpeakerWireNetwork.StageLightControlState resolveHotConnectLightState(
            StageLightType lightType,
            List<StageLightBlockEntity> lights
    ) {
        for (StageLightBlockEntity light : lights) {
            if (light.getLightType() == lightType && cachedConnectedStageLightPositions.contains(light.getBlockPos())) {
                return StageBoxSpeakerWireNetwork.StageLightControlState.from(light);
            }
        }
        return lightType == StageLightType.DISCO_BALL ? cachedDiscoBallControlState : cachedLaserControlState;
    }

    /**
     * Also marks both the topology and membership caches as current, so neither serverTick nor
     * getPlaybackNetworkContext rescans until a revision moves.
     */
    private void cacheConnectedTopology(
            Set<BlockPos> speakerPositions,
            Set<BlockPos> lightPositions,
            Set<BlockPos> ledScreenRoots,
            Set<BlockPos> pixelLightRoots,
            Set<BlockPos> trackingSpotlightPositions,
            Set<BlockPos> smokeMachinePositions,
            Set<BlockPos> sparkFountainPositions,
            Set<BlockPos> djControllerPositions,
            @Nullable StageBoxSpeakerWireNetwork.StageLightControlState laserState,
            @Nullable StageBoxSpeakerWireNetwork.StageLightControlState discoBallState,
            long runtimeTopologyRevision
    ) {
        cachedConnectedSpeakerPositions = Set.copyOf(speakerPositions);
        cachedConnectedStageLightPositions = Set.copyOf(lightPositions);
        cachedConnectedLedScreenRoots = Set.copyOf(ledScreenRoots);
        cachedConnectedPixelLightRoots = Set.copyOf(pixelLightRoots);
        cachedConnectedTrackingSpotlightPositions = Set.copyOf(trackingSpotlightPositions);
        cachedConnectedSmokeMachinePositions = Set.copyOf(smokeMachinePositions);
        cachedConnectedSparkFountainPositions = Set.copyOf(sparkFountainPositions);
        cachedConnectedDjControllerPositions = Set.copyOf(djControllerPositions);
        if (laserState != null) {
            cachedLaserControlState = laserState;
        }
        if (discoBallState != null) {
            cachedDiscoBallControlState = discoBallState;
        }
        cachedRuntimeTopologyRevision = runtimeTopologyRevision;
        // Reads the global revision at caching time; if it moved during the refresh, the next tick
        // sees a mismatch and refreshes again.
        cachedTopologyNetworkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        networkTopologyInitialized = true;
        cachedMembershipNetworkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        cachedMembershipRuntimeRevision = runtimeTopologyRevision;
        playbackMembershipInitialized = true;
    }

    /**
     * Copies the first matching light's settings to every connected speaker, so whichever becomes
     * master pushes the same settings to new lights. Nothing is stored when no light of the type
     * remains.
     */
    private void rememberStageLightStateForConnectedNetwork(StageLightType lightType) {
        StageBoxSpeakerWireNetwork.StageLightControlState state = firstLightState(lightType, StageBoxSpeakerWireNetwork.findConnectedStageLights(this));
        if (state == null) {
            return;
        }
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerWireNetwork.findConnectedSpeakers(this)) {
            if (lightType == StageLightType.DISCO_BALL) {
                speaker.cachedDiscoBallControlState = state;
            } else {
                speaker.cachedLaserControlState = state;
            }
        }
    }

    @Nullable
    private static StageBoxSpeakerWireNetwork.StageLightControlState firstLightState(
            StageLightType lightType,
            List<StageLightBlockEntity> lights
    ) {
        for (StageLightBlockEntity light : lights) {
            if (light.getLightType() == lightType) {
                return StageBoxSpeakerWireNetwork.StageLightControlState.from(light);
            }
        }
        return null;
    }

    /**
     * Position helpers skip null and removed entries and return unmodifiable sets of immutable
     * positions, since BlockPos can be mutable and these sets are shared between speakers.
     */
    private static Set<BlockPos> speakerPositions(List<StageBoxSpeakerBlockEntity> speakers) {
        Set<BlockPos> positions = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null && !speaker.isRemoved()) {
                positions.add(speaker.getBlockPos().immutable());
            }
        }
        return Set.copyOf(positions);
    }

    private static Set<BlockPos> lightPositions(List<StageLightBlockEntity> lights) {
        Set<BlockPos> positions = new HashSet<>();
        for (StageLightBlockEntity light : lights) {
            if (light != null && !light.isRemoved()) {
                positions.add(light.getBlockPos().immutable());
            }
        }
        return Set.copyOf(positions);
    }

    /**
     * Roots arrive as positions, so only the immutable copy is needed, with no removed check.
     */
    private static Set<BlockPos> immutablePositions(List<BlockPos> positions) {
        Set<BlockPos> immutablePositions = new HashSet<>();
        for (BlockPos position : positions) {
            immutablePositions.add(position.immutable());
        }
        return Set.copyOf(immutablePositions);
    }

    private static Set<BlockPos> trackingSpotlightPositions(List<TrackingSpotlightBlockEntity> spotlights) {
        Set<BlockPos> positions = new HashSet<>();
        for (TrackingSpotlightBlockEntity spotlight : spotlights) {
            if (spotlight != null && !spotlight.isRemoved()) {
                positions.add(spotlight.getBlockPos().immutable());
            }
        }
        return Set.copyOf(positions);
    }

    private static Set<BlockPos> smokeMachinePositions(List<SmokeMachineBlockEntity> machines) {
        Set<BlockPos> positions = new HashSet<>();
        for (SmokeMachineBlockEntity machine : machines) {
            if (machine != null && !machine.isRemoved()) {
                positions.add(machine.getBlockPos().immutable());
            }
        }
        return Set.copyOf(positions);
    }

    private static Set<BlockPos> sparkFountainPositions(List<SparkFountainBlockEntity> fountains) {
        Set<BlockPos> positions = new HashSet<>();
        for (SparkFountainBlockEntity fountain : fountains) {
            if (fountain != null && !fountain.isRemoved()) {
                positions.add(fountain.getBlockPos().immutable());
            }
        }
        return Set.copyOf(positions);
    }

    private static Set<BlockPos> djControllerPositions(List<DjControllerBlockEntity> controllers) {
        Set<BlockPos> positions = new HashSet<>();
        for (DjControllerBlockEntity controller : controllers) {
            if (controller != null && !controller.isRemoved()) {
                positions.add(controller.getBlockPos().immutable());
            }
        }
        return Set.copyOf(positions);
    }

    // Reuses the cached membership while the network revisions are unchanged; otherwise rescans the wire network.
    private PlaybackNetworkContext getPlaybackNetworkContext() {
        if (level == null || level.isClientSide()) {
            return new PlaybackNetworkContext(List.of(this), DeviceMembership.empty());
        }

        long networkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        long runtimeRevision = StageBoxSpeakerWireNetwork.getRuntimeTopologyRevision(level);
        if (playbackMembershipInitialized
                && cachedMembershipNetworkRevision == networkRevision
                && cachedMembershipRuntimeRevision == runtimeRevision) {
            // Cached positions are resolved back to loaded, not removed speakers; members in
            // unloaded chunks drop out of the list without invalidating the cache.
            List<StageBoxSpeakerBlockEntity> speakers = loadedEntities(
                    level,
                    cachedConnectedSpeakerPositions,
                    StageBoxSpeakerBlockEntity.class
            );
            // If none of the cached speakers are loaded, this speaker still acts as a network of
            // one unless it has been removed.
            if (speakers.isEmpty() && !isRemoved()) {
                speakers = List.of(this);
            }
            return new PlaybackNetworkContext(speakers, new DeviceMembership(
                    cachedConnectedStageLightPositions,
                    cachedConnectedLedScreenRoots,
                    cachedConnectedPixelLightRoots,
                    cachedConnectedTrackingSpotlightPositions,
                    cachedConnectedSmokeMachinePositions,
                    cachedConnectedSparkFountainPositions,
                    cachedConnectedDjControllerPositions
            ));
        }

        // The scan result is cached on every member, so the other speakers skip their own scan
        // until a revision moves.
        StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot snapshot = StageBoxSpeakerWireNetwork.findConnectedNetwork(this);
        cachePlaybackMembership(snapshot, networkRevision, runtimeRevision);
        return PlaybackNetworkContext.from(snapshot);
    }

    /**
     * Positions in unloaded chunks are skipped before getBlockEntity, so lookups only touch loaded
     * chunks; the result is an unmodifiable list.
     */
    private static <T extends BlockEntity> List<T> loadedEntities(
            Level level,
            Set<BlockPos> positions,
            Class<T> type
    ) {
        List<T> result = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(pos);
            if (type.isInstance(blockEntity) && !blockEntity.isRemoved()) {
                result.add(type.cast(blockEntity));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Every member gets the same set instances. Unlike cacheConnectedTopology this leaves the
     * topology revisions and light settings alone, so serverTick still runs its own device refresh
     * later.
     */
    private static void cachePlaybackMembership(
            StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot snapshot,
            long networkRevision,
            long runtimeRevision
    ) {
        Set<BlockPos> speakers = speakerPositions(snapshot.speakers());
        Set<BlockPos> lights = lightPositions(snapshot.stageLights());
        Set<BlockPos> ledRoots = immutablePositions(snapshot.ledScreenRoots());
        Set<BlockPos> pixelRoots = immutablePositions(snapshot.pixelLightRoots());
        Set<BlockPos> spotlights = trackingSpotlightPositions(snapshot.trackingSpotlights());
        Set<BlockPos> smokeMachines = smokeMachinePositions(snapshot.smokeMachines());
        Set<BlockPos> sparkFountains = sparkFountainPositions(snapshot.sparkFountains());
        Set<BlockPos> djControllers = djControllerPositions(snapshot.djControllers());
        for (StageBoxSpeakerBlockEntity speaker : snapshot.speakers()) {
            if (speaker == null || speaker.isRemoved()) {
                continue;
            }
            speaker.cachedConnectedSpeakerPositions = speakers;
            speaker.cachedConnectedStageLightPositions = lights;
            speaker.cachedConnectedLedScreenRoots = ledRoots;
            speaker.cachedConnectedPixelLightRoots = pixelRoots;
            speaker.cachedConnectedTrackingSpotlightPositions = spotlights;
            speaker.cachedConnectedSmokeMachinePositions = smokeMachines;
            speaker.cachedConnectedSparkFountainPositions = sparkFountains;
            speaker.cachedConnectedDjControllerPositions = djControllers;
            speaker.cachedMembershipNetworkRevision = networkRevision;
            speaker.cachedMembershipRuntimeRevision = runtimeRevision;
            speaker.playbackMembershipInitialized = true;
        }
    }

    /**
     * Track end on any speaker is handed to the master, so the next song is chosen once for the
     * whole network.
     */
    private void advancePlaybackAtEnd() {
        if (level == null || level.isClientSide()) {
            return;
        }

        PlaybackNetworkContext connectedNetwork = getPlaybackNetworkContext();
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master != null) {
            master.playNextForConnectedNetworkOrStop(connectedNetwork);
        }
    }

    /**
     * Picks the newest speaker by isNewerPlaybackState, prefers the master when it has the same
     * revision and state, and derives position and start time at the given game time. While
     * playing, the duration is the largest among speakers in the same session, so 2390 and 2400
     * give 2400. Returns null for an empty list.
     */
    private static NetworkPlaybackState resolveNetworkPlaybackState(List<StageBoxSpeakerBlockEntity> speakers, long currentGameTime) {
        StageBoxSpeakerBlockEntity canonical = null;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (canonical == null || isNewerPlaybackState(speaker, canonical)) {
                canonical = speaker;
            }
        }
        if (canonical == null) {
            return null;
        }
        canonical = resolveCanonicalPlaybackSpeaker(speakers, canonical);
        int sharedPlaybackTicks = canonical.playbackState.isPlaying()
                ? canonical.getPlaybackTicksAt(currentGameTime)
                : canonical.playbackTicks;
        int sharedDurationTicks = canonical.playingDurationTicks;
        long sharedPlayStartGameTime = canonical.playbackState.isPlaying()
                ? canonical.resolvePlayStartGameTime(currentGameTime)
                : PLAY_START_UNSET;
        if (canonical.playbackState.isPlaying() && !canonical.playingSongPath.isEmpty()) {
            for (StageBoxSpeakerBlockEntity speaker : speakers) {
                if (isSamePlaybackSession(speaker, canonical)) {
                    sharedDurationTicks = Math.max(sharedDurationTicks, speaker.playingDurationTicks);
                }
            }
        }
        return new NetworkPlaybackState(
                canonical.selectedPlaylistName,
                canonical.selectedSongPath,
                canonical.playingPlaylistName,
                canonical.playingSongPath,
                canonical.playbackState,
                canonical.playbackRevision,
                sharedPlaybackTicks,
                sharedDurationTicks,
                canonical.volumePercent,
                sharedPlayStartGameTime
        );
    }

    /**
     * Tie-break toward the master keeps the merged session anchored to one speaker's start time
     * when several carry the same revision and state.
     */
    private static StageBoxSpeakerBlockEntity resolveCanonicalPlaybackSpeaker(
            List<StageBoxSpeakerBlockEntity> speakers,
            StageBoxSpeakerBlockEntity newest
    ) {
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        if (master != null
                && master.playbackRevision == newest.playbackRevision
                && master.playbackState == newest.playbackState) {
            return master;
        }
        return newest;
    }

    // The master is the loaded speaker with the lowest position (Y, then X, then Z).
    @Nullable
    private static StageBoxSpeakerBlockEntity resolveNetworkMaster(List<StageBoxSpeakerBlockEntity> speakers) {
        StageBoxSpeakerBlockEntity master = null;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.isRemoved()) {
                continue;
            }
            if (master == null || compareBlockPos(speaker.getBlockPos(), master.getBlockPos()) < 0) {
                master = speaker;
            }
        }
        return master;
    }

    /**
     * One above the highest revision on the network, so revisions 7, 3 and 5 give 8; a maximum of
     * Integer.MAX_VALUE wraps to 1.
     */
    private static int nextNetworkPlaybackRevision(List<StageBoxSpeakerBlockEntity> speakers) {
        int maxRevision = 0;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null) {
                maxRevision = Math.max(maxRevision, speaker.playbackRevision);
            }
        }
        return maxRevision == Integer.MAX_VALUE ? 1 : maxRevision + 1;
    }

    /**
     * Tests in order: higher merge priority of the state, then higher revision, then having a song
     * over having none, then the lower position. Two different non-empty songs with equal state
     * and revision return false, so the speaker already chosen is kept.
     */
    private static boolean isNewerPlaybackState(StageBoxSpeakerBlockEntity candidate, StageBoxSpeakerBlockEntity current) {
        if (candidate.playbackState != current.playbackState) {
            return candidate.playbackState.mergePriority() > current.playbackState.mergePriority();
        }
        if (candidate.playbackRevision != current.playbackRevision) {
            return candidate.playbackRevision > current.playbackRevision;
        }
        if (!candidate.playingSongPath.equals(current.playingSongPath)) {
            return !candidate.playingSongPath.isEmpty() && current.playingSongPath.isEmpty();
        }
        return compareBlockPos(candidate.getBlockPos(), current.getBlockPos()) < 0;
    }

    /**
     * Same session means playing with the same revision and song; only such speakers widen the
     * shared duration.
     */
    private static boolean isSamePlaybackSession(StageBoxSpeakerBlockEntity speaker, StageBoxSpeakerBlockEntity canonical) {
        return speaker.playbackState.isPlaying()
                && speaker.playbackRevision == canonical.playbackRevision
                && speaker.playingSongPath.equals(canonical.playingSongPath);
    }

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
     * Copies a shared state onto this speaker after clamping. Without forceSync an identical state
     * returns with no update; applyNetworkPlaybackStateToNetwork always forces, so each member
     * recomputes auto-pause from its own nearby players and pushes a block update.
     */
    private void applyNetworkPlaybackState(NetworkPlaybackState networkState, boolean forceSync) {
        int targetPlaybackTicks = clampPlaybackTicks(networkState.playbackTicks(), networkState.durationTicks());
        long targetPlayStartGameTime = networkState.playbackState().isPlaying()
                ? networkState.playStartGameTime()
                : PLAY_START_UNSET;
        int targetVolumePercent = clampVolume(networkState.volumePercent());
        boolean playbackStateChanged = playbackRevision != networkState.playbackRevision()
                || playbackState != networkState.playbackState()
                || !selectedPlaylistName.equals(networkState.selectedPlaylistName())
                || !selectedSongPath.equals(networkState.selectedSongPath())
                || !playingPlaylistName.equals(networkState.playingPlaylistName())
                || !playingSongPath.equals(networkState.playingSongPath())
                || playStartGameTime != targetPlayStartGameTime;
        boolean playbackTimeChanged = playbackTicks != targetPlaybackTicks
                || playingDurationTicks != Math.max(0, networkState.durationTicks());
        boolean volumeChanged = volumePercent != targetVolumePercent;

        if (!forceSync && !playbackStateChanged && !playbackTimeChanged && !volumeChanged) {
            return;
        }

        selectedPlaylistName = networkState.selectedPlaylistName();
        selectedSongPath = networkState.selectedSongPath();
        playingPlaylistName = networkState.playingPlaylistName();
        playingSongPath = networkState.playingSongPath();
        playbackState = networkState.playbackState();
        playbackRevision = networkState.playbackRevision();
        playingDurationTicks = Math.max(0, networkState.durationTicks());
        playbackTicks = targetPlaybackTicks;
        playStartGameTime = targetPlayStartGameTime;
        volumePercent = targetVolumePercent;

        if (playbackState.isPlaying() && !playingSongPath.isEmpty()) {
            if (!forceSync && !playbackStateChanged && !playbackTimeChanged && !volumeChanged) {
                setChanged();
                return;
            }
            boolean hasNearbyPlayers = hasNearbyPlayers();
            autoPaused = !hasNearbyPlayers;
            setActiveState(hasNearbyPlayers);
            syncState();
        } else {
            autoPaused = false;
            setActiveState(false);
            syncState();
        }
    }

    /**
     * Records the network's playing flags and master state, assigns ids, applies the state to
     * every loaded member, then compares. A flip of either playing flag queues a full device sync,
     * a change of the master's state alone queues a controllers-only sync, and no change queues
     * nothing.
     */
    private static void applyNetworkPlaybackStateToNetwork(PlaybackNetworkContext connectedNetwork, NetworkPlaybackState networkState) {
        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        boolean wereStageLightsPlaying = isNetworkLogicallyPlaying(speakers);
        boolean wasEffectivelyPlaying = isNetworkEffectivelyPlaying(speakers);
        StageBoxPlaybackState previousPlaybackState = resolveNetworkPlaybackState(speakers);
        assignAudioNetworkIds(speakers, StageBoxSpeakerWireNetwork.getNetworkRevision(), false);
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null && !speaker.isRemoved()) {
                speaker.applyNetworkPlaybackState(networkState, true);
            }
        }
        boolean areStageLightsPlaying = isNetworkLogicallyPlaying(speakers);
        boolean isEffectivelyPlaying = isNetworkEffectivelyPlaying(speakers);
        StageBoxPlaybackState currentPlaybackState = resolveNetworkPlaybackState(speakers);
        // Full device sync when playing changed; otherwise only DJ controllers need the new state.
        if (wereStageLightsPlaying != areStageLightsPlaying || wasEffectivelyPlaying != isEffectivelyPlaying) {
            queueDevicePlaybackSync(connectedNetwork, currentPlaybackState, areStageLightsPlaying, isEffectivelyPlaying, false);
        } else if (previousPlaybackState != currentPlaybackState) {
            queueDevicePlaybackSync(connectedNetwork, currentPlaybackState, areStageLightsPlaying, isEffectivelyPlaying, true);
        }
    }

    // Queues a device sync for the next tick, keeping one pending sync per audio network.
    private static void queueDevicePlaybackSync(
            PlaybackNetworkContext connectedNetwork,
            StageBoxPlaybackState playbackState,
            boolean stageLightsPlaying,
            boolean effectivelyPlaying,
            boolean djControllersOnly
    ) {
        // The master's audio id keys the entry, which applies no earlier than the next game tick.
        // A newer request replaces the older one, but a full sync already waiting is never
        // narrowed to controllers only.
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(connectedNetwork.speakers());
        if (controller == null || controller.level == null || controller.level.isClientSide()) {
            return;
        }
        long networkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        long runtimeTopologyRevision = StageBoxSpeakerWireNetwork.getRuntimeTopologyRevision(controller.level);
        PendingDevicePlaybackSync pending = new PendingDevicePlaybackSync(
                controller.getBlockPos().immutable(),
                playbackState,
                stageLightsPlaying,
                effectivelyPlaying,
                djControllersOnly,
                controller.level.getGameTime() + 1L,
                networkRevision,
                runtimeTopologyRevision,
                connectedNetwork.membership()
        );
        synchronized (PENDING_DEVICE_PLAYBACK_SYNCS) {
            Map<Long, PendingDevicePlaybackSync> pendingForLevel = PENDING_DEVICE_PLAYBACK_SYNCS.computeIfAbsent(controller.level, ignored -> new HashMap<>());
            PendingDevicePlaybackSync previous = pendingForLevel.get(controller.getAudioNetworkId());
            if (previous != null && !previous.djControllersOnly() && pending.djControllersOnly()) {
                pending = new PendingDevicePlaybackSync(
                        pending.controllerPos(),
                        pending.playbackState(),
                        pending.stageLightsPlaying(),
                        pending.effectivelyPlaying(),
                        false,
                        pending.applyAfterGameTime(),
                        pending.networkRevision(),
                        pending.runtimeTopologyRevision(),
                        pending.membership()
                );
            }
            pendingForLevel.put(controller.getAudioNetworkId(), pending);
        }
    }

    /**
     * Effective playing: at least one loaded speaker is PLAYING and its block is ACTIVE.
     */
    private static boolean isNetworkEffectivelyPlaying(List<StageBoxSpeakerBlockEntity> speakers) {
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null && !speaker.isRemoved() && speaker.playbackState.isPlaying() && speaker.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports only the master's state, or STOPPED when no master can be resolved.
     */
    private static StageBoxPlaybackState resolveNetworkPlaybackState(List<StageBoxSpeakerBlockEntity> speakers) {
        StageBoxSpeakerBlockEntity controller = resolveNetworkMaster(speakers);
        return controller == null ? StageBoxPlaybackState.STOPPED : controller.getPlaybackState();
    }

    /**
     * Logical playing: at least one loaded speaker is PLAYING with a song, whether active or
     * auto-paused.
     */
    private static boolean isNetworkLogicallyPlaying(List<StageBoxSpeakerBlockEntity> speakers) {
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker != null && !speaker.isRemoved() && speaker.playbackState.isPlaying() && !speaker.playingSongPath.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called per level. Due entries are collected under the lock and applied after it is released,
     * so device code runs without holding the shared map; entries whose topology moved are rebuilt
     * or dropped first.
     */
    public static void processPendingDevicePlaybackSyncs(Level level) {
        if (level == null || level.isClientSide()) {
            return;
        }
        List<PendingDevicePlaybackSync> ready = new ArrayList<>();
        synchronized (PENDING_DEVICE_PLAYBACK_SYNCS) {
            Map<Long, PendingDevicePlaybackSync> pendingForLevel = PENDING_DEVICE_PLAYBACK_SYNCS.get(level);
            if (pendingForLevel != null) {
                Iterator<Map.Entry<Long, PendingDevicePlaybackSync>> iterator = pendingForLevel.entrySet().iterator();
                while (iterator.hasNext()) {
                    PendingDevicePlaybackSync pending = iterator.next().getValue();
                    if (level.getGameTime() >= pending.applyAfterGameTime()) {
                        ready.add(pending);
                        iterator.remove();
                    }
                }
                if (pendingForLevel.isEmpty()) {
                    // The level's inner map is dropped once empty, so the outer map only holds
                    // levels with work pending.
                    PENDING_DEVICE_PLAYBACK_SYNCS.remove(level);
                }
            }
        }
        for (PendingDevicePlaybackSync pending : ready) {
            PendingDevicePlaybackSync current = refreshPendingDevicePlaybackSync(level, pending);
            if (current != null) {
                applyDevicePlaybackSync(level, current);
            }
        }
    }

    // Rebuilds a pending sync from the current network if the topology changed since it was queued.
    @Nullable
    private static PendingDevicePlaybackSync refreshPendingDevicePlaybackSync(Level level, PendingDevicePlaybackSync pending) {
        // Unchanged revisions keep the queued data. Otherwise the recorded controller must still
        // be a loaded speaker, and the sync is rebuilt from its current network, master and
        // playing flags; if it is gone the sync is dropped.
        long networkRevision = StageBoxSpeakerWireNetwork.getNetworkRevision();
        long runtimeTopologyRevision = StageBoxSpeakerWireNetwork.getRuntimeTopologyRevision(level);
        if (pending.networkRevision() == networkRevision
                && pending.runtimeTopologyRevision() == runtimeTopologyRevision) {
            return pending;
        }
        if (!level.hasChunkAt(pending.controllerPos())
                || !(level.getBlockEntity(pending.controllerPos()) instanceof StageBoxSpeakerBlockEntity controller)) {
            return null;
        }

        PlaybackNetworkContext context = controller.getPlaybackNetworkContext();
        StageBoxSpeakerBlockEntity currentController = resolveNetworkMaster(context.speakers());
        if (currentController == null) {
            return null;
        }
        return new PendingDevicePlaybackSync(
                currentController.getBlockPos().immutable(),
                currentController.getPlaybackState(),
                isNetworkLogicallyPlaying(context.speakers()),
                isNetworkEffectivelyPlaying(context.speakers()),
                pending.djControllersOnly(),
                level.getGameTime(),
                networkRevision,
                runtimeTopologyRevision,
                context.membership()
        );
    }

    /**
     * Every loaded member receives the master's packed position as id and records the revision;
     * returns true if any id changed. With syncImmediately false, pushing client updates is left
     * to the caller.
     */
    private static boolean assignAudioNetworkIds(
            List<StageBoxSpeakerBlockEntity> speakers,
            long networkRevision,
            boolean syncImmediately
    ) {
        long audioNetworkId = resolveAudioNetworkId(speakers);
        boolean changed = false;
        for (StageBoxSpeakerBlockEntity speaker : speakers) {
            if (speaker == null || speaker.isRemoved()) {
                continue;
            }
            boolean speakerChanged = speaker.audioNetworkId != audioNetworkId;
            speaker.audioNetworkId = audioNetworkId;
            speaker.cachedSpeakerNetworkRevision = networkRevision;
            changed |= speakerChanged;
            if (speakerChanged && syncImmediately) {
                speaker.syncState();
            }
        }
        return changed;
    }

    /**
     * With no loaded master the id is the unset sentinel.
     */
    private static long resolveAudioNetworkId(List<StageBoxSpeakerBlockEntity> speakers) {
        StageBoxSpeakerBlockEntity master = resolveNetworkMaster(speakers);
        return master == null ? AUDIO_NETWORK_UNSET : master.getBlockPos().asLong();
    }

    private static int clampVolume(int volumePercent) {
        return Mth.clamp(volumePercent, 0, 100);
    }

    /**
     * The server cache takes priority; a cached value of 0 or less falls back to the given value,
     * floored at 0.
     */
    private static int resolveDurationTicks(String songPath, int fallbackDurationTicks) {
        int serverDurationTicks = StageBoxOggDurationCache.getDurationTicks(songPath);
        return serverDurationTicks > 0 ? serverDurationTicks : Math.max(0, fallbackDurationTicks);
    }

    /**
     * With a known duration the position stays within 0 to duration − 1, so 2400 allows at most
     * 2399; an unknown duration of 0 only floors at 0.
     */
    private static int clampPlaybackTicks(int playbackTicks, int durationTicks) {
        if (durationTicks > 0) {
            return Mth.clamp(playbackTicks, 0, Math.max(0, durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    private int getPlaybackTicksAt(long currentGameTime) {
        return clampPlaybackTicks(getElapsedPlaybackTicks(currentGameTime), playingDurationTicks);
    }

    /**
     * Without an anchor the stored position is used; with one, elapsed is game time minus anchor,
     * floored at 0 and capped at Integer.MAX_VALUE by safeTickCount.
     */
    private int getElapsedPlaybackTicks(long currentGameTime) {
        if (playStartGameTime == PLAY_START_UNSET) {
            return Math.max(0, playbackTicks);
        }

        return safeTickCount(currentGameTime - playStartGameTime);
    }

    /**
     * Anchors a playing speaker that has no start time, such as one loaded from a tag without
     * PlayStartGameTime: at game time 800 with 300 saved ticks the anchor becomes 500.
     */
    private void ensurePlayStartGameTime(long currentGameTime) {
        if (playStartGameTime == PLAY_START_UNSET) {
            playStartGameTime = currentGameTime - Math.max(0, playbackTicks);
        }
    }

    /**
     * Same computation as ensurePlayStartGameTime without storing it, so merging can read other
     * speakers without changing them.
     */
    private long resolvePlayStartGameTime(long currentGameTime) {
        return playStartGameTime == PLAY_START_UNSET
                ? currentGameTime - Math.max(0, playbackTicks)
                : playStartGameTime;
    }

    /**
     * Converts a long tick difference to int: 0 and negatives give 0, values at or above
     * Integer.MAX_VALUE give Integer.MAX_VALUE.
     */
    private static int safeTickCount(long ticks) {
        if (ticks <= 0L) {
            return 0;
        }

        return ticks >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ticks;
    }

    /**
     * Checks every player in the level against the speaker centre for the block's facing,
     * comparing squared distances.
     */
    private boolean hasNearbyPlayers() {
        if (level == null) {
            return false;
        }

        Vec3 speakerCenter = StageBoxSpeakerBlock.getSpeakerCenter(worldPosition, getFacing());
        double rangeSqr = SPEAKER_RANGE_BLOCKS * SPEAKER_RANGE_BLOCKS;
        for (Player player : level.players()) {
            if (player.distanceToSqr(speakerCenter) <= rangeSqr) {
                return true;
            }
        }
        return false;
    }

    /**
     * Falls back to NORTH when the block state has no FACING property.
     */
    private Direction getFacing() {
        BlockState state = getBlockState();
        if (state.hasProperty(StageBoxSpeakerBlock.FACING)) {
            return state.getValue(StageBoxSpeakerBlock.FACING);
        }
        return Direction.NORTH;
    }

    /**
     * Runs on the master. A playlist of at most one song stops the network at position 0 with a
     * new revision. Otherwise the song after the current one plays next, wrapping to the first; a
     * current song missing from the playlist restarts from the first. Paths are compared ignoring
     * case.
     */
    private void playNextForConnectedNetworkOrStop(PlaybackNetworkContext connectedNetwork) {
        if (level == null || level.isClientSide()) {
            return;
        }

        List<StageBoxSpeakerBlockEntity> speakers = connectedNetwork.speakers();
        NetworkPlaybackState currentState = resolveNetworkPlaybackState(speakers, level.getGameTime());
        if (currentState == null || !currentState.playbackState().isPlaying() || currentState.playingSongPath().isEmpty()) {
            return;
        }
        int nextRevision = nextNetworkPlaybackRevision(speakers);

        // The library is scanned again at each track end, so changes to the playlist since the
        // last song are taken into account.
        StageBoxMusicLibrary.MusicLibrarySnapshot librarySnapshot = StageBoxMusicLibrary.scanLibrary();
        List<StageBoxMusicLibrary.MusicSong> songs = librarySnapshot.songsForPlaylist(currentState.playingPlaylistName());
        if (songs.size() <= 1) {
            NetworkPlaybackState stoppedState = new NetworkPlaybackState(
                    currentState.selectedPlaylistName(),
                    currentState.selectedSongPath(),
                    currentState.playingPlaylistName(),
                    currentState.playingSongPath(),
                    StageBoxPlaybackState.STOPPED,
                    nextRevision,
                    0,
                    currentState.durationTicks(),
                    currentState.volumePercent(),
                    PLAY_START_UNSET
            );
            applyNetworkPlaybackStateToNetwork(connectedNetwork, stoppedState);
            return;
        }

        int currentIndex = -1;
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(currentState.playingSongPath())) {
                currentIndex = i;
                break;
            }
        }

        // With 3 songs and the current one at index 2, the next index is (2 + 1) % 3 = 0; with the
        // current song missing it is 0 as well.
        StageBoxMusicLibrary.MusicSong nextSong = songs.get(currentIndex < 0 ? 0 : (currentIndex + 1) % songs.size());
        // Duration comes only from the server cache; an uncached song gets 0, which
        // clampPlaybackTicks treats as unknown and serverTick never treats as ended.
        int nextDurationTicks = resolveDurationTicks(nextSong.relativePath(), 0);
        NetworkPlaybackState nextState = new NetworkPlaybackState(
                nextSong.playlistName(),
                nextSong.relativePath(),
                nextSong.playlistName(),
                nextSong.relativePath(),
                StageBoxPlaybackState.PLAYING,
                nextRevision,
                0,
                nextDurationTicks,
                currentState.volumePercent(),
                level.getGameTime()
        );
        applyNetworkPlaybackStateToNetwork(connectedNetwork, nextState);
    }

    /**
     * Immutable network-wide playback state, built by the network commands and copied onto each
     * speaker by applyNetworkPlaybackState.
     */
    private record NetworkPlaybackState(
            String selectedPlaylistName,
            String selectedSongPath,
            String playingPlaylistName,
            String playingSongPath,
            StageBoxPlaybackState playbackState,
            int playbackRevision,
            int playbackTicks,
            int durationTicks,
            int volumePercent,
            long playStartGameTime
    ) {
    }

    /**
     * A queued device update: the controller position, the flags to apply, when it may run, and
     * the revisions and members it was built against, so a stale entry can be rebuilt.
     */
    private record PendingDevicePlaybackSync(
            BlockPos controllerPos,
            StageBoxPlaybackState playbackState,
            boolean stageLightsPlaying,
            boolean effectivelyPlaying,
            boolean djControllersOnly,
            long applyAfterGameTime,
            long networkRevision,
            long runtimeTopologyRevision,
            DeviceMembership membership
    ) {
    }

    /**
     * Pairs the loaded speakers with the positions of the other devices on one network, taken
     * either from the cached sets or from a fresh scan.
     */
    private record PlaybackNetworkContext(List<StageBoxSpeakerBlockEntity> speakers, DeviceMembership membership) {
        private static PlaybackNetworkContext from(StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot snapshot) {
            return new PlaybackNetworkContext(snapshot.speakers(), DeviceMembership.from(snapshot));
        }
    }

    /**
     * Device positions by kind; the empty value is what getPlaybackNetworkContext returns on the
     * client, where it never scans.
     */
    private record DeviceMembership(
            Set<BlockPos> stageLights,
            Set<BlockPos> ledScreenRoots,
            Set<BlockPos> pixelLightRoots,
            Set<BlockPos> trackingSpotlights,
            Set<BlockPos> smokeMachines,
            Set<BlockPos> sparkFountains,
            Set<BlockPos> djControllers
    ) {
        private static DeviceMembership empty() {
            return new DeviceMembership(Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of(), Set.of());
        }

        private static DeviceMembership from(StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot snapshot) {
            return new DeviceMembership(
                    StageBoxSpeakerBlockEntity.lightPositions(snapshot.stageLights()),
                    StageBoxSpeakerBlockEntity.immutablePositions(snapshot.ledScreenRoots()),
                    StageBoxSpeakerBlockEntity.immutablePositions(snapshot.pixelLightRoots()),
                    StageBoxSpeakerBlockEntity.trackingSpotlightPositions(snapshot.trackingSpotlights()),
                    StageBoxSpeakerBlockEntity.smokeMachinePositions(snapshot.smokeMachines()),
                    StageBoxSpeakerBlockEntity.sparkFountainPositions(snapshot.sparkFountains()),
                    StageBoxSpeakerBlockEntity.djControllerPositions(snapshot.djControllers())
            );
        }
    }
}
