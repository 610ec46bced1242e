package com.example.stagebox.client.screen;

import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.SpeakerLedScreenControlPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket.LedScreenSnapshot;
import com.example.stagebox.network.SpeakerLedScreenListRequestPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLightControlPacket;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxMusicLibrary.MusicSong;
import com.example.stagebox.speaker.StageBoxPlaybackState;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {

	private enum ScreenTab {
		MUSIC(),
		DEVICES()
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

	private final List<AbstractWidget> musicWidgets = new ArrayList<>();
	private final List<AbstractWidget> deviceSidebarWidgets = new ArrayList<>();
	private final List<AbstractWidget> lightWidgets = new ArrayList<>();
	private final List<AbstractWidget> ledWidgets = new ArrayList<>();
	private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
	private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
	private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
	private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
	private final List<AbstractWidget> djControllerWidgets = new ArrayList<>();

	private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
	private List<MusicSong> visibleSongs = List.of();

	private EditBox searchBox;
	private EditBox ledTextBox;
	private String browsePlaylistName = "";
	private String selectedSongPath = "";
	private String playingPlaylistName = "";
	private String playingSongPath = "";
	private List<LedScreenSnapshot> ledScreens = List.of();

	private int playlistScroll;
	private int songScroll;
	private int deviceTypeScroll;
	private int ledScreenScroll;
	private int ledScreenRows;
	private int selectedLedScreenIndex = -1;
	private int ledColorRgb = 0xFFFFFF;
	private int ledMode = 2;
	private int ledSpeedPercent = 45;
	private int ledBrightnessPercent = 100;
	private int ledTextScalePercent = 100;
	private boolean ledScreenOn = true;
	private boolean ledSyncWithSpeaker = false;
	private int pixelListRefreshTicks;
	private int trackingSpotlightListRefreshTicks;
	private int smokeMachineListRefreshTicks;
	private int sparkFountainListRefreshTicks;
	private int djControllerListRefreshTicks;

	private int volumePercent = 100;
	private int displayPlaybackTicks;
	private int durationTicks;
	private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
	private ScreenTab selectedTab = ScreenTab.MUSIC;
	private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;

	private void updateLightGroup(
			boolean visible,
			boolean connected,
			boolean enabled,
			boolean syncEnabled,
			int speedPercent,
			int effectColor,
			int effectId,
			int brightnessPercent,
			int angle,
			int radius,
			StageLightType lightType,
			Button powerButton,
			Button syncButton,
			Button colorButton,
			Button effectButton,
			StageLightSpeedSlider speedSlider,
			StageLightBrightnessSlider brightnessSlider,
			StageLightBeamSizeSlider angleSlider,
			StageLightBeamRangeSlider radiusSlider
	) {
		if (powerButton != null) {
			powerButton.visible = visible;
			powerButton.active = visible && connected && !syncEnabled;
			powerButton.setMessage(Component.translatable(enabled ? "gui.stagebox.light_power_on" : "gui.stagebox.light_power_off"));
		}
		if (syncButton != null) {
			syncButton.visible = visible;
			syncButton.active = visible && connected;
			syncButton.setMessage(Component.translatable(syncEnabled ? "gui.stagebox.light_sync_on" : "gui.stagebox.light_sync_off"));
		}
		if (colorButton != null) {
			colorButton.visible = visible;
			colorButton.active = visible && connected;
			colorButton.setMessage(Component.translatable("gui.stagebox.light_color", getStageLightColorName(effectColor)));
		}
		if (effectButton != null) {
			effectButton.visible = visible;
			effectButton.active = visible && connected;
			effectButton.setMessage(Component.translatable("gui.stagebox.light_effect", getStageLightEffectName(lightType, effectId)));
		}
		if (speedSlider != null) {
			speedSlider.visible = visible;
			speedSlider.active = visible && connected;
			if (!speedSlider.isFocused()) {
				speedSlider.setSpeedPercent(speedPercent);
			}
		}
		if (brightnessSlider != null) {
			brightnessSlider.visible = visible;
			brightnessSlider.active = visible && connected;
			if (!brightnessSlider.isFocused()) {
				brightnessSlider.setBrightnessPercent(brightnessPercent);
			}
		}
		if (angleSlider != null) {
			angleSlider.visible = visible;
			angleSlider.active = visible && connected;
			if (!angleSlider.isFocused()) {
				angleSlider.setBeamSizePercent(angle);
			}
		}
		if (radiusSlider != null) {
			radiusSlider.visible = visible;
			radiusSlider.active = visible && connected;
			if (!radiusSlider.isFocused()) {
				radiusSlider.setBeamRangeBlocks(radius);
			}
		}
	}
	private void selectVisibleDeviceType(int visibleIndex) {
		int actualIndex = this.deviceTypeScroll + visibleIndex;
		DeviceType[] values = DeviceType.values();
		if (actualIndex < 0 || actualIndex >= values.length) {
			return;
		}

		selectDeviceType(values[actualIndex]);
	}

	private void selectDeviceType(DeviceType deviceType) {
		if (this.selectedDeviceType == deviceType) {
			return;
		}

		clearPageFocus();
		this.selectedDeviceType = deviceType;
		if (deviceType == DeviceType.PIXEL_LIGHT) {
			this.pixelListRefreshTicks = 0;
			this.requestPixelLightList();
		} else if (deviceType == DeviceType.TRACKING_SPOTLIGHT) {
			this.trackingSpotlightListRefreshTicks = 0;
			this.requestTrackingSpotlightList();
		} else if (deviceType == DeviceType.SMOKE_MACHINE) {
			this.smokeMachineListRefreshTicks = 0;
			this.requestSmokeMachineList();
		} else if (deviceType == DeviceType.SPARK_FOUNTAIN) {
			this.sparkFountainListRefreshTicks = 0;
			this.requestSparkFountainList();
		} else if (deviceType == DeviceType.DJ_CONTROLLER) {
			this.djControllerListRefreshTicks = 0;
			this.requestDjControllerList();
		}
		rebuildPageWidgets();
		updateButtonState();
	}

	private void clearPageFocus() {
		if (this.searchBox != null) {
			this.searchBox.setFocused(false);
		}
		if (this.ledTextBox != null) {
			this.ledTextBox.setFocused(false);
		}
		this.setFocused(null);
	}

	private static void setWidgetGroupVisible(List<AbstractWidget> widgets, boolean visible) {
		for (AbstractWidget widget : widgets) {
			widget.visible = visible;
			widget.active = visible;
		}
	}

	private void rebuildPageWidgets() {
		clearPageWidgets();
		if (this.selectedTab == ScreenTab.MUSIC) {
			mountWidgetGroup(this.musicWidgets);
			return;
		}

		mountWidgetGroup(this.deviceSidebarWidgets);
		if (this.selectedDeviceType == DeviceType.STAGE_LIGHTS) {
			mountWidgetGroup(this.lightWidgets);
		} else if (this.selectedDeviceType == DeviceType.LED_SCREEN) {
			mountWidgetGroup(this.ledWidgets);
		} else if (this.selectedDeviceType == DeviceType.PIXEL_LIGHT) {
			mountWidgetGroup(this.pixelWidgets);
		} else if (this.selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
			mountWidgetGroup(this.trackingSpotlightWidgets);
		} else if (this.selectedDeviceType == DeviceType.SMOKE_MACHINE) {
			mountWidgetGroup(this.smokeMachineWidgets);
		} else if (this.selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
			mountWidgetGroup(this.sparkFountainWidgets);
		} else {
			mountWidgetGroup(this.djControllerWidgets);
		}
	}

	private void clearPageWidgets() {
		removeWidgetGroup(this.musicWidgets);
		removeWidgetGroup(this.deviceSidebarWidgets);
		removeWidgetGroup(this.lightWidgets);
		removeWidgetGroup(this.ledWidgets);
		removeWidgetGroup(this.pixelWidgets);
		removeWidgetGroup(this.trackingSpotlightWidgets);
		removeWidgetGroup(this.smokeMachineWidgets);
		removeWidgetGroup(this.sparkFountainWidgets);
		removeWidgetGroup(this.djControllerWidgets);
	}

	private void removeWidgetGroup(List<AbstractWidget> widgets) {
		for (AbstractWidget widget : widgets) {
			this.removeWidget(widget);
		}
	}

	private void mountWidgetGroup(List<AbstractWidget> widgets) {
		for (AbstractWidget widget : widgets) {
			this.addRenderableWidget(widget);
		}
	}

	private static int calculateVisibleRows(int top, int bottom) {
		return Math.max(1, (Math.max(0, bottom - top) + 2) / 20);
	}

	private void selectVisiblePlaylist(int visibleIndex) {
		int actualIndex = this.playlistScroll + visibleIndex;
		if (actualIndex < 0 || actualIndex >= this.visiblePlaylists.size()) {
			return;
		}

		this.browsePlaylistName = this.visiblePlaylists.get(actualIndex).name();
		this.songScroll = 0;
		this.rebuildSongList();
		this.updateButtonState();
	}

	private void selectVisibleSong(int visibleIndex) {
		int actualIndex = this.songScroll + visibleIndex;
		if (actualIndex < 0 || actualIndex >= this.visibleSongs.size()) {
			return;
		}

		MusicSong song = this.visibleSongs.get(actualIndex);
		if (this.playbackState.isPlaying()) {
			playSong(song);
			return;
		}

		applyLocalSongSelection(song);
		sendSpeakerAction(SpeakerActionPacket.Action.SELECT, song, this.volumePercent);
	}

	private void playSelectedSong() {
		MusicSong song = getSelectedSong();
		if (song == null && !this.visibleSongs.isEmpty()) {
			song = this.visibleSongs.get(0);
		}

		playSong(song);
	}

	private void playNextSong() {
		if (this.visibleSongs.isEmpty()) {
			return;
		}

		String anchor = !this.playingSongPath.isBlank() ? this.playingSongPath : this.selectedSongPath;
		int currentIndex = findSongIndex(this.visibleSongs, anchor);
		int nextIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % this.visibleSongs.size();
		playSong(this.visibleSongs.get(nextIndex));
	}

	private void playPreviousSong() {
		if (this.visibleSongs.isEmpty()) {
			return;
		}

		String anchor = !this.playingSongPath.isBlank() ? this.playingSongPath : this.selectedSongPath;
		int currentIndex = findSongIndex(this.visibleSongs, anchor);
		int previousIndex = currentIndex < 0 ? 0 : (currentIndex - 1 + this.visibleSongs.size()) % this.visibleSongs.size();
		playSong(this.visibleSongs.get(previousIndex));
	}

	private void togglePauseResume() {
		if (!this.menu.hasConnectedSpeaker()) {
			return;
		}

		if (this.playbackState.isPlaying()) {
			StageBoxNetwork.sendToServer(new SpeakerActionPacket(
					this.menu.getBlockPos(),
					SpeakerActionPacket.Action.PAUSE,
					"",
					"",
					this.volumePercent,
					this.displayPlaybackTicks,
					this.durationTicks
			));
			return;
		}

		if (this.playbackState.isPaused()) {
			StageBoxNetwork.sendToServer(new SpeakerActionPacket(
					this.menu.getBlockPos(),
					SpeakerActionPacket.Action.RESUME,
					"",
					"",
					this.volumePercent,
					this.displayPlaybackTicks,
					this.durationTicks
			));
		}
	}

	private void playSong(MusicSong song) {
		if (song == null) {
			return;
		}
		if (!this.menu.hasConnectedSpeaker()) {
			return;
		}

		this.browsePlaylistName = song.playlistName();
		this.rebuildSongList();
		applyLocalSongSelection(song);
		sendSpeakerAction(SpeakerActionPacket.Action.PLAY, song, this.volumePercent, 0, this.resolveDurationTicks(0, song.relativePath()));
	}

	private void stopPlaying() {
		if (!this.menu.hasConnectedSpeaker()) {
			return;
		}

		StageBoxNetwork.sendToServer(new SpeakerActionPacket(
				this.menu.getBlockPos(),
				SpeakerActionPacket.Action.STOP,
				"",
				"",
				this.volumePercent,
				0,
				this.durationTicks
		));
	}

	private void sendVolumeUpdate(int volumePercent) {
		if (!this.menu.hasConnectedSpeaker()) {
			return;
		}

		this.volumePercent = Mth.clamp(volumePercent, 0, 100);
		StageBoxNetwork.sendToServer(new SpeakerActionPacket(
				this.menu.getBlockPos(),
				SpeakerActionPacket.Action.VOLUME,
				"",
				"",
				this.volumePercent,
				this.displayPlaybackTicks,
				this.durationTicks
		));
	}

	private void sendSeekUpdate(int playbackTicks) {
		if (this.playingSongPath.isBlank()) {
			return;
		}
		if (!this.menu.hasConnectedSpeaker()) {
			return;
		}

		this.displayPlaybackTicks = clampPlaybackTicks(playbackTicks);
		StageBoxNetwork.sendToServer(new SpeakerActionPacket(
				this.menu.getBlockPos(),
				SpeakerActionPacket.Action.SEEK,
				this.playingPlaylistName,
				this.playingSongPath,
				this.volumePercent,
				this.displayPlaybackTicks,
				this.durationTicks
		));
	}

	private void sendSpeakerAction(SpeakerActionPacket.Action action, MusicSong song, int volumePercent) {
		this.sendSpeakerAction(action, song, volumePercent, 0, this.resolveDurationTicks(0, song.relativePath()));
	}

	private void sendSpeakerAction(SpeakerActionPacket.Action action, MusicSong song, int volumePercent, int playbackTicks, int durationTicks) {
		if (!this.menu.hasConnectedSpeaker()) {
			return;
		}

		StageBoxNetwork.sendToServer(new SpeakerActionPacket(
				this.menu.getBlockPos(),
				action,
				song.playlistName(),
				song.relativePath(),
				volumePercent,
				playbackTicks,
				durationTicks
		));
	}

	private void sendLightControl(StageLightType lightType, StageLightControlPacket.Action action, int value) {
		boolean hasConnectedLight = lightType == StageLightType.LASER
				? this.menu.hasLaserLights()
				: this.menu.hasDiscoBallLights();
		if (!this.isLightTabVisible() || !hasConnectedLight) {
			return;
		}

		StageBoxNetwork.sendToServer(new StageLightControlPacket(this.menu.getBlockPos(), lightType, action, value));
	}

	public void handleLedScreenList(BlockPos speakerPos, List<SpeakerLedScreenListPacket.LedScreenSnapshot> screens) {
		if (!this.menu.getBlockPos().equals(speakerPos)) {
			return;
		}

		BlockPos previousSelectedRoot = this.getSelectedLedScreenRoot();
		this.ledScreens = List.copyOf(screens);
		this.selectedLedScreenIndex = this.resolveSelectedLedScreenIndex(previousSelectedRoot);
		this.ledScreenScroll = Mth.clamp(this.ledScreenScroll, 0, Math.max(0, this.ledScreens.size() - this.ledScreenRows));
		this.syncLedEditorFromSelected();
		this.updateButtonState();
	}

	private void requestLedScreenList() {
		StageBoxNetwork.sendToServer(new SpeakerLedScreenListRequestPacket(this.menu.getBlockPos()));
	}

	private void selectVisibleLedScreen(int visibleIndex) {
		int actualIndex = this.ledScreenScroll + visibleIndex;
		if (actualIndex < 0 || actualIndex >= this.ledScreens.size()) {
			return;
		}

		this.selectedLedScreenIndex = actualIndex;
		this.syncLedEditorFromSelected();
		this.updateButtonState();
	}

	private void syncLedEditorFromSelected() {
		LedScreenSnapshot screen = this.getSelectedLedScreen();
		if (screen == null) {
			this.ledSyncWithSpeaker = false;
			if (this.ledTextBox != null) {
				this.ledTextBox.setValue("");
			}
			return;
		}

		this.ledColorRgb = screen.colorRgb();
		this.ledMode = screen.mode();
		this.ledSpeedPercent = screen.speedPercent();
		this.ledBrightnessPercent = screen.brightnessPercent();
		this.ledTextScalePercent = screen.textScalePercent();
		this.ledScreenOn = screen.screenOn();
		this.ledSyncWithSpeaker = screen.syncWithSpeaker();
		if (this.ledTextBox != null) {
			this.ledTextBox.setValue(screen.text());
		}
		this.updateLedEditorMessages();
	}

	private void sendLedScreenControl() {
		if (!this.isLedScreensTabVisible()) {
			return;
		}

		LedScreenSnapshot screen = this.getSelectedLedScreen();
		if (screen == null) {
			return;
		}

		String text = this.ledTextBox == null ? "" : this.ledTextBox.getValue();
		StageBoxNetwork.sendToServer(new SpeakerLedScreenControlPacket(
				this.menu.getBlockPos(),
				screen.rootPos(),
				text,
				this.ledColorRgb,
				this.ledMode,
				this.ledSpeedPercent,
				this.ledBrightnessPercent,
				this.ledTextScalePercent,
				this.ledScreenOn,
				this.ledSyncWithSpeaker
		));
	}

	private void toggleSelectedLedScreenPower() {
		if (!this.isLedScreensTabVisible() || this.getSelectedLedScreen() == null) {
			return;
		}
		if (this.ledSyncWithSpeaker) {
			return;
		}

		this.ledScreenOn = !this.ledScreenOn;
		this.updateLedEditorMessages();
	}

	private void toggleSelectedLedScreenSync() {
		if (!this.isLedScreensTabVisible() || this.getSelectedLedScreen() == null) {
			return;
		}

		this.ledSyncWithSpeaker = !this.ledSyncWithSpeaker;
		this.updateLedEditorMessages();
	}

	private LedScreenSnapshot getSelectedLedScreen() {
		if (this.selectedLedScreenIndex < 0 || this.selectedLedScreenIndex >= this.ledScreens.size()) {
			return null;
		}
		return this.ledScreens.get(this.selectedLedScreenIndex);
	}

	private BlockPos getSelectedLedScreenRoot() {
		LedScreenSnapshot screen = this.getSelectedLedScreen();
		return screen == null ? null : screen.rootPos();
	}

	private int resolveSelectedLedScreenIndex(BlockPos previousSelectedRoot) {
		if (this.ledScreens.isEmpty()) {
			return -1;
		}
		if (previousSelectedRoot != null) {
			for (int i = 0; i < this.ledScreens.size(); i++) {
				if (this.ledScreens.get(i).rootPos().equals(previousSelectedRoot)) {
					return i;
				}
			}
		}
		return Mth.clamp(this.selectedLedScreenIndex, 0, this.ledScreens.size() - 1);
	}

}
