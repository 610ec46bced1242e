package com.example.stagebox.client.screen;
import com.example.stagebox.client.sound.StageBoxOggAudioCache;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerDjControllerListRequestPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainControlPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListRequestPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    // Values above 0xFFFFFF are special color modes, not RGB colors.
    private static final int[] STAGE_LIGHT_COLORS = {
            0x32F6FF,
            0xFF4FA3,
            0x62FF9A,
            0xFFD966,
            0xB077FF,
            0xFFFFFF,
            0x1000000,
            0x1000001,
    };
    private static final int[] LED_TEXT_COLORS = {
            0xFFFFFF,
            0xFF4141,
            0xFFD966,
            0x62FF9A,
            0x42D9FF,
            0xB077FF,
            0x32F6FF,
            0x1000000,
    };
    private static final int[] TRACKING_SPOTLIGHT_COLORS = {
            0xFFFFFF,
            0xFF4141,
            0xFF9A32,
            0xFFD966,
            0x62FF9A,
            0x32F6FF,
            0x42D9FF,
            0xB077FF,
            0xFF4FA3,
    };
    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
    private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingSongPath = "";
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
    private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();
    private int playlistScroll;
    private int songScroll;
    private int deviceTypeScroll;
    private int ledScreenScroll;
    private int pixelGroupScroll;
    private int trackingSpotlightScroll;
    private int smokeMachineScroll;
    private int sparkFountainScroll;
    private int djControllerScroll;
    private int playlistRows;
    private int songRows;
    private int deviceTypeRows;
    private int ledScreenRows;
    private int pixelGroupRows;
    private int trackingSpotlightRows;
    private int smokeMachineRows;
    private int sparkFountainRows;
    private int djControllerRows;
    private int selectedSparkFountainIndex = -1;
    private int selectedDjControllerIndex = -1;
    private boolean sparkFountainActive;
    private boolean sparkFountainSync;
    private int sparkFountainMode = SparkFountainMode.FOUNTAIN.ordinal();
    private int sparkFountainHeight = 7;
    private int sparkFountainWidth = 100;
    private int sparkFountainIntensity = 100;
    private int sparkFountainDensity = 100;
    private int sparkFountainDuration = 30;
    private int sparkFountainFrequency = 100;
    private int sparkFountainSparkle = 100;
    private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();
    private boolean sparkFountainEditorDirty;
    private int durationTicks;
    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    private boolean autoPaused;

    private enum DeviceType {
        STAGE_LIGHTS("stage_lights", "gui.stagebox.stage_lights"),
        LED_SCREEN("led_screen", "gui.stagebox.led_screens"),
        PIXEL_LIGHT("pixel_light", "gui.stagebox.pixel_lights"),
        TRACKING_SPOTLIGHT("tracking_spotlight", "gui.stagebox.tracking_spotlights"),
        SMOKE_MACHINE("smoke_machine", "gui.stagebox.smoke_machines"),
        SPARK_FOUNTAIN("spark_fountain", "gui.stagebox.spark_fountains"),
        DJ_CONTROLLER("dj_controller", "gui.stagebox.dj_controllers");

        private final String id;
        private final String translationKey;

        DeviceType(String id, String translationKey) {
            this.id = id;
            this.translationKey = translationKey;
        }

        public String getId() {
            return this.id;
        }
    }

    public void handleSparkFountainList(BlockPos speakerPos, List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> fountains) {
        if (!this.menu.getBlockPos().equals(speakerPos)) {
            return;
        }
        BlockPos previousPos = this.getSelectedSparkFountainPos();
        boolean preserveEditor = this.sparkFountainEditorDirty && previousPos != null;
        this.sparkFountains = List.copyOf(fountains);
        this.selectedSparkFountainIndex = this.resolveSelectedSparkFountainIndex(previousPos);
        this.sparkFountainScroll = Mth.clamp(this.sparkFountainScroll, 0, Math.max(0, this.sparkFountains.size() - this.sparkFountainRows));
        SpeakerSparkFountainListPacket.SparkFountainSnapshot selected = this.getSelectedSparkFountain();
        if (!preserveEditor || selected == null || !selected.pos().equals(previousPos)) {
            this.syncSparkFountainEditorFromSelected();
        }
        this.updateButtonState();
    }

    private void requestSparkFountainList() {
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainListRequestPacket(this.menu.getBlockPos()));
    }

    private void selectVisibleSparkFountain(int row) {
        int index = this.sparkFountainScroll + row;
        if (index < 0 || index >= this.sparkFountains.size()) {
            return;
        }
        this.selectedSparkFountainIndex = index;
        this.sparkFountainEditorDirty = false;
        this.syncSparkFountainEditorFromSelected();
        this.updateButtonState();
    }

    private void syncSparkFountainEditorFromSelected() {
        SpeakerSparkFountainListPacket.SparkFountainSnapshot selected = this.getSelectedSparkFountain();
        if (selected == null) {
            this.sparkFountainActive = false;
            this.sparkFountainSync = false;
            this.sparkFountainEditorDirty = false;
            return;
        }
        SparkFountainSettings settings = selected.settings();
        this.sparkFountainActive = settings.active();
        this.sparkFountainSync = settings.syncWithSpeaker();
        this.sparkFountainMode = settings.mode();
        this.sparkFountainHeight = settings.heightBlocks();
        this.sparkFountainWidth = settings.widthPercent();
        this.sparkFountainIntensity = settings.intensityPercent();
        this.sparkFountainDensity = settings.densityPercent();
        this.sparkFountainDuration = settings.durationTicks();
        this.sparkFountainFrequency = settings.frequencyPercent();
        this.sparkFountainSparkle = settings.sparklePercent();
        this.sparkFountainColor = settings.color();
        this.sparkFountainEditorDirty = false;
        this.updateSparkFountainEditorMessages();
    }

    private void sendSparkFountainControl() {
        if (!this.isSparkFountainTabVisible()) {
            return;
        }
        SpeakerSparkFountainListPacket.SparkFountainSnapshot selected = this.getSelectedSparkFountain();
        if (selected == null) {
            return;
        }
        SparkFountainSettings settings = new SparkFountainSettings(
                this.sparkFountainActive,
                this.sparkFountainSync,
                this.sparkFountainMode,
                this.sparkFountainHeight,
                this.sparkFountainWidth,
                this.sparkFountainIntensity,
                this.sparkFountainDensity,
                this.sparkFountainDuration,
                this.sparkFountainFrequency,
                this.sparkFountainSparkle,
                this.sparkFountainColor
        );
        StageBoxNetwork.sendToServer(new SpeakerSparkFountainControlPacket(this.menu.getBlockPos(), selected.pos(), settings));
        this.sparkFountainEditorDirty = false;
    }

    private void toggleSparkFountainPower() {
        if (!this.isSparkFountainTabVisible() || this.getSelectedSparkFountain() == null || this.sparkFountainSync) {
            return;
        }
        this.sparkFountainActive = !this.sparkFountainActive;
        this.sparkFountainEditorDirty = true;
        this.updateSparkFountainEditorMessages();
        this.sendSparkFountainControl();
    }

    private void toggleSparkFountainSync() {
        if (!this.isSparkFountainTabVisible() || this.getSelectedSparkFountain() == null) {
            return;
        }
        this.sparkFountainSync = !this.sparkFountainSync;
        this.sparkFountainEditorDirty = true;
        this.updateSparkFountainEditorMessages();
    }

    private SpeakerSparkFountainListPacket.SparkFountainSnapshot getSelectedSparkFountain() {
        if (this.selectedSparkFountainIndex >= 0 && this.selectedSparkFountainIndex < this.sparkFountains.size()) {
            return this.sparkFountains.get(this.selectedSparkFountainIndex);
        }
        return null;
    }

    private BlockPos getSelectedSparkFountainPos() {
        SpeakerSparkFountainListPacket.SparkFountainSnapshot selected = this.getSelectedSparkFountain();
        return selected == null ? null : selected.pos();
    }

    private int resolveSelectedSparkFountainIndex(BlockPos previousPos) {
        if (this.sparkFountains.isEmpty()) {
            return -1;
        }
        if (previousPos != null) {
            for (int i = 0; i < this.sparkFountains.size(); i++) {
                if (this.sparkFountains.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }
        return Mth.clamp(this.selectedSparkFountainIndex, 0, this.sparkFountains.size() - 1);
    }

    public void handleDjControllerList(BlockPos speakerPos, List<SpeakerDjControllerListPacket.DjControllerSnapshot> controllers) {
        if (!this.menu.getBlockPos().equals(speakerPos)) {
            return;
        }
        BlockPos previousPos = this.getSelectedDjControllerPos();
        this.djControllers = List.copyOf(controllers);
        this.selectedDjControllerIndex = this.resolveSelectedDjControllerIndex(previousPos);
        this.djControllerScroll = Mth.clamp(this.djControllerScroll, 0, Math.max(0, this.djControllers.size() - this.djControllerRows));
        this.updateButtonState();
    }

    private void requestDjControllerList() {
        if (this.menu.hasConnectedSpeaker()) {
            StageBoxNetwork.sendToServer(new SpeakerDjControllerListRequestPacket(this.menu.getBlockPos()));
        }
    }

    private void selectVisibleDjController(int row) {
        int index = this.djControllerScroll + row;
        if (index < 0 || index >= this.djControllers.size()) {
            return;
        }
        this.selectedDjControllerIndex = index;
        this.updateButtonState();
    }

    private SpeakerDjControllerListPacket.DjControllerSnapshot getSelectedDjController() {
        if (this.selectedDjControllerIndex >= 0 && this.selectedDjControllerIndex < this.djControllers.size()) {
            return this.djControllers.get(this.selectedDjControllerIndex);
        }
        return null;
    }

    private BlockPos getSelectedDjControllerPos() {
        SpeakerDjControllerListPacket.DjControllerSnapshot selected = this.getSelectedDjController();
        return selected == null ? null : selected.pos();
    }

    private int resolveSelectedDjControllerIndex(BlockPos previousPos) {
        if (this.djControllers.isEmpty()) {
            return -1;
        }
        if (previousPos != null) {
            for (int i = 0; i < this.djControllers.size(); i++) {
                if (this.djControllers.get(i).pos().equals(previousPos)) {
                    return i;
                }
            }
        }
        return Mth.clamp(this.selectedDjControllerIndex, 0, this.djControllers.size() - 1);
    }

    private void applyLocalSongSelection(StageBoxMusicLibrary.MusicSong song) {
        this.selectedPlaylistName = song.playlistName();
        this.selectedSongPath = song.relativePath();
    }

    private StageBoxMusicLibrary.MusicSong getSelectedSong() {
        StageBoxMusicLibrary.MusicSong currentSong = this.musicLibrary.findSong(this.selectedSongPath);
        if (currentSong != null) {
            return currentSong;
        }
        return this.visibleSongs.isEmpty() ? null : this.visibleSongs.get(0);
    }

    private static int findSongIndex(List<StageBoxMusicLibrary.MusicSong> songs, String songPath) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(songPath)) {
                return i;
            }
        }
        return -1;
    }

    private void scrollPlaylists(int delta) {
        this.playlistScroll = Mth.clamp(this.playlistScroll + delta, 0, Math.max(0, this.visiblePlaylists.size() - this.playlistRows));
        this.updateButtonState();
    }

    private void scrollSongs(int delta) {
        this.songScroll = Mth.clamp(this.songScroll + delta, 0, Math.max(0, this.visibleSongs.size() - this.songRows));
        this.updateButtonState();
    }

    private void scrollDeviceTypes(int delta) {
        this.deviceTypeScroll = Mth.clamp(this.deviceTypeScroll + delta, 0, Math.max(0, DeviceType.values().length - this.deviceTypeRows));
        this.updateButtonState();
    }

    private void scrollLedScreens(int delta) {
        this.ledScreenScroll = Mth.clamp(this.ledScreenScroll + delta, 0, Math.max(0, this.ledScreens.size() - this.ledScreenRows));
        this.updateButtonState();
    }

    private void scrollPixelGroups(int delta) {
        this.pixelGroupScroll = Mth.clamp(this.pixelGroupScroll + delta, 0, Math.max(0, this.pixelLightGroups.size() - this.pixelGroupRows));
        this.updateButtonState();
    }

    private void scrollTrackingSpotlights(int delta) {
        this.trackingSpotlightScroll = Mth.clamp(this.trackingSpotlightScroll + delta, 0, Math.max(0, this.trackingSpotlights.size() - this.trackingSpotlightRows));
        this.updateButtonState();
    }

    private void scrollSmokeMachines(int delta) {
        this.smokeMachineScroll = Mth.clamp(this.smokeMachineScroll + delta, 0, Math.max(0, this.smokeMachines.size() - this.smokeMachineRows));
        this.updateButtonState();
    }

    private void scrollSparkFountains(int delta) {
        this.sparkFountainScroll = Mth.clamp(this.sparkFountainScroll + delta, 0, Math.max(0, this.sparkFountains.size() - this.sparkFountainRows));
        this.updateButtonState();
    }

    private void scrollDjControllers(int delta) {
        this.djControllerScroll = Mth.clamp(this.djControllerScroll + delta, 0, Math.max(0, this.djControllers.size() - this.djControllerRows));
        this.updateButtonState();
    }

    private String getPlayingSongLabel() {
        if (this.playingSongPath.isBlank()) {
            return "-";
        }
        String prefix = this.playbackState.isPaused() || this.autoPaused ? "|| " : this.playbackState.isPlaying() ? "> " : "[] ";
        return prefix + trimText(StageBoxMusicLibrary.getSongDisplayName(this.playingSongPath), 12);
    }

    private int getPlayingTextColor() {
        return this.playbackState.isPaused() || this.autoPaused ? 0xFFD966 : this.playbackState.isPlaying() ? 0x59FF8F : 0xBBBBBB;
    }

    private String getPlaybackStateTranslationKey() {
        return switch (this.playbackState) {
            case PLAYING -> "gui.stagebox.playback_playing";
            case PAUSED -> "gui.stagebox.playback_paused";
            case STOPPED -> "gui.stagebox.playback_stopped";
        };
    }

    private int getPlaybackStateColor() {
        return switch (this.playbackState) {
            case PLAYING -> 0xFF62FF9A;
            case PAUSED -> 0xFFD966;
            case STOPPED -> 0xFF9DADBF;
        };
    }

    private int resolveDurationTicks(int syncedDurationTicks, String songPath) {
        if (syncedDurationTicks > 0) {
            return syncedDurationTicks;
        }
        return StageBoxOggAudioCache.getDurationTicks(songPath);
    }

    private int clampPlaybackTicks(int playbackTicks) {
        if (this.durationTicks > 0) {
            return Mth.clamp(playbackTicks, 0, Math.max(0, this.durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    private static String trimText(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, Math.max(0, maxLength - 3)) + "..." : text;
    }

    private Component fitComponentToWidth(Component component, int maxWidth) {
        if (this.font.width(component) <= maxWidth) {
            return component;
        }
        String ellipsis = "...";
        int prefixWidth = Math.max(0, maxWidth - this.font.width(ellipsis));
        return Component.literal(this.font.plainSubstrByWidth(component.getString(), prefixWidth) + ellipsis);
    }

    private static int nextStageLightColor(int currentColor) {
        int normalizedColor = currentColor == 0x1000000
                || currentColor == 0x1000001
                ? currentColor
                : currentColor & 0xFFFFFF;
        for (int i = 0; i < STAGE_LIGHT_COLORS.length; i++) {
            if (STAGE_LIGHT_COLORS[i] == normalizedColor) {
                return STAGE_LIGHT_COLORS[(i + 1) % STAGE_LIGHT_COLORS.length];
            }
        }
        return STAGE_LIGHT_COLORS[0];
    }

    private static int nextLedTextColor(int currentColor) {
        int normalizedColor = currentColor == 0x1000000 ? currentColor : currentColor & 0xFFFFFF;
        for (int i = 0; i < LED_TEXT_COLORS.length; i++) {
            if (LED_TEXT_COLORS[i] == normalizedColor) {
                return LED_TEXT_COLORS[(i + 1) % LED_TEXT_COLORS.length];
            }
        }
        return LED_TEXT_COLORS[0];
    }

    private static int nextTrackingSpotlightColor(int currentColor) {
        int normalized = currentColor & 0xFFFFFF;
        for (int i = 0; i < TRACKING_SPOTLIGHT_COLORS.length; i++) {
            if (TRACKING_SPOTLIGHT_COLORS[i] == normalized) {
                return TRACKING_SPOTLIGHT_COLORS[(i + 1) % TRACKING_SPOTLIGHT_COLORS.length];
            }
        }
        return TRACKING_SPOTLIGHT_COLORS[0];
    }

    private static Component getTrackingSpotlightColorName(int colorRgb) {
        return switch (colorRgb & 0xFFFFFF) {
            case 0xFFFFFF -> Component.translatable("gui.stagebox.tracking_spotlight_color_white");
            case 0xFF4141 -> Component.translatable("gui.stagebox.tracking_spotlight_color_red");
            case 0xFF9A32 -> Component.translatable("gui.stagebox.tracking_spotlight_color_orange");
            case 0xFFD966 -> Component.translatable("gui.stagebox.tracking_spotlight_color_yellow");
            case 0x62FF9A -> Component.translatable("gui.stagebox.tracking_spotlight_color_green");
            case 0x32F6FF -> Component.translatable("gui.stagebox.tracking_spotlight_color_cyan");
            case 0x42D9FF -> Component.translatable("gui.stagebox.tracking_spotlight_color_blue");
            case 0xB077FF -> Component.translatable("gui.stagebox.tracking_spotlight_color_purple");
            case 0xFF4FA3 -> Component.translatable("gui.stagebox.tracking_spotlight_color_pink");
            default -> Component.literal("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
        };
    }

    private static Component getLedTextColorName(int colorRgb) {
        if (colorRgb == 0x1000000) {
            return Component.translatable("gui.stagebox.led_color_rainbow");
        }
        return switch (colorRgb & 0xFFFFFF) {
            case 0xFFFFFF -> Component.translatable("gui.stagebox.led_color_white");
            case 0xFF4141 -> Component.translatable("gui.stagebox.led_color_red");
            case 0xFFD966 -> Component.translatable("gui.stagebox.led_color_yellow");
            case 0x62FF9A -> Component.translatable("gui.stagebox.led_color_green");
            case 0x42D9FF -> Component.translatable("gui.stagebox.led_color_blue");
            case 0xB077FF -> Component.translatable("gui.stagebox.led_color_purple");
            case 0x32F6FF -> Component.translatable("gui.stagebox.led_color_cyan");
            default -> Component.literal("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0xFFFFFF));
        };
    }
}
