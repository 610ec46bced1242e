package com.example.stagebox.client.screen;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerPixelLightControlPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerPixelLightListRequestPacket;
import com.example.stagebox.network.SpeakerSmokeMachineControlPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListRequestPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightControlPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListRequestPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.spotlight.TrackingSpotlightMode;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {

    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerTrackingSpotlightListPacket.PlayerChoice> trackingSpotlightPlayers = List.of();
    private int pixelGroupScroll;
    private int trackingSpotlightScroll;
    private int smokeMachineScroll;
    private int pixelGroupRows;
    private int trackingSpotlightRows;
    private int smokeMachineRows;
    private int selectedPixelGroupIndex = -1;
    private int selectedTrackingSpotlightIndex = -1;
    private int selectedSmokeMachineIndex = -1;

    private boolean pixelActive;
    private boolean pixelSyncWithSpeaker;
    private int pixelMode = PixelLightMode.SOLID.ordinal();
    private int pixelMainColorRgb = 0x32F6FF;
    private int pixelSecondaryColorRgb = 0xFF4FA3;
    private int pixelSpeedPercent = 50;
    private int pixelBrightnessPercent = 100;
    private boolean pixelReverse;
    private int pixelTailLength = 6;
    private boolean pixelEditorDirty;

    private boolean trackingSpotlightActive;
    private boolean trackingSpotlightSync;
    private int trackingSpotlightMode = TrackingSpotlightMode.FIXED.ordinal();
    private UUID trackingSpotlightSelectedTargetUuid;
    private String trackingSpotlightSelectedTargetName = "";
    private int trackingSpotlightRange = 64;
    private int trackingSpotlightRotationSpeed = 100;
    private int trackingSpotlightColor = 0x00FFFFFF;
    private int trackingSpotlightBrightness = 100;
    private int trackingSpotlightBeamSize = 55;
    private int trackingSpotlightBeamRange = 128;
    private int trackingSpotlightPan = 0;
    private int trackingSpotlightTilt = 45;
    private boolean trackingSpotlightEditorDirty;

    private boolean smokeMachineActive;
    private boolean smokeMachineSync;
    private int smokeMachineMode = SmokeMachineMode.CONTINUOUS.ordinal();
    private int smokeMachineDensity = 100;
    private int smokeMachineOutputSpeed = 100;
    private int smokeMachineSpread = 75;
    private int smokeMachineRise = 60;
    private int smokeMachineLifetime = 120;
    private int smokeMachineFrequency = 100;
    private boolean smokeMachineEditorDirty;

    public void handlePixelLightList(BlockPos speakerPos, List<SpeakerPixelLightListPacket.PixelLightSnapshot> groups) {
        if (!this.menu.getBlockPos().equals(speakerPos)) {
            return;
        }

        BlockPos previousRoot = this.getSelectedPixelGroupRoot();
        // Unsent edits survive the refresh only while the same group stays selected
        boolean preserveEditor = this.pixelEditorDirty && previousRoot != null;
        this.pixelLightGroups = List.copyOf(groups);
        this.selectedPixelGroupIndex = this.resolveSelectedPixelGroupIndex(previousRoot);
        this.pixelGroupScroll = Mth.clamp(this.pixelGroupScroll, 0, Math.max(0, this.pixelLightGroups.size() - this.pixelGroupRows));

        SpeakerPixelLightListPacket.PixelLightSnapshot selected = this.getSelectedPixelGroup();
        if (!preserveEditor || selected == null || !selected.rootPos().equals(previousRoot)) {
            this.syncPixelEditorFromSelected();
        }
        this.updateButtonState();
    }

    private void requestPixelLightList() {
        StageBoxNetwork.sendToServer(new SpeakerPixelLightListRequestPacket(this.menu.getBlockPos()));
    }

    private void selectVisiblePixelGroup(int row) {
        int index = this.pixelGroupScroll + row;
        if (index < 0 || index >= this.pixelLightGroups.size()) {
            return;
        }
        this.selectedPixelGroupIndex = index;
        this.pixelEditorDirty = false;
        this.syncPixelEditorFromSelected();
        this.updateButtonState();
    }

    private void syncPixelEditorFromSelected() {
        SpeakerPixelLightListPacket.PixelLightSnapshot selected = this.getSelectedPixelGroup();
        if (selected == null) {
            this.pixelActive = false;
            this.pixelSyncWithSpeaker = false;
            this.pixelEditorDirty = false;
            return;
        }

        PixelLightSettings settings = selected.settings();
        this.pixelActive = settings.active();
        this.pixelSyncWithSpeaker = settings.syncWithSpeaker();
        this.pixelMode = settings.mode();
        this.pixelMainColorRgb = settings.mainColorRgb();
        this.pixelSecondaryColorRgb = settings.secondaryColorRgb();
        this.pixelSpeedPercent = settings.speedPercent();
        this.pixelBrightnessPercent = settings.brightnessPercent();
        this.pixelReverse = settings.reverse();
        this.pixelTailLength = settings.tailLength();
        this.pixelEditorDirty = false;
        this.updatePixelEditorMessages();
    }

    private void sendPixelLightControl() {
        if (!this.isPixelLightTabVisible()) {
            return;
        }

        SpeakerPixelLightListPacket.PixelLightSnapshot selected = this.getSelectedPixelGroup();
        if (selected == null) {
            return;
        }

        PixelLightSettings settings = new PixelLightSettings(
                this.pixelActive,
                this.pixelSyncWithSpeaker,
                this.pixelMode,
                this.pixelMainColorRgb,
                this.pixelSecondaryColorRgb,
                this.pixelSpeedPercent,
                this.pixelBrightnessPercent,
                this.pixelReverse,
                this.pixelTailLength
        );
        StageBoxNetwork.sendToServer(new SpeakerPixelLightControlPacket(this.menu.getBlockPos(), selected.rootPos(), settings));
        this.pixelEditorDirty = false;
    }

    private void toggleSelectedPixelPower() {
        if (!this.isPixelLightTabVisible() || this.getSelectedPixelGroup() == null || this.pixelSyncWithSpeaker) {
            return;
        }
        this.pixelActive = !this.pixelActive;
        this.pixelEditorDirty = true;
        this.updatePixelEditorMessages();
    }

    private void toggleSelectedPixelSync() {
        if (!this.isPixelLightTabVisible() || this.getSelectedPixelGroup() == null) {
            return;
        }
        this.pixelSyncWithSpeaker = !this.pixelSyncWithSpeaker;
        this.pixelEditorDirty = true;
        this.updatePixelEditorMessages();
    }

    private SpeakerPixelLightListPacket.PixelLightSnapshot getSelectedPixelGroup() {
        if (this.selectedPixelGroupIndex < 0 || this.selectedPixelGroupIndex >= this.pixelLightGroups.size()) {
            return null;
        }
        return this.pixelLightGroups.get(this.selectedPixelGroupIndex);
    }

    private BlockPos getSelectedPixelGroupRoot() {
        SpeakerPixelLightListPacket.PixelLightSnapshot selected = this.getSelectedPixelGroup();
        return selected == null ? null : selected.rootPos();
    }

    private int resolveSelectedPixelGroupIndex(BlockPos previousRoot) {
        if (this.pixelLightGroups.isEmpty()) {
            return -1;
        }
        if (previousRoot != null) {
            for (int i = 0; i < this.pixelLightGroups.size(); i++) {
                if (this.pixelLightGroups.get(i).rootPos().equals(previousRoot)) {
                    return i;
                }
            }
        }
        return Mth.clamp(this.selectedPixelGroupIndex, 0, this.pixelLightGroups.size() - 1);
    }

    public void handleTrackingSpotlightList(
            BlockPos speakerPos,
            List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> spotlights,
            List<SpeakerTrackingSpotlightListPacket.PlayerChoice> players
    ) {
        if (!this.menu.getBlockPos().equals(speakerPos)) {
            return;
        }

        BlockPos previousPos = this.getSelectedTrackingSpotlightPos();
        boolean preserveEditor = this.trackingSpotlightEditorDirty && previousPos != null;
        this.trackingSpotlights = List.copyOf(spotlights);
        this.trackingSpotlightPlayers = List.copyOf(players);
        this.selectedTrackingSpotlightIndex = this.resolveSelectedTrackingSpotlightIndex(previousPos);
        this.trackingSpotlightScroll = Mth.clamp(this.trackingSpotlightScroll, 0, Math.max(0, this.trackingSpotlights.size() - this.trackingSpotlightRows));

        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = this.getSelectedTrackingSpotlight();
        if (!preserveEditor || selected == null || !selected.pos().equals(previousPos)) {
            this.syncTrackingSpotlightEditorFromSelected();
        }
        this.updateButtonState();
    }

    private void requestTrackingSpotlightList() {
        StageBoxNetwork.sendToServer(new SpeakerTrackingSpotlightListRequestPacket(this.menu.getBlockPos()));
    }

    private void selectVisibleTrackingSpotlight(int row) {
        int index = this.trackingSpotlightScroll + row;
        if (index < 0 || index >= this.trackingSpotlights.size()) {
            return;
        }
        this.selectedTrackingSpotlightIndex = index;
        this.trackingSpotlightEditorDirty = false;
        this.syncTrackingSpotlightEditorFromSelected();
        this.updateButtonState();
    }

    private void syncTrackingSpotlightEditorFromSelected() {
        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = this.getSelectedTrackingSpotlight();
        if (selected == null) {
            this.trackingSpotlightActive = false;
            this.trackingSpotlightSync = false;
            this.trackingSpotlightEditorDirty = false;
            return;
        }

        TrackingSpotlightSettings settings = selected.settings();
        this.trackingSpotlightActive = settings.active();
        this.trackingSpotlightSync = settings.syncWithSpeaker();
        this.trackingSpotlightMode = settings.mode();
        this.trackingSpotlightSelectedTargetUuid = settings.selectedTargetUuid();
        this.trackingSpotlightSelectedTargetName = settings.selectedTargetName();
        this.trackingSpotlightRange = settings.trackingRangeBlocks();
        this.trackingSpotlightRotationSpeed = settings.rotationSpeedPercent();
        this.trackingSpotlightColor = settings.colorRgb();
        this.trackingSpotlightBrightness = settings.brightnessPercent();
        this.trackingSpotlightBeamSize = settings.beamSizePercent();
        this.trackingSpotlightBeamRange = settings.beamRangeBlocks();
        this.trackingSpotlightPan = settings.homePanDegrees();
        this.trackingSpotlightTilt = settings.homeTiltDegrees();
        this.trackingSpotlightEditorDirty = false;
        this.updateTrackingSpotlightEditorMessages();
    }

    private void sendTrackingSpotlightControl() {
        if (!this.isTrackingSpotlightTabVisible()) {
            return;
        }

        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = this.getSelectedTrackingSpotlight();
        if (selected == null) {
            return;
        }

        TrackingSpotlightSettings settings = new TrackingSpotlightSettings(
                this.trackingSpotlightActive,
                this.trackingSpotlightSync,
                this.trackingSpotlightMode,
                this.trackingSpotlightSelectedTargetUuid,
                this.trackingSpotlightSelectedTargetName,
                this.trackingSpotlightRange,
                this.trackingSpotlightRotationSpeed,
                this.trackingSpotlightColor,
                this.trackingSpotlightBrightness,
                this.trackingSpotlightBeamSize,
                this.trackingSpotlightBeamRange,
                this.trackingSpotlightPan,
                this.trackingSpotlightTilt
        );
        StageBoxNetwork.sendToServer(new SpeakerTrackingSpotlightControlPacket(this.menu.getBlockPos(), selected.pos(), settings));
        this.trackingSpotlightEditorDirty = false;
    }

    private void toggleTrackingSpotlightPower() {
        if (!this.isTrackingSpotlightTabVisible() || this.getSelectedTrackingSpotlight() == null || this.trackingSpotlightSync) {
            return;
        }
        this.trackingSpotlightActive = !this.trackingSpotlightActive;
        this.trackingSpotlightEditorDirty = true;
        this.updateTrackingSpotlightEditorMessages();
    }

    private void toggleTrackingSpotlightSync() {
        if (!this.isTrackingSpotlightTabVisible() || this.getSelectedTrackingSpotlight() == null) {
            return;
        }
        this.trackingSpotlightSync = !this.trackingSpotlightSync;
        this.trackingSpotlightEditorDirty = true;
        this.updateTrackingSpotlightEditorMessages();
    }

    private void cycleTrackingSpotlightTarget() {
        if (TrackingSpotlightMode.byId(this.trackingSpotlightMode) != TrackingSpotlightMode.SELECTED_PLAYER) {
            return;
        }

        int currentIndex = -1;
        if (this.trackingSpotlightSelectedTargetUuid != null) {
            for (int i = 0; i < this.trackingSpotlightPlayers.size(); i++) {
                if (this.trackingSpotlightPlayers.get(i).uuid().equals(this.trackingSpotlightSelectedTargetUuid)) {
                    currentIndex = i;
                    break;
                }
            }
        }

        // Past the last player the cycle wraps to "no target"
        int nextIndex = currentIndex + 1;
        if (nextIndex >= this.trackingSpotlightPlayers.size()) {
            this.trackingSpotlightSelectedTargetUuid = null;
            this.trackingSpotlightSelectedTargetName = "";
        } else {
            SpeakerTrackingSpotlightListPacket.PlayerChoice choice = this.trackingSpotlightPlayers.get(nextIndex);
            this.trackingSpotlightSelectedTargetUuid = choice.uuid();
            this.trackingSpotlightSelectedTargetName = choice.name();
        }
        this.trackingSpotlightEditorDirty = true;
        this.updateTrackingSpotlightEditorMessages();
    }

    private SpeakerTrackingSpotlightListPacket.SpotlightSnapshot getSelectedTrackingSpotlight() {
        if (this.selectedTrackingSpotlightIndex < 0 || this.selectedTrackingSpotlightIndex >= this.trackingSpotlights.size()) {
            return null;
        }
        return this.trackingSpotlights.get(this.selectedTrackingSpotlightIndex);
    }

    private BlockPos getSelectedTrackingSpotlightPos() {
        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = this.getSelectedTrackingSpotlight();
        return selected == null ? null : selected.pos();
    }

    private int resolveSelectedTrackingSpotlightIndex(BlockPos previousPos) {
        if (this.trackingSpotlights.isEmpty()) {
            return -1;
        }
        if (previousPos != null) {
            for (int i = 0; i < this.trackingSpotlights.size(); i++) {
                if (this.trackingSpotlights.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }
        return Mth.clamp(this.selectedTrackingSpotlightIndex, 0, this.trackingSpotlights.size() - 1);
    }

    public void handleSmokeMachineList(BlockPos speakerPos, List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> machines) {
        if (!this.menu.getBlockPos().equals(speakerPos)) {
            return;
        }

        BlockPos previousPos = this.getSelectedSmokeMachinePos();
        boolean preserveEditor = this.smokeMachineEditorDirty && previousPos != null;
        this.smokeMachines = List.copyOf(machines);
        this.selectedSmokeMachineIndex = this.resolveSelectedSmokeMachineIndex(previousPos);
        this.smokeMachineScroll = Mth.clamp(this.smokeMachineScroll, 0, Math.max(0, this.smokeMachines.size() - this.smokeMachineRows));

        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot selected = this.getSelectedSmokeMachine();
        if (!preserveEditor || selected == null || !selected.pos().equals(previousPos)) {
            this.syncSmokeMachineEditorFromSelected();
        }
        this.updateButtonState();
    }

    private void requestSmokeMachineList() {
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineListRequestPacket(this.menu.getBlockPos()));
    }

    private void selectVisibleSmokeMachine(int row) {
        int index = this.smokeMachineScroll + row;
        if (index < 0 || index >= this.smokeMachines.size()) {
            return;
        }
        this.selectedSmokeMachineIndex = index;
        this.smokeMachineEditorDirty = false;
        this.syncSmokeMachineEditorFromSelected();
        this.updateButtonState();
    }

    private void syncSmokeMachineEditorFromSelected() {
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot selected = this.getSelectedSmokeMachine();
        if (selected == null) {
            this.smokeMachineActive = false;
            this.smokeMachineSync = false;
            this.smokeMachineEditorDirty = false;
            return;
        }

        SmokeMachineSettings settings = selected.settings();
        this.smokeMachineActive = settings.active();
        this.smokeMachineSync = settings.syncWithSpeaker();
        this.smokeMachineMode = settings.mode();
        this.smokeMachineDensity = settings.densityPercent();
        this.smokeMachineOutputSpeed = settings.outputSpeedPercent();
        this.smokeMachineSpread = settings.spreadPercent();
        this.smokeMachineRise = settings.risePercent();
        this.smokeMachineLifetime = settings.lifetimeTicks();
        this.smokeMachineFrequency = settings.frequencyPercent();
        this.smokeMachineEditorDirty = false;
        this.updateSmokeMachineEditorMessages();
    }

    private void sendSmokeMachineControl() {
        if (!this.isSmokeMachineTabVisible()) {
            return;
        }

        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot selected = this.getSelectedSmokeMachine();
        if (selected == null) {
            return;
        }

        SmokeMachineSettings settings = new SmokeMachineSettings(
                this.smokeMachineActive,
                this.smokeMachineSync,
                this.smokeMachineMode,
                this.smokeMachineDensity,
                this.smokeMachineOutputSpeed,
                this.smokeMachineSpread,
                this.smokeMachineRise,
                this.smokeMachineLifetime,
                this.smokeMachineFrequency
        );
        StageBoxNetwork.sendToServer(new SpeakerSmokeMachineControlPacket(this.menu.getBlockPos(), selected.pos(), settings));
        this.smokeMachineEditorDirty = false;
    }

    private void toggleSmokeMachinePower() {
        if (!this.isSmokeMachineTabVisible() || this.getSelectedSmokeMachine() == null || this.smokeMachineSync) {
            return;
        }
        this.smokeMachineActive = !this.smokeMachineActive;
        this.smokeMachineEditorDirty = true;
        this.updateSmokeMachineEditorMessages();
        this.sendSmokeMachineControl();
    }

    private void toggleSmokeMachineSync() {
        if (!this.isSmokeMachineTabVisible() || this.getSelectedSmokeMachine() == null) {
            return;
        }
        this.smokeMachineSync = !this.smokeMachineSync;
        this.smokeMachineEditorDirty = true;
        this.updateSmokeMachineEditorMessages();
    }

    private SpeakerSmokeMachineListPacket.SmokeMachineSnapshot getSelectedSmokeMachine() {
        if (this.selectedSmokeMachineIndex < 0 || this.selectedSmokeMachineIndex >= this.smokeMachines.size()) {
            return null;
        }
        return this.smokeMachines.get(this.selectedSmokeMachineIndex);
    }

    private BlockPos getSelectedSmokeMachinePos() {
        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot selected = this.getSelectedSmokeMachine();
        return selected == null ? null : selected.pos();
    }

    private int resolveSelectedSmokeMachineIndex(BlockPos previousPos) {
        if (this.smokeMachines.isEmpty()) {
            return -1;
        }
        if (previousPos != null) {
            for (int i = 0; i < this.smokeMachines.size(); i++) {
                if (this.smokeMachines.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }
        return Mth.clamp(this.selectedSmokeMachineIndex, 0, this.smokeMachines.size() - 1);
    }

}
