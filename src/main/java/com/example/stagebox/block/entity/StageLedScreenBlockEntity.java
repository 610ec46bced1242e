/*
 * Stores the settings of one LED screen module (text, color, mode, speed, brightness, text scale,
 * power and speaker sync) and shares them across a connected wall of modules through a static
 * cache kept per Level. The cache maps each module position and facing to group info built from
 * the block's grouping helpers: a root position, a tile grid, a text viewport and a render box. It
 * also keeps a snapshot of the root's settings. Edits go through the static group methods, which
 * resolve the root and write only there; the root then bumps its revision, marks itself changed,
 * refreshes the cache and sends a client update. When a wall changes shape, the old root's state
 * is parked per member position, and the root of the rebuilt group adopts it. All static state is
 * guarded by synchronizing on GROUP_CACHES, and renderCacheVersion and topologyRevision count
 * changes behind static getters.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.block.StageLedScreenBlock;
import com.example.stagebox.menu.StageLedScreenMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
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

import org.jetbrains.annotations.Nullable;

/**
 * As a MenuProvider it gives each menu the live dataAccess object, so writes to menu slots land
 * directly in this entity's fields.
 */
public class StageLedScreenBlockEntity extends BlockEntity implements MenuProvider {
    public static final int MAX_TEXT_LENGTH = 256;
    /**
     * getRenderedText shows this only while displayText is empty; the stored text itself stays
     * empty.
     */
    public static final String DEFAULT_DISPLAY_TEXT = "Vui Lòng Nhập Chữ";
    public static final int DEFAULT_COLOR = 0xFFFFFF;
    /**
     * This is one past the largest 24-bit RGB value, so it can never collide with a real color;
     * clampColor lets it through unmasked.
     */
    public static final int RAINBOW_COLOR = 0x1000000;
    /**
     * Bounds enforced by clampSpeed; they are applied on NBT load, menu slot writes and group
     * settings alike.
     */
    public static final int MIN_SPEED = 1;
    public static final int MAX_SPEED = 100;
    public static final int DEFAULT_SPEED = 45;
    public static final int DEFAULT_BRIGHTNESS = 100;
    /**
     * Bounds enforced by clampTextScale in the same three places as speed.
     */
    public static final int MIN_TEXT_SCALE = 50;
    public static final int MAX_TEXT_SCALE = 2000;
    public static final int DEFAULT_TEXT_SCALE = 100;

    /**
     * Mode ids are stored in NBT and in data slot 1; clampMode pulls an out-of-range id to the
     * nearest end, so 15 becomes MODE_WAVE (11) and -3 becomes MODE_RIGHT_TO_LEFT (0).
     */
    public static final int MODE_RIGHT_TO_LEFT = 0;
    public static final int MODE_LEFT_TO_RIGHT = 1;
    public static final int MODE_STILL = 2;
    public static final int MODE_BLINK = 3;
    public static final int MODE_BOUNCE = 4;
    public static final int MODE_RAINBOW = 5;
    public static final int MODE_UP = 6;
    public static final int MODE_DOWN = 7;
    public static final int MODE_VERTICAL_BOUNCE = 8;
    public static final int MODE_DIAGONAL_BOUNCE = 9;
    public static final int MODE_TYPEWRITER = 10;
    public static final int MODE_WAVE = 11;
    /**
     * Derived from the last mode, so a mode added after MODE_WAVE also needs this line updated, or
     * clampMode will cut it off.
     */
    public static final int MODE_COUNT = MODE_WAVE + 1;
    /**
     * Must match the slot indices 0 to 6 handled by dataAccess.get and set.
     */
    public static final int DATA_SLOT_COUNT = 7;

    /**
     * Fraction of a tile left empty on each side of the text viewport; one tile therefore gives 1
     * - 2 * 0.08 = 0.84 of usable width and height.
     */
    private static final float TEXT_MARGIN = 0.08F;
    /**
     * Weak keys let a Level's cache be dropped once the Level is no longer referenced. The map is
     * synchronized, but compound steps also lock on it explicitly so that get-then-modify
     * sequences are atomic.
     */
    private static final Map<Level, LedGroupCache> GROUP_CACHES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Bumped on every settings or topology change; topologyRevision moves only on topology changes
     * and wraps through nextRevision.
     */
    private static long renderCacheVersion;
    private static long topologyRevision;

    /**
     * Empty means "show DEFAULT_DISPLAY_TEXT"; after sanitizeText it never holds line breaks or
     * more than MAX_TEXT_LENGTH chars.
     */
    private String displayText = "";
    private int colorRgb = DEFAULT_COLOR;
    private int mode = MODE_STILL;
    private int speedPercent = DEFAULT_SPEED;
    private int brightnessPercent = DEFAULT_BRIGHTNESS;
    private int textScalePercent = DEFAULT_TEXT_SCALE;
    private boolean screenOn = true;
    /**
     * When set and syncControllerPos points at a speaker, screenOn follows that speaker's isActive
     * instead of the value the user chose.
     */
    private boolean syncWithSpeaker;
    @Nullable
    private BlockPos syncControllerPos;
    /**
     * Advanced by syncCanonicalState on every committed change and carried in LedGroupState, so
     * two snapshots with otherwise equal settings still differ after an edit.
     */
    private long configRevision;

