package com.example.stagebox.client.screen;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageLightControlPacket;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spotlight.TrackingSpotlightMode;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<Button> playlistButtons = new ArrayList<>();
    private final List<Button> songButtons = new ArrayList<>();
    private final List<Button> ledScreenButtons = new ArrayList<>();
    private final List<Button> pixelGroupButtons = new ArrayList<>();
    private final List<Button> trackingSpotlightButtons = new ArrayList<>();
    private final List<Button> smokeMachineButtons = new ArrayList<>();
    private final List<Button> sparkFountainButtons = new ArrayList<>();
    private final List<Button> djControllerButtons = new ArrayList<>();
    private final List<Button> deviceTypeButtons = new ArrayList<>();
    private final List<AbstractWidget> musicWidgets = new ArrayList<>();
    private final List<AbstractWidget> deviceSidebarWidgets = new ArrayList<>();
    private final List<AbstractWidget> lightWidgets = new ArrayList<>();
    private final List<AbstractWidget> ledWidgets = new ArrayList<>();
    private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
    private final List<AbstractWidget> djControllerWidgets = new ArrayList<>();
    private EditBox searchBox;
    private Button playButton;
    private Button pauseResumeButton;
    private Button stopButton;
    private Button nextButton;
    private Button previousButton;
    private Button shuffleButton;
    private Button musicTabButton;
    private Button devicesTabButton;
    private Button devicePrevButton;
    private Button deviceNextButton;
    private Button ledRefreshButton;
    private Button ledPrevPageButton;
    private Button ledNextPageButton;
    private Button ledPowerButton;
    private Button ledColorButton;
    private Button ledModeButton;
    private Button ledSyncButton;
    private Button ledApplyButton;
    private Button pixelRefreshButton;
    private Button pixelPrevPageButton;
    private Button pixelNextPageButton;
    private Button pixelPowerButton;
    private Button pixelApplyButton;
    private Button pixelSyncButton;
    private Button pixelModeButton;
    private Button pixelMainColorButton;
    private Button pixelSecondaryColorButton;
    private Button pixelDirectionButton;
    private Button trackingSpotlightRefreshButton;
    private Button trackingSpotlightPrevButton;
    private Button trackingSpotlightNextButton;
    private Button trackingSpotlightPowerButton;
    private Button trackingSpotlightApplyButton;
    private Button trackingSpotlightSyncButton;
    private Button trackingSpotlightModeButton;
    private Button trackingSpotlightTargetButton;
    private Button trackingSpotlightColorButton;
    private Button smokeMachineRefreshButton;
    private Button smokeMachinePrevButton;
    private Button smokeMachineNextButton;
    private Button smokeMachinePowerButton;
    private Button smokeMachineApplyButton;
    private Button smokeMachineSyncButton;
    private Button smokeMachineModeButton;
    private Button sparkFountainRefreshButton;
    private Button sparkFountainPrevButton;
    private Button sparkFountainNextButton;
    private Button sparkFountainPowerButton;
    private Button sparkFountainApplyButton;
    private Button sparkFountainSyncButton;
    private Button sparkFountainModeButton;
    private Button sparkFountainColorButton;
    private Button djControllerRefreshButton;
    private Button djControllerPrevButton;
    private Button djControllerNextButton;
    private Button laserPowerButton;
    private Button laserSyncButton;
    private Button laserColorButton;
    private Button laserEffectButton;
    private Button discoPowerButton;
    private Button discoSyncButton;
    private Button discoColorButton;
    private Button discoEffectButton;
    private Button discoSpreadButton;
    private VolumeSlider volumeSlider;
    private ProgressSlider progressSlider;
    private StageLightSpeedSlider laserSpeedSlider;
    private StageLightBrightnessSlider laserBrightnessSlider;
    private StageLightBeamSizeSlider laserBeamSizeSlider;
    private StageLightBeamRangeSlider laserBeamRangeSlider;
    private StageLightSpeedSlider discoSpeedSlider;
    private StageLightBrightnessSlider discoBrightnessSlider;
    private StageLightBeamSizeSlider discoBeamSizeSlider;
    private StageLightBeamRangeSlider discoBeamRangeSlider;
    private EditBox ledTextBox;
    private LedScreenSlider ledSpeedSlider;
    private LedScreenSlider ledBrightnessSlider;
    private LedScreenSlider ledTextScaleSlider;
    private PixelLightSlider pixelSpeedSlider;
    private PixelLightSlider pixelBrightnessSlider;
    private PixelLightSlider pixelTailSlider;
    private TrackingSpotlightSlider trackingSpotlightRangeSlider;
    private TrackingSpotlightSlider trackingSpotlightRotationSlider;
    private TrackingSpotlightSlider trackingSpotlightBrightnessSlider;
    private int songScroll;

    @Override
    protected void init() {
        // Keep the typed LED text across re-initialisation (e.g. window resize)
        String pendingLedText = ledTextBox == null ? null : ledTextBox.getValue();
        super.init();
        this.playlistButtons.clear();
        this.songButtons.clear();
        this.ledScreenButtons.clear();
        this.pixelGroupButtons.clear();
        this.trackingSpotlightButtons.clear();
        this.smokeMachineButtons.clear();
        this.sparkFountainButtons.clear();
        this.djControllerButtons.clear();
        this.deviceTypeButtons.clear();
        this.musicWidgets.clear();
        this.deviceSidebarWidgets.clear();
        this.lightWidgets.clear();
        this.ledWidgets.clear();
        this.pixelWidgets.clear();
        this.trackingSpotlightWidgets.clear();
        this.smokeMachineWidgets.clear();
        this.sparkFountainWidgets.clear();
        this.djControllerWidgets.clear();

        this.playlistRows = calculateVisibleRows(54, 198);
        this.songRows = calculateVisibleRows(68, 208);
        this.deviceTypeRows = calculateVisibleRows(58, 206);
        this.ledScreenRows = calculateVisibleRows(62, 192);
        this.pixelGroupRows = calculateVisibleRows(62, 192);
        this.trackingSpotlightRows = calculateVisibleRows(62, 192);
        this.smokeMachineRows = calculateVisibleRows(62, 192);
        this.sparkFountainRows = calculateVisibleRows(62, 192);
        this.djControllerRows = calculateVisibleRows(62, 192);
        reloadLibrary();
        syncStateFromBlockEntity();
        ensureBrowsePlaylist();

        int playlistX = leftPos + 12;
        int songsX = leftPos + 136;
        int controlsX = leftPos + 314;
        int playlistY = topPos + 54;
        int songsY = topPos + 68;
        int songListWidth = 150;
        int laserX = leftPos + 124 + 6;
        int discoX = leftPos + 124 + 153;
        int lightsY = topPos + 58;
        int lightControlWidth = 129;
        int lightToggleWidth = 62;
        int ledX = leftPos + 124 + 6;
        int ledY = topPos + 62;
        int ledListWidth = 96;
        int ledListButtonWidth = 76;
        int ledEditorX = leftPos + 124 + 120;
        int ledEditorWidth = 162;
        int pixelX = ledX;
        int pixelY = ledY;
        int pixelListWidth = ledListWidth;
        int pixelListButtonWidth = ledListButtonWidth;
        int pixelEditorX = ledEditorX;
        int pixelEditorWidth = ledEditorWidth;
        int spotlightX = ledX;
        int spotlightY = ledY;
        int spotlightListWidth = ledListWidth;
        int spotlightListButtonWidth = ledListButtonWidth;
        int spotlightEditorX = ledEditorX;
        int spotlightEditorWidth = ledEditorWidth;
        int smokeX = ledX;
        int smokeY = ledY;
        int smokeListWidth = ledListWidth;
        int smokeListButtonWidth = ledListButtonWidth;
        int smokeEditorX = ledEditorX;
        int sparkX = ledX;
        int sparkY = ledY;
        int sparkListWidth = ledListWidth;
        int sparkListButtonWidth = ledListButtonWidth;
        int sparkEditorX = ledEditorX;
        int sparkEditorWidth = ledEditorWidth;
        int djX = ledX;
        int djY = ledY;
        int djListWidth = ledListWidth;
        int djListButtonWidth = ledListButtonWidth;
        int navigationWidth = 268;
        int navigationX = leftPos + (imageWidth - navigationWidth) / 2;
        int navigationY = topPos + 220 + 3;

        this.musicTabButton = addStageBoxButton(
                Component.translatable("gui.stagebox.tab_music"),
                navigationX,
                navigationY,
                128,
                20,
                button -> selectTab(ScreenTab.MUSIC),
                ButtonStyle.TAB
        );
        this.devicesTabButton = addStageBoxButton(
                Component.translatable("gui.stagebox.tab_devices"),
                navigationX + 128 + 12,
                navigationY,
                128,
                20,
                button -> selectTab(ScreenTab.DEVICES),
                ButtonStyle.TAB
        );

        for (int i = 0; i < this.deviceTypeRows; i++) {
            int row = i;
            Button button = addDeviceSidebarStageBoxButton(Component.empty(), leftPos + 12,
                    topPos + 58 + i * 20, 88, 18, b -> selectVisibleDeviceType(row), ButtonStyle.LIST);
            this.deviceTypeButtons.add(button);
        }
        this.devicePrevButton = addDeviceSidebarStageBoxButton(Component.literal("^"), leftPos + 102,
                topPos + 58, 14, 18, b -> scrollDeviceTypes(-1), ButtonStyle.SMALL);
        this.deviceNextButton = addDeviceSidebarStageBoxButton(Component.literal("v"), leftPos + 102,
                topPos + 58 + 20, 14, 18, b -> scrollDeviceTypes(1), ButtonStyle.SMALL);

        this.searchBox = new EditBox(this.font, songsX, topPos + 46,
                songListWidth, 18, Component.translatable("gui.stagebox.search"));
        this.searchBox.setMaxLength(60);
        this.searchBox.setResponder(value -> {
            this.songScroll = 0;
            rebuildSongList();
            updateButtonState();
        });
        addMusicWidget(searchBox);

        for (int i = 0; i < this.playlistRows; i++) {
            int row = i;
            Button button = addMusicStageBoxButton(Component.empty(), playlistX, playlistY + i * 20,
                    96, 18, b -> selectVisiblePlaylist(row), ButtonStyle.LIST);
            this.playlistButtons.add(button);
        }
        for (int i = 0; i < this.songRows; i++) {
            int row = i;
            Button button = addMusicStageBoxButton(Component.empty(), songsX, songsY + i * 20,
                    songListWidth, 18, b -> selectVisibleSong(row), ButtonStyle.LIST);
            this.songButtons.add(button);
        }

        addMusicStageBoxButton(Component.literal("^"), playlistX + 98, playlistY,
                16, 18, b -> scrollPlaylists(-1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.literal("v"), playlistX + 98, playlistY + 20,
                16, 18, b -> scrollPlaylists(1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.literal("^"), songsX + songListWidth + 2, songsY,
                16, 18, b -> scrollSongs(-1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.literal("v"), songsX + songListWidth + 2,
                songsY + 20, 16, 18, b -> scrollSongs(1), ButtonStyle.SMALL);

        this.playButton = addMusicStageBoxButton(Component.translatable("gui.stagebox.play"), controlsX,
                topPos + 40, 92, 18, b -> playSelectedSong(), ButtonStyle.PRIMARY);
        this.pauseResumeButton = addMusicStageBoxButton(Component.translatable("gui.stagebox.pause"), controlsX,
                topPos + 60, 92, 18, b -> togglePauseResume(),
                ButtonStyle.SECONDARY);
        this.stopButton = addMusicStageBoxButton(Component.translatable("gui.stagebox.stop"), controlsX,
                topPos + 80, 92, 18, b -> stopPlaying(),
                ButtonStyle.DANGER);
        this.previousButton = addMusicStageBoxButton(Component.translatable("gui.stagebox.previous"), controlsX,
                topPos + 100, 92, 18, b -> playPreviousSong(),
                ButtonStyle.SECONDARY);
        this.nextButton = addMusicStageBoxButton(Component.translatable("gui.stagebox.next"), controlsX,
                topPos + 120, 92, 18, b -> playNextSong(),
                ButtonStyle.SECONDARY);
        this.shuffleButton = addMusicStageBoxButton(Component.translatable("gui.stagebox.sort_random"), controlsX,
                topPos + 140, 92, 18, b -> {
            this.shuffleSongs = true;
            rebuildSongList();
            updateButtonState();
        }, ButtonStyle.SECONDARY);
        this.volumeSlider = addMusicWidget(new VolumeSlider(controlsX,
                topPos + 162, 92, 18, volumePercent));
        this.progressSlider = addMusicWidget(new ProgressSlider(controlsX,
                topPos + 182, 92, 18));
        this.laserPowerButton = addLightStageBoxButton(Component.empty(), laserX,
                lightsY, lightToggleWidth, 18, b -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.ACTIVE, menu.isLaserActive() ? 0 : 1), ButtonStyle.PRIMARY);
        this.laserSyncButton = addLightStageBoxButton(Component.empty(), laserX + lightToggleWidth + 5,
                lightsY, lightToggleWidth, 18, b -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.SYNC, menu.isLaserSynced() ? 0 : 1), ButtonStyle.SECONDARY);
        this.laserSpeedSlider = addLightWidget(new StageLightSpeedSlider(StageLightType.LASER, laserX,
                lightsY + 20, lightControlWidth, 18));
        this.laserBrightnessSlider = addLightWidget(new StageLightBrightnessSlider(StageLightType.LASER, laserX,
                lightsY + 40, lightControlWidth, 18));
        this.laserBeamSizeSlider = addLightWidget(new StageLightBeamSizeSlider(StageLightType.LASER, laserX,
                lightsY + 60, lightControlWidth, 18));
        this.laserBeamRangeSlider = addLightWidget(new StageLightBeamRangeSlider(StageLightType.LASER, laserX,
                lightsY + 80, lightControlWidth, 18));
        this.laserColorButton = addLightStageBoxButton(Component.empty(), laserX,
                lightsY + 100, lightControlWidth, 18, b -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.COLOR, nextStageLightColor(menu.getLaserColorRgb())), ButtonStyle.SECONDARY);
        this.laserEffectButton = addLightStageBoxButton(Component.empty(), laserX,
                lightsY + 120, lightControlWidth, 18, b -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.EFFECT, nextEffectMode(menu.getLaserEffectMode())), ButtonStyle.SECONDARY);

        this.discoPowerButton = addLightStageBoxButton(Component.empty(), discoX,
                lightsY, lightToggleWidth, 18, b -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.ACTIVE, menu.isDiscoBallActive() ? 0 : 1), ButtonStyle.PRIMARY);
        this.discoSyncButton = addLightStageBoxButton(Component.empty(), discoX + lightToggleWidth + 5,
                lightsY, lightToggleWidth, 18, b -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.SYNC, menu.isDiscoBallSynced() ? 0 : 1), ButtonStyle.SECONDARY);
        this.discoSpeedSlider = addLightWidget(new StageLightSpeedSlider(StageLightType.DISCO_BALL, discoX,
                lightsY + 20, lightControlWidth, 18));
        this.discoBrightnessSlider = addLightWidget(new StageLightBrightnessSlider(StageLightType.DISCO_BALL, discoX,
                lightsY + 40, lightControlWidth, 18));
        this.discoBeamSizeSlider = addLightWidget(new StageLightBeamSizeSlider(StageLightType.DISCO_BALL, discoX,
                lightsY + 60, lightControlWidth, 18));
        this.discoBeamRangeSlider = addLightWidget(new StageLightBeamRangeSlider(StageLightType.DISCO_BALL, discoX,
                lightsY + 80, lightControlWidth, 18));
        this.discoColorButton = addLightStageBoxButton(Component.empty(), discoX,
                lightsY + 100, lightControlWidth, 18, b -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.COLOR, nextStageLightColor(menu.getDiscoBallColorRgb())), ButtonStyle.SECONDARY);
        this.discoEffectButton = addLightStageBoxButton(Component.empty(), discoX,
                lightsY + 120, lightControlWidth, 18, b -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.EFFECT, nextEffectMode(menu.getDiscoBallEffectMode())), ButtonStyle.SECONDARY);
        this.discoSpreadButton = addLightStageBoxButton(Component.empty(), discoX,
                lightsY + 140, lightControlWidth, 18, b -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.DISCO_SPREAD, menu.isDiscoBallWideSpread() ? 0 : 1), ButtonStyle.SECONDARY);

        for (int i = 0; i < this.ledScreenRows; i++) {
            int row = i;
            Button button = addLedStageBoxButton(Component.empty(), ledX, ledY + i * 20,
                    ledListButtonWidth, 18, b -> selectVisibleLedScreen(row), ButtonStyle.LIST);
            this.ledScreenButtons.add(button);
        }
        this.ledPrevPageButton = addLedStageBoxButton(Component.literal("^"), ledX + ledListButtonWidth + 2,
                ledY, 18, 18, b -> scrollLedScreens(-1), ButtonStyle.SMALL);
        this.ledNextPageButton = addLedStageBoxButton(Component.literal("v"), ledX + ledListButtonWidth + 2,
                ledY + 20, 18, 18, b -> scrollLedScreens(1), ButtonStyle.SMALL);
        this.ledRefreshButton = addLedStageBoxButton(Component.translatable("gui.stagebox.led_screens_refresh"),
                ledX, topPos + 194, ledListWidth, 18, b -> requestLedScreenList(), ButtonStyle.SECONDARY);
        this.ledTextBox = new EditBox(this.font, ledEditorX, topPos + 54,
                ledEditorWidth, 18, Component.translatable("gui.stagebox.led_text"));
        this.ledTextBox.setMaxLength(256);
        addLedWidget(ledTextBox);
        this.ledPowerButton = addLedStageBoxButton(Component.empty(), ledEditorX,
                topPos + 76, 79, 18, b -> toggleSelectedLedScreenPower(), ButtonStyle.PRIMARY);
        this.ledApplyButton = addLedStageBoxButton(Component.translatable("gui.stagebox.led_apply"), ledEditorX + 83,
                topPos + 76, 79, 18, b -> sendLedScreenControl(), ButtonStyle.PRIMARY);
        this.ledSyncButton = addLedStageBoxButton(Component.empty(), ledEditorX,
                topPos + 96, ledEditorWidth, 18, b -> toggleSelectedLedScreenSync(), ButtonStyle.SECONDARY);
        this.ledColorButton = addLedStageBoxButton(Component.empty(), ledEditorX,
                topPos + 116, ledEditorWidth, 18, b -> {
            this.ledColorRgb = nextLedTextColor(this.ledColorRgb);
            updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.ledModeButton = addLedStageBoxButton(Component.empty(), ledEditorX,
                topPos + 136, ledEditorWidth, 18, b -> {
            this.ledMode = (this.ledMode + 1) % 12;
            updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.ledSpeedSlider = addLedWidget(new LedScreenSlider(ledEditorX, topPos + 156, ledEditorWidth, 16, LedSliderKind.SPEED));
        this.ledBrightnessSlider = addLedWidget(new LedScreenSlider(ledEditorX, topPos + 174, ledEditorWidth, 16, LedSliderKind.BRIGHTNESS));
        this.ledTextScaleSlider = addLedWidget(new LedScreenSlider(ledEditorX, topPos + 192, ledEditorWidth, 16, LedSliderKind.TEXT_SCALE));

        for (int i = 0; i < this.pixelGroupRows; i++) {
            int row = i;
            Button button = addPixelStageBoxButton(Component.empty(), pixelX, pixelY + i * 20,
                    pixelListButtonWidth, 18, b -> selectVisiblePixelGroup(row), ButtonStyle.LIST);
            this.pixelGroupButtons.add(button);
        }
        this.pixelPrevPageButton = addPixelStageBoxButton(Component.literal("^"), pixelX + pixelListButtonWidth + 2,
                pixelY, 18, 18, b -> scrollPixelGroups(-1), ButtonStyle.SMALL);
        this.pixelNextPageButton = addPixelStageBoxButton(Component.literal("v"), pixelX + pixelListButtonWidth + 2,
                pixelY + 20, 18, 18, b -> scrollPixelGroups(1), ButtonStyle.SMALL);
        this.pixelRefreshButton = addPixelStageBoxButton(Component.translatable("gui.stagebox.pixel_refresh"),
                pixelX, topPos + 194, pixelListWidth, 18, b -> requestPixelLightList(), ButtonStyle.SECONDARY);
        this.pixelPowerButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 54, 79, 18, b -> toggleSelectedPixelPower(), ButtonStyle.PRIMARY);
        this.pixelApplyButton = addPixelStageBoxButton(Component.translatable("gui.stagebox.pixel_apply"), pixelEditorX + 83,
                topPos + 54, 79, 18, b -> sendPixelLightControl(), ButtonStyle.PRIMARY);
        this.pixelSyncButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 74, pixelEditorWidth, 18, b -> toggleSelectedPixelSync(), ButtonStyle.SECONDARY);
        this.pixelModeButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 94, pixelEditorWidth, 18, b -> {
            this.pixelMode = (this.pixelMode + 1) % PixelLightMode.values().length;
            this.pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelMainColorButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 114, pixelEditorWidth, 18, b -> {
            this.pixelMainColorRgb = PixelLightColor.nextRgb(this.pixelMainColorRgb);
            this.pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelSecondaryColorButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 134, pixelEditorWidth, 18, b -> {
            this.pixelSecondaryColorRgb = PixelLightColor.nextRgb(this.pixelSecondaryColorRgb);
            this.pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelSpeedSlider = addPixelWidget(new PixelLightSlider(pixelEditorX, topPos + 154, pixelEditorWidth, 16, PixelSliderKind.SPEED));
        this.pixelBrightnessSlider = addPixelWidget(new PixelLightSlider(pixelEditorX, topPos + 172, pixelEditorWidth, 16, PixelSliderKind.BRIGHTNESS));
        this.pixelDirectionButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 190, 79, 18, b -> {
            this.pixelReverse = !this.pixelReverse;
            this.pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelTailSlider = addPixelWidget(new PixelLightSlider(pixelEditorX + 83, topPos + 190, 79, 16, PixelSliderKind.TAIL_LENGTH));

        for (int i = 0; i < this.trackingSpotlightRows; i++) {
            int row = i;
            Button button = addTrackingSpotlightStageBoxButton(Component.empty(), spotlightX, spotlightY + i * 20,
                    spotlightListButtonWidth, 18, b -> selectVisibleTrackingSpotlight(row), ButtonStyle.LIST);
            this.trackingSpotlightButtons.add(button);
        }
        this.trackingSpotlightPrevButton = addTrackingSpotlightStageBoxButton(Component.literal("^"), spotlightX + spotlightListButtonWidth + 2,
                spotlightY, 18, 18, b -> scrollTrackingSpotlights(-1), ButtonStyle.SMALL);
        this.trackingSpotlightNextButton = addTrackingSpotlightStageBoxButton(Component.literal("v"), spotlightX + spotlightListButtonWidth + 2,
                spotlightY + 20, 18, 18, b -> scrollTrackingSpotlights(1), ButtonStyle.SMALL);
        this.trackingSpotlightRefreshButton = addTrackingSpotlightStageBoxButton(Component.translatable("gui.stagebox.tracking_spotlight_refresh"),
                spotlightX, topPos + 194, spotlightListWidth, 18, b -> requestTrackingSpotlightList(), ButtonStyle.SECONDARY);
        this.trackingSpotlightPowerButton = addTrackingSpotlightStageBoxButton(Component.empty(), spotlightEditorX,
                topPos + 54, 79, 18, b -> toggleTrackingSpotlightPower(), ButtonStyle.PRIMARY);
        this.trackingSpotlightApplyButton = addTrackingSpotlightStageBoxButton(Component.translatable("gui.stagebox.tracking_spotlight_apply"),
                spotlightEditorX + 83, topPos + 54, 79, 18, b -> sendTrackingSpotlightControl(), ButtonStyle.PRIMARY);
        this.trackingSpotlightSyncButton = addTrackingSpotlightStageBoxButton(Component.empty(), spotlightEditorX,
                topPos + 74, 79, 18, b -> toggleTrackingSpotlightSync(), ButtonStyle.SECONDARY);
        this.trackingSpotlightModeButton = addTrackingSpotlightStageBoxButton(Component.empty(), spotlightEditorX + 83,
                topPos + 74, 79, 18, b -> {
            this.trackingSpotlightMode = (this.trackingSpotlightMode + 1) % TrackingSpotlightMode.values().length;
            this.trackingSpotlightEditorDirty = true;
            updateTrackingSpotlightEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.trackingSpotlightTargetButton = addTrackingSpotlightStageBoxButton(Component.empty(), spotlightEditorX,
                topPos + 94, spotlightEditorWidth, 18, b -> cycleTrackingSpotlightTarget(), ButtonStyle.SECONDARY);
        this.trackingSpotlightRangeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX,
                topPos + 114, 79, 16, TrackingSpotlightSliderKind.TRACKING_RANGE));
        this.trackingSpotlightRotationSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83,
                topPos + 114, 79, 16, TrackingSpotlightSliderKind.ROTATION_SPEED));
        this.trackingSpotlightColorButton = addTrackingSpotlightStageBoxButton(Component.empty(), spotlightEditorX,
                topPos + 134, spotlightEditorWidth, 18, b -> {
            this.trackingSpotlightColor = nextTrackingSpotlightColor(this.trackingSpotlightColor);
            this.trackingSpotlightEditorDirty = true;
            updateTrackingSpotlightEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.trackingSpotlightBrightnessSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX,
                topPos + 154, 79, 16, TrackingSpotlightSliderKind.BRIGHTNESS));
        this.trackingSpotlightBeamSizeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83,
                topPos + 154, 79, 16, TrackingSpotlightSliderKind.BEAM_SIZE));
        this.trackingSpotlightBeamRangeSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX,
                topPos + 174, spotlightEditorWidth, 16, TrackingSpotlightSliderKind.BEAM_RANGE));
        this.trackingSpotlightPanSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX,
                topPos + 194, 79, 16, TrackingSpotlightSliderKind.PAN));
        this.trackingSpotlightTiltSlider = addTrackingSpotlightWidget(new TrackingSpotlightSlider(spotlightEditorX + 83,
                topPos + 194, 79, 16, TrackingSpotlightSliderKind.TILT));

        for (int i = 0; i < this.smokeMachineRows; i++) {
            int row = i;
            Button button = addSmokeMachineStageBoxButton(Component.empty(), smokeX, smokeY + i * 20,
                    smokeListButtonWidth, 18, b -> selectVisibleSmokeMachine(row), ButtonStyle.LIST);
            this.smokeMachineButtons.add(button);
        }
        this.smokeMachinePrevButton = addSmokeMachineStageBoxButton(Component.literal("^"), smokeX + smokeListButtonWidth + 2,
                smokeY, 18, 18, b -> scrollSmokeMachines(-1), ButtonStyle.SMALL);
        this.smokeMachineNextButton = addSmokeMachineStageBoxButton(Component.literal("v"), smokeX + smokeListButtonWidth + 2,
                smokeY + 20, 18, 18, b -> scrollSmokeMachines(1), ButtonStyle.SMALL);
        this.smokeMachineRefreshButton = addSmokeMachineStageBoxButton(Component.translatable("gui.stagebox.smoke_refresh"),
                smokeX, topPos + 194, smokeListWidth, 18, b -> requestSmokeMachineList(), ButtonStyle.SECONDARY);
        this.smokeMachinePowerButton = addSmokeMachineStageBoxButton(Component.empty(), smokeEditorX,
                topPos + 54, 79, 18, b -> toggleSmokeMachinePower(), ButtonStyle.PRIMARY);
        this.smokeMachineApplyButton = addSmokeMachineStageBoxButton(Component.translatable("gui.stagebox.smoke_apply"),
                smokeEditorX + 83, topPos + 54, 79, 18, b -> sendSmokeMachineControl(), ButtonStyle.PRIMARY);
        this.smokeMachineSyncButton = addSmokeMachineStageBoxButton(Component.empty(), smokeEditorX,
                topPos + 74, 162, 18, b -> toggleSmokeMachineSync(), ButtonStyle.SECONDARY);
        this.smokeMachineModeButton = addSmokeMachineStageBoxButton(Component.empty(), smokeEditorX,
                topPos + 94, 162, 18, b -> {
            this.smokeMachineMode = (this.smokeMachineMode + 1) % SmokeMachineMode.values().length;
            this.smokeMachineEditorDirty = true;
            updateSmokeMachineEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.smokeMachineDensitySlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX,
                topPos + 114, 79, 16, SmokeMachineSliderKind.DENSITY));
        this.smokeMachineOutputSpeedSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83,
                topPos + 114, 79, 16, SmokeMachineSliderKind.OUTPUT_SPEED));
        this.smokeMachineSpreadSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX,
                topPos + 134, 79, 16, SmokeMachineSliderKind.SPREAD));
        this.smokeMachineRiseSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83,
                topPos + 134, 79, 16, SmokeMachineSliderKind.RISE));
        this.smokeMachineLifetimeSlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX,
                topPos + 154, 79, 16, SmokeMachineSliderKind.LIFETIME));
        this.smokeMachineFrequencySlider = addSmokeMachineWidget(new SmokeMachineSlider(smokeEditorX + 83,
                topPos + 154, 79, 16, SmokeMachineSliderKind.FREQUENCY));

        for (int i = 0; i < this.sparkFountainRows; i++) {
            int row = i;
            Button button = addSparkFountainStageBoxButton(Component.empty(), sparkX, sparkY + i * 20,
                    sparkListButtonWidth, 18, b -> selectVisibleSparkFountain(row), ButtonStyle.LIST);
            this.sparkFountainButtons.add(button);
        }
        this.sparkFountainPrevButton = addSparkFountainStageBoxButton(Component.literal("^"), sparkX + sparkListButtonWidth + 2,
                sparkY, 18, 18, b -> scrollSparkFountains(-1), ButtonStyle.SMALL);
        this.sparkFountainNextButton = addSparkFountainStageBoxButton(Component.literal("v"), sparkX + sparkListButtonWidth + 2,
                sparkY + 20, 18, 18, b -> scrollSparkFountains(1), ButtonStyle.SMALL);
        this.sparkFountainRefreshButton = addSparkFountainStageBoxButton(Component.translatable("gui.stagebox.spark_refresh"),
                sparkX, topPos + 194, sparkListWidth, 18, b -> requestSparkFountainList(), ButtonStyle.SECONDARY);
        this.sparkFountainPowerButton = addSparkFountainStageBoxButton(Component.empty(), sparkEditorX,
                topPos + 54, 79, 18, b -> toggleSparkFountainPower(), ButtonStyle.PRIMARY);
        this.sparkFountainApplyButton = addSparkFountainStageBoxButton(Component.translatable("gui.stagebox.spark_apply"),
                sparkEditorX + 83, topPos + 54, 79, 18, b -> sendSparkFountainControl(), ButtonStyle.PRIMARY);
        this.sparkFountainSyncButton = addSparkFountainStageBoxButton(Component.empty(), sparkEditorX,
                topPos + 74, sparkEditorWidth, 18, b -> toggleSparkFountainSync(), ButtonStyle.SECONDARY);
        this.sparkFountainModeButton = addSparkFountainStageBoxButton(Component.empty(), sparkEditorX,
                topPos + 94, sparkEditorWidth, 18, b -> {
            this.sparkFountainMode = (this.sparkFountainMode + 1) % SparkFountainMode.values().length;
            this.sparkFountainEditorDirty = true;
            updateSparkFountainEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.sparkFountainColorButton = addSparkFountainStageBoxButton(Component.empty(), sparkEditorX,
                topPos + 114, sparkEditorWidth, 18, b -> {
            this.sparkFountainColor = (this.sparkFountainColor + 1) % SparkFountainColor.values().length;
            this.sparkFountainEditorDirty = true;
            updateSparkFountainEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.sparkFountainHeightSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX,
                topPos + 134, sparkEditorWidth, 16, SparkFountainSliderKind.HEIGHT));
        this.sparkFountainWidthSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX,
                topPos + 154, 79, 16, SparkFountainSliderKind.WIDTH));
        this.sparkFountainIntensitySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83,
                topPos + 154, 79, 16, SparkFountainSliderKind.INTENSITY));
        this.sparkFountainDensitySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX,
                topPos + 174, 79, 16, SparkFountainSliderKind.DENSITY));
        this.sparkFountainDurationSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83,
                topPos + 174, 79, 16, SparkFountainSliderKind.DURATION));
        this.sparkFountainFrequencySlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX,
                topPos + 194, 79, 16, SparkFountainSliderKind.FREQUENCY));
        this.sparkFountainSparkleSlider = addSparkFountainWidget(new SparkFountainSlider(sparkEditorX + 83,
                topPos + 194, 79, 16, SparkFountainSliderKind.SPARKLE));

        for (int i = 0; i < this.djControllerRows; i++) {
            int row = i;
            Button button = addDjControllerStageBoxButton(Component.empty(), djX, djY + i * 20,
                    djListButtonWidth, 18, b -> selectVisibleDjController(row), ButtonStyle.LIST);
            this.djControllerButtons.add(button);
        }
        this.djControllerPrevButton = addDjControllerStageBoxButton(Component.literal("^"), djX + djListButtonWidth + 2,
                djY, 18, 18, b -> scrollDjControllers(-1), ButtonStyle.SMALL);
        this.djControllerNextButton = addDjControllerStageBoxButton(Component.literal("v"), djX + djListButtonWidth + 2,
                djY + 20, 18, 18, b -> scrollDjControllers(1), ButtonStyle.SMALL);
        this.djControllerRefreshButton = addDjControllerStageBoxButton(Component.translatable("gui.stagebox.dj_controller_refresh"),
                djX, topPos + 194, djListWidth, 18, b -> requestDjControllerList(), ButtonStyle.SECONDARY);
        rebuildPageWidgets();
        syncLedEditorFromSelected();
        if (pendingLedText != null && ledTextBox != null) {
            ledTextBox.setValue(pendingLedText);
        }
        rebuildSongList();

        if (menu.hasConnectedSpeaker()) {
            requestLedScreenList();
            requestPixelLightList();
            requestTrackingSpotlightList();
            requestSmokeMachineList();
            requestSparkFountainList();
            requestDjControllerList();
        }
        updateButtonState();
        if (selectedTab == ScreenTab.MUSIC) {
            setInitialFocus(this.searchBox);
        }
    }
}
