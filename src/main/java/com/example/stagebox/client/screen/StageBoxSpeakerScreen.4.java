package com.example.stagebox.client.screen;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<Button> playlistButtons = new ArrayList<>();
    private final List<Button> songButtons = new ArrayList<>();
    private final List<AbstractWidget> musicWidgets = new ArrayList<>();
    private final List<AbstractWidget> deviceSidebarWidgets = new ArrayList<>();
    private final List<AbstractWidget> lightWidgets = new ArrayList<>();
    private final List<AbstractWidget> ledWidgets = new ArrayList<>();
    private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
    private final List<AbstractWidget> djControllerWidgets = new ArrayList<>();
    private final RandomSource random = RandomSource.create();

    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
    private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();
    private EditBox searchBox;
    private Button playButton;
    private Button pauseResumeButton;
    private Button stopButton;
    private Button nextButton;
    private Button previousButton;
    private Button sortAzButton;
    private Button shuffleButton;
    private Button musicTabButton;
    private Button devicesTabButton;
    private VolumeSlider volumeSlider;
    private ProgressSlider progressSlider;
    private String browsePlaylistName = "";
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    private int playlistScroll;
    private int songScroll;
    private int playlistRows;
    private int songRows;
    private int volumePercent = 100;
    private int displayPlaybackTicks;
    private int durationTicks;
    private int lastSyncedPlaybackTicks = -1;
    private int lastSyncedPlaybackRevision = Integer.MIN_VALUE;
    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    private boolean autoPaused;
    private boolean shuffleSongs;
    private ScreenTab selectedTab = ScreenTab.MUSIC;
    private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;
    private enum ScreenTab {
        MUSIC, DEVICES
    }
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

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (selectedTab == ScreenTab.DEVICES) {
            if (isInside(mouseX, mouseY, leftPos + 8, topPos + 32, 112, 184)) {
                scrollDeviceTypes(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.LED_SCREEN
                    && isInside(mouseX, mouseY, leftPos + 124, topPos + 32, 108, 184)) {
                scrollLedScreens(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.PIXEL_LIGHT
                    && isInside(mouseX, mouseY, leftPos + 124, topPos + 32, 108, 184)) {
                scrollPixelGroups(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT
                    && isInside(mouseX, mouseY, leftPos + 124, topPos + 32, 108, 184)) {
                scrollTrackingSpotlights(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.SMOKE_MACHINE
                    && isInside(mouseX, mouseY, leftPos + 124, topPos + 32, 108, 184)) {
                scrollSmokeMachines(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN
                    && isInside(mouseX, mouseY, leftPos + 124, topPos + 32, 108, 184)) {
                scrollSparkFountains(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.DJ_CONTROLLER
                    && isInside(mouseX, mouseY, leftPos + 124, topPos + 32, 108, 184)) {
                scrollDjControllers(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (isInside(mouseX, mouseY, leftPos + 8, topPos + 32, 122, 184)) {
            scrollPlaylists(verticalAmount > 0 ? -1 : 1);
            return true;
        }

        if (isInside(mouseX, mouseY, leftPos + 132, topPos + 32, 174, 184)) {
            scrollSongs(verticalAmount > 0 ? -1 : 1);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void reloadLibrary() {
        musicLibrary = StageBoxMusicLibrary.scanLibrary();
    }

    private void syncStateFromBlockEntity() {
        volumePercent = menu.getVolumePercent();
        playbackState = menu.getPlaybackState();
        if (volumeSlider != null && !volumeSlider.isFocused()) {
            volumeSlider.setVolumePercent(volumePercent);
        }
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        if (!(minecraft.level.getBlockEntity(menu.getBlockPos()) instanceof StageBoxSpeakerBlockEntity blockEntity)) {
            return;
        }
        selectedPlaylistName = blockEntity.getSelectedPlaylistName();
        selectedSongPath = blockEntity.getSelectedSongPath();
        playingPlaylistName = blockEntity.getPlayingPlaylistName();
        playingSongPath = blockEntity.getPlayingSongPath();
        volumePercent = blockEntity.getVolumePercent();
        autoPaused = blockEntity.isAutoPaused();
        durationTicks = resolveDurationTicks(blockEntity.getPlayingDurationTicks(), playingSongPath);
        int syncedPlaybackTicks = blockEntity.getPlaybackTicks();
        int syncedRevision = blockEntity.getPlaybackRevision();
        // Only take the server position when it actually changed, so local ticking is not reset every frame.
        if (syncedRevision != lastSyncedPlaybackRevision || syncedPlaybackTicks != lastSyncedPlaybackTicks) {
            displayPlaybackTicks = clampPlaybackTicks(syncedPlaybackTicks);
            lastSyncedPlaybackTicks = syncedPlaybackTicks;
            lastSyncedPlaybackRevision = syncedRevision;
        }
        if (volumeSlider != null && !volumeSlider.isFocused()) {
            volumeSlider.setVolumePercent(volumePercent);
        }
        if (progressSlider != null && !progressSlider.isSeeking()) {
            progressSlider.setProgressTicks(displayPlaybackTicks, durationTicks);
        }
    }

    private void tickDisplayProgress() {
        if (!playbackState.isPlaying() || autoPaused || durationTicks <= 0) {
            return;
        }
        if (progressSlider != null && progressSlider.isSeeking()) {
            return;
        }
        displayPlaybackTicks = clampPlaybackTicks(displayPlaybackTicks + 1);
        if (progressSlider != null) {
            progressSlider.setProgressTicks(displayPlaybackTicks, durationTicks);
        }
    }

    private void ensureBrowsePlaylist() {
        if (!browsePlaylistName.isBlank() && musicLibrary.findPlaylist(browsePlaylistName) != null) {
            return;
        }
        if (!selectedPlaylistName.isBlank() && musicLibrary.findPlaylist(selectedPlaylistName) != null) {
            browsePlaylistName = selectedPlaylistName;
            return;
        }
        browsePlaylistName = musicLibrary.playlists().isEmpty() ? "" : musicLibrary.playlists().get(0).name();
    }

    private void rebuildSongList() {
        ensureBrowsePlaylist();
        rebuildPlaylistList();
        List<StageBoxMusicLibrary.MusicSong> filteredSongs = new ArrayList<>();
        String search = getSearchFilter();
        for (StageBoxMusicLibrary.MusicSong song : musicLibrary.songsForPlaylist(browsePlaylistName)) {
            if (matchesSearch(song, search)) {
                filteredSongs.add(song);
            }
        }
        filteredSongs.sort(Comparator.comparing(song -> song.displayName().toLowerCase(Locale.ROOT)));
        if (shuffleSongs) {
            for (int index = filteredSongs.size() - 1; index > 0; index--) {
                int swapIndex = random.nextInt(index + 1);
                StageBoxMusicLibrary.MusicSong current = filteredSongs.get(index);
                filteredSongs.set(index, filteredSongs.get(swapIndex));
                filteredSongs.set(swapIndex, current);
            }
        }
        visibleSongs = List.copyOf(filteredSongs);
        songScroll = Mth.clamp(songScroll, 0, Math.max(0, visibleSongs.size() - songRows));
    }

    private void rebuildPlaylistList() {
        String search = getSearchFilter();
        List<StageBoxMusicLibrary.MusicPlaylist> filteredPlaylists = new ArrayList<>();
        for (StageBoxMusicLibrary.MusicPlaylist playlist : musicLibrary.playlists()) {
            if (matchesSearch(playlist, search)) {
                filteredPlaylists.add(playlist);
            }
        }
        visiblePlaylists = List.copyOf(filteredPlaylists);
        playlistScroll = Mth.clamp(playlistScroll, 0, Math.max(0, visiblePlaylists.size() - playlistRows));
    }

    private String getSearchFilter() {
        return searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
    }

    private static boolean matchesSearch(StageBoxMusicLibrary.MusicPlaylist playlist, String search) {
        if (search.isEmpty() || containsSearchText(playlist.name(), search)) {
            return true;
        }

        for (StageBoxMusicLibrary.MusicSong song : playlist.songs()) {
            if (matchesSearch(song, search)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSearch(StageBoxMusicLibrary.MusicSong song, String search) {
        return search.isEmpty()
                || containsSearchText(song.displayName(), search)
                || containsSearchText(song.playlistName(), search)
                || containsSearchText(song.relativePath(), search);
    }

    private static boolean containsSearchText(String text, String search) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(search);
    }

    private void updateButtonState() {
        updateTabVisibility();
        boolean musicTabActive = selectedTab == ScreenTab.MUSIC;
        playlistScroll = Mth.clamp(playlistScroll, 0, Math.max(0, visiblePlaylists.size() - playlistRows));
        songScroll = Mth.clamp(songScroll, 0, Math.max(0, visibleSongs.size() - songRows));
        for (int index = 0; index < playlistButtons.size(); index++) {
            int playlistIndex = playlistScroll + index;
            Button button = playlistButtons.get(index);
            if (!musicTabActive || playlistIndex >= visiblePlaylists.size()) {
                button.visible = false;
                button.active = false;
                setButtonSelected(button, false);
                button.setMessage(Component.empty());
                continue;
            }
            StageBoxMusicLibrary.MusicPlaylist playlist = visiblePlaylists.get(playlistIndex);
            boolean selected = playlist.name().equalsIgnoreCase(browsePlaylistName);
            button.visible = true;
            button.active = !selected;
            setButtonSelected(button, selected);
            button.setMessage(Component.literal((selected ? "> " : "  ") + trimText(playlist.name(), 12)));
        }
        for (int index = 0; index < songButtons.size(); index++) {
            int songIndex = songScroll + index;
            Button button = songButtons.get(index);
            if (!musicTabActive || songIndex >= visibleSongs.size()) {
                button.visible = false;
                button.active = false;
                setButtonSelected(button, false);
                button.setMessage(Component.empty());
                continue;
            }
            StageBoxMusicLibrary.MusicSong song = visibleSongs.get(songIndex);
            boolean selected = song.relativePath().equalsIgnoreCase(selectedSongPath);
            button.visible = true;
            button.active = !selected;
            setButtonSelected(button, selected);
            button.setMessage(Component.literal((selected ? "> " : "  ") + trimText(song.displayName(), 20)));
        }
        boolean librarySongs = musicLibrary.hasSongs();
        boolean visibleSongsAvailable = !visibleSongs.isEmpty();
        boolean selectedSongAvailable = !selectedSongPath.isBlank();
        boolean connected = menu.hasConnectedSpeaker();
        if (playButton != null) {
            playButton.setMessage(Component.translatable("gui.stagebox.play"));
            playButton.active = musicTabActive && connected && librarySongs && (selectedSongAvailable || visibleSongsAvailable);
        }
        if (pauseResumeButton != null) {
            pauseResumeButton.setMessage(Component.translatable(playbackState.isPaused() ? "gui.stagebox.resume" : "gui.stagebox.pause"));
            pauseResumeButton.active = musicTabActive && connected && (playbackState.isPlaying() || playbackState.isPaused());
        }
        if (stopButton != null) {
            stopButton.active = musicTabActive && connected && !playbackState.isStopped();
        }
        if (nextButton != null) {
            nextButton.active = musicTabActive && connected && visibleSongsAvailable;
        }
        if (previousButton != null) {
            previousButton.active = musicTabActive && connected && visibleSongsAvailable;
        }
        if (sortAzButton != null) {
            sortAzButton.active = musicTabActive && librarySongs;
        }
        if (shuffleButton != null) {
            shuffleButton.active = musicTabActive && connected && librarySongs;
        }
        if (volumeSlider != null) {
            volumeSlider.active = musicTabActive && connected;
        }
        if (progressSlider != null) {
            progressSlider.active = musicTabActive && connected && !playbackState.isStopped() && !playingSongPath.isBlank();
        }
        updateDeviceTypeButtonState();
        updateLightButtonState();
        updateLedScreenButtonState();
        updatePixelLightButtonState();
        updateTrackingSpotlightButtonState();
        updateSmokeMachineButtonState();
        updateSparkFountainButtonState();
        updateDjControllerButtonState();
        // Without a connected speaker every visible control is disabled.
        if (!menu.hasConnectedSpeaker()) {
            setWidgetGroupsActive(false, musicWidgets, deviceSidebarWidgets, lightWidgets, ledWidgets, pixelWidgets,
                    trackingSpotlightWidgets, smokeMachineWidgets, sparkFountainWidgets, djControllerWidgets);
        }
    }

    @SafeVarargs
    private static void setWidgetGroupsActive(boolean active, List<AbstractWidget>... groups) {
        for (List<AbstractWidget> group : groups) {
            for (AbstractWidget widget : group) {
                if (widget.visible) {
                    widget.active = active;
                }
            }
        }
    }

    private void selectTab(ScreenTab tab) {
        if (selectedTab == tab) {
            return;
        }
        clearPageFocus();
        selectedTab = tab;
        rebuildPageWidgets();
        updateButtonState();
    }

    private boolean isLightTabVisible() {
        return selectedTab == ScreenTab.DEVICES && selectedDeviceType == DeviceType.STAGE_LIGHTS;
    }

    private boolean isLedScreensTabVisible() {
        return selectedTab == ScreenTab.DEVICES && selectedDeviceType == DeviceType.LED_SCREEN;
    }

    private boolean isPixelLightTabVisible() {
        return selectedTab == ScreenTab.DEVICES && selectedDeviceType == DeviceType.PIXEL_LIGHT;
    }

    private boolean isTrackingSpotlightTabVisible() {
        return selectedTab == ScreenTab.DEVICES && selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT;
    }

    private boolean isSmokeMachineTabVisible() {
        return selectedTab == ScreenTab.DEVICES && selectedDeviceType == DeviceType.SMOKE_MACHINE;
    }

    private boolean isSparkFountainTabVisible() {
        return selectedTab == ScreenTab.DEVICES && selectedDeviceType == DeviceType.SPARK_FOUNTAIN;
    }

    private boolean isDjControllerTabVisible() {
        return selectedTab == ScreenTab.DEVICES && selectedDeviceType == DeviceType.DJ_CONTROLLER;
    }

    private void updateTabVisibility() {
        boolean musicTabActive = selectedTab == ScreenTab.MUSIC;
        boolean deviceTabActive = selectedTab == ScreenTab.DEVICES;
        boolean lightTabActive = isLightTabVisible();
        boolean ledTabActive = isLedScreensTabVisible();
        boolean pixelTabActive = isPixelLightTabVisible();
        boolean trackingSpotlightTabActive = isTrackingSpotlightTabVisible();
        boolean smokeMachineTabActive = isSmokeMachineTabVisible();
        boolean sparkFountainTabActive = isSparkFountainTabVisible();
        boolean djTabActive = isDjControllerTabVisible();
        if (musicTabButton != null) {
            musicTabButton.visible = true;
            musicTabButton.active = !musicTabActive;
        }
        if (devicesTabButton != null) {
            devicesTabButton.visible = true;
            devicesTabButton.active = !deviceTabActive;
        }
        setWidgetGroupVisible(musicWidgets, musicTabActive);
        setWidgetGroupVisible(deviceSidebarWidgets, deviceTabActive);
        setWidgetGroupVisible(lightWidgets, lightTabActive);
        setWidgetGroupVisible(ledWidgets, ledTabActive);
        setWidgetGroupVisible(pixelWidgets, pixelTabActive);
        setWidgetGroupVisible(trackingSpotlightWidgets, trackingSpotlightTabActive);
        setWidgetGroupVisible(smokeMachineWidgets, smokeMachineTabActive);
        setWidgetGroupVisible(sparkFountainWidgets, sparkFountainTabActive);
        setWidgetGroupVisible(djControllerWidgets, djTabActive);
    }
}