    /**
     * Exposes the numeric settings to the menu as seven int slots; booleans travel as 1 or 0.
     */
    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int get(int index) {
            return switch (index) {
                case 0 -> colorRgb;
                case 1 -> mode;
                case 2 -> speedPercent;
                case 3 -> brightnessPercent;
                case 4 -> textScalePercent;
                case 5 -> screenOn ? 1 : 0;
                case 6 -> syncWithSpeaker ? 1 : 0;
                default -> 0;
            };
        }

        // Values are clamped the same way as on NBT load, so a slot write can never leave a field
        // out of range. The method does not call setChanged or send a block update.
        @Override
        public void set(int index, int value) {
            switch (index) {
                case 0 -> colorRgb = clampColor(value);
                case 1 -> mode = clampMode(value);
                case 2 -> speedPercent = clampSpeed(value);
                case 3 -> brightnessPercent = clampBrightness(value);
                case 4 -> textScalePercent = clampTextScale(value);
                case 5 -> screenOn = value != 0;
                case 6 -> syncWithSpeaker = value != 0;
                default -> {
                }
            }
            // Runs even for an unknown index, so every write bumps renderCacheVersion and, if this
            // module is a cached root, refreshes its state snapshot.
            invalidateLocalRenderCache();
        }

        @Override
        public int getCount() {
            return DATA_SLOT_COUNT;
        }
    };

    public StageLedScreenBlockEntity(BlockPos pos, BlockState blockState) {
        super(StageBox.STAGE_LED_SCREEN_BLOCK_ENTITY.get(), pos, blockState);
    }

    /**
     * Loading a module may join it to groups that are already cached, so the level's topology is
     * marked dirty and rebuilt on the next getOrCreate.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        invalidateLoadedTopology(level);
        if (level != null && !level.isClientSide()) {
            // Only the server registers the module with the speaker wire network.
            StageBoxSpeakerWireNetwork.markNetworkLoaded(level, worldPosition);
        }
    }

    /**
     * Only the group root returns the whole-wall box (inflated by 0.35); every other module, or
     * one with no group info, gets its own block inflated by 0.05.
     */
    @Override
    public AABB getRenderBoundingBox() {
        LedScreenGroupInfo groupInfo = getCachedGroupInfo();
        if (groupInfo != null && groupInfo.isRoot(worldPosition)) {
            return groupInfo.renderBounds();
        }
        return new AABB(this.worldPosition).inflate(0.05D);
    }

    /**
     * SyncControllerPos is written only when set; loadAdditional reads its absence back as null.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putString("DisplayText", this.displayText);
        tag.putInt("ColorRgb", this.colorRgb);
        tag.putInt("Mode", this.mode);
        tag.putInt("SpeedPercent", this.speedPercent);
        tag.putInt("BrightnessPercent", this.brightnessPercent);
        tag.putInt("TextScalePercent", this.textScalePercent);
        tag.putBoolean("ScreenOn", this.screenOn);
        tag.putBoolean("SyncWithSpeaker", this.syncWithSpeaker);
        if (this.syncControllerPos != null) {
            tag.putLong("SyncControllerPos", this.syncControllerPos.asLong());
        }
        tag.putLong("ConfigRevision", this.configRevision);
    }

    /**
     * Every missing key falls back to its default, and present values are clamped again. A tag
     * without ScreenOn loads as on, one without SyncWithSpeaker loads as off, and a negative
     * ConfigRevision loads as 0.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        this.displayText = sanitizeText(tag.getString("DisplayText"));
        this.colorRgb = tag.contains("ColorRgb") ? clampColor(tag.getInt("ColorRgb")) : DEFAULT_COLOR;
        this.mode = tag.contains("Mode") ? clampMode(tag.getInt("Mode")) : MODE_STILL;
        this.speedPercent = tag.contains("SpeedPercent") ? clampSpeed(tag.getInt("SpeedPercent")) : DEFAULT_SPEED;
        this.brightnessPercent = tag.contains("BrightnessPercent") ? clampBrightness(tag.getInt("BrightnessPercent")) : DEFAULT_BRIGHTNESS;
        this.textScalePercent = tag.contains("TextScalePercent") ? clampTextScale(tag.getInt("TextScalePercent")) : DEFAULT_TEXT_SCALE;
        this.screenOn = !tag.contains("ScreenOn") || tag.getBoolean("ScreenOn");
        this.syncWithSpeaker = tag.contains("SyncWithSpeaker") && tag.getBoolean("SyncWithSpeaker");
        this.syncControllerPos = tag.contains("SyncControllerPos") ? BlockPos.of(tag.getLong("SyncControllerPos")) : null;
        this.configRevision = tag.contains("ConfigRevision") ? Math.max(0L, tag.getLong("ConfigRevision")) : 0L;
        // Client copies reach this method through handleUpdateTag and onDataPacket, so this is
        // also how received updates refresh the shared cache on the client.
        invalidateLocalRenderCache();
    }

    /**
     * The chunk-sync tag is the full saved state without id metadata, so clients receive every
     * setting, including the revision.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        return saveWithoutMetadata(provider);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider provider) {
        loadWithComponents(tag, provider);
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Sent when sendBlockUpdated runs with UPDATE_CLIENTS; the packet carries the tag from
        // getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider provider) {
        CompoundTag tag = packet.getTag();
        // A packet with no tag leaves the current state unchanged.
        if (tag != null) {
            loadWithComponents(tag, provider);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.stagebox.stage_led_screen");
    }

    @Override
    @Nullable
    public StageLedScreenMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new StageLedScreenMenu(containerId, inventory, this, this.dataAccess);
    }

    /**
     * Same menu as createMenu, but it also passes the position the player opened, alongside this
     * entity and its data slots.
     */
    public StageLedScreenMenu createMenuForOpenedPos(int containerId, Inventory inventory, BlockPos openedPos) {
        return new StageLedScreenMenu(containerId, inventory, this, this.dataAccess, openedPos);
    }

    public String getDisplayText() {
        return this.displayText;
    }

    public String getRenderedText() {
        return this.displayText.isEmpty() ? DEFAULT_DISPLAY_TEXT : this.displayText;
    }

    public int getColorRgb() {
        return this.colorRgb;
    }

    public int getMode() {
        return this.mode;
    }

    public int getSpeedPercent() {
        return this.speedPercent;
    }

    public int getBrightnessPercent() {
        return this.brightnessPercent;
    }

    public int getTextScalePercent() {
        return this.textScalePercent;
    }

    public boolean isScreenOn() {
        return this.screenOn;
    }

    public boolean isSyncWithSpeaker() {
        return this.syncWithSpeaker;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return this.syncControllerPos;
    }

    /**
     * Falls back to NORTH when the current state has no FACING property, so cache keys can always
     * be built.
     */
    public Direction getFacing() {
        BlockState state = getBlockState();
        if (state.hasProperty(StageLedScreenBlock.FACING)) {
            return state.getValue(StageLedScreenBlock.FACING);
        }
        return Direction.NORTH;
    }

    /**
     * Builds and caches group info on demand. Returns null when there is no level, the block is
     * not an LED screen block, or getOrCreate rejects the position. An incomplete group is
     * returned but not cached, so it is rebuilt on every call until it is complete.
     */
    @Nullable
    public LedScreenGroupInfo getCachedGroupInfo() {
        Level level = getLevel();
        if (level == null || !(getBlockState().getBlock() instanceof StageLedScreenBlock)) {
            return null;
        }
        synchronized (GROUP_CACHES) {
            LedGroupCache cache = GROUP_CACHES.computeIfAbsent(level, ignored -> new LedGroupCache());
            return cache.getOrCreate(level, this.worldPosition, getFacing());
        }
    }

    /**
     * Read-only counterpart of getCachedGroupInfo: it never builds a group and returns null if
     * nothing is cached for this position and facing.
     */
    @Nullable
    private LedScreenGroupInfo getExistingGroupInfo() {
        Level level = getLevel();
        if (level == null) {
            return null;
        }
        synchronized (GROUP_CACHES) {
            LedGroupCache cache = GROUP_CACHES.get(level);
            return cache == null ? null : cache.getExisting(this.worldPosition, getFacing());
        }
    }

    /**
     * Full reset: both the resolved groups and the pending states are dropped, so no old settings
     * carry over to rebuilt groups.
     */
    public static void invalidateGroupCache(@Nullable Level level) {
        if (level == null) {
            return;
        }
        synchronized (GROUP_CACHES) {
            renderCacheVersion++;
            topologyRevision = nextRevision(topologyRevision);
            LedGroupCache cache = GROUP_CACHES.get(level);
            if (cache != null) {
                cache.clearTopology();
            }
        }
    }

    /**
     * Local reset: only groups touching changedPos are dropped, and their settings are parked as
     * pending so the rebuilt groups can adopt them.
     */
    public static void invalidateGroupCache(@Nullable Level level, BlockPos changedPos, Direction facing) {
        if (level == null) {
            return;
        }
        synchronized (GROUP_CACHES) {
            renderCacheVersion++;
            topologyRevision = nextRevision(topologyRevision);
            LedGroupCache cache = GROUP_CACHES.get(level);
            if (cache != null) {
                cache.invalidateAround(level, changedPos, facing);
            }
        }
    }

    /**
     * Defers the rebuild by setting a flag; pending states survive, because getOrCreate clears
     * only the resolved maps.
     */
    private static void invalidateLoadedTopology(@Nullable Level level) {
        if (level == null) {
            return;
        }
        synchronized (GROUP_CACHES) {
            LedGroupCache cache = GROUP_CACHES.get(level);
            if (cache != null) {
                cache.markLoadedTopologyDirty();
            }
            renderCacheVersion++;
            topologyRevision = nextRevision(topologyRevision);
        }
    }

    /**
     * Reads under the same lock as the writes, so a 64-bit counter is never observed half-written.
     */
    public static long getRenderCacheVersion() {
        synchronized (GROUP_CACHES) {
            return renderCacheVersion;
        }
    }

    public static long getTopologyRevision() {
        synchronized (GROUP_CACHES) {
            return topologyRevision;
        }
    }

    /**
     * The sync flag and speaker position are taken from the passed controller, not from the
     * resolved root.
     */
    public static void applySettingsForGroup(StageLedScreenBlockEntity controller,
                                             String displayText,
                                             int colorRgb,
                                             int mode,
                                             int speedPercent,
                                             int brightnessPercent,
                                             int textScalePercent,
                                             boolean screenOn) {
        applySettingsForGroup(controller, displayText, colorRgb, mode, speedPercent, brightnessPercent,
                textScalePercent, screenOn, controller.isSyncWithSpeaker(), controller.getSyncControllerPos());
    }

    /**
     * Server only. Writing to the root keeps one canonical state for the wall; other modules read
     * it through the cache.
     */
    public static void applySettingsForGroup(StageLedScreenBlockEntity controller,
                                             String displayText,
                                             int colorRgb,
                                             int mode,
                                             int speedPercent,
                                             int brightnessPercent,
                                             int textScalePercent,
                                             boolean screenOn,
                                             boolean syncWithSpeaker,
                                             @Nullable BlockPos syncControllerPos) {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }

        StageLedScreenBlockEntity root = resolveCanonicalController(controller);

        root.applySettings(displayText, colorRgb, mode, speedPercent, brightnessPercent, textScalePercent,
                screenOn, syncWithSpeaker, syncControllerPos);
    }

    /**
     * Changes power only when the root is synced to exactly this speaker, and sends a client
     * update only if screenOn actually flipped.
     */
    public static void applySpeakerSyncForGroup(StageLedScreenBlockEntity controller,
                                                BlockPos speakerPos,
                                                boolean active) {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }

        StageLedScreenBlockEntity root = resolveCanonicalController(controller);
        if (root.applySpeakerSyncWithoutClientUpdate(speakerPos, active)) {
            root.syncCanonicalState();
        }
    }

    /**
     * Unlike applySpeakerSyncForGroup, this rebinds a syncing root to whatever speaker is passed,
     * as well as setting its power.
     */
    public static void refreshSpeakerConnectionForGroup(StageLedScreenBlockEntity controller,
                                                        BlockPos speakerPos,
                                                        boolean active) {
        Level level = controller.getLevel();
        if (level == null || level.isClientSide()) {
            return;
        }

        StageLedScreenBlockEntity root = resolveCanonicalController(controller);
        if (root.isSyncWithSpeaker()) {
            root.refreshSpeakerConnection(speakerPos, active);
        }
    }

    /**
     * Uses only cached group info and never rebuilds it. Falls back to the given controller when
     * nothing is cached, the root's chunk is not loaded, or the root position holds no entity of
     * this type. The hasChunkAt check keeps the lookup out of unloaded chunks.
     */
    private static StageLedScreenBlockEntity resolveCanonicalController(StageLedScreenBlockEntity controller) {
        Level level = controller.getLevel();
        if (level == null) {
            return controller;
        }

        LedScreenGroupInfo groupInfo = controller.getExistingGroupInfo();
        if (groupInfo != null && level.hasChunkAt(groupInfo.rootPos())
                && level.getBlockEntity(groupInfo.rootPos()) instanceof StageLedScreenBlockEntity root) {
            return root;
        }
        return controller;
    }

    /**
     * Normalizes every input first, then returns early if nothing differs, so an unchanged submit
     * neither bumps configRevision nor sends a packet.
     */
    private void applySettings(String displayText,
                               int colorRgb,
                               int mode,
                               int speedPercent,
                               int brightnessPercent,
                               int textScalePercent,
                               boolean screenOn,
                               boolean syncWithSpeaker,
                               @Nullable BlockPos syncControllerPos) {
        String nextText = sanitizeText(displayText);
        int nextColor = clampColor(colorRgb);
        int nextMode = clampMode(mode);
        int nextSpeed = clampSpeed(speedPercent);
        int nextBrightness = clampBrightness(brightnessPercent);
        int nextTextScale = clampTextScale(textScalePercent);
        // Stores an immutable copy, so a mutable position passed in cannot change the stored value
        // later.
        BlockPos nextControllerPos = syncControllerPos == null ? null : syncControllerPos.immutable();
        // If syncing with a speaker whose entity is found, its live isActive overrides the
        // request. For example, with the speaker inactive, screenOn ends up false even when true
        // was asked for.
        boolean nextScreenOn = resolveScreenOn(screenOn, syncWithSpeaker, nextControllerPos);
        if (this.displayText.equals(nextText)
                && this.colorRgb == nextColor
                && this.mode == nextMode
                && this.speedPercent == nextSpeed
                && this.brightnessPercent == nextBrightness
                && this.textScalePercent == nextTextScale
                && this.screenOn == nextScreenOn
                && this.syncWithSpeaker == syncWithSpeaker
                && Objects.equals(this.syncControllerPos, nextControllerPos)) {
            return;
        }

        this.displayText = nextText;
        this.colorRgb = nextColor;
        this.mode = nextMode;
        this.speedPercent = nextSpeed;
        this.brightnessPercent = nextBrightness;
        this.textScalePercent = nextTextScale;
        this.syncWithSpeaker = syncWithSpeaker;
        this.syncControllerPos = nextControllerPos;
        this.screenOn = nextScreenOn;
        syncCanonicalState();
    }

    /**
     * Returns true only when screenOn changed, which is the caller's cue to run
     * syncCanonicalState.
     */
    private boolean applySpeakerSyncWithoutClientUpdate(BlockPos speakerPos, boolean active) {
        if (!this.syncWithSpeaker || this.syncControllerPos == null || !this.syncControllerPos.equals(speakerPos)) {
            return false;
        }

        if (this.screenOn != active) {
            this.screenOn = active;
            return true;
        }
        return false;
    }

    private void refreshSpeakerConnection(BlockPos speakerPos, boolean active) {
        if (!this.syncWithSpeaker) {
            return;
        }

        BlockPos targetSpeakerPos = speakerPos.immutable();
        // Skips the update when the root is already bound to this speaker with the same power;
        // otherwise both fields change together.
        if (targetSpeakerPos.equals(this.syncControllerPos) && this.screenOn == active) {
            return;
        }

        this.syncControllerPos = targetSpeakerPos;
        this.screenOn = active;
        syncCanonicalState();
    }

    private boolean resolveScreenOn(boolean fallback, boolean syncWithSpeaker, @Nullable BlockPos syncControllerPos) {
        // The requested value is kept when not syncing, when no speaker is bound, when there is no
        // level, or when the position holds no speaker entity.
        if (!syncWithSpeaker || syncControllerPos == null || this.level == null) {
            return fallback;
        }

        if (this.level.getBlockEntity(syncControllerPos) instanceof StageBoxSpeakerBlockEntity speaker) {
            return speaker.isActive();
        }

        return fallback;
    }

    /**
     * The revision is bumped first so the cached snapshot and the client packet both carry it.
     * Then the entity is marked for saving, the cache refreshed, and clients notified.
     */
    private void syncCanonicalState() {
        this.configRevision = nextRevision(this.configRevision);
        setChanged();
        if (this.level != null) {
            updateCachedGroupState(this.level, this);
            this.level.sendBlockUpdated(this.worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * cache.updateState stores the snapshot only if this position is a cached group root, so for
     * other modules this call only bumps renderCacheVersion.
     */
    private void invalidateLocalRenderCache() {
        synchronized (GROUP_CACHES) {
            renderCacheVersion++;
            if (level != null) {
                LedGroupCache cache = GROUP_CACHES.get(level);
                if (cache != null) {
                    cache.updateState(worldPosition, getFacing(), snapshotGroupState());
                }
            }
        }
    }

    /**
     * syncControllerPos is copied as immutable so the snapshot cannot change through a shared
     * mutable position.
     */
    private LedGroupState snapshotGroupState() {
        return new LedGroupState(this.displayText, this.colorRgb, this.mode, this.speedPercent,
                this.brightnessPercent, this.textScalePercent, this.screenOn, this.syncWithSpeaker,
                this.syncControllerPos == null ? null : this.syncControllerPos.immutable(), this.configRevision);
    }

    /**
     * Record equality covers every field, including configRevision, so an identical state returns
     * false without writing. The adopted revision is copied as is, not advanced, and only the
     * server persists the change and notifies clients.
     */
    private boolean adoptGroupState(LedGroupState state) {
        if (state == null || snapshotGroupState().equals(state)) {
            return false;
        }
        this.displayText = state.displayText();
        this.colorRgb = state.colorRgb();
        this.mode = state.mode();
        this.speedPercent = state.speedPercent();
        this.brightnessPercent = state.brightnessPercent();
        this.textScalePercent = state.textScalePercent();
        this.screenOn = state.screenOn();
        this.syncWithSpeaker = state.syncWithSpeaker();
        this.syncControllerPos = state.syncControllerPos() == null ? null : state.syncControllerPos().immutable();
        this.configRevision = state.configRevision();
        if (level != null && !level.isClientSide()) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
        return true;
    }

    /**
     * Like invalidateLocalRenderCache, but for the given root; it is called after each canonical
     * change.
     */
    private static void updateCachedGroupState(Level level, StageLedScreenBlockEntity root) {
        synchronized (GROUP_CACHES) {
            renderCacheVersion++;
            LedGroupCache cache = GROUP_CACHES.get(level);
            if (cache != null) {
                cache.updateState(root.worldPosition, root.getFacing(), root.snapshotGroupState());
            }
        }
    }

    // Wraps around to 1 instead of overflowing.
    private static long nextRevision(long revision) {
        // After the wrap a revision never returns to 0, the value used when none has been saved.
        return revision == Long.MAX_VALUE ? 1L : revision + 1L;
    }

    /**
     * Line breaks become spaces so the text stays on one line, then the text is cut to 256 UTF-16
     * chars. For example, a 300-char input keeps its first 256, and null becomes empty.
     */
    public static String sanitizeText(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        String sanitized = text.replace('\n', ' ').replace('\r', ' ');
        if (sanitized.length() > MAX_TEXT_LENGTH) {
            return sanitized.substring(0, MAX_TEXT_LENGTH);
        }
        return sanitized;
    }

    /**
     * Keeps only the low 24 bits unless the value is the rainbow marker: 0xFF123456 becomes
     * 0x123456, 0x1000000 stays as is, and 0x1000001 becomes 0x000001.
     */
    public static int clampColor(int rgb) {
        if (rgb == RAINBOW_COLOR) {
            return rgb;
        }
        return rgb & 0xFFFFFF;
    }

    public static int clampMode(int mode) {
        return Mth.clamp(mode, MODE_RIGHT_TO_LEFT, MODE_COUNT - 1);
    }

    public static int clampSpeed(int speed) {
        return Mth.clamp(speed, MIN_SPEED, MAX_SPEED);
    }

    /**
     * Brightness is a plain 0 to 100 percent range, with no named constants.
     */
    public static int clampBrightness(int brightness) {
        return Mth.clamp(brightness, 0, 100);
    }

    public static int clampTextScale(int textScale) {
        return Mth.clamp(textScale, MIN_TEXT_SCALE, MAX_TEXT_SCALE);
    }

    /**
     * Finds the root and collects the group from it; an empty result becomes a one-module group at
     * pos. Tiles are in column and row units relative to the root, as computed by the block
     * helpers. The world box is tracked separately in block coordinates.
     */
    private static LedScreenGroupInfo buildGroupInfo(Level level, BlockPos pos, Direction facing) {
        BlockPos rootPos = StageLedScreenBlock.findGroupRoot(level, pos, facing);
        List<BlockPos> group = StageLedScreenBlock.collectGroup(level, rootPos, facing);
        if (group.isEmpty()) {
            rootPos = pos.immutable();
            group = List.of(rootPos);
        }

        // The group counts as complete only when no connected screen was left out; getOrCreate
        // caches complete groups only.
        boolean complete = !StageLedScreenBlock.hasUnvisitedConnectedScreens(level, group, facing);

        List<LedTile> tiles = new ArrayList<>(group.size());
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;

        for (BlockPos groupPos : group) {
            int column = StageLedScreenBlock.getModuleColumn(rootPos, groupPos, facing);
            int row = StageLedScreenBlock.getModuleRow(rootPos, groupPos);
            tiles.add(new LedTile(column, row));

            minX = Math.min(minX, groupPos.getX());
            minY = Math.min(minY, groupPos.getY());
            minZ = Math.min(minZ, groupPos.getZ());
            // The +1 is there because a block at x fills x to x+1, so the box must end past the
            // last block.
            maxX = Math.max(maxX, groupPos.getX() + 1);
            maxY = Math.max(maxY, groupPos.getY() + 1);
            maxZ = Math.max(maxZ, groupPos.getZ() + 1);
        }

        // bounds and textViewport are in tile units, while renderBounds is in world coordinates.
        LedGroupBounds bounds = resolveBounds(tiles);

        LedTextViewport textViewport = resolveTextViewport(tiles, bounds);
        AABB renderBounds = new AABB(minX, minY, minZ, maxX, maxY, maxZ).inflate(0.35D);
        return new LedScreenGroupInfo(
                rootPos.immutable(),
                facing,
                List.copyOf(group),
                List.copyOf(tiles),
                bounds,
                textViewport,
                renderBounds,
                bounds.width(),
                bounds.height(),
                group.size(),
                complete
        );
    }

    /**
     * An empty list gives all zeros, which still reads as width 1 and height 1 through
     * LedGroupBounds.
     */
    private static LedGroupBounds resolveBounds(List<LedTile> tiles) {
        int minColumn = 0;
        int maxColumn = 0;
        int minRow = 0;
        int maxRow = 0;
        if (!tiles.isEmpty()) {
            minColumn = Integer.MAX_VALUE;
            maxColumn = Integer.MIN_VALUE;
            minRow = Integer.MAX_VALUE;
            maxRow = Integer.MIN_VALUE;
            for (LedTile tile : tiles) {
                minColumn = Math.min(minColumn, tile.column());
                maxColumn = Math.max(maxColumn, tile.column());
                minRow = Math.min(minRow, tile.row());
                maxRow = Math.max(maxRow, tile.row());
            }
        }
        return new LedGroupBounds(minColumn, maxColumn, minRow, maxRow);
    }

    /**
     * The viewport's x is its left edge and y its vertical center, both in tile units; an empty
     * group gets a one-tile viewport at column 0 centered on row 0.5.
     */
    private static LedTextViewport resolveTextViewport(List<LedTile> tiles, LedGroupBounds bounds) {
        if (tiles.isEmpty()) {
            return new LedTextViewport(TEXT_MARGIN, 0.5F, 1.0F - TEXT_MARGIN * 2.0F, 1.0F - TEXT_MARGIN * 2.0F);
        }

        // Filled rectangle example: a 3x2 wall with minimum column and row 0 gives x 0.08, y 1.0,
        // width 3 - 0.16 = 2.84 and height 2 - 0.16 = 1.84; widths and heights never drop below
        // 0.25.
        if (isFilledRectangle(tiles, bounds)) {
            return new LedTextViewport(
                    bounds.minColumn() + TEXT_MARGIN,
                    bounds.minRow() + bounds.height() * 0.5F,
                    Math.max(0.25F, bounds.width() - TEXT_MARGIN * 2.0F),
                    Math.max(0.25F, bounds.height() - TEXT_MARGIN * 2.0F)
            );
        }

        // Irregular shape: use the longest horizontal run, preferring rows nearest the vertical center.
        Set<Long> occupied = tileSet(tiles);
        float verticalCenter = bounds.minRow() + bounds.height() * 0.5F;
        int bestStart = tiles.get(0).column();
        // These starting values are placeholders. Any run of length 1 ties on length and beats the
        // infinite distance, so the best run always comes from the scan.
        int bestLength = 1;
        int bestRow = tiles.get(0).row();
        float bestDistance = Float.MAX_VALUE;

        for (int row = bounds.minRow(); row <= bounds.maxRow(); row++) {
            int runStart = 0;
            int runLength = 0;
            // The column loop runs one past maxColumn as a sentinel that counts as empty, so a run
            // touching the right edge is still flushed and scored.
            for (int column = bounds.minColumn(); column <= bounds.maxColumn() + 1; column++) {
                boolean present = column <= bounds.maxColumn() && occupied.contains(tileKey(column, row));
                if (present) {
                    if (runLength == 0) {
                        runStart = column;
                    }
                    runLength++;
                    continue;
                }

                if (runLength <= 0) {
                    continue;
                }

                // Distance from the row's center to the wall's center. For an L shape with columns
                // 0 to 2 in row 0 and column 0 in row 1, the center is 1.0 and row 0's run of 3
                // wins at distance 0.5. That gives x 0.08, y 0.5 and width 2.84.
                float distance = Math.abs(row + 0.5F - verticalCenter);
                if (runLength > bestLength || (runLength == bestLength && distance < bestDistance)) {
                    bestStart = runStart;
                    bestLength = runLength;
                    bestRow = row;
                    bestDistance = distance;
                }
                runLength = 0;
            }
        }

        // Irregular shapes always get a single-row viewport height of 0.84, whatever the wall's
        // height.
        return new LedTextViewport(
                bestStart + TEXT_MARGIN,
                bestRow + 0.5F,
                Math.max(0.25F, bestLength - TEXT_MARGIN * 2.0F),
                1.0F - TEXT_MARGIN * 2.0F
        );
    }

    private static boolean isFilledRectangle(List<LedTile> tiles, LedGroupBounds bounds) {
        // A tile count unequal to width times height rejects the shape cheaply; the cell scan
        // below then catches missing cells when the counts happen to match.
        if (tiles.size() != bounds.width() * bounds.height()) {
            return false;
        }

        Set<Long> occupied = tileSet(tiles);
        for (int row = bounds.minRow(); row <= bounds.maxRow(); row++) {
            for (int column = bounds.minColumn(); column <= bounds.maxColumn(); column++) {
                if (!occupied.contains(tileKey(column, row))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Set<Long> tileSet(List<LedTile> tiles) {
        Set<Long> occupied = new HashSet<>();
        for (LedTile tile : tiles) {
            occupied.add(tileKey(tile.column(), tile.row()));
        }
        return occupied;
    }

    // Packs column into the high 32 bits and row into the low 32 bits.
    private static long tileKey(int column, int row) {
        // The row is masked so a negative row does not sign-extend into the column bits; for
        // example, column 1 and row -1 give 0x00000001_FFFFFFFF.
        return ((long) column << 32) ^ (row & 0xFFFFFFFFL);
    }

    /**
     * Facing is part of every key, so a lookup made with a different facing never hits entries
     * built for another.
     */
    private record GroupPositionKey(BlockPos pos, Direction facing) {
    }

    /**
     * Per-level cache. byPosition maps each member of a complete group to one shared info object,
     * stateByRoot holds root settings snapshots, and pendingStateByPosition parks settings from
     * dismantled groups under each old member position. Every call into it from this class is made
     * while holding the GROUP_CACHES lock.
     */
    private static final class LedGroupCache {
        private final Map<GroupPositionKey, LedScreenGroupInfo> byPosition = new HashMap<>();
        private final Map<GroupPositionKey, LedGroupState> stateByRoot = new HashMap<>();
        private final Map<GroupPositionKey, LedGroupState> pendingStateByPosition = new HashMap<>();
        /**
         * Set when a module loads; the next getOrCreate clears the resolved maps before any
         * lookup.
         */
        private boolean loadedTopologyDirty;

        @Nullable
        private LedScreenGroupInfo getExisting(BlockPos pos, Direction facing) {
            return byPosition.get(new GroupPositionKey(pos.immutable(), facing));
        }

        /**
         * Returns null when the position is not a matching main module. Pending state is adopted
         * before the group is cached and the root is snapshotted, so the stored snapshot already
         * reflects the adopted settings.
         */
        @Nullable
        private LedScreenGroupInfo getOrCreate(Level level, BlockPos pos, Direction facing) {
            if (loadedTopologyDirty) {
                clearResolvedTopology();
            }

            GroupPositionKey key = new GroupPositionKey(pos.immutable(), facing);
            LedScreenGroupInfo cached = byPosition.get(key);
            if (cached != null) {
                return cached;
            }
            if (!StageLedScreenBlock.isMatchingMain(level, pos, facing)) {
                return null;
            }

            LedScreenGroupInfo groupInfo = buildGroupInfo(level, pos, facing);
            adoptPendingState(level, groupInfo);
            if (!groupInfo.complete()) {
                return groupInfo;
            }
            // Every member maps to the same info object, so later lookups from any module return
            // it without a rebuild.
            for (BlockPos groupPos : groupInfo.positions()) {
                byPosition.put(new GroupPositionKey(groupPos.immutable(), facing), groupInfo);
            }
            if (level.getBlockEntity(groupInfo.rootPos()) instanceof StageLedScreenBlockEntity root) {
                stateByRoot.put(new GroupPositionKey(groupInfo.rootPos(), facing), root.snapshotGroupState());
            }
            return groupInfo;
        }

        /**
         * Ignored unless rootPos is the root of a cached group, so snapshots from non-root or
         * uncached modules are never stored.
         */
        private void updateState(BlockPos rootPos, Direction facing, LedGroupState state) {
            GroupPositionKey rootKey = new GroupPositionKey(rootPos.immutable(), facing);
            LedScreenGroupInfo groupInfo = byPosition.get(rootKey);
            if (groupInfo != null && groupInfo.isRoot(rootPos)) {
                stateByRoot.put(rootKey, state);
            }
        }

        /**
         * Unlike clearResolvedTopology, this also drops pending states, ending any carry-over of
         * settings.
         */
        private void clearTopology() {
            clearResolvedTopology();
            pendingStateByPosition.clear();
        }

        private void clearResolvedTopology() {
            byPosition.clear();
            stateByRoot.clear();
            loadedTopologyDirty = false;
        }

        private void markLoadedTopologyDirty() {
            loadedTopologyDirty = true;
        }

        /**
         * Checks the changed position plus its two side neighbours and the ones above and below,
         * all in the wall's plane. An identity set ensures a group reached through several
         * neighbours is processed once.
         */
        private void invalidateAround(Level level, BlockPos changedPos, Direction facing) {
            Direction side = StageLedScreenBlock.getHorizontalDirection(facing);
            Set<LedScreenGroupInfo> affected = Collections.newSetFromMap(new IdentityHashMap<>());
            collectAffected(affected, changedPos, facing);
            collectAffected(affected, changedPos.relative(side), facing);
            collectAffected(affected, changedPos.relative(side.getOpposite()), facing);
            collectAffected(affected, changedPos.above(), facing);
            collectAffected(affected, changedPos.below(), facing);

            for (LedScreenGroupInfo groupInfo : affected) {
                GroupPositionKey rootKey = new GroupPositionKey(groupInfo.rootPos(), groupInfo.facing());
                LedGroupState state = stateByRoot.get(rootKey);
                // Without a cached snapshot, the live root entity supplies the state, but only if
                // its chunk is loaded.
                if (state == null && level.hasChunkAt(groupInfo.rootPos())
                        && level.getBlockEntity(groupInfo.rootPos()) instanceof StageLedScreenBlockEntity root) {
                    state = root.snapshotGroupState();
                }
                if (state != null) {
                    for (BlockPos groupPos : groupInfo.positions()) {
                        pendingStateByPosition.put(new GroupPositionKey(groupPos.immutable(), groupInfo.facing()), state);
                    }
                }

                for (BlockPos groupPos : groupInfo.positions()) {
                    byPosition.remove(new GroupPositionKey(groupPos, groupInfo.facing()));
                }
                stateByRoot.remove(rootKey);
            }
            // The changed position itself never keeps a pending state, so a new group whose root
            // sits there takes state from another old member instead.
            pendingStateByPosition.remove(new GroupPositionKey(changedPos.immutable(), facing));
        }

        private void collectAffected(Set<LedScreenGroupInfo> affected, BlockPos pos, Direction facing) {
            LedScreenGroupInfo groupInfo = byPosition.get(new GroupPositionKey(pos.immutable(), facing));
            if (groupInfo != null) {
                affected.add(groupInfo);
            }
        }

        /**
         * The root's own entry wins; otherwise the first member in positions order that has an
         * entry is used. If an old wall is split, each piece holds the same parked state and
         * adopts it.
         */
        private void adoptPendingState(Level level, LedScreenGroupInfo groupInfo) {
            GroupPositionKey rootKey = new GroupPositionKey(groupInfo.rootPos(), groupInfo.facing());
            LedGroupState pending = pendingStateByPosition.get(rootKey);
            // A new root outside the old group (the wall grew) takes the state of the lowest old module.
            for (int i = 0; pending == null && i < groupInfo.positions().size(); i++) {
                pending = pendingStateByPosition.get(new GroupPositionKey(groupInfo.positions().get(i), groupInfo.facing()));
            }
            if (pending != null && level.hasChunkAt(groupInfo.rootPos())
                    && level.getBlockEntity(groupInfo.rootPos()) instanceof StageLedScreenBlockEntity root) {
                root.adoptGroupState(pending);
            }
            // Pending entries for all members are cleared even when nothing was adopted, for
            // example when the root's chunk was unloaded, so no stale state reaches a later group.
            for (BlockPos groupPos : groupInfo.positions()) {
                pendingStateByPosition.remove(new GroupPositionKey(groupPos, groupInfo.facing()));
            }
        }
    }

    /**
     * Value equality over all ten fields lets adoptGroupState skip states that match the current
     * one.
     */
    public record LedGroupState(String displayText,
                                int colorRgb,
                                int mode,
                                int speedPercent,
                                int brightnessPercent,
                                int textScalePercent,
                                boolean screenOn,
                                boolean syncWithSpeaker,
                                @Nullable BlockPos syncControllerPos,
                                long configRevision) {
        @Nullable
        public BlockPos syncControllerPos() {
            return syncControllerPos;
        }
    }

    /**
     * Column and row are relative to the group root, as returned by the block's module helpers.
     */
    public record LedTile(int column, int row) {
    }

    /**
     * positions and tiles are filled in the same loop, so tile i belongs to position i.
     * widthBlocks and heightBlocks equal bounds.width() and bounds.height(), and groupSize is the
     * member count.
     */
    public record LedScreenGroupInfo(BlockPos rootPos,
                                     Direction facing,
                                     List<BlockPos> positions,
                                     List<LedTile> tiles,
                                     LedGroupBounds bounds,
                                     LedTextViewport textViewport,
                                     AABB renderBounds,
                                     int widthBlocks,
                                     int heightBlocks,
                                     int groupSize,
                                     boolean complete) {
        public boolean isRoot(BlockPos pos) {
            return this.rootPos.equals(pos);
        }
    }

    /**
     * Bounds are inclusive, so columns -1 to 2 give a width of 4, and a single tile gives 1 by 1.
     */
    public record LedGroupBounds(int minColumn, int maxColumn, int minRow, int maxRow) {
        public int width() {
            return this.maxColumn - this.minColumn + 1;
        }

        public int height() {
            return this.maxRow - this.minRow + 1;
        }
    }

    /**
     * x is the left edge, y the vertical center, and width and height the usable area, all in tile
     * units relative to the root.
     */
    public record LedTextViewport(float x, float y, float width, float height) {
    }
}
