/*
 * Holds the shared settings of a connected group of pixel lights. It saves them to NBT only after
 * settings have been stored, and sends them to clients as the full saved tag. A weak, synchronized
 * static set tracks loaded instances, and both loading and removal flag a chunk topology change in
 * PixelLightNetworkManager. Static group helpers find the component that contains a root pixel and
 * apply settings to the whole group through the manager. handleNetworkChanged matches
 * speaker-synced groups against the wire networks: groups whose controller is still reachable
 * follow its active state, and the rest are switched off.
 */
package com.example.stagebox.block.entity;

import com.example.stagebox.StageBox;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class PixelLightBlockEntity extends BlockEntity {
    /**
     * The set is backed by a WeakHashMap, so it never keeps an entity alive by itself. The
     * synchronized wrapper guards add and remove, but iteration must hold the set's own lock, as
     * getLoadedPixels does.
     */
    private static final Set<PixelLightBlockEntity> LOADED_PIXELS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private PixelLightSettings settings = PixelLightSettings.defaults();
    /**
     * Stays false until storeGroupState runs or a tag with HasPixelSettings true is loaded. While
     * it is false, saveAdditional writes no settings and loadAdditional falls back to defaults.
     */
    private boolean hasStoredSettings;
    @Nullable
    private BlockPos syncControllerPos;

    public PixelLightBlockEntity(BlockPos pos, BlockState state) {
        super(StageBox.PIXEL_LIGHT_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs on both client and server because there is no side check, so client entities are
        // registered and reported as topology changes too.
        LOADED_PIXELS.add(this);
        if (level != null) {
            PixelLightNetworkManager.markChunkTopologyChanged(level, worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null) {
            // The topology change is flagged while level is still set and before deregistration
            // and super.setRemoved.
            PixelLightNetworkManager.markChunkTopologyChanged(level, worldPosition);
        }
        LOADED_PIXELS.remove(this);
        super.setRemoved();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // A pixel that never received group state saves only base data, so it reloads as
        // unconfigured with default settings.
        if (!hasStoredSettings) {
            return;
        }
        tag.putBoolean("HasPixelSettings", true);
        tag.putBoolean("Active", settings.active());
        tag.putBoolean("SyncWithSpeaker", settings.syncWithSpeaker());
        tag.putInt("Mode", settings.mode());
        tag.putInt("MainColorRgb", settings.mainColorRgb());
        tag.putInt("SecondaryColorRgb", settings.secondaryColorRgb());
        tag.putInt("SpeedPercent", settings.speedPercent());
        tag.putInt("BrightnessPercent", settings.brightnessPercent());
        tag.putBoolean("Reverse", settings.reverse());
        tag.putInt("TailLength", settings.tailLength());
        if (syncControllerPos != null) {
            tag.putLong("SyncControllerPos", syncControllerPos.asLong());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Both the key and its true value are required, so a tag carrying HasPixelSettings false
        // counts as unconfigured.
        hasStoredSettings = tag.contains("HasPixelSettings") && tag.getBoolean("HasPixelSettings");
        if (!hasStoredSettings) {
            // This path also runs on clients through handleUpdateTag and onDataPacket, so an
            // update without settings clears any state synced earlier.
            settings = PixelLightSettings.defaults();
            syncControllerPos = null;
            return;
        }

        PixelLightSettings defaults = PixelLightSettings.defaults();
        // Missing booleans become false, whatever the default holds, while missing ints take the
        // default's value. For example, a tag with only HasPixelSettings gives active false,
        // reverse false and mode equal to defaults.mode().
        settings = new PixelLightSettings(
                tag.contains("Active") && tag.getBoolean("Active"),
                tag.contains("SyncWithSpeaker") && tag.getBoolean("SyncWithSpeaker"),
                tag.contains("Mode") ? tag.getInt("Mode") : defaults.mode(),
                tag.contains("MainColorRgb") ? tag.getInt("MainColorRgb") : defaults.mainColorRgb(),
                tag.contains("SecondaryColorRgb") ? tag.getInt("SecondaryColorRgb") : defaults.secondaryColorRgb(),
                tag.contains("SpeedPercent") ? tag.getInt("SpeedPercent") : defaults.speedPercent(),
                tag.contains("BrightnessPercent") ? tag.getInt("BrightnessPercent") : defaults.brightnessPercent(),
                tag.contains("Reverse") && tag.getBoolean("Reverse"),
                tag.contains("TailLength") ? tag.getInt("TailLength") : defaults.tailLength()
        );
        syncControllerPos = tag.contains("SyncControllerPos") ? BlockPos.of(tag.getLong("SyncControllerPos")) : null;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag is the full saved data, including the HasPixelSettings flag, so clients
        // decode it with the same loadAdditional path.
        return saveWithoutMetadata(registries);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadWithComponents(tag, registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        if (tag != null) {
            loadWithComponents(tag, registries);
        }
    }

    public PixelLightSettings getSettings() {
        return settings;
    }

    public boolean hasStoredSettings() {
        return hasStoredSettings;
    }

    @Nullable
    public BlockPos getSyncControllerPos() {
        return syncControllerPos;
    }

    public void storeGroupState(PixelLightSettings settings, @Nullable BlockPos controllerPos) {
        // The incoming settings are rebuilt through the PixelLightSettings constructor before they
        // are compared and stored.
        PixelLightSettings normalized = new PixelLightSettings(
                settings.active(),
                settings.syncWithSpeaker(),
                settings.mode(),
                settings.mainColorRgb(),
                settings.secondaryColorRgb(),
                settings.speedPercent(),
                settings.brightnessPercent(),
                settings.reverse(),
                settings.tailLength()
        );
        // immutable() keeps a mutable position passed in by the caller from being stored here and
        // changed afterwards.
        BlockPos normalizedController = controllerPos == null ? null : controllerPos.immutable();
        // The entity is written and marked dirty only on the first store or when the settings or
        // controller differ, so a repeat call with equal values does nothing. No client update is
        // sent here; syncRootState does that.
        if (!hasStoredSettings || !this.settings.equals(normalized) || !Objects.equals(syncControllerPos, normalizedController)) {
            hasStoredSettings = true;
            this.settings = normalized;
            this.syncControllerPos = normalizedController;
            setChanged();
        }
    }

    /**
     * Marks the entity dirty and sends a block update, which delivers getUpdatePacket and so the
     * full tag to clients.
     */
    public void syncRootState() {
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Entities are matched by level identity, so passing null returns those with no level. The
     * copy is built under the set's lock, so callers can iterate it without locking.
     */
    public static List<PixelLightBlockEntity> getLoadedPixels(@Nullable Level level) {
        List<PixelLightBlockEntity> pixels = new ArrayList<>();
        synchronized (LOADED_PIXELS) {
            for (PixelLightBlockEntity pixel : LOADED_PIXELS) {
                if (pixel != null && !pixel.isRemoved() && pixel.getLevel() == level) {
                    pixels.add(pixel);
                }
            }
        }
        return pixels;
    }

    /**
     * Server only. It resolves the component that contains root and lets the manager apply the
     * settings and controller to every pixel in it. Nothing happens when no component is found.
     */
    public static void applySettingsForGroup(PixelLightBlockEntity root, PixelLightSettings settings, @Nullable BlockPos controllerPos) {
        Level level = root.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }
        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(level, root.getBlockPos());
        if (component != null) {
            PixelLightNetworkManager.applySettings(level, component, settings, controllerPos);
        }
    }

    /**
     * Unlike applySpeakerSyncForGroup, this does not check that controllerPos matches the group's
     * current controller or that the active state differs. It reapplies settings with the given
     * controller whenever the group syncs with a speaker.
     */
    public static void refreshSpeakerConnectionForGroup(PixelLightBlockEntity root, BlockPos controllerPos, boolean speakerActive) {
        Level level = root.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(level, root.getBlockPos());
        if (component == null) {
            return;
        }

        PixelLightSettings current = component.settings(level);
        if (!current.syncWithSpeaker()) {
            return;
        }

        PixelLightNetworkManager.applySettings(level, component, current.withActive(speakerActive), controllerPos);
    }

    /**
     * Changes the group only when it syncs with a speaker, controllerPos equals its current
     * controller, and the speaker's active state differs from the group's. controllerPos must be
     * non-null because equals is called on it.
     */
    public static void applySpeakerSyncForGroup(PixelLightBlockEntity root, BlockPos controllerPos, boolean speakerActive) {
        Level level = root.getLevel();
        if (level == null || level.isClientSide) {
            return;
        }

        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(level, root.getBlockPos());
        if (component == null) {
            return;
        }

        PixelLightSettings current = component.settings(level);
        BlockPos currentController = component.controllerPos(level);
        if (!current.syncWithSpeaker() || !controllerPos.equals(currentController)) {
            return;
        }

        if (current.active() == speakerActive) {
            return;
        }

        PixelLightNetworkManager.applySettings(level, component, current.withActive(speakerActive), controllerPos);
    }

    public static void handleNetworkChanged(Level level) {
        if (level == null || level.isClientSide) {
            return;
        }

        // Only groups that sync with a speaker and name a controller are candidates. They are
        // keyed by root position, in discovery order.
        Map<BlockPos, PixelLightNetworkManager.PixelLightComponent> pending = new LinkedHashMap<>();
        for (PixelLightNetworkManager.PixelLightComponent component : PixelLightNetworkManager.getLoadedComponents(level)) {
            if (component.settings(level).syncWithSpeaker() && component.controllerPos(level) != null) {
                pending.put(component.rootPos(), component);
            }
        }
        if (pending.isEmpty()) {
            return;
        }

        Map<BlockPos, StageBoxSpeakerBlockEntity> loadedSpeakers = new HashMap<>();
        for (StageBoxSpeakerBlockEntity speaker : StageBoxSpeakerBlockEntity.getLoadedSpeakers(level)) {
            loadedSpeakers.put(speaker.getBlockPos().immutable(), speaker);
        }

        // Each speaker visited marks every speaker in its wire network, so each network is
        // searched only once. For example, with speakers A and B wired together, visiting A adds
        // B, and B's own turn is skipped.
        Set<BlockPos> processedSpeakers = new HashSet<>();
        for (StageBoxSpeakerBlockEntity speaker : loadedSpeakers.values()) {
            if (!processedSpeakers.add(speaker.getBlockPos().immutable())) {
                continue;
            }

            StageBoxSpeakerWireNetwork.ConnectedNetworkSnapshot network = StageBoxSpeakerWireNetwork.findConnectedNetwork(speaker);
            Map<BlockPos, StageBoxSpeakerBlockEntity> networkSpeakers = new HashMap<>();
            for (StageBoxSpeakerBlockEntity connectedSpeaker : network.speakers()) {
                BlockPos speakerPos = connectedSpeaker.getBlockPos().immutable();
                processedSpeakers.add(speakerPos);
                networkSpeakers.put(speakerPos, connectedSpeaker);
            }

            for (BlockPos rootPos : network.pixelLightRoots()) {
                PixelLightNetworkManager.PixelLightComponent component = pending.get(rootPos);
                if (component == null) {
                    continue;
                }

                BlockPos controllerPos = component.controllerPos(level);
                // A group is reconciled only if its controller is one of this network's speakers;
                // otherwise it stays pending.
                StageBoxSpeakerBlockEntity controller = controllerPos == null ? null : networkSpeakers.get(controllerPos);
                if (controller == null) {
                    continue;
                }

                // A group leaves pending only when the block entity at its root is still a pixel
                // light. Otherwise it is treated as disconnected below.
                if (level.getBlockEntity(rootPos) instanceof PixelLightBlockEntity root) {
                    applySpeakerSyncForGroup(root, controllerPos, controller.isActive());
                    pending.remove(rootPos);
                }
            }
        }

        // Groups still pending are no longer wired to their controlling speaker
        for (PixelLightNetworkManager.PixelLightComponent disconnected : pending.values()) {
            // Only groups that are currently active are changed. The controller position is passed
            // back unchanged, so the group keeps naming its controller while turned off.
            PixelLightSettings current = disconnected.settings(level);
            if (current.active()) {
                PixelLightNetworkManager.applySettings(level, disconnected, current.withActive(false), disconnected.controllerPos(level));
            }
        }
    }
}
