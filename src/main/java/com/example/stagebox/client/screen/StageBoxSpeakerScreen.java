package com.example.stagebox.client.screen;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.block.entity.StageLightBlockEntity;
import com.example.stagebox.client.sound.StageBoxOggAudioCache;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerActionPacket;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerDjControllerListRequestPacket;
import com.example.stagebox.network.SpeakerLedScreenControlPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerLedScreenListRequestPacket;
import com.example.stagebox.network.SpeakerPixelLightControlPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerPixelLightListRequestPacket;
import com.example.stagebox.network.SpeakerSmokeMachineControlPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListRequestPacket;
import com.example.stagebox.network.SpeakerSparkFountainControlPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListRequestPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightControlPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListRequestPacket;
import com.example.stagebox.network.StageBoxNetwork;
import com.example.stagebox.network.StageLightControlPacket;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.pixel.PixelLightMode;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import com.example.stagebox.speaker.StageBoxPlaybackState;
import com.example.stagebox.spotlight.TrackingSpotlightMode;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Inventory;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    /**
     * Layout constants are pixel offsets from the panel's top-left corner, which
     * AbstractContainerScreen stores in leftPos and topPos. The 420 by 252 panel splits into a
     * header strip 28 pixels tall, a content band from 32 to 216, and a navigation strip at 220
     * that holds the two page tabs. The sidebar and device content columns apply only to the
     * devices page; the music page uses literal column offsets in init and renderBg.
     */
    private static final int GUI_WIDTH = 420;
    private static final int GUI_HEIGHT = 252;
    private static final int HEADER_HEIGHT = 28;
    private static final int CONTENT_TOP = 32;
    private static final int CONTENT_BOTTOM = 216;
    private static final int NAVIGATION_TOP = 220;
    private static final int NAVIGATION_HEIGHT = 26;
    private static final int SIDEBAR_WIDTH = 112;
    private static final int DEVICE_CONTENT_LEFT = 124;
    private static final int DEVICE_CONTENT_WIDTH = 288;
    /**
     * Rows are 18 pixels tall with a 2-pixel gap, so consecutive rows start 20 pixels apart.
     * calculateVisibleRows uses ROW_STEP, but init positions row buttons with a literal 20, so
     * both must change together to keep the rows aligned with the row counts.
     */
    private static final int ROW_HEIGHT = 18;
    private static final int ROW_GAP = 2;
    private static final int ROW_STEP = ROW_HEIGHT + ROW_GAP;
    private static final int TAB_WIDTH = 128;
    private static final int TAB_GAP = 12;
    private static final int TAB_HEIGHT = 20;
    /**
     * Vertical bounds of each list column, fed to calculateVisibleRows. With these values the
     * playlist column spans 54 to 198, the song column 68 to 208, the device-type sidebar 58 to
     * 206 and every device list 62 to 192, giving 7, 7, 7 and 6 visible rows. All six device pages
     * share the LED bounds.
     */
    private static final int PLAYLIST_LIST_TOP = CONTENT_TOP + 22;
    private static final int PLAYLIST_LIST_BOTTOM = 198;
    private static final int SONG_LIST_TOP = CONTENT_TOP + 36;
    private static final int SONG_LIST_BOTTOM = 208;
    private static final int DEVICE_LIST_TOP = CONTENT_TOP + 26;
    private static final int DEVICE_LIST_BOTTOM = 206;
    private static final int LED_LIST_TOP = CONTENT_TOP + 30;
    private static final int LED_LIST_BOTTOM = CONTENT_BOTTOM - 24;

    /**
     * ARGB colors for panels, accents and muted text; the high byte is alpha, which
     * GuiGraphics.fill blends with, so the panel colors with alpha below FF let what is drawn
     * beneath show through slightly.
     */
    private static final int COLOR_PANEL = 0xEE111722;
    private static final int COLOR_PANEL_DARK = 0xF006090D;
    private static final int COLOR_PANEL_SOFT = 0xEE18202D;
    private static final int COLOR_NEON_CYAN = 0xFF32F6FF;
    private static final int COLOR_NEON_PINK = 0xFFFF4FA3;
    private static final int COLOR_NEON_GREEN = 0xFF62FF9A;
    private static final int COLOR_NEON_ORANGE = 0xFFFFA64D;
    private static final int COLOR_TEXT_MUTED = 0xFF9DADBF;
    /**
     * Order of the laser and disco-ball color buttons: six plain 24-bit RGB values without alpha,
     * then the two special values from StageLightBlockEntity. resolveGuiStageLightColor cycles
     * only through the first length minus two entries, so those two special values must stay last.
     */
    private static final int[] STAGE_LIGHT_COLORS = {
            0x32F6FF, 0xFF4FA3, 0x62FF9A, 0xFFD966, 0xB077FF,
            0xFFFFFF, StageLightBlockEntity.RAINBOW_COLOR, StageLightBlockEntity.CYCLE_COLOR
    };
    /**
     * Order of the LED text color button. The last entry is the LED screen's rainbow value, which
     * nextLedTextColor and getLedTextColorName compare unmasked; the plain colors are compared
     * after the alpha byte is masked off.
     */
    private static final int[] LED_TEXT_COLORS = {
            0xFFFFFF, 0xFF4141, 0xFFD966, 0x62FF9A, 0x42D9FF, 0xB077FF, 0x32F6FF, StageLedScreenBlockEntity.RAINBOW_COLOR
    };
    /**
     * Order of the tracking spotlight color button; getTrackingSpotlightColorName has a
     * translation key for each of these nine values and prints any other value as a hex code.
     */
    private static final int[] TRACKING_SPOTLIGHT_COLORS = {
            0xFFFFFF, 0xFF4141, 0xFF9A32, 0xFFD966, 0x62FF9A, 0x32F6FF, 0x42D9FF,
            0xB077FF, 0xFF4FA3
    };
    /**
     * Row buttons of each scrolling list. A button stands for a screen row, not for an entry: its
     * entry is the list's scroll offset plus the row number, looked up at click time and
     * relabelled by updateButtonState whenever the offset or the list changes.
     */
    private final List<Button> playlistButtons = new ArrayList<>();
    private final List<Button> songButtons = new ArrayList<>();
    private final List<Button> ledScreenButtons = new ArrayList<>();
    private final List<Button> pixelGroupButtons = new ArrayList<>();
    private final List<Button> trackingSpotlightButtons = new ArrayList<>();
    private final List<Button> smokeMachineButtons = new ArrayList<>();
    private final List<Button> sparkFountainButtons = new ArrayList<>();
    private final List<Button> djControllerButtons = new ArrayList<>();
    private final List<Button> deviceTypeButtons = new ArrayList<>();
    /**
     * Page groups. Every widget built in init except the two tab buttons is recorded in one of
     * these, so rebuildPageWidgets can mount or remove a whole page, updateTabVisibility can show
     * or hide it, and the disconnected check in updateButtonState can disable it.
     */
    private final List<AbstractWidget> musicWidgets = new ArrayList<>();
    private final List<AbstractWidget> deviceSidebarWidgets = new ArrayList<>();
    private final List<AbstractWidget> lightWidgets = new ArrayList<>();
    private final List<AbstractWidget> ledWidgets = new ArrayList<>();
    private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
    private final List<AbstractWidget> djControllerWidgets = new ArrayList<>();
    /**
     * Supplies new shuffle seeds. The shuffle itself builds a separate RandomSource from
     * shuffleSeed, so the song order changes only when this draws a new seed.
     */
    private final RandomSource random = RandomSource.create();

    /**
     * Library snapshot from the last scan. visiblePlaylists and visibleSongs are the filtered,
     * ordered views of it that the row buttons index into; both start empty and are replaced with
     * immutable copies rather than edited in place.
     */
    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    private List<StageBoxMusicLibrary.MusicPlaylist> visiblePlaylists = List.of();
    private List<StageBoxMusicLibrary.MusicSong> visibleSongs = List.of();

    /**
     * Widget references assigned in init. They are null before the first init, so methods that can
     * run earlier, such as syncStateFromBlockEntity and the editor message updates, check them for
     * null.
     */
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
    private TrackingSpotlightSlider trackingSpotlightBeamSizeSlider;
    private TrackingSpotlightSlider trackingSpotlightBeamRangeSlider;
    private TrackingSpotlightSlider trackingSpotlightPanSlider;
    private TrackingSpotlightSlider trackingSpotlightTiltSlider;
    private SmokeMachineSlider smokeMachineDensitySlider;
    private SmokeMachineSlider smokeMachineOutputSpeedSlider;
    private SmokeMachineSlider smokeMachineSpreadSlider;
    private SmokeMachineSlider smokeMachineRiseSlider;
    private SmokeMachineSlider smokeMachineLifetimeSlider;
    private SmokeMachineSlider smokeMachineFrequencySlider;
    private SparkFountainSlider sparkFountainHeightSlider;
    private SparkFountainSlider sparkFountainWidthSlider;
    private SparkFountainSlider sparkFountainIntensitySlider;
    private SparkFountainSlider sparkFountainDensitySlider;
    private SparkFountainSlider sparkFountainDurationSlider;
    private SparkFountainSlider sparkFountainFrequencySlider;
    private SparkFountainSlider sparkFountainSparkleSlider;

    /**
     * browsePlaylistName is the playlist whose songs fill the song column and exists only on this
     * screen. selectedPlaylistName and selectedSongPath copy the speaker's selection, and
     * playingPlaylistName and playingSongPath its current track, all refreshed from the block
     * entity each tick; a blank string means none.
     */
    private String browsePlaylistName = "";
    private String selectedPlaylistName = "";
    private String selectedSongPath = "";
    private String playingPlaylistName = "";
    private String playingSongPath = "";
    /**
     * Latest device lists from the server, each replaced whole with an immutable copy by its
     * handler method. Selection indices, scroll offsets and row labels all refer to positions in
     * these lists.
     */
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
    private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();
    private List<SpeakerTrackingSpotlightListPacket.PlayerChoice> trackingSpotlightPlayers = List.of();
    /**
     * Scroll offset of each list, that is, the index of the entry shown in the first row. Every
     * update clamps it to 0 through size minus rows, so a list that shrinks pulls the offset back.
     */
    private int playlistScroll;
    private int songScroll;
    private int deviceTypeScroll;
    private int ledScreenScroll;
    private int pixelGroupScroll;
    private int trackingSpotlightScroll;
    private int smokeMachineScroll;
    private int sparkFountainScroll;
    private int djControllerScroll;
    /**
     * Visible row counts, computed in init from the list bounds; they decide how many row buttons
     * are built and bound the scroll clamps.
     */
    private int playlistRows;
    private int songRows;
    private int deviceTypeRows;
    private int ledScreenRows;
    private int pixelGroupRows;
    private int trackingSpotlightRows;
    private int smokeMachineRows;
    private int sparkFountainRows;
    private int djControllerRows;
    /**
     * Selected index in each device list, -1 for none. The getSelected methods return null for any
     * index outside the current list, so a stale index after a shrink reads as no selection until
     * the next handler call resolves it.
     */
    private int selectedLedScreenIndex = -1;
    private int selectedPixelGroupIndex = -1;
    private int selectedTrackingSpotlightIndex = -1;
    private int selectedSmokeMachineIndex = -1;
    private int selectedSparkFountainIndex = -1;
    private int selectedDjControllerIndex = -1;
    /**
     * LED editor fields. syncLedEditorFromSelected loads them from the selected snapshot and
     * sendLedScreenControl sends them all; the buttons and sliders only change these fields.
     * ledMode is a mode number that getLedModeName labels, so the default 2 shows as the still
     * mode.
     */
    private int ledColorRgb = 0xFFFFFF;
    private int ledMode = 2;
    private int ledSpeedPercent = 45;
    private int ledBrightnessPercent = 100;
    private int ledTextScalePercent = 100;
    private boolean ledScreenOn = true;
    private boolean ledSyncWithSpeaker;
    /**
     * Pixel group editor fields, matching PixelLightSettings field for field. pixelEditorDirty is
     * set by any editor change and cleared by loading or sending, and while it is set a list
     * refresh for the same group keeps these values. pixelListRefreshTicks counts down to the next
     * automatic list request.
     */
    private boolean pixelActive;
    private boolean pixelSyncWithSpeaker;
    private int pixelMode = PixelLightMode.SOLID.ordinal();
    private int pixelMainColorRgb = 0x32F6FF;
    private int pixelSecondaryColorRgb = 0xFF4FA3;
    private int pixelSpeedPercent = 50;
    private int pixelBrightnessPercent = 100;
    private boolean pixelReverse;
    private int pixelTailLength = 6;
    private int pixelListRefreshTicks;
    private boolean pixelEditorDirty;
    /**
     * Tracking spotlight editor fields, matching TrackingSpotlightSettings. The target UUID and
     * name are edited only in selected-player mode; a null UUID with a blank name stands for no
     * target.
     */
    private boolean trackingSpotlightActive;
    private boolean trackingSpotlightSync;
    private int trackingSpotlightMode = TrackingSpotlightMode.FIXED.ordinal();
    private UUID trackingSpotlightSelectedTargetUuid;
    private String trackingSpotlightSelectedTargetName = "";
    private int trackingSpotlightRange = 64;
    private int trackingSpotlightRotationSpeed = 100;
    private int trackingSpotlightColor = 0xFFFFFF;
    private int trackingSpotlightBrightness = 100;
    private int trackingSpotlightBeamSize = 55;
    private int trackingSpotlightBeamRange = 128;
    private int trackingSpotlightPan = 0;
    private int trackingSpotlightTilt = 45;
    private int trackingSpotlightListRefreshTicks;
    private boolean trackingSpotlightEditorDirty;
    /**
     * Smoke machine editor fields, matching SmokeMachineSettings; the lifetime is kept in ticks
     * and the slider labels it in seconds.
     */
    private boolean smokeMachineActive;
    private boolean smokeMachineSync;
    private int smokeMachineMode = SmokeMachineMode.CONTINUOUS.ordinal();
    private int smokeMachineDensity = 100;
    private int smokeMachineOutputSpeed = 100;
    private int smokeMachineSpread = 75;
    private int smokeMachineRise = 60;
    private int smokeMachineLifetime = 120;
    private int smokeMachineFrequency = 100;
    private int smokeMachineListRefreshTicks;
    private boolean smokeMachineEditorDirty;
    /**
     * Spark fountain editor fields, matching SparkFountainSettings; mode and color hold ordinals
     * of SparkFountainMode and SparkFountainColor, and duration is kept in ticks.
     */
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
    private int sparkFountainListRefreshTicks;
    /**
     * Refresh countdown for the DJ controller list. That page has no editor, so it has no dirty
     * flag.
     */
    private int djControllerListRefreshTicks;
    private boolean sparkFountainEditorDirty;

    /**
     * displayPlaybackTicks is the position shown by the progress bar. It is taken from the server
     * only when the synced position or revision differs from the last one seen, and otherwise
     * advances locally. The revision starts at Integer.MIN_VALUE and the tick at -1 so the first
     * sync always applies.
     */
    private int volumePercent = 100;
    private int displayPlaybackTicks;
    private int durationTicks;
    private int lastSyncedPlaybackTicks = -1;
    private int lastSyncedPlaybackRevision = Integer.MIN_VALUE;
    private StageBoxPlaybackState playbackState = StageBoxPlaybackState.STOPPED;
    /**
     * autoPaused comes from the block entity; like the paused state it stops the local progress
     * clock and gives the now-playing label the pause prefix and color.
     */
    private boolean autoPaused;
    /**
     * When shuffleSongs is set the song column is shuffled with shuffleSeed. Each press of the
     * shuffle button draws a new seed, so turning shuffle off and on again gives a different
     * order.
     */
    private boolean shuffleSongs;
    private long shuffleSeed;
    /**
     * Current page and device type. They are plain fields, so they survive the re-run of init on
     * resize, and init mounts the matching page.
     */
    private ScreenTab selectedTab = ScreenTab.MUSIC;
    private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;

    /**
     * Sets the panel size that AbstractContainerScreen uses to centre the screen in leftPos and
     * topPos; the inherited inventory label position is set far below the 252-pixel panel.
     */
    public StageBoxSpeakerScreen(StageBoxSpeakerMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = GUI_WIDTH;
        this.imageHeight = GUI_HEIGHT;
        this.inventoryLabelY = 1000;
    }

    /**
     * The two top-level pages switched by the navigation tabs.
     */
    private enum ScreenTab {
        MUSIC,
        DEVICES
    }

    /**
     * Device pages in sidebar order. A sidebar row's device is values()[deviceTypeScroll + row],
     * so reordering the constants reorders the sidebar; translationKey gives the row label.
     */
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
    protected void init() {
        // Keep the typed LED text across re-initialisation (e.g. window resize)
        String pendingLedText = ledTextBox == null ? null : ledTextBox.getValue();
        // super.init computes leftPos and topPos from the screen and panel size; every widget
        // position below depends on them, so it must run first.
        super.init();
        // Each init builds new widget objects, so the row and group lists are emptied first;
        // otherwise they would keep widgets from the previous layout, and the visibility passes
        // and removeWidget calls would act on both sets.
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

        // Rows fit as many 20-pixel steps as the bounds allow. For the playlist column 198 - 54 =
        // 144 and (144 + 2) / 20 = 7 rows; for each device list 192 - 62 = 130 and (130 + 2) / 20
        // = 6 rows.
        this.playlistRows = calculateVisibleRows(PLAYLIST_LIST_TOP, PLAYLIST_LIST_BOTTOM);
        this.songRows = calculateVisibleRows(SONG_LIST_TOP, SONG_LIST_BOTTOM);
        this.deviceTypeRows = calculateVisibleRows(DEVICE_LIST_TOP, DEVICE_LIST_BOTTOM);
        this.ledScreenRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        this.pixelGroupRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        this.trackingSpotlightRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        this.smokeMachineRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        this.sparkFountainRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        this.djControllerRows = calculateVisibleRows(LED_LIST_TOP, LED_LIST_BOTTOM);
        // The library scan and block-entity sync run before the new widgets exist so
        // ensureBrowsePlaylist can start on the speaker's selected playlist. On the first open the
        // sliders are still null, so the sync's slider updates are skipped.
        reloadLibrary();
        syncStateFromBlockEntity();
        ensureBrowsePlaylist();

        // Column origins for both pages. The pixel, spotlight, smoke, spark and DJ pages reuse the
        // LED page's list and editor coordinates, so all six device lists line up in one
        // two-column layout beside the 112-pixel sidebar.
        int playlistX = leftPos + 12;
        int songsX = leftPos + 136;
        int controlsX = leftPos + 314;
        int playlistY = topPos + PLAYLIST_LIST_TOP;
        int songsY = topPos + SONG_LIST_TOP;
        int songListWidth = 150;
        int laserX = leftPos + DEVICE_CONTENT_LEFT + 6;
        int discoX = leftPos + DEVICE_CONTENT_LEFT + 153;
        int lightsY = topPos + 58;
        int lightControlWidth = 129;
        int lightToggleWidth = 62;
        int ledX = leftPos + DEVICE_CONTENT_LEFT + 6;
        int ledY = topPos + LED_LIST_TOP;
        int ledListWidth = 96;
        int ledListButtonWidth = 76;
        int ledEditorX = leftPos + DEVICE_CONTENT_LEFT + 120;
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
        // Centres the two 128-pixel tabs and their 12-pixel gap, 268 pixels in all: (420 - 268) /
        // 2 = 76, so the music tab starts 76 pixels in and the devices tab at 76 + 128 + 12 = 216.
        int navigationX = leftPos + (imageWidth - navigationWidth) / 2;
        int navigationY = topPos + NAVIGATION_TOP + 3;

        // The tab buttons go through addStageBoxButton directly and join no page group, so
        // clearPageWidgets leaves them mounted on both pages and the disconnected check leaves
        // them enabled.
        this.musicTabButton = addStageBoxButton(
                Component.translatable("gui.stagebox.tab_music"),
                navigationX,
                navigationY,
                TAB_WIDTH,
                TAB_HEIGHT,
                button -> selectTab(ScreenTab.MUSIC),
                ButtonStyle.TAB
        );
        this.devicesTabButton = addStageBoxButton(
                Component.translatable("gui.stagebox.tab_devices"),
                navigationX + TAB_WIDTH + TAB_GAP,
                navigationY,
                TAB_WIDTH,
                TAB_HEIGHT,
                button -> selectTab(ScreenTab.DEVICES),
                ButtonStyle.TAB
        );

        // Sidebar rows capture only their row number; selectVisibleDeviceType adds
        // deviceTypeScroll when the row is clicked, so the same button picks a different type
        // after scrolling.
        for (int i = 0; i < this.deviceTypeRows; i++) {
            int row = i;
            Button button = addDeviceSidebarStageBoxButton(Component.empty(), leftPos + 12,
                    topPos + DEVICE_LIST_TOP + i * 20, 88, 18, b -> selectVisibleDeviceType(row), ButtonStyle.LIST);
            this.deviceTypeButtons.add(button);
        }
        // The scroll buttons move the sidebar by one row. With seven rows and seven device types
        // the maximum offset is 0, so updateDeviceTypeButtonState keeps both disabled unless the
        // row count or the enum changes.
        this.devicePrevButton = addDeviceSidebarStageBoxButton(Component.literal("^"), leftPos + 102,
                topPos + DEVICE_LIST_TOP, 14, 18, b -> scrollDeviceTypes(-1), ButtonStyle.SMALL);
        this.deviceNextButton = addDeviceSidebarStageBoxButton(Component.literal("v"), leftPos + 102,
                topPos + DEVICE_LIST_TOP + 20, 14, 18, b -> scrollDeviceTypes(1), ButtonStyle.SMALL);

        this.searchBox = new EditBox(this.font, songsX, topPos + 46,
                songListWidth, 18, Component.translatable("gui.stagebox.search"));
        this.searchBox.setMaxLength(60);
        // Every keystroke resets the song scroll to the top, because the filtered list can shrink
        // below the old offset, then rebuilds both music columns and refreshes all labels.
        this.searchBox.setResponder(value -> {
            this.songScroll = 0;
            rebuildSongList();
            updateButtonState();
        });
        addMusicWidget(searchBox);

        // Playlist and song rows capture only their row number and resolve the entry against the
        // current scroll offset and filtered list when clicked.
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

        // Scroll buttons for the two music columns sit beside the first two rows and step one row
        // at a time; the mouse wheel over the columns does the same.
        addMusicStageBoxButton(Component.literal("^"), playlistX + 98, playlistY,
                16, 18, b -> scrollPlaylists(-1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.literal("v"), playlistX + 98, playlistY + 20,
                16, 18, b -> scrollPlaylists(1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.literal("^"), songsX + songListWidth + 2, songsY,
                16, 18, b -> scrollSongs(-1), ButtonStyle.SMALL);
        addMusicStageBoxButton(Component.literal("v"), songsX + songListWidth + 2,
                songsY + 20, 16, 18, b -> scrollSongs(1), ButtonStyle.SMALL);

        // Transport buttons; each handler returns early without a connected speaker, and
        // updateButtonState also disables them in that case.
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
        // Shuffle flips the flag and draws a new seed on every press, then rebuilds the song list
        // at once so the new order shows immediately.
        this.shuffleButton = addMusicStageBoxButton(Component.translatable("gui.stagebox.sort_random"), controlsX,
                topPos + 140, 92, 18, b -> {
            this.shuffleSongs = !this.shuffleSongs;
            this.shuffleSeed = this.random.nextLong();
            rebuildSongList();
            updateButtonState();
        }, ButtonStyle.SECONDARY);
        // The volume slider starts at the synced volume. The progress slider starts at zero and is
        // positioned by syncStateFromBlockEntity and tickDisplayProgress.
        this.volumeSlider = addMusicWidget(new VolumeSlider(controlsX,
                topPos + 162, 92, 18, volumePercent));
        this.progressSlider = addMusicWidget(new ProgressSlider(controlsX,
                topPos + 182, 92, 18));
        // Stage-light toggles read the menu's current state at click time and send the opposite, 0
        // for off and 1 for on; the label changes only when updateLightGroup next reads the menu.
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
        // Color and effect buttons send the successor of the menu's current value, so two clicks
        // before the menu updates send the same value twice.
        this.laserColorButton = addLightStageBoxButton(Component.empty(), laserX,
                lightsY + 100, lightControlWidth, 18, b -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.COLOR, nextStageLightColor(menu.getLaserColorRgb())), ButtonStyle.SECONDARY);
        this.laserEffectButton = addLightStageBoxButton(Component.empty(), laserX,
                lightsY + 120, lightControlWidth, 18, b -> sendLightControl(StageLightType.LASER, StageLightControlPacket.Action.EFFECT, nextEffectMode(menu.getLaserEffectMode())), ButtonStyle.SECONDARY);

        // The disco-ball column repeats the laser column 147 pixels to the right and adds a spread
        // toggle below its effect button.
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
        // The spread toggle switches between the 360-degree and directional spreads named in
        // updateLightButtonState, with the same 0 and 1 convention as the power toggle.
        this.discoSpreadButton = addLightStageBoxButton(Component.empty(), discoX,
                lightsY + 140, lightControlWidth, 18, b -> sendLightControl(StageLightType.DISCO_BALL, StageLightControlPacket.Action.DISCO_SPREAD, menu.isDiscoBallWideSpread() ? 0 : 1), ButtonStyle.SECONDARY);

        // LED page: six list rows with scroll buttons to their right and a refresh button at the
        // bottom, plus an editor column whose buttons and sliders change only local fields until
        // Apply.
        for (int i = 0; i < this.ledScreenRows; i++) {
            int row = i;
            Button button = addLedStageBoxButton(Component.empty(), ledX, ledY + i * 20,
                    ledListButtonWidth, 18, b -> selectVisibleLedScreen(row), ButtonStyle.LIST);
            this.ledScreenButtons.add(button);
        }
        // The scroll buttons sit beside the first two rows; list rows are 76 pixels wide, so 76 +
        // 2 + 18 fills the 96-pixel list column exactly.
        this.ledPrevPageButton = addLedStageBoxButton(Component.literal("^"), ledX + ledListButtonWidth + 2,
                ledY, 18, 18, b -> scrollLedScreens(-1), ButtonStyle.SMALL);
        this.ledNextPageButton = addLedStageBoxButton(Component.literal("v"), ledX + ledListButtonWidth + 2,
                ledY + 20, 18, 18, b -> scrollLedScreens(1), ButtonStyle.SMALL);
        this.ledRefreshButton = addLedStageBoxButton(Component.translatable("gui.stagebox.led_screens_refresh"),
                ledX, topPos + 194, ledListWidth, 18, b -> requestLedScreenList(), ButtonStyle.SECONDARY);
        // The text box has no responder; its value is read only when Apply sends the control
        // packet, and typing is limited to the block entity's maximum text length.
        this.ledTextBox = new EditBox(this.font, ledEditorX, topPos + 54,
                ledEditorWidth, 18, Component.translatable("gui.stagebox.led_text"));
        this.ledTextBox.setMaxLength(StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        addLedWidget(ledTextBox);
        // Power and Apply share a row. Power only flips the local on flag, and
        // updateLedEditorMessages disables it while the screen follows the speaker.
        this.ledPowerButton = addLedStageBoxButton(Component.empty(), ledEditorX,
                topPos + 76, 79, 18, b -> toggleSelectedLedScreenPower(), ButtonStyle.PRIMARY);
        this.ledApplyButton = addLedStageBoxButton(Component.translatable("gui.stagebox.led_apply"), ledEditorX + 83,
                topPos + 76, 79, 18, b -> sendLedScreenControl(), ButtonStyle.PRIMARY);
        this.ledSyncButton = addLedStageBoxButton(Component.empty(), ledEditorX,
                topPos + 96, ledEditorWidth, 18, b -> toggleSelectedLedScreenSync(), ButtonStyle.SECONDARY);
        // The color button steps through LED_TEXT_COLORS; a color not in the table restarts the
        // cycle at the first entry.
        this.ledColorButton = addLedStageBoxButton(Component.empty(), ledEditorX,
                topPos + 116, ledEditorWidth, 18, b -> {
            this.ledColorRgb = nextLedTextColor(this.ledColorRgb);
            updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.ledModeButton = addLedStageBoxButton(Component.empty(), ledEditorX,
                topPos + 136, ledEditorWidth, 18, b -> {
            // The mode wraps with MODE_COUNT, so after the last mode comes mode 0.
            this.ledMode = (this.ledMode + 1) % StageLedScreenBlockEntity.MODE_COUNT;
            updateLedEditorMessages();
        }, ButtonStyle.SECONDARY);
        // LED sliders are 16 pixels tall and stacked at 18-pixel steps; each reads and writes the
        // LED field chosen by its LedSliderKind.
        this.ledSpeedSlider = addLedWidget(new LedScreenSlider(ledEditorX, topPos + 156, ledEditorWidth, 16, LedSliderKind.SPEED));
        this.ledBrightnessSlider = addLedWidget(new LedScreenSlider(ledEditorX, topPos + 174, ledEditorWidth, 16, LedSliderKind.BRIGHTNESS));
        this.ledTextScaleSlider = addLedWidget(new LedScreenSlider(ledEditorX, topPos + 192, ledEditorWidth, 16, LedSliderKind.TEXT_SCALE));

        // Pixel page, with the same list layout as the LED page. Every editor handler below sets
        // pixelEditorDirty, so a list refresh for the same group before Apply keeps the edit.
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
        // Power is local only and is refused while the group follows the speaker; Apply sends the
        // whole editor state.
        this.pixelPowerButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 54, 79, 18, b -> toggleSelectedPixelPower(), ButtonStyle.PRIMARY);
        this.pixelApplyButton = addPixelStageBoxButton(Component.translatable("gui.stagebox.pixel_apply"), pixelEditorX + 83,
                topPos + 54, 79, 18, b -> sendPixelLightControl(), ButtonStyle.PRIMARY);
        this.pixelSyncButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 74, pixelEditorWidth, 18, b -> toggleSelectedPixelSync(), ButtonStyle.SECONDARY);
        this.pixelModeButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 94, pixelEditorWidth, 18, b -> {
            // The mode wraps by the number of PixelLightMode constants; the new mode can enable or
            // disable the secondary color, direction and tail controls.
            this.pixelMode = (this.pixelMode + 1) % PixelLightMode.values().length;
            this.pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        // PixelLightColor.nextRgb provides the color cycle; both color buttons use it
        // independently.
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
        // Direction and tail length share the last row; updatePixelEditorMessages enables each
        // only when the current mode uses it.
        this.pixelDirectionButton = addPixelStageBoxButton(Component.empty(), pixelEditorX,
                topPos + 190, 79, 18, b -> {
            this.pixelReverse = !this.pixelReverse;
            this.pixelEditorDirty = true;
            updatePixelEditorMessages();
        }, ButtonStyle.SECONDARY);
        this.pixelTailSlider = addPixelWidget(new PixelLightSlider(pixelEditorX + 83, topPos + 190, 79, 16, PixelSliderKind.TAIL_LENGTH));

        // Tracking spotlight page, with the same list layout and an editor of two-column rows;
        // every editor change sets trackingSpotlightEditorDirty.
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
        // Power, like sync, changes only local fields; Apply sends them together.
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
        // The target button cycles through the players from the last list reply and is enabled
        // only in selected-player mode.
        this.trackingSpotlightTargetButton = addTrackingSpotlightStageBoxButton(Component.empty(), spotlightEditorX,
                topPos + 94, spotlightEditorWidth, 18, b -> cycleTrackingSpotlightTarget(), ButtonStyle.SECONDARY);
        // Spotlight sliders are 79 pixels wide and paired, except beam range, which spans the full
        // 162-pixel editor width.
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

        // Smoke machine page, with the same list layout; its editor is a power and apply row,
        // full-width sync and mode buttons, and three rows of paired sliders.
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
        // Unlike the pixel and spotlight pages, the smoke power button sends the full editor state
        // right away through toggleSmokeMachinePower.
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
        // Smoke sliders map each field to its own range inside SmokeMachineSlider.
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

        // Spark fountain page, with the same list layout; its power button also sends immediately,
        // through toggleSparkFountainPower.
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
        // The color wraps by the number of SparkFountainColor constants; the stored value is an
        // ordinal, not an RGB value.
        this.sparkFountainColorButton = addSparkFountainStageBoxButton(Component.empty(), sparkEditorX,
                topPos + 114, sparkEditorWidth, 18, b -> {
            this.sparkFountainColor = (this.sparkFountainColor + 1) % SparkFountainColor.values().length;
            this.sparkFountainEditorDirty = true;
            updateSparkFountainEditorMessages();
        }, ButtonStyle.SECONDARY);
        // Height spans the full editor width; the other six sliders are laid out in pairs.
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

        // DJ controller page: only list rows, scroll buttons and a refresh button; selecting a
        // controller only changes the labels.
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
        // With all widgets built, rebuildPageWidgets removes every group and remounts only the
        // current page. syncLedEditorFromSelected then fills the LED text box from the selected
        // snapshot, which is why the text saved before super.init is restored only afterwards.
        rebuildPageWidgets();
        syncLedEditorFromSelected();
        // pendingLedText is null on the first open, so the snapshot's text stays; on later inits
        // the typed text replaces it.
        if (pendingLedText != null && ledTextBox != null) {
            ledTextBox.setValue(pendingLedText);
        }
        // The song list is built here, after the search box exists, so the filter reads the box's
        // value instead of the empty default.
        rebuildSongList();

        // Device lists are requested on every init with a connected speaker; the replies arrive
        // later through the public handler methods.
        if (menu.hasConnectedSpeaker()) {
            requestLedScreenList();
            requestPixelLightList();
            requestTrackingSpotlightList();
            requestSmokeMachineList();
            requestSparkFountainList();
            requestDjControllerList();
        }
        // Focus goes to the search box only on the music page, so typing filters at once without
        // clicking the box.
        updateButtonState();
        if (selectedTab == ScreenTab.MUSIC) {
            setInitialFocus(this.searchBox);
        }
    }

    /**
     * Draws in absolute screen coordinates from leftPos and topPos: the frame and header, the
     * panels of the current page, the navigation strip and the blinking header lights. The outer
     * border is green while the menu reports active. In the DJ-controller context two vinyl discs
     * are drawn in the header, the second given -time so it turns the other way.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        float time = getVisualTime(partialTick);

        // 184 is the height of the content band, from CONTENT_TOP at 32 to CONTENT_BOTTOM at 216.
        int contentHeight = 184;
        guiGraphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xF004060A);
        guiGraphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + this.imageHeight - 1, 0xF00B1018);
        drawNeonBorder(guiGraphics, x + 3, y + 3, this.imageWidth - 6, this.imageHeight - 6, this.menu.isActive() ? COLOR_NEON_GREEN : 0xFF283446);
        guiGraphics.fill(x + 5, y + 5, x + this.imageWidth - 5, y + HEADER_HEIGHT - 1, 0xF0141C2A);
        guiGraphics.fill(x + 5, y + HEADER_HEIGHT - 1, x + this.imageWidth - 5, y + this.imageHeight - 5, 0xEA0A0D14);

        // Device pages draw the 112-pixel sidebar and then the background of the selected type;
        // the DJ page gets a single plain panel.
        if (selectedTab == ScreenTab.DEVICES) {
            drawPanel(guiGraphics, x + 8, y + CONTENT_TOP, SIDEBAR_WIDTH, contentHeight, COLOR_PANEL_DARK, 0xFF243144);
            if (selectedDeviceType == DeviceType.STAGE_LIGHTS) {
                drawStageLightsBackground(guiGraphics, x, y, time);
            } else if (selectedDeviceType == DeviceType.LED_SCREEN) {
                drawLedScreensBackground(guiGraphics, x, y, time);
            } else if (selectedDeviceType == DeviceType.PIXEL_LIGHT) {
                drawPixelLightsBackground(guiGraphics, x, y, time);
            } else if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
                drawTrackingSpotlightBackground(guiGraphics, x, y);
            } else if (selectedDeviceType == DeviceType.SMOKE_MACHINE) {
                drawSmokeMachineBackground(guiGraphics, x, y);
            } else if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
                drawSparkFountainBackground(guiGraphics, x, y);
            } else {
                drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, DEVICE_CONTENT_WIDTH, contentHeight, COLOR_PANEL, 0xFF253246);
            }
        } else {
            // Music page: playlist, song and control panels side by side, plus a pulsing aura
            // around the progress slider area while the menu is active.
            drawPanel(guiGraphics, x + 8, y + CONTENT_TOP, 122, contentHeight, COLOR_PANEL_DARK, 0xFF243144);
            drawPanel(guiGraphics, x + 132, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL, 0xFF253246);
            drawPanel(guiGraphics, x + 308, y + CONTENT_TOP, this.imageWidth - 316, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
            drawPlaybackAura(guiGraphics, x + 312, y + 202, 96, 14, time);
        }
        // The navigation strip is drawn on both pages, behind the tab buttons.
        drawPanel(guiGraphics, x + 8, y + NAVIGATION_TOP, this.imageWidth - 16, NAVIGATION_HEIGHT, 0xF0111720, 0xFF314258);
        drawHeaderLights(guiGraphics, x, y, time);
        // The vinyl discs appear only in the DJ-controller context the menu reports.
        if (this.menu.isDjControllerContext()) {
            drawVinyl(guiGraphics, x + 160, y + 14, 11, time);
            drawVinyl(guiGraphics, x + 312, y + 14, 11, -time);
        }
    }

    /**
     * Coordinates here are relative to the panel, because AbstractContainerScreen translates to
     * leftPos and topPos before calling this method. The device branch returns early, so music
     * labels never draw on the device page.
     */
    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.title, 12, 10, 0xFFFFFFFF, false);
        guiGraphics.drawString(this.font, Component.translatable(getPlaybackStateTranslationKey()), 326, 10, getPlaybackStateColor(), false);

        // Device labels: the sidebar heading, then the labels of the selected type.
        if (selectedTab == ScreenTab.DEVICES) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.device_types"), 12, 38, COLOR_NEON_CYAN, false);
            if (selectedDeviceType == DeviceType.STAGE_LIGHTS) {
                renderStageLightLabels(guiGraphics);
            } else if (selectedDeviceType == DeviceType.LED_SCREEN) {
                renderLedScreenLabels(guiGraphics);
            } else if (selectedDeviceType == DeviceType.PIXEL_LIGHT) {
                renderPixelLightLabels(guiGraphics);
            } else if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT) {
                renderTrackingSpotlightLabels(guiGraphics);
            } else if (selectedDeviceType == DeviceType.SMOKE_MACHINE) {
                renderSmokeMachineLabels(guiGraphics);
            } else if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN) {
                renderSparkFountainLabels(guiGraphics);
            } else {
                renderDjControllerLabels(guiGraphics);
            }
            return;
        }

        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.playlists"), 12, 38, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.songs"), 132, 38, COLOR_NEON_PINK, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.search"), 234, 38, COLOR_TEXT_MUTED, false);
        // The now-playing label is cut by pixel width to the 92-pixel control column;
        // getPlayingSongLabel has already cut the name to 12 characters.
        guiGraphics.drawString(this.font, fitComponentToWidth(Component.literal(getPlayingSongLabel()), 92), 314, 204, getPlayingTextColor(), false);
        // With no songs in the library a wrapped hint fills the song panel in place of rows.
        if (!this.musicLibrary.hasSongs()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.music_empty"), 140, 72, 146, 0xFFB0B0);
        }
        // In the DJ-controller context without a connected speaker a red warning is wrapped into
        // the control column.
        if (this.menu.isDjControllerContext() && !this.menu.hasConnectedSpeaker()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.dj_no_speaker"), 314, 184, 92, 0xFFFF6868);
        }
    }

    /**
     * Shows the list heading and count; with an empty list only a hint follows, otherwise the
     * selected controller's 1-based number, block position and playing state. The number is index
     * + 1, matching the row labels.
     */
    private void renderDjControllerLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.dj_controllers"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.dj_controller_count", this.djControllers.size()), 130, 48, COLOR_TEXT_MUTED, false);
        if (this.djControllers.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.dj_controllers_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerDjControllerListPacket.DjControllerSnapshot selected = getSelectedDjController();
        if (selected != null) {
            // Selection labels go in the editor column at x 244, to the right of the list.
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.dj_controller_entry", this.selectedDjControllerIndex + 1), 244, 38, COLOR_NEON_PINK, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.dj_controller_position", selected.pos().getX(), selected.pos().getY(), selected.pos().getZ()), 244, 50, COLOR_TEXT_MUTED, false);
            guiGraphics.drawString(this.font, Component.translatable(selected.playing() ? "gui.stagebox.dj_controller_playing" : "gui.stagebox.dj_controller_idle"), 244, 64, selected.playing() ? COLOR_NEON_GREEN : COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * Laser and disco-ball headings with the connected-light counts the menu reports; all other
     * stage-light text lives on the widgets.
     */
    private void renderStageLightLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.laser_light"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.light_count", this.menu.getLaserCount()), 130, 48, COLOR_TEXT_MUTED, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.disco_ball_light"), 277, 38, COLOR_NEON_PINK, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.light_count", this.menu.getDiscoBallCount()), 277, 48, COLOR_TEXT_MUTED, false);
    }

    /**
     * LED heading and count; with an empty list the hint replaces the selection label, which shows
     * the 1-based entry number.
     */
    private void renderLedScreenLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.led_screens"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.led_screen_count", this.ledScreens.size()), 130, 48, COLOR_TEXT_MUTED, false);
        if (this.ledScreens.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.led_screens_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerLedScreenListPacket.LedScreenSnapshot selected = getSelectedLedScreen();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.led_screen_entry", this.selectedLedScreenIndex + 1), 244, 38, COLOR_NEON_PINK, false);
        }
    }

    /**
     * Pixel heading and count; the selection label adds the number of blocks in the selected
     * group.
     */
    private void renderPixelLightLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.pixel_groups"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.pixel_group_count", this.pixelLightGroups.size()), 130, 48, COLOR_TEXT_MUTED, false);
        if (this.pixelLightGroups.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.pixel_groups_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerPixelLightListPacket.PixelLightSnapshot selected = getSelectedPixelGroup();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.pixel_group_entry", this.selectedPixelGroupIndex + 1), 244, 38, COLOR_NEON_PINK, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.pixel_block_count", selected.blockCount()), 244, 46, COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * Spotlight heading and count; the selection label adds the spotlight's block position.
     */
    private void renderTrackingSpotlightLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.tracking_spotlights"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.tracking_spotlight_count", this.trackingSpotlights.size()), 130, 48, COLOR_TEXT_MUTED, false);
        if (this.trackingSpotlights.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.tracking_spotlights_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.tracking_spotlight_entry", this.selectedTrackingSpotlightIndex + 1), 244, 38, COLOR_NEON_PINK, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.tracking_spotlight_position", selected.pos().getX(), selected.pos().getY(), selected.pos().getZ()), 244, 48, COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * Smoke machine heading and count, with the same empty hint and selection position pattern.
     */
    private void renderSmokeMachineLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.smoke_machines"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.smoke_machine_count", this.smokeMachines.size()), 130, 48, COLOR_TEXT_MUTED, false);
        if (this.smokeMachines.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.smoke_machines_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot selected = getSelectedSmokeMachine();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.smoke_machine_entry", this.selectedSmokeMachineIndex + 1), 244, 38, COLOR_NEON_PINK, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.smoke_machine_position", selected.pos().getX(), selected.pos().getY(), selected.pos().getZ()), 244, 48, COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * Spark fountain heading and count, with the same pattern.
     */
    private void renderSparkFountainLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.spark_fountains"), 130, 38, COLOR_NEON_CYAN, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.spark_fountain_count", this.sparkFountains.size()), 130, 48, COLOR_TEXT_MUTED, false);
        if (this.sparkFountains.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.spark_fountains_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerSparkFountainListPacket.SparkFountainSnapshot selected = getSelectedSparkFountain();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.spark_fountain_entry", this.selectedSparkFountainIndex + 1), 244, 38, COLOR_NEON_PINK, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.spark_fountain_position", selected.pos().getX(), selected.pos().getY(), selected.pos().getZ()), 244, 48, COLOR_TEXT_MUTED, false);
        }
    }

    /**
     * Runs once per client tick while the screen is open: syncs playback from the speaker,
     * advances the local progress clock, refreshes the visible device list on a timer and finally
     * refreshes all widget state. Without a connected speaker no list request goes out, only the
     * widget refresh.
     */
    @Override
    public void containerTick() {
        super.containerTick();
        syncStateFromBlockEntity();
        tickDisplayProgress();
        if (!this.menu.hasConnectedSpeaker()) {
            updateButtonState();
            return;
        }
        // Each visible device tab re-requests its list from the server every 20 ticks
        if (isPixelLightTabVisible()) {
            // At zero a request goes out and the counter restarts at 20; the next 20 ticks count
            // it down to 0, so requests go out every 21 ticks while the page stays open. The LED
            // list and stage lights have no timer here.
            if (this.pixelListRefreshTicks <= 0) {
                requestPixelLightList();
                this.pixelListRefreshTicks = 20;
            } else {
                this.pixelListRefreshTicks--;
            }
        }
        if (isTrackingSpotlightTabVisible()) {
            if (this.trackingSpotlightListRefreshTicks <= 0) {
                requestTrackingSpotlightList();
                this.trackingSpotlightListRefreshTicks = 20;
            } else {
                this.trackingSpotlightListRefreshTicks--;
            }
        }
        if (isSmokeMachineTabVisible()) {
            if (this.smokeMachineListRefreshTicks <= 0) {
                requestSmokeMachineList();
                this.smokeMachineListRefreshTicks = 20;
            } else {
                this.smokeMachineListRefreshTicks--;
            }
        }
        if (isSparkFountainTabVisible()) {
            if (this.sparkFountainListRefreshTicks <= 0) {
                requestSparkFountainList();
                this.sparkFountainListRefreshTicks = 20;
            } else {
                this.sparkFountainListRefreshTicks--;
            }
        }
        if (isDjControllerTabVisible()) {
            if (this.djControllerListRefreshTicks <= 0) {
                requestDjControllerList();
                this.djControllerListRefreshTicks = 20;
            } else {
                this.djControllerListRefreshTicks--;
            }
        }
        // Widget state is refreshed last so it reflects the playback state synced at the top of
        // this tick.
        updateButtonState();
    }

    /**
     * Draws the background, widgets and labels through the parent, then the container's
     * hovered-slot tooltip on top.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

    /**
     * Routes the wheel by page and pointer position. Any positive vertical amount scrolls one row
     * up and anything else one row down, whatever its size. Device lists react over the 108-pixel
     * list panel at the left of the device content; scrolls elsewhere go to the parent.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (selectedTab == ScreenTab.DEVICES) {
            if (isInside(mouseX, mouseY, leftPos + 8, topPos + CONTENT_TOP, SIDEBAR_WIDTH, 184)) {
                scrollDeviceTypes(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            // Only the selected device type's list is tested, so the same region scrolls whichever
            // list is on screen.
            if (selectedDeviceType == DeviceType.LED_SCREEN
                    && isInside(mouseX, mouseY, leftPos + DEVICE_CONTENT_LEFT, topPos + CONTENT_TOP, 108, 184)) {
                scrollLedScreens(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.PIXEL_LIGHT
                    && isInside(mouseX, mouseY, leftPos + DEVICE_CONTENT_LEFT, topPos + CONTENT_TOP, 108, 184)) {
                scrollPixelGroups(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.TRACKING_SPOTLIGHT
                    && isInside(mouseX, mouseY, leftPos + DEVICE_CONTENT_LEFT, topPos + CONTENT_TOP, 108, 184)) {
                scrollTrackingSpotlights(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.SMOKE_MACHINE
                    && isInside(mouseX, mouseY, leftPos + DEVICE_CONTENT_LEFT, topPos + CONTENT_TOP, 108, 184)) {
                scrollSmokeMachines(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.SPARK_FOUNTAIN
                    && isInside(mouseX, mouseY, leftPos + DEVICE_CONTENT_LEFT, topPos + CONTENT_TOP, 108, 184)) {
                scrollSparkFountains(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            if (selectedDeviceType == DeviceType.DJ_CONTROLLER
                    && isInside(mouseX, mouseY, leftPos + DEVICE_CONTENT_LEFT, topPos + CONTENT_TOP, 108, 184)) {
                scrollDjControllers(verticalAmount > 0 ? -1 : 1);
                return true;
            }
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }

        if (isInside(mouseX, mouseY, leftPos + 8, topPos + CONTENT_TOP, 122, 184)) {
            scrollPlaylists(verticalAmount > 0 ? -1 : 1);
            return true;
        }

        if (isInside(mouseX, mouseY, leftPos + 132, topPos + CONTENT_TOP, 174, 184)) {
            scrollSongs(verticalAmount > 0 ? -1 : 1);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Scans the music library; it is called from init, so songs added while the screen is open
     * show up after the next init.
     */
    private void reloadLibrary() {
        musicLibrary = StageBoxMusicLibrary.scanLibrary();
    }

    /**
     * Takes playback state and volume from the menu's synced data, then, when the client level has
     * the speaker's block entity, the selection, track, auto-pause, duration and position from it;
     * the block entity's volume overrides the menu's. A focused slider is not moved, so a user
     * adjusting volume is not snapped back.
     */
    private void syncStateFromBlockEntity() {
        volumePercent = menu.getVolumePercent();
        playbackState = menu.getPlaybackState();
        if (volumeSlider != null && !volumeSlider.isFocused()) {
            volumeSlider.setVolumePercent(volumePercent);
        }
        // With no level or no matching block entity, only the menu values above are applied.
        if (minecraft == null || minecraft.level == null) {
            return;
        }
        if (!(minecraft.level.getBlockEntity(menu.getBlockPos()) instanceof StageBoxSpeakerBlockEntity blockEntity)) {
            return;
        }
        // These fields drive row highlighting, the Next and Previous anchor, seeking and the
        // now-playing label.
        selectedPlaylistName = blockEntity.getSelectedPlaylistName();
        selectedSongPath = blockEntity.getSelectedSongPath();
        playingPlaylistName = blockEntity.getPlayingPlaylistName();
        playingSongPath = blockEntity.getPlayingSongPath();
        volumePercent = blockEntity.getVolumePercent();
        autoPaused = blockEntity.isAutoPaused();
        // A synced duration of 0 or less falls back to the length cached for the playing file, so
        // the bar works before the server reports a duration.
        durationTicks = resolveDurationTicks(blockEntity.getPlayingDurationTicks(), playingSongPath);
        int syncedPlaybackTicks = blockEntity.getPlaybackTicks();
        int syncedRevision = blockEntity.getPlaybackRevision();
        // Only take the server position when it actually changed, so local ticking is not reset every frame.
        if (syncedRevision != lastSyncedPlaybackRevision || syncedPlaybackTicks != lastSyncedPlaybackTicks) {
            displayPlaybackTicks = clampPlaybackTicks(syncedPlaybackTicks);
            lastSyncedPlaybackTicks = syncedPlaybackTicks;
            lastSyncedPlaybackRevision = syncedRevision;
        }
        // Volume is pushed to the slider again because the block entity's value may differ from
        // the menu's.
        if (volumeSlider != null && !volumeSlider.isFocused()) {
            volumeSlider.setVolumePercent(volumePercent);
        }
        // The progress bar is set from displayPlaybackTicks whether or not the server position
        // changed this tick.
        if (progressSlider != null && !progressSlider.isSeeking()) {
            progressSlider.setProgressTicks(displayPlaybackTicks, durationTicks);
        }
    }

    /**
     * Advances the shown position by one tick per container tick while playing, not auto-paused
     * and with a known duration. clampPlaybackTicks stops it at duration - 1, so at the end it
     * holds until the server reports a new position or state.
     */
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

    /**
     * Keeps the browsed playlist if it still exists, else switches to the speaker's selected
     * playlist, else the first playlist, and leaves it blank for an empty library; findPlaylist
     * returning null means the name is gone.
     */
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

    /**
     * Rebuilds both music columns: filters the browsed playlist's songs by the search text, sorts
     * them by display name ignoring case, shuffles if enabled and clamps the song scroll.
     * rebuildPlaylistList runs first so the playlist column uses the same filter.
     */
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
        // Sorting before the shuffle gives it a fixed starting order, so the same seed yields the
        // same list whatever order the library returned.
        filteredSongs.sort(Comparator.comparing(song -> song.displayName().toLowerCase(Locale.ROOT)));
        if (shuffleSongs) {
            // Fisher-Yates from the end: each index swaps with a random index at or below it.
            // Recreating the RandomSource from shuffleSeed on every rebuild keeps the order stable
            // while the user types or scrolls; a smaller filtered list gets a different shuffle
            // from the same seed.
            RandomSource shuffleRandom = RandomSource.create(shuffleSeed);
            for (int index = filteredSongs.size() - 1; index > 0; index--) {
                int swapIndex = shuffleRandom.nextInt(index + 1);
                StageBoxMusicLibrary.MusicSong current = filteredSongs.get(index);
                filteredSongs.set(index, filteredSongs.get(swapIndex));
                filteredSongs.set(swapIndex, current);
            }
        }
        // Stored as an immutable copy, so the row buttons index into a list that later edits to
        // filteredSongs cannot change.
        visibleSongs = List.copyOf(filteredSongs);
        // Example: with 10 songs and 7 rows the offset is kept within 0..3; with 5 songs the upper
        // bound is max(0, -2) = 0.
        songScroll = Mth.clamp(songScroll, 0, Math.max(0, visibleSongs.size() - songRows));
    }

    /**
     * Filters the playlist column with the same search text and clamps its scroll; playlists keep
     * the library's order.
     */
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

    /**
     * Trimmed and lower-cased with Locale.ROOT so matching ignores case the same way in every
     * locale; before init creates the box it is empty, which makes every entry match.
     */
    private String getSearchFilter() {
        return searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A playlist matches if the search is empty, its name contains the text, or any of its songs
     * matches, so searching for a song title keeps that song's playlist in the column.
     */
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

    /**
     * A song matches on display name, playlist name or relative path, so searching for a playlist
     * name or a path fragment lists every matching song.
     */
    private static boolean matchesSearch(StageBoxMusicLibrary.MusicSong song, String search) {
        return search.isEmpty()
                || containsSearchText(song.displayName(), search)
                || containsSearchText(song.playlistName(), search)
                || containsSearchText(song.relativePath(), search);
    }

    /**
     * Null text never matches. Only text is lower-cased here, because getSearchFilter has already
     * lowered the search string.
     */
    private static boolean containsSearchText(String text, String search) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(search);
    }

    /**
     * Refreshes every widget's visibility, enablement and label from the fields and is called
     * after nearly any change. updateTabVisibility runs first to set whole groups; the row loops,
     * transport rules and per-device methods then narrow those flags, and the disconnected check
     * runs last so it overrides them all.
     */
    private void updateButtonState() {
        updateTabVisibility();
        boolean musicTabActive = selectedTab == ScreenTab.MUSIC;
        // Scroll offsets are clamped again before the rows read them, so no row index runs past
        // the end of its list.
        playlistScroll = Mth.clamp(playlistScroll, 0, Math.max(0, visiblePlaylists.size() - playlistRows));
        songScroll = Mth.clamp(songScroll, 0, Math.max(0, visibleSongs.size() - songRows));
        for (int index = 0; index < playlistButtons.size(); index++) {
            int playlistIndex = playlistScroll + index;
            Button button = playlistButtons.get(index);
            // Rows beyond the end of the filtered list, or on the hidden page, are hidden,
            // disabled, unmarked and blanked.
            if (!musicTabActive || playlistIndex >= visiblePlaylists.size()) {
                button.visible = false;
                button.active = false;
                setButtonSelected(button, false);
                button.setMessage(Component.empty());
                continue;
            }
            StageBoxMusicLibrary.MusicPlaylist playlist = visiblePlaylists.get(playlistIndex);
            // The browsed playlist is matched ignoring case, marked with '> ' and disabled, since
            // clicking it again would change nothing; names are cut to 12 characters with
            // trimText.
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
            // The selected song is the speaker's selection synced from the block entity, matched
            // by path ignoring case; song names are cut to 20 characters.
            boolean selected = song.relativePath().equalsIgnoreCase(selectedSongPath);
            button.visible = true;
            button.active = !selected;
            setButtonSelected(button, selected);
            button.setMessage(Component.literal((selected ? "> " : "  ") + trimText(song.displayName(), 20)));
        }
        // Transport enablement: every control below also requires the music page and a connected
        // speaker, except the A-Z sort rule, which needs no speaker.
        boolean librarySongs = musicLibrary.hasSongs();
        boolean visibleSongsAvailable = !visibleSongs.isEmpty();
        boolean selectedSongAvailable = !selectedSongPath.isBlank();
        boolean connected = menu.hasConnectedSpeaker();
        if (playButton != null) {
            playButton.setMessage(Component.translatable("gui.stagebox.play"));
            // Play needs songs in the library and either a selected song or something in the
            // visible list, matching the fallbacks in playSelectedSong.
            playButton.active = musicTabActive && connected && librarySongs && (selectedSongAvailable || visibleSongsAvailable);
        }
        if (pauseResumeButton != null) {
            pauseResumeButton.setMessage(Component.translatable(playbackState.isPaused() ? "gui.stagebox.resume" : "gui.stagebox.pause"));
            // Pause/Resume is enabled while playing or paused and is labelled Resume in the paused
            // state.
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
            // Seeking needs a current track: the progress slider is disabled when stopped or when
            // no playing path is synced.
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

    /**
     * Disables only visible widgets; hidden ones keep their flags, which updateTabVisibility
     * resets whenever their page is shown again.
     */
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

    /**
     * Switching page drops focus first, so a focused edit box on the removed page stops receiving
     * keys, then remounts widgets and refreshes their state. Selecting the current tab does
     * nothing.
     */
    private void selectTab(ScreenTab tab) {
        if (selectedTab == tab) {
            return;
        }
        clearPageFocus();
        selectedTab = tab;
        rebuildPageWidgets();
        updateButtonState();
    }

    /**
     * Each page counts as visible only on the devices tab with its type selected; the send and
     * toggle methods check these, so a click that reaches a hidden page sends nothing.
     */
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

    /**
     * Shows and enables whole groups by page. A tab button is disabled while its own page is open,
     * and StageBoxButton draws it as selected from selectedTab.
     */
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

    /**
     * Labels the sidebar rows with device type names in enum order, marking and disabling the
     * selected type.
     */
    private void updateDeviceTypeButtonState() {
        DeviceType[] deviceTypes = DeviceType.values();
        boolean showDeviceTab = selectedTab == ScreenTab.DEVICES;
        // Example: with 7 types and 7 rows the offset is clamped to 0..0.
        deviceTypeScroll = Mth.clamp(deviceTypeScroll, 0, Math.max(0, deviceTypes.length - deviceTypeRows));

        for (int i = 0; i < deviceTypeButtons.size(); i++) {
            Button button = deviceTypeButtons.get(i);
            int index = deviceTypeScroll + i;
            if (showDeviceTab && index < deviceTypes.length) {
                DeviceType deviceType = deviceTypes[index];
                boolean selected = deviceType == selectedDeviceType;
                button.visible = true;
                button.active = !selected;
                this.setButtonSelected(button, selected);
                button.setMessage(Component.literal(selected ? "> " : "  ")
                        .append(Component.translatable(deviceType.translationKey)));
            } else {
                button.visible = false;
                button.active = false;
                this.setButtonSelected(button, false);
                button.setMessage(Component.empty());
            }
        }

        if (devicePrevButton != null) {
            devicePrevButton.visible = showDeviceTab;
            devicePrevButton.active = showDeviceTab && deviceTypeScroll > 0;
        }
        if (deviceNextButton != null) {
            deviceNextButton.visible = showDeviceTab;
            deviceNextButton.active = showDeviceTab && deviceTypeScroll + deviceTypeRows < deviceTypes.length;
        }
    }

    /**
     * Pushes the menu's synced laser and disco-ball values into their controls through
     * updateLightGroup, so this page always shows server state and keeps no local editor fields.
     */
    private void updateLightButtonState() {
        boolean showLightTab = this.isLightTabVisible();
        this.updateLightGroup(
                showLightTab,
                this.menu.hasLaserLights(),
                this.menu.isLaserActive(),
                this.menu.isLaserSynced(),
                this.menu.getLaserSpeedPercent(),
                this.menu.getLaserColorRgb(),
                this.menu.getLaserEffectMode(),
                this.menu.getLaserBrightnessPercent(),
                this.menu.getLaserBeamSizePercent(),
                this.menu.getLaserBeamRangeBlocks(),
                StageLightType.LASER,
                this.laserPowerButton,
                this.laserSyncButton,
                this.laserColorButton,
                this.laserEffectButton,
                this.laserSpeedSlider,
                this.laserBrightnessSlider,
                this.laserBeamSizeSlider,
                this.laserBeamRangeSlider);
        this.updateLightGroup(
                showLightTab,
                this.menu.hasDiscoBallLights(),
                this.menu.isDiscoBallActive(),
                this.menu.isDiscoBallSynced(),
                this.menu.getDiscoBallSpeedPercent(),
                this.menu.getDiscoBallColorRgb(),
                this.menu.getDiscoBallEffectMode(),
                this.menu.getDiscoBallBrightnessPercent(),
                this.menu.getDiscoBallBeamSizePercent(),
                this.menu.getDiscoBallBeamRangeBlocks(),
                StageLightType.DISCO_BALL,
                this.discoPowerButton,
                this.discoSyncButton,
                this.discoColorButton,
                this.discoEffectButton,
                this.discoSpeedSlider,
                this.discoBrightnessSlider,
                this.discoBeamSizeSlider,
                this.discoBeamRangeSlider);

        // Only the disco ball has a spread button, so it is updated here rather than in
        // updateLightGroup; it is enabled only when disco-ball lights are connected.
        if (this.discoSpreadButton != null) {
            this.discoSpreadButton.visible = showLightTab;
            this.discoSpreadButton.active = showLightTab && this.menu.hasDiscoBallLights();
            this.discoSpreadButton.setMessage(Component.translatable(
                    "gui.stagebox.light_spread",
                    Component.translatable(this.menu.isDiscoBallWideSpread()
                            ? "gui.stagebox.light_spread_360"
                            : "gui.stagebox.light_spread_directional")));
        }
    }

    /**
     * Relabels the LED list rows as 1-based entries and shows the editor only when the tab is open
     * and a screen is selected.
     */
    private void updateLedScreenButtonState() {
        boolean showLedTab = this.isLedScreensTabVisible();
        this.ledScreenScroll = Mth.clamp(this.ledScreenScroll, 0, Math.max(0, this.ledScreens.size() - this.ledScreenRows));
        // The editor's visibility depends on a valid selection, not just on the tab.
        boolean showEditor = showLedTab && this.getSelectedLedScreen() != null;

        for (int i = 0; i < this.ledScreenButtons.size(); i++) {
            Button button = this.ledScreenButtons.get(i);
            int index = this.ledScreenScroll + i;
            if (showLedTab && index < this.ledScreens.size()) {
                boolean selected = index == this.selectedLedScreenIndex;
                button.visible = true;
                button.active = !selected;
                this.setButtonSelected(button, selected);
                button.setMessage(Component.literal(selected ? "> " : "  ")
                        .append(Component.translatable("gui.stagebox.led_screen_entry", index + 1)));
            } else {
                button.visible = false;
                button.active = false;
                this.setButtonSelected(button, false);
                button.setMessage(Component.empty());
            }
        }

        if (this.ledPrevPageButton != null) {
            this.ledPrevPageButton.visible = showLedTab;
            this.ledPrevPageButton.active = showLedTab && this.ledScreenScroll > 0;
        }
        if (this.ledNextPageButton != null) {
            this.ledNextPageButton.visible = showLedTab;
            this.ledNextPageButton.active = showLedTab && this.ledScreenScroll + this.ledScreenRows < this.ledScreens.size();
        }
        if (this.ledRefreshButton != null) {
            this.ledRefreshButton.visible = showLedTab;
            this.ledRefreshButton.active = showLedTab;
        }
        this.setLedEditorVisible(showEditor);
        if (showEditor) {
            this.updateLedEditorMessages();
        }
    }

    /**
     * Shows or hides the LED editor widgets. The text box is also made non-editable when hidden,
     * and power stays disabled while the screen follows the speaker.
     */
    private void setLedEditorVisible(boolean visible) {
        if (this.ledTextBox != null) {
            this.ledTextBox.visible = visible;
            this.ledTextBox.active = visible;
            this.ledTextBox.setEditable(visible);
        }
        if (this.ledPowerButton != null) {
            this.ledPowerButton.visible = visible;
            this.ledPowerButton.active = visible && !this.ledSyncWithSpeaker;
        }
        if (this.ledSyncButton != null) {
            this.ledSyncButton.visible = visible;
            this.ledSyncButton.active = visible;
        }
        if (this.ledColorButton != null) {
            this.ledColorButton.visible = visible;
            this.ledColorButton.active = visible;
        }
        if (this.ledModeButton != null) {
            this.ledModeButton.visible = visible;
            this.ledModeButton.active = visible;
        }
        if (this.ledApplyButton != null) {
            this.ledApplyButton.visible = visible;
            this.ledApplyButton.active = visible;
        }
        if (this.ledSpeedSlider != null) {
            this.ledSpeedSlider.visible = visible;
            this.ledSpeedSlider.active = visible;
        }
        if (this.ledBrightnessSlider != null) {
            this.ledBrightnessSlider.visible = visible;
            this.ledBrightnessSlider.active = visible;
        }
        if (this.ledTextScaleSlider != null) {
            this.ledTextScaleSlider.visible = visible;
            this.ledTextScaleSlider.active = visible;
        }
    }

    /**
     * Relabels pixel rows with their 1-based number and block count, and shows the editor only
     * with a selected group.
     */
    private void updatePixelLightButtonState() {
        boolean showPixelTab = this.isPixelLightTabVisible();
        this.pixelGroupScroll = Mth.clamp(this.pixelGroupScroll, 0, Math.max(0, this.pixelLightGroups.size() - this.pixelGroupRows));
        boolean showEditor = showPixelTab && this.getSelectedPixelGroup() != null;

        for (int i = 0; i < this.pixelGroupButtons.size(); i++) {
            Button button = this.pixelGroupButtons.get(i);
            int index = this.pixelGroupScroll + i;
            if (showPixelTab && index < this.pixelLightGroups.size()) {
                SpeakerPixelLightListPacket.PixelLightSnapshot group = this.pixelLightGroups.get(index);
                boolean selected = index == this.selectedPixelGroupIndex;
                button.visible = true;
                button.active = !selected;
                this.setButtonSelected(button, selected);
                button.setMessage(Component.literal(selected ? "> " : "  ")
                        .append(Component.translatable("gui.stagebox.pixel_group_row", index + 1, group.blockCount())));
            } else {
                button.visible = false;
                button.active = false;
                this.setButtonSelected(button, false);
                button.setMessage(Component.empty());
            }
        }

        if (this.pixelPrevPageButton != null) {
            this.pixelPrevPageButton.visible = showPixelTab;
            this.pixelPrevPageButton.active = showPixelTab && this.pixelGroupScroll > 0;
        }
        if (this.pixelNextPageButton != null) {
            this.pixelNextPageButton.visible = showPixelTab;
            this.pixelNextPageButton.active = showPixelTab && this.pixelGroupScroll + this.pixelGroupRows < this.pixelLightGroups.size();
        }
        if (this.pixelRefreshButton != null) {
            this.pixelRefreshButton.visible = showPixelTab;
            this.pixelRefreshButton.active = showPixelTab;
        }
        this.setPixelEditorVisible(showEditor);
        if (showEditor) {
            this.updatePixelEditorMessages();
        }
    }

    /**
     * Shows or hides the pixel editor. The secondary color button and tail slider get only
     * visibility here; their enabled state depends on the mode and is set in
     * updatePixelEditorMessages, which runs right after when the editor is shown.
     */
    private void setPixelEditorVisible(boolean visible) {
        if (this.pixelPowerButton != null) {
            this.pixelPowerButton.visible = visible;
            this.pixelPowerButton.active = visible && !this.pixelSyncWithSpeaker;
        }
        if (this.pixelApplyButton != null) {
            this.pixelApplyButton.visible = visible;
            this.pixelApplyButton.active = visible;
        }
        if (this.pixelSyncButton != null) {
            this.pixelSyncButton.visible = visible;
            this.pixelSyncButton.active = visible;
        }
        if (this.pixelModeButton != null) {
            this.pixelModeButton.visible = visible;
            this.pixelModeButton.active = visible;
        }
        if (this.pixelMainColorButton != null) {
            this.pixelMainColorButton.visible = visible;
            this.pixelMainColorButton.active = visible;
        }
        if (this.pixelSecondaryColorButton != null) {
            this.pixelSecondaryColorButton.visible = visible;
        }
        if (this.pixelSpeedSlider != null) {
            this.pixelSpeedSlider.visible = visible;
            this.pixelSpeedSlider.active = visible;
        }
        if (this.pixelBrightnessSlider != null) {
            this.pixelBrightnessSlider.visible = visible;
            this.pixelBrightnessSlider.active = visible;
        }
        if (this.pixelDirectionButton != null) {
            this.pixelDirectionButton.visible = visible;
            this.pixelDirectionButton.active = visible;
        }
        if (this.pixelTailSlider != null) {
            this.pixelTailSlider.visible = visible;
        }
    }

    /**
     * Relabels the pixel editor from the local fields and enables mode-dependent controls with
     * PixelLightMode's checks. Sliders that are not focused are resynced from the fields; a
     * focused slider keeps its position so a drag or key adjustment is not undone.
     */
    private void updatePixelEditorMessages() {
        PixelLightMode mode = PixelLightMode.byId(this.pixelMode);
        if (this.pixelPowerButton != null) {
            this.pixelPowerButton.setMessage(Component.translatable(this.pixelActive
                    ? "gui.stagebox.pixel_power_on"
                    : "gui.stagebox.pixel_power_off"));
            this.pixelPowerButton.active = this.pixelPowerButton.visible && !this.pixelSyncWithSpeaker;
        }
        if (this.pixelSyncButton != null) {
            this.pixelSyncButton.setMessage(Component.translatable(this.pixelSyncWithSpeaker
                    ? "gui.stagebox.pixel_sync_on"
                    : "gui.stagebox.pixel_sync_off"));
        }
        if (this.pixelModeButton != null) {
            this.pixelModeButton.setMessage(Component.translatable("gui.stagebox.pixel_mode",
                    Component.translatable(mode.translationKey())));
        }
        if (this.pixelMainColorButton != null) {
            this.pixelMainColorButton.setMessage(Component.translatable("gui.stagebox.pixel_main_color",
                    Component.translatable(PixelLightColor.fromRgb(this.pixelMainColorRgb).translationKey())));
        }
        if (this.pixelSecondaryColorButton != null) {
            this.pixelSecondaryColorButton.setMessage(Component.translatable("gui.stagebox.pixel_secondary_color",
                    Component.translatable(PixelLightColor.fromRgb(this.pixelSecondaryColorRgb).translationKey())));
            // The secondary color applies only to modes that use it; in other modes the button
            // stays visible but disabled.
            this.pixelSecondaryColorButton.active = this.pixelSecondaryColorButton.visible && mode.usesSecondaryColor();
        }
        if (this.pixelDirectionButton != null) {
            this.pixelDirectionButton.setMessage(Component.translatable("gui.stagebox.pixel_direction",
                    Component.translatable(this.pixelReverse
                            ? "gui.stagebox.pixel_reverse"
                            : "gui.stagebox.pixel_forward")));
            this.pixelDirectionButton.active = this.pixelDirectionButton.visible && mode.usesDirection();
        }
        if (this.pixelSpeedSlider != null && !this.pixelSpeedSlider.isFocused()) {
            this.pixelSpeedSlider.syncValue();
        }
        if (this.pixelBrightnessSlider != null && !this.pixelBrightnessSlider.isFocused()) {
            this.pixelBrightnessSlider.syncValue();
        }
        if (this.pixelTailSlider != null && !this.pixelTailSlider.isFocused()) {
            this.pixelTailSlider.syncValue();
        }
        if (this.pixelTailSlider != null) {
            this.pixelTailSlider.active = this.pixelTailSlider.visible && mode.usesTailLength();
        }
    }

    /**
     * Same row pattern as the other device lists: clamp the scroll, relabel rows as 1-based
     * entries, set the scroll and refresh buttons, then show the editor only with a selection.
     */
    private void updateTrackingSpotlightButtonState() {
        boolean showTab = this.isTrackingSpotlightTabVisible();
        this.trackingSpotlightScroll = Mth.clamp(
                this.trackingSpotlightScroll,
                0,
                Math.max(0, this.trackingSpotlights.size() - this.trackingSpotlightRows));
        boolean showEditor = showTab && this.getSelectedTrackingSpotlight() != null;

        for (int i = 0; i < this.trackingSpotlightButtons.size(); i++) {
            Button button = this.trackingSpotlightButtons.get(i);
            int index = this.trackingSpotlightScroll + i;
            if (showTab && index < this.trackingSpotlights.size()) {
                boolean selected = index == this.selectedTrackingSpotlightIndex;
                button.visible = true;
                button.active = !selected;
                this.setButtonSelected(button, selected);
                button.setMessage(Component.literal(selected ? "> " : "  ")
                        .append(Component.translatable("gui.stagebox.tracking_spotlight_row", index + 1)));
            } else {
                button.visible = false;
                button.active = false;
                this.setButtonSelected(button, false);
                button.setMessage(Component.empty());
            }
        }

        if (this.trackingSpotlightPrevButton != null) {
            this.trackingSpotlightPrevButton.visible = showTab;
            this.trackingSpotlightPrevButton.active = showTab && this.trackingSpotlightScroll > 0;
        }
        if (this.trackingSpotlightNextButton != null) {
            this.trackingSpotlightNextButton.visible = showTab;
            this.trackingSpotlightNextButton.active = showTab
                    && this.trackingSpotlightScroll + this.trackingSpotlightRows < this.trackingSpotlights.size();
        }
        if (this.trackingSpotlightRefreshButton != null) {
            this.trackingSpotlightRefreshButton.visible = showTab;
            this.trackingSpotlightRefreshButton.active = showTab;
        }
        this.setTrackingSpotlightEditorVisible(showEditor);
        if (showEditor) {
            this.updateTrackingSpotlightEditorMessages();
        }
    }

    /**
     * Shows or hides the spotlight editor by looping over the whole page group, so a widget added
     * to the group later joins the editor automatically unless it is listed among the exclusions.
     */
    private void setTrackingSpotlightEditorVisible(boolean visible) {
        for (AbstractWidget widget : this.trackingSpotlightWidgets) {
            // List navigation and entry buttons are handled by the tab state, not the editor
            if (widget == this.trackingSpotlightRefreshButton
                    || widget == this.trackingSpotlightPrevButton
                    || widget == this.trackingSpotlightNextButton
                    || this.trackingSpotlightButtons.contains(widget)) {
                continue;
            }
            widget.visible = visible;
            widget.active = visible;
        }
        // Power is disabled while the spotlight follows the speaker.
        if (this.trackingSpotlightPowerButton != null) {
            this.trackingSpotlightPowerButton.active = visible && !this.trackingSpotlightSync;
        }
    }

    /**
     * Relabels the spotlight editor from the local fields, enables the target button only in
     * selected-player mode and resyncs the sliders that are not focused.
     */
    private void updateTrackingSpotlightEditorMessages() {
        TrackingSpotlightMode mode = TrackingSpotlightMode.byId(this.trackingSpotlightMode);
        if (this.trackingSpotlightPowerButton != null) {
            this.trackingSpotlightPowerButton.setMessage(Component.translatable(this.trackingSpotlightActive
                    ? "gui.stagebox.tracking_spotlight_power_on"
                    : "gui.stagebox.tracking_spotlight_power_off"));
            this.trackingSpotlightPowerButton.active = this.trackingSpotlightPowerButton.visible && !this.trackingSpotlightSync;
        }
        if (this.trackingSpotlightSyncButton != null) {
            this.trackingSpotlightSyncButton.setMessage(Component.translatable(this.trackingSpotlightSync
                    ? "gui.stagebox.tracking_spotlight_sync_on"
                    : "gui.stagebox.tracking_spotlight_sync_off"));
        }
        if (this.trackingSpotlightModeButton != null) {
            this.trackingSpotlightModeButton.setMessage(Component.translatable("gui.stagebox.tracking_spotlight_mode_short",
                    Component.translatable(mode.translationKey())));
        }
        if (this.trackingSpotlightTargetButton != null) {
            String targetText;
            // In selected-player mode the label shows the player chosen locally; in other modes it
            // shows the target name the server resolved for the selected spotlight. A blank name
            // shows the none label.
            if (mode == TrackingSpotlightMode.SELECTED_PLAYER) {
                targetText = this.trackingSpotlightSelectedTargetName.isBlank()
                        ? Component.translatable("gui.stagebox.tracking_spotlight_target_none").getString()
                        : this.trackingSpotlightSelectedTargetName;
            } else {
                SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
                targetText = selected == null || selected.resolvedTargetName().isBlank()
                        ? Component.translatable("gui.stagebox.tracking_spotlight_target_none").getString()
                        : selected.resolvedTargetName();
            }
            this.trackingSpotlightTargetButton.setMessage(Component.translatable(
                    "gui.stagebox.tracking_spotlight_target", targetText));
            this.trackingSpotlightTargetButton.active = this.trackingSpotlightTargetButton.visible
                    && mode == TrackingSpotlightMode.SELECTED_PLAYER;
        }
        if (this.trackingSpotlightColorButton != null) {
            this.trackingSpotlightColorButton.setMessage(Component.translatable(
                    "gui.stagebox.tracking_spotlight_color",
                    getTrackingSpotlightColorName(this.trackingSpotlightColor)));
        }
        syncTrackingSpotlightSliders();
    }

    /**
     * Resyncs every spotlight slider that is not focused; null entries are skipped.
     */
    private void syncTrackingSpotlightSliders() {
        TrackingSpotlightSlider[] sliders = new TrackingSpotlightSlider[]{
                this.trackingSpotlightRangeSlider,
                this.trackingSpotlightRotationSlider,
                this.trackingSpotlightBrightnessSlider,
                this.trackingSpotlightBeamSizeSlider,
                this.trackingSpotlightBeamRangeSlider,
                this.trackingSpotlightPanSlider,
                this.trackingSpotlightTiltSlider
        };
        for (TrackingSpotlightSlider slider : sliders) {
            if (slider != null && !slider.isFocused()) {
                slider.syncValue();
            }
        }
    }

    /**
     * Smoke list state, following the same pattern as the spotlight list.
     */
    private void updateSmokeMachineButtonState() {
        boolean visible = isSmokeMachineTabVisible();
        int maxScroll = Math.max(0, this.smokeMachines.size() - this.smokeMachineRows);
        this.smokeMachineScroll = Mth.clamp(this.smokeMachineScroll, 0, maxScroll);
        boolean editorVisible = visible && getSelectedSmokeMachine() != null;

        for (int row = 0; row < this.smokeMachineButtons.size(); row++) {
            Button button = this.smokeMachineButtons.get(row);
            int entryIndex = this.smokeMachineScroll + row;
            if (!visible || entryIndex >= this.smokeMachines.size()) {
                button.visible = false;
                button.active = false;
                setButtonSelected(button, false);
                button.setMessage(Component.empty());
                continue;
            }

            boolean selected = entryIndex == this.selectedSmokeMachineIndex;
            button.visible = true;
            button.active = !selected;
            setButtonSelected(button, selected);
            button.setMessage(Component.literal(selected ? "> " : "  ")
                    .append(Component.translatable("gui.stagebox.smoke_machine_row", entryIndex + 1)));
        }

        if (this.smokeMachinePrevButton != null) {
            this.smokeMachinePrevButton.visible = visible;
            this.smokeMachinePrevButton.active = visible && this.smokeMachineScroll > 0;
        }
        if (this.smokeMachineNextButton != null) {
            this.smokeMachineNextButton.visible = visible;
            this.smokeMachineNextButton.active = visible && this.smokeMachineScroll + this.smokeMachineRows < this.smokeMachines.size();
        }
        if (this.smokeMachineRefreshButton != null) {
            this.smokeMachineRefreshButton.visible = visible;
            this.smokeMachineRefreshButton.active = visible;
        }

        setSmokeMachineEditorVisible(editorVisible);
        if (editorVisible) {
            updateSmokeMachineEditorMessages();
        }
    }

    /**
     * Treats every smoke widget except the list rows, scroll and refresh buttons as part of the
     * editor; power is then disabled while the machine follows the speaker.
     */
    private void setSmokeMachineEditorVisible(boolean visible) {
        for (AbstractWidget widget : this.smokeMachineWidgets) {
            if (widget == this.smokeMachineRefreshButton
                    || widget == this.smokeMachinePrevButton
                    || widget == this.smokeMachineNextButton
                    || this.smokeMachineButtons.contains(widget)) {
                continue;
            }
            widget.visible = visible;
            widget.active = visible;
        }
        if (this.smokeMachinePowerButton != null) {
            this.smokeMachinePowerButton.active = visible && !this.smokeMachineSync;
        }
    }

    /**
     * Relabels the smoke editor from the local fields and resyncs unfocused sliders;
     * SmokeMachineMode.byId turns the stored ordinal back into a mode.
     */
    private void updateSmokeMachineEditorMessages() {
        SmokeMachineMode mode = SmokeMachineMode.byId(this.smokeMachineMode);
        if (this.smokeMachinePowerButton != null) {
            this.smokeMachinePowerButton.setMessage(Component.translatable(this.smokeMachineActive
                    ? "gui.stagebox.smoke_power_on"
                    : "gui.stagebox.smoke_power_off"));
            this.smokeMachinePowerButton.active = this.smokeMachinePowerButton.visible && !this.smokeMachineSync;
        }
        if (this.smokeMachineSyncButton != null) {
            this.smokeMachineSyncButton.setMessage(Component.translatable(this.smokeMachineSync
                    ? "gui.stagebox.smoke_sync_on"
                    : "gui.stagebox.smoke_sync_off"));
        }
        if (this.smokeMachineModeButton != null) {
            this.smokeMachineModeButton.setMessage(Component.translatable(
                    "gui.stagebox.smoke_mode", Component.translatable(mode.translationKey())));
        }

        SmokeMachineSlider[] sliders = new SmokeMachineSlider[]{
                this.smokeMachineDensitySlider,
                this.smokeMachineOutputSpeedSlider,
                this.smokeMachineSpreadSlider,
                this.smokeMachineRiseSlider,
                this.smokeMachineLifetimeSlider,
                this.smokeMachineFrequencySlider
        };
        for (SmokeMachineSlider slider : sliders) {
            if (slider != null && !slider.isFocused()) {
                slider.syncValue();
            }
        }
        // The frequency slider is enabled only when the mode uses frequency.
        if (this.smokeMachineFrequencySlider != null) {
            this.smokeMachineFrequencySlider.active = this.smokeMachineFrequencySlider.visible
                    && mode.usesFrequency();
        }
    }

    /**
     * Spark fountain list state, following the same pattern as the smoke machine list.
     */
    private void updateSparkFountainButtonState() {
        boolean visible = isSparkFountainTabVisible();
        int maxScroll = Math.max(0, this.sparkFountains.size() - this.sparkFountainRows);
        this.sparkFountainScroll = Mth.clamp(this.sparkFountainScroll, 0, maxScroll);
        boolean editorVisible = visible && getSelectedSparkFountain() != null;

        for (int row = 0; row < this.sparkFountainButtons.size(); row++) {
            Button button = this.sparkFountainButtons.get(row);
            int entryIndex = this.sparkFountainScroll + row;
            if (!visible || entryIndex >= this.sparkFountains.size()) {
                button.visible = false;
                button.active = false;
                setButtonSelected(button, false);
                button.setMessage(Component.empty());
                continue;
            }

            boolean selected = entryIndex == this.selectedSparkFountainIndex;
            button.visible = true;
            button.active = !selected;
            setButtonSelected(button, selected);
            button.setMessage(Component.literal(selected ? "> " : "  ")
                    .append(Component.translatable("gui.stagebox.spark_fountain_row", entryIndex + 1)));
        }

        if (this.sparkFountainPrevButton != null) {
            this.sparkFountainPrevButton.visible = visible;
            this.sparkFountainPrevButton.active = visible && this.sparkFountainScroll > 0;
        }
        if (this.sparkFountainNextButton != null) {
            this.sparkFountainNextButton.visible = visible;
            this.sparkFountainNextButton.active = visible && this.sparkFountainScroll + this.sparkFountainRows < this.sparkFountains.size();
        }
        if (this.sparkFountainRefreshButton != null) {
            this.sparkFountainRefreshButton.visible = visible;
            this.sparkFountainRefreshButton.active = visible;
        }

        setSparkFountainEditorVisible(editorVisible);
        if (editorVisible) {
            updateSparkFountainEditorMessages();
        }
    }

    /**
     * Editor visibility for the spark page, excluding the list controls as on the smoke page.
     */
    private void setSparkFountainEditorVisible(boolean visible) {
        for (AbstractWidget widget : this.sparkFountainWidgets) {
            if (widget == this.sparkFountainRefreshButton
                    || widget == this.sparkFountainPrevButton
                    || widget == this.sparkFountainNextButton
                    || this.sparkFountainButtons.contains(widget)) {
                continue;
            }
            widget.visible = visible;
            widget.active = visible;
        }
        if (this.sparkFountainPowerButton != null) {
            this.sparkFountainPowerButton.active = visible && !this.sparkFountainSync;
        }
    }

    /**
     * DJ rows and buttons only; this page has no editor, so the selection affects only row marks
     * and labels.
     */
    private void updateDjControllerButtonState() {
        boolean visible = isDjControllerTabVisible();
        int maxScroll = Math.max(0, this.djControllers.size() - this.djControllerRows);
        this.djControllerScroll = Mth.clamp(this.djControllerScroll, 0, maxScroll);

        for (int row = 0; row < this.djControllerButtons.size(); row++) {
            Button button = this.djControllerButtons.get(row);
            int entryIndex = this.djControllerScroll + row;
            if (!visible || entryIndex >= this.djControllers.size()) {
                button.visible = false;
                button.active = false;
                setButtonSelected(button, false);
                button.setMessage(Component.empty());
                continue;
            }

            boolean selected = entryIndex == this.selectedDjControllerIndex;
            button.visible = true;
            button.active = !selected;
            setButtonSelected(button, selected);
            button.setMessage(Component.literal(selected ? "> " : "  ")
                    .append(Component.translatable("gui.stagebox.dj_controller_entry", entryIndex + 1)));
        }

        if (this.djControllerPrevButton != null) {
            this.djControllerPrevButton.visible = visible;
            this.djControllerPrevButton.active = visible && this.djControllerScroll > 0;
        }
        if (this.djControllerNextButton != null) {
            this.djControllerNextButton.visible = visible;
            this.djControllerNextButton.active = visible && this.djControllerScroll + this.djControllerRows < this.djControllers.size();
        }
        if (this.djControllerRefreshButton != null) {
            this.djControllerRefreshButton.visible = visible;
            this.djControllerRefreshButton.active = visible;
        }
    }

    /**
     * Relabels the spark editor, resyncs unfocused sliders and enables the frequency slider only
     * for modes that use it. SparkFountainMode.byId and SparkFountainColor.byId turn the stored
     * ordinals back into constants.
     */
    private void updateSparkFountainEditorMessages() {
        SparkFountainMode mode = SparkFountainMode.byId(this.sparkFountainMode);
        if (this.sparkFountainPowerButton != null) {
            this.sparkFountainPowerButton.setMessage(Component.translatable(this.sparkFountainActive
                    ? "gui.stagebox.spark_power_on"
                    : "gui.stagebox.spark_power_off"));
            this.sparkFountainPowerButton.active = this.sparkFountainPowerButton.visible && !this.sparkFountainSync;
        }
        if (this.sparkFountainSyncButton != null) {
            this.sparkFountainSyncButton.setMessage(Component.translatable(this.sparkFountainSync
                    ? "gui.stagebox.spark_sync_on"
                    : "gui.stagebox.spark_sync_off"));
        }
        if (this.sparkFountainModeButton != null) {
            this.sparkFountainModeButton.setMessage(Component.translatable(
                    "gui.stagebox.spark_mode", Component.translatable(mode.translationKey())));
        }
        if (this.sparkFountainColorButton != null) {
            this.sparkFountainColorButton.setMessage(Component.translatable(
                    "gui.stagebox.spark_color",
                    Component.translatable(SparkFountainColor.byId(this.sparkFountainColor).translationKey())));
        }

        SparkFountainSlider[] sliders = new SparkFountainSlider[]{
                this.sparkFountainHeightSlider,
                this.sparkFountainWidthSlider,
                this.sparkFountainIntensitySlider,
                this.sparkFountainDensitySlider,
                this.sparkFountainDurationSlider,
                this.sparkFountainFrequencySlider,
                this.sparkFountainSparkleSlider
        };
        for (SparkFountainSlider slider : sliders) {
            if (slider != null && !slider.isFocused()) {
                slider.syncValue();
            }
        }
        if (this.sparkFountainFrequencySlider != null) {
            this.sparkFountainFrequencySlider.active = this.sparkFountainFrequencySlider.visible
                    && mode.usesFrequency();
        }
    }

    /**
     * Relabels the LED editor from the local fields and resyncs unfocused sliders.
     */
    private void updateLedEditorMessages() {
        if (this.ledPowerButton != null) {
            this.ledPowerButton.setMessage(Component.translatable(this.ledScreenOn
                    ? "gui.stagebox.led_screen_on"
                    : "gui.stagebox.led_screen_off"));
            this.ledPowerButton.active = this.ledPowerButton.visible && !this.ledSyncWithSpeaker;
        }
        if (this.ledSyncButton != null) {
            this.ledSyncButton.setMessage(Component.translatable(this.ledSyncWithSpeaker
                    ? "gui.stagebox.led_sync_on"
                    : "gui.stagebox.led_sync_off"));
        }
        if (this.ledColorButton != null) {
            this.ledColorButton.setMessage(Component.translatable(
                    "gui.stagebox.led_color", getLedTextColorName(this.ledColorRgb)));
        }
        if (this.ledModeButton != null) {
            this.ledModeButton.setMessage(Component.translatable(
                    "gui.stagebox.led_mode", getLedModeName(this.ledMode)));
        }
        if (this.ledSpeedSlider != null && !this.ledSpeedSlider.isFocused()) {
            this.ledSpeedSlider.syncValue();
        }
        if (this.ledBrightnessSlider != null && !this.ledBrightnessSlider.isFocused()) {
            this.ledBrightnessSlider.syncValue();
        }
        if (this.ledTextScaleSlider != null && !this.ledTextScaleSlider.isFocused()) {
            this.ledTextScaleSlider.syncValue();
        }
    }

	/**
	 * Applies one light type's synced values to its controls. All are shown with the page and
	 * enabled only when at least one light of that type is connected; the power button is also
	 * disabled while the light follows the speaker. Unfocused sliders are moved to the server
	 * value.
	 */
	private void updateLightGroup(
			boolean visible,
			boolean connected,
			boolean enabled,
			boolean syncEnabled,
			int speedPercent,
			int effectColor,
			int effectId,
			int brightnessPercent,
			int beamSizePercent,
			int beamRangeBlocks,
			StageLightType lightType,
			Button powerButton,
			Button syncButton,
			Button colorButton,
			Button effectButton,
			StageLightSpeedSlider speedSlider,
			StageLightBrightnessSlider brightnessSlider,
			StageLightBeamSizeSlider beamSizeSlider,
			StageLightBeamRangeSlider beamRangeSlider
	) {
		// Labels show the menu's current state, not a pending click, since these controls send
		// packets and keep no local state.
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
		// A focused slider is not overwritten, so the server value does not fight a drag while
		// each change is being sent.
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
		if (beamSizeSlider != null) {
			beamSizeSlider.visible = visible;
			beamSizeSlider.active = visible && connected;
			if (!beamSizeSlider.isFocused()) {
				beamSizeSlider.setBeamSizePercent(beamSizePercent);
			}
		}
		if (beamRangeSlider != null) {
			beamRangeSlider.visible = visible;
			beamRangeSlider.active = visible && connected;
			if (!beamRangeSlider.isFocused()) {
				beamRangeSlider.setBeamRangeBlocks(beamRangeBlocks);
			}
		}
	}

	/**
	 * Maps a sidebar row to a device type through the scroll offset; out-of-range rows do nothing.
	 */
	private void selectVisibleDeviceType(int visibleIndex) {
		int actualIndex = this.deviceTypeScroll + visibleIndex;
		DeviceType[] values = DeviceType.values();
		if (actualIndex < 0 || actualIndex >= values.length) {
			return;
		}

		selectDeviceType(values[actualIndex]);
	}

	/**
	 * Switching type drops focus, zeroes the new page's refresh timer and requests its list right
	 * away, so the page fills without waiting for the timer. Stage lights need no request because
	 * their values come from the menu; the LED list relies on the request from init and its
	 * refresh button.
	 */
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

	/**
	 * Unfocuses both edit boxes and clears the screen's focused child, so no hidden widget keeps
	 * keyboard input after its page is removed.
	 */
	private void clearPageFocus() {
		if (this.searchBox != null) {
			this.searchBox.setFocused(false);
		}
		if (this.ledTextBox != null) {
			this.ledTextBox.setFocused(false);
		}
		this.setFocused(null);
	}

	/**
	 * Sets visible and active together for a whole group.
	 */
	private static void setWidgetGroupVisible(List<AbstractWidget> widgets, boolean visible) {
		for (AbstractWidget widget : widgets) {
			widget.visible = visible;
			widget.active = visible;
		}
	}

	/**
	 * Removes every page group from the screen and adds back only the current page's groups, so
	 * hidden pages neither draw nor take input, whatever their flags say. The tab buttons are
	 * outside the groups and stay mounted.
	 */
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

	/**
	 * Removes all nine groups. Removing a widget that is not mounted leaves the screen's lists
	 * unchanged, so there is no need to track which page was mounted.
	 */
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

	/**
	 * Re-adds each widget in the group's order, which is the order init created them in.
	 */
	private void mountWidgetGroup(List<AbstractWidget> widgets) {
		for (AbstractWidget widget : widgets) {
			this.addRenderableWidget(widget);
		}
	}

	/**
	 * Counts how many 18-pixel rows with 2-pixel gaps fit between the bounds; adding one gap lets
	 * the last row end on the bound with no gap after it. Example: 62 to 192 gives (130 + 2) / 20
	 * = 6. Inverted bounds still give 1 row.
	 */
	private static int calculateVisibleRows(int top, int bottom) {
		return Math.max(1, (Math.max(0, bottom - top) + ROW_GAP) / ROW_STEP);
	}

	/**
	 * Changes only which playlist is browsed; the speaker's selection stays until a song is
	 * clicked. The song scroll resets to the top for the new list.
	 */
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

	/**
	 * While playing, clicking a song plays it at once; otherwise it becomes the speaker's
	 * selection. The local fields are set first so the row is marked before the block entity sync
	 * catches up.
	 */
	private void selectVisibleSong(int visibleIndex) {
		int actualIndex = this.songScroll + visibleIndex;
		if (actualIndex < 0 || actualIndex >= this.visibleSongs.size()) {
			return;
		}

		StageBoxMusicLibrary.MusicSong song = this.visibleSongs.get(actualIndex);
		if (this.playbackState.isPlaying()) {
			playSong(song);
			return;
		}

		applyLocalSongSelection(song);
		sendSpeakerAction(SpeakerActionPacket.Action.SELECT, song, this.volumePercent);
	}

	/**
	 * Plays the selected song if the library still has it, else the first visible song; playSong
	 * ignores null, so an empty list sends nothing.
	 */
	private void playSelectedSong() {
		StageBoxMusicLibrary.MusicSong song = getSelectedSong();
		if (song == null && !this.visibleSongs.isEmpty()) {
			song = this.visibleSongs.get(0);
		}

		playSong(song);
	}

	/**
	 * Plays the song after the anchor in the visible order, wrapping at the end. Example: 5
	 * visible songs with the anchor at index 4 gives (4 + 1) % 5 = 0; an anchor not in the visible
	 * list starts at index 0.
	 */
	private void playNextSong() {
		if (this.visibleSongs.isEmpty()) {
			return;
		}

		// The playing track is the anchor; when nothing is playing, the selected song is used.
		String anchor = !this.playingSongPath.isBlank() ? this.playingSongPath : this.selectedSongPath;
		int currentIndex = findSongIndex(this.visibleSongs, anchor);
		int nextIndex = currentIndex < 0 ? 0 : (currentIndex + 1) % this.visibleSongs.size();
		playSong(this.visibleSongs.get(nextIndex));
	}

	/**
	 * Mirror of playNextSong. Example: the anchor at index 0 of 5 gives (0 - 1 + 5) % 5 = 4;
	 * adding the size keeps the remainder non-negative.
	 */
	private void playPreviousSong() {
		if (this.visibleSongs.isEmpty()) {
			return;
		}

		String anchor = !this.playingSongPath.isBlank() ? this.playingSongPath : this.selectedSongPath;
		int currentIndex = findSongIndex(this.visibleSongs, anchor);
		int previousIndex = currentIndex < 0 ? 0 : (currentIndex - 1 + this.visibleSongs.size()) % this.visibleSongs.size();
		playSong(this.visibleSongs.get(previousIndex));
	}

	/**
	 * Sends PAUSE while playing and RESUME while paused, with the locally shown position and
	 * duration; in the stopped state nothing is sent.
	 */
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

	/**
	 * Switches the browsed playlist to the song's own so the playing row is visible, records the
	 * selection locally and sends PLAY from tick 0. The duration comes from the audio cache,
	 * because the 0 passed as synced duration makes resolveDurationTicks skip it.
	 */
	private void playSong(StageBoxMusicLibrary.MusicSong song) {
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

	/**
	 * Sends STOP with position 0 and a blank playlist and path.
	 */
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

	/**
	 * Called by the volume slider on every value change. The value is clamped to 0..100 and stored
	 * before sending, so later packets from this screen carry it too.
	 */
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

	/**
	 * Seeks only when there is a current track, a non-blank playing path, and sends that track's
	 * playlist and path rather than the browsed or selected song. The target is clamped to
	 * 0..duration - 1 and shown right away.
	 */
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

	/**
	 * Shorthand used for SELECT: position 0 and the file length from the audio cache.
	 */
	private void sendSpeakerAction(SpeakerActionPacket.Action action, StageBoxMusicLibrary.MusicSong song, int volumePercent) {
		this.sendSpeakerAction(action, song, volumePercent, 0, this.resolveDurationTicks(0, song.relativePath()));
	}

	/**
	 * Packs a song action for select and play; it is dropped without a connected speaker.
	 */
	private void sendSpeakerAction(SpeakerActionPacket.Action action, StageBoxMusicLibrary.MusicSong song, int volumePercent, int playbackTicks, int durationTicks) {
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

	/**
	 * Sends one stage-light change. It is dropped unless the stage-light page is visible and at
	 * least one light of that type is connected, the same conditions under which updateLightGroup
	 * enables the controls.
	 */
	private void sendLightControl(StageLightType lightType, StageLightControlPacket.Action action, int value) {
		boolean hasConnectedLight = lightType == StageLightType.LASER
				? this.menu.hasLaserLights()
				: this.menu.hasDiscoBallLights();
		if (!this.isLightTabVisible() || !hasConnectedLight) {
			return;
		}

		StageBoxNetwork.sendToServer(new StageLightControlPacket(this.menu.getBlockPos(), lightType, action, value));
	}

	/**
	 * Receives the LED list reply; replies for another speaker are ignored. The selection follows
	 * the previously selected screen's root position, and the editor is reloaded only when the
	 * selection is new or points to another screen, so unsent LED edits survive a refresh of the
	 * same screen and server changes to it load only when it is reselected.
	 */
	public void handleLedScreenList(BlockPos speakerPos, List<SpeakerLedScreenListPacket.LedScreenSnapshot> screens) {
		if (!this.menu.getBlockPos().equals(speakerPos)) {
			return;
		}

		// The old root must be read before ledScreens is replaced, since the index is only
		// meaningful against the old list.
		BlockPos previousSelectedRoot = this.getSelectedLedScreenRoot();
		this.ledScreens = List.copyOf(screens);
		this.selectedLedScreenIndex = this.resolveSelectedLedScreenIndex(previousSelectedRoot);
		this.ledScreenScroll = Mth.clamp(this.ledScreenScroll, 0, Math.max(0, this.ledScreens.size() - this.ledScreenRows));
		if (previousSelectedRoot == null || !previousSelectedRoot.equals(this.getSelectedLedScreenRoot())) {
			this.syncLedEditorFromSelected();
		}
		this.updateButtonState();
	}

	/**
	 * Asks the server for this speaker's LED screens; the answer arrives in handleLedScreenList.
	 */
	private void requestLedScreenList() {
		StageBoxNetwork.sendToServer(new SpeakerLedScreenListRequestPacket(this.menu.getBlockPos()));
	}

	/**
	 * Selecting a row always reloads the editor from that screen's snapshot, discarding unsent LED
	 * edits.
	 */
	private void selectVisibleLedScreen(int visibleIndex) {
		int actualIndex = this.ledScreenScroll + visibleIndex;
		if (actualIndex < 0 || actualIndex >= this.ledScreens.size()) {
			return;
		}

		this.selectedLedScreenIndex = actualIndex;
		this.syncLedEditorFromSelected();
		this.updateButtonState();
	}

	/**
	 * Copies the snapshot into the LED fields and text box. With no selection only the sync flag
	 * and text are reset; the other fields keep their values while the editor is hidden.
	 */
	private void syncLedEditorFromSelected() {
		SpeakerLedScreenListPacket.LedScreenSnapshot screen = this.getSelectedLedScreen();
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

	/**
	 * Sends every LED field at once for the selected screen, addressed by its root position along
	 * with the speaker position.
	 */
	private void sendLedScreenControl() {
		if (!this.isLedScreensTabVisible()) {
			return;
		}

		SpeakerLedScreenListPacket.LedScreenSnapshot screen = this.getSelectedLedScreen();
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

	/**
	 * Flips power locally; the change reaches the screen when Apply is pressed. It is refused
	 * while the screen follows the speaker, matching the disabled power button.
	 */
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

	/**
	 * Flips sync locally; turning it on also disables the power button through
	 * updateLedEditorMessages.
	 */
	private void toggleSelectedLedScreenSync() {
		if (!this.isLedScreensTabVisible() || this.getSelectedLedScreen() == null) {
			return;
		}

		this.ledSyncWithSpeaker = !this.ledSyncWithSpeaker;
		this.updateLedEditorMessages();
	}

	/**
	 * Returns null for -1 or any index past the current list.
	 */
	private SpeakerLedScreenListPacket.LedScreenSnapshot getSelectedLedScreen() {
		if (this.selectedLedScreenIndex < 0 || this.selectedLedScreenIndex >= this.ledScreens.size()) {
			return null;
		}
		return this.ledScreens.get(this.selectedLedScreenIndex);
	}

	private BlockPos getSelectedLedScreenRoot() {
		SpeakerLedScreenListPacket.LedScreenSnapshot screen = this.getSelectedLedScreen();
		return screen == null ? null : screen.rootPos();
	}

	/**
	 * Chooses the index after a refresh: the position of the previously selected root if it is
	 * still listed, else the old index clamped into range. Examples: no earlier selection (-1)
	 * with 3 screens gives 0; old index 4 with only 3 screens left gives 2; an empty list gives
	 * -1.
	 */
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

    /**
     * Receives the pixel group list, with the same speaker check and root-position selection
     * tracking as the LED handler.
     */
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
        // Reloads the editor unless unsent edits exist and the same group is still selected.
        // Without edits, every refresh loads the server's current settings into the editor.
        if (!preserveEditor || selected == null || !selected.rootPos().equals(previousRoot)) {
            this.syncPixelEditorFromSelected();
        }
        this.updateButtonState();
    }

    /**
     * Asks for this speaker's pixel groups; also sent every 21 ticks while the pixel page is open.
     */
    private void requestPixelLightList() {
        StageBoxNetwork.sendToServer(new SpeakerPixelLightListRequestPacket(this.menu.getBlockPos()));
    }

    /**
     * Clicking a row clears the dirty flag and reloads, so unsent edits for the previous group are
     * discarded.
     */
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

    /**
     * Loads every editor field from the selected group's settings and clears the dirty flag; with
     * no selection only power, sync and the flag are reset.
     */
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

    /**
     * Builds PixelLightSettings from the editor fields in the record's order and sends it for the
     * selected group; clearing the dirty flag lets the next list refresh load the server's copy.
     */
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

    /**
     * Local power toggle, refused while following the speaker; marks the editor dirty so a refresh
     * does not undo it before Apply.
     */
    private void toggleSelectedPixelPower() {
        if (!this.isPixelLightTabVisible() || this.getSelectedPixelGroup() == null || this.pixelSyncWithSpeaker) {
            return;
        }
        this.pixelActive = !this.pixelActive;
        this.pixelEditorDirty = true;
        this.updatePixelEditorMessages();
    }

    /**
     * Local sync toggle; turning it on disables the power button.
     */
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

    /**
     * Same resolution as for LED screens: the old root's new position, else the old index clamped,
     * else -1 for an empty list.
     */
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

    /**
     * Receives the spotlights plus the players the target button cycles through; the player list
     * is replaced on every reply and the selection is kept by spotlight position.
     */
    public void handleTrackingSpotlightList(
            BlockPos speakerPos,
            List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> spotlights,
            List<SpeakerTrackingSpotlightListPacket.PlayerChoice> players
    ) {
        if (!this.menu.getBlockPos().equals(speakerPos)) {
            return;
        }

        BlockPos previousPos = this.getSelectedTrackingSpotlightPos();
        // Whether unsent edits exist must be read before the list and selection change.
        boolean preserveEditor = this.trackingSpotlightEditorDirty && previousPos != null;
        this.trackingSpotlights = List.copyOf(spotlights);
        this.trackingSpotlightPlayers = List.copyOf(players);
        this.selectedTrackingSpotlightIndex = this.resolveSelectedTrackingSpotlightIndex(previousPos);
        this.trackingSpotlightScroll = Mth.clamp(this.trackingSpotlightScroll, 0, Math.max(0, this.trackingSpotlights.size() - this.trackingSpotlightRows));

        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = this.getSelectedTrackingSpotlight();
        // Same reload rule as the pixel handler: edits are kept only for the same still-selected
        // spotlight.
        if (!preserveEditor || selected == null || !selected.pos().equals(previousPos)) {
            this.syncTrackingSpotlightEditorFromSelected();
        }
        this.updateButtonState();
    }

    private void requestTrackingSpotlightList() {
        StageBoxNetwork.sendToServer(new SpeakerTrackingSpotlightListRequestPacket(this.menu.getBlockPos()));
    }

    /**
     * Clicking a row drops unsent spotlight edits and loads the chosen spotlight.
     */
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

    /**
     * Loads every editor field, including the stored target UUID and name, from the selected
     * spotlight's settings.
     */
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

    /**
     * Sends the full spotlight settings for the selected spotlight, addressed by its position, and
     * clears the dirty flag.
     */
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

    /**
     * Local power toggle, refused while following the speaker; it is sent with Apply.
     */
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

    /**
     * Moves the target to the next player from the last list reply. A null or unlisted UUID counts
     * as index -1, so the next target is the first player. With players A, B and C the cycle runs
     * none, A, B, C, none; with no players it always sets none. Outside selected-player mode it
     * does nothing.
     */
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

    /**
     * Same resolution rule as for LED screens, keyed by spotlight position.
     */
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

    /**
     * Receives the smoke machine list, with the same speaker check, position-based selection and
     * dirty-edit rule as the pixel handler.
     */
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

    /**
     * Clicking a row drops unsent smoke edits and loads the chosen machine.
     */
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

    /**
     * Loads every smoke field from the selected machine's settings; with no selection only power,
     * sync and the flag are reset.
     */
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

    /**
     * Sends all smoke settings for the selected machine and clears the dirty flag.
     */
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

    /**
     * Flips power and sends at once. Because sendSmokeMachineControl sends the whole editor, any
     * other unsent smoke edits go out with it.
     */
    private void toggleSmokeMachinePower() {
        if (!this.isSmokeMachineTabVisible() || this.getSelectedSmokeMachine() == null || this.smokeMachineSync) {
            return;
        }
        this.smokeMachineActive = !this.smokeMachineActive;
        this.smokeMachineEditorDirty = true;
        this.updateSmokeMachineEditorMessages();
        this.sendSmokeMachineControl();
    }

    /**
     * Sync flips locally and is sent with Apply or the next power toggle.
     */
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

    /**
     * Same resolution rule as for LED screens, keyed by machine position.
     */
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

    /**
     * Receives the spark fountain list, handled the same way as the smoke machine list.
     */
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

    /**
     * Clicking a row drops unsent spark edits and loads the chosen fountain.
     */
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

    /**
     * Loads every spark field, including the mode and color ordinals, from the selected fountain's
     * settings.
     */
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

    /**
     * Sends all spark settings for the selected fountain and clears the dirty flag.
     */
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

    /**
     * Flips power and sends at once, carrying any other unsent spark edits along.
     */
    private void toggleSparkFountainPower() {
        if (!this.isSparkFountainTabVisible() || this.getSelectedSparkFountain() == null || this.sparkFountainSync) {
            return;
        }
        this.sparkFountainActive = !this.sparkFountainActive;
        this.sparkFountainEditorDirty = true;
        this.updateSparkFountainEditorMessages();
        this.sendSparkFountainControl();
    }

    /**
     * Sync flips locally and is sent with Apply or the next power toggle.
     */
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

    /**
     * Same resolution rule as for LED screens, keyed by fountain position.
     */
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

    /**
     * Receives the DJ controller list and keeps the selection by position; there is no editor to
     * reload.
     */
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

    /**
     * Unlike the other request methods, this one checks for a connected speaker itself.
     */
    private void requestDjControllerList() {
        if (this.menu.hasConnectedSpeaker()) {
            StageBoxNetwork.sendToServer(new SpeakerDjControllerListRequestPacket(this.menu.getBlockPos()));
        }
    }

    /**
     * Selecting a controller changes only the row marks and the labels drawn in
     * renderDjControllerLabels.
     */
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

    /**
     * Same resolution rule as for LED screens, keyed by controller position.
     */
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

    /**
     * Sets the selection locally ahead of the server; the next block entity sync overwrites these
     * fields with the server's values.
     */
    private void applyLocalSongSelection(StageBoxMusicLibrary.MusicSong song) {
        this.selectedPlaylistName = song.playlistName();
        this.selectedSongPath = song.relativePath();
    }

    /**
     * Looks up the speaker's selected song by path; if the library lacks it, falls back to the
     * first visible song, or null when there is none.
     */
    private StageBoxMusicLibrary.MusicSong getSelectedSong() {
        StageBoxMusicLibrary.MusicSong currentSong = this.musicLibrary.findSong(this.selectedSongPath);
        if (currentSong != null) {
            return currentSong;
        }
        return this.visibleSongs.isEmpty() ? null : this.visibleSongs.get(0);
    }

    /**
     * Finds a path ignoring case, as the row highlighting does; -1 when absent, which Next and
     * Previous treat as starting at index 0.
     */
    private static int findSongIndex(List<StageBoxMusicLibrary.MusicSong> songs, String songPath) {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).relativePath().equalsIgnoreCase(songPath)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each scroll method moves one list by delta rows, clamps to 0..size - rows and refreshes the
     * rows. Example: 9 entries with 6 rows allow offsets 0 to 3.
     */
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

    /**
     * Prefixes the now-playing name with '|| ' when paused or auto-paused, '> ' when playing and
     * '[] ' otherwise, then cuts it to 12 characters. A blank playing path shows '-'.
     */
    private String getPlayingSongLabel() {
        if (this.playingSongPath.isBlank()) {
            return "-";
        }
        // Auto-pause is checked together with the paused state, so it takes priority over playing.
        String prefix = this.playbackState.isPaused() || this.autoPaused ? "|| " : this.playbackState.isPlaying() ? "> " : "[] ";
        return prefix + trimText(StageBoxMusicLibrary.getSongDisplayName(this.playingSongPath), 12);
    }

    /**
     * Color follows the same priority as the label prefix: paused, then playing, then stopped.
     */
    private int getPlayingTextColor() {
        return this.playbackState.isPaused() || this.autoPaused ? 0xFFD966 : this.playbackState.isPlaying() ? 0x59FF8F : 0xBBBBBB;
    }

    /**
     * A switch expression over the enum without a default, so adding a StageBoxPlaybackState
     * constant makes this fail to compile until a case is added.
     */
    private String getPlaybackStateTranslationKey() {
        return switch (this.playbackState) {
            case PLAYING -> "gui.stagebox.playback_playing";
            case PAUSED -> "gui.stagebox.playback_paused";
            case STOPPED -> "gui.stagebox.playback_stopped";
        };
    }

    private int getPlaybackStateColor() {
        return switch (this.playbackState) {
            case PLAYING -> COLOR_NEON_GREEN;
            case PAUSED -> 0xFFD966;
            case STOPPED -> COLOR_TEXT_MUTED;
        };
    }

    /**
     * Prefers the duration synced from the server; 0 or less falls back to the audio cache for the
     * path.
     */
    private int resolveDurationTicks(int syncedDurationTicks, String songPath) {
        if (syncedDurationTicks > 0) {
            return syncedDurationTicks;
        }
        return StageBoxOggAudioCache.getDurationTicks(songPath);
    }

    /**
     * With a known duration the position is held in 0..duration - 1, so 2400 in a 2400-tick track
     * becomes 2399; with no duration only negative values are raised to 0.
     */
    private int clampPlaybackTicks(int playbackTicks) {
        if (this.durationTicks > 0) {
            return Mth.clamp(playbackTicks, 0, Math.max(0, this.durationTicks - 1));
        }
        return Math.max(0, playbackTicks);
    }

    /**
     * Cuts to maxLength characters including the '...': a 15-character name with maxLength 12
     * keeps 9 characters plus '...'.
     */
    private static String trimText(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, Math.max(0, maxLength - 3)) + "..." : text;
    }

    /**
     * Returns the component unchanged if it fits, else the longest plain-text prefix that fits
     * beside '...'. The shortened result is plain text, so styling of the original is lost.
     */
    private Component fitComponentToWidth(Component component, int maxWidth) {
        if (this.font.width(component) <= maxWidth) {
            return component;
        }
        String ellipsis = "...";
        int prefixWidth = Math.max(0, maxWidth - this.font.width(ellipsis));
        return Component.literal(this.font.plainSubstrByWidth(component.getString(), prefixWidth) + ellipsis);
    }

    /**
     * Returns the color after currentColor in STAGE_LIGHT_COLORS, wrapping at the end; a color not
     * in the table restarts at the first entry.
     */
    private static int nextStageLightColor(int currentColor) {
        // The two special values are compared whole; other colors have their alpha byte masked off
        // so an ARGB value matches its RGB table entry.
        int normalizedColor = currentColor == StageLightBlockEntity.RAINBOW_COLOR
                || currentColor == StageLightBlockEntity.CYCLE_COLOR
                ? currentColor
                : currentColor & 0xFFFFFF;
        for (int i = 0; i < STAGE_LIGHT_COLORS.length; i++) {
            if (STAGE_LIGHT_COLORS[i] == normalizedColor) {
                return STAGE_LIGHT_COLORS[(i + 1) % STAGE_LIGHT_COLORS.length];
            }
        }
        return STAGE_LIGHT_COLORS[0];
    }

    /**
     * Same cycling for LED text colors; only the rainbow value is compared unmasked.
     */
    private static int nextLedTextColor(int currentColor) {
        int normalizedColor = currentColor == StageLedScreenBlockEntity.RAINBOW_COLOR ? currentColor : currentColor & 0xFFFFFF;
        for (int i = 0; i < LED_TEXT_COLORS.length; i++) {
            if (LED_TEXT_COLORS[i] == normalizedColor) {
                return LED_TEXT_COLORS[(i + 1) % LED_TEXT_COLORS.length];
            }
        }
        return LED_TEXT_COLORS[0];
    }

    /**
     * Same cycling for spotlight colors, with every value masked to RGB.
     */
    private static int nextTrackingSpotlightColor(int currentColor) {
        int normalized = currentColor & 0xFFFFFF;
        for (int i = 0; i < TRACKING_SPOTLIGHT_COLORS.length; i++) {
            if (TRACKING_SPOTLIGHT_COLORS[i] == normalized) {
                return TRACKING_SPOTLIGHT_COLORS[(i + 1) % TRACKING_SPOTLIGHT_COLORS.length];
            }
        }
        return TRACKING_SPOTLIGHT_COLORS[0];
    }

    /**
     * Names a spotlight color by its RGB part; colors outside the table show as '#' plus six hex
     * digits, so 0x123456 becomes '#123456'.
     */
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

    /**
     * Names an LED text color: the rainbow value is checked before masking, other colors by their
     * RGB part, unknown ones as hex.
     */
    private static Component getLedTextColorName(int colorRgb) {
        if (colorRgb == StageLedScreenBlockEntity.RAINBOW_COLOR) {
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

    /**
     * Style of a StageBoxButton, which sets its accent color; LIST and TAB are the styles that can
     * draw a selected state.
     */
    private enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        LIST,
        SMALL,
        TAB
    }

    /**
     * Labels an LED mode after StageLedScreenBlockEntity.clampMode; modes the switch does not
     * list, including 0, get the right-to-left key.
     */
    private static Component getLedModeName(int mode) {
        return Component.translatable(
                switch (StageLedScreenBlockEntity.clampMode(mode)) {
                    case 1 -> "gui.stagebox.led_mode_left_to_right";
                    case 2 -> "gui.stagebox.led_mode_still";
                    case 3 -> "gui.stagebox.led_mode_blink";
                    case 4 -> "gui.stagebox.led_mode_bounce";
                    case 5 -> "gui.stagebox.led_mode_rainbow";
                    case 6 -> "gui.stagebox.led_mode_up";
                    case 7 -> "gui.stagebox.led_mode_down";
                    case 8 -> "gui.stagebox.led_mode_vertical_bounce";
                    case 9 -> "gui.stagebox.led_mode_diagonal_bounce";
                    case 10 -> "gui.stagebox.led_mode_typewriter";
                    case 11 -> "gui.stagebox.led_mode_wave";
                    default -> "gui.stagebox.led_mode_right_to_left";
                }
        );
    }

    /**
     * Steps a laser or disco-ball effect mode. The current mode is clamped to 0..2, the three
     * modes getStageLightEffectName names, then incremented and wrapped by EFFECT_MODE_COUNT.
     */
    private static int nextEffectMode(int currentMode) {
        return (Mth.clamp(currentMode, 0, 2) + 1) % StageLightBlockEntity.EFFECT_MODE_COUNT;
    }

    /**
     * The two special values are compared whole before masking; any other value is named by its
     * RGB part or shown as hex.
     */
    private static Component getStageLightColorName(int colorRgb) {
        if (colorRgb == StageLightBlockEntity.RAINBOW_COLOR) {
            return Component.translatable("gui.stagebox.light_color_rainbow");
        }
        if (colorRgb == StageLightBlockEntity.CYCLE_COLOR) {
            return Component.translatable("gui.stagebox.light_color_cycle");
        }

        return switch (colorRgb & 0x00FFFFFF) {
            case 0x32F6FF -> Component.translatable("gui.stagebox.light_color_cyan");
            case 0x62FF9A -> Component.translatable("gui.stagebox.light_color_green");
            case 0xB077FF -> Component.translatable("gui.stagebox.light_color_purple");
            case 0xFF4FA3 -> Component.translatable("gui.stagebox.light_color_pink");
            case 0xFFD966 -> Component.translatable("gui.stagebox.light_color_yellow");
            case 0xFFFFFF -> Component.translatable("gui.stagebox.light_color_white");
            default -> Component.literal("#" + String.format(Locale.ROOT, "%06X", colorRgb & 0x00FFFFFF));
        };
    }

    /**
     * Names an effect mode per light type after clamping to 0..2; values outside that range show
     * as the nearest end.
     */
    private static Component getStageLightEffectName(StageLightType lightType, int effectMode) {
        int clampedMode = Mth.clamp(effectMode, 0, 2);
        if (lightType == StageLightType.DISCO_BALL) {
            return switch (clampedMode) {
                case 1 -> Component.translatable("gui.stagebox.light_effect_sparkle");
                case 2 -> Component.translatable("gui.stagebox.light_effect_orbit");
                default -> Component.translatable("gui.stagebox.light_effect_spin");
            };
        }
        return switch (clampedMode) {
            case 1 -> Component.translatable("gui.stagebox.light_effect_pulse");
            case 2 -> Component.translatable("gui.stagebox.light_effect_fan");
            default -> Component.translatable("gui.stagebox.light_effect_sweep");
        };
    }

    /**
     * Maps the fractional part of phase to a hue with saturation 0.85 and full value, so phases
     * 0.25 and 1.25 give the same color. The alpha byte is masked off for the caller to add its
     * own.
     */
    private static int rainbowColor(float phase) {
        return Mth.hsvToRgb(phase - Mth.floor(phase), 0.85F, 1.0F) & 0x00FFFFFF;
    }

    /**
     * Half-open hit test: the left and top edges count as inside, the right and bottom edges do
     * not.
     */
    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Maps 32..256 blocks onto 0..1: 128 blocks gives (128 - 32) / 224 ≈ 0.43; values outside the
     * range are clamped first.
     */
    private static double beamRangeToSliderValue(int beamRangeBlocks) {
        int clampedRange = Mth.clamp(beamRangeBlocks, 32, 256);
        return (clampedRange - 32) / 224.0D;
    }

    /**
     * Inverse mapping with rounding: 0.43 * 224 ≈ 96, giving 128 blocks.
     */
    private static int sliderValueToBeamRange(double value) {
        int range = 32 + (int) Math.round(Mth.clamp(value, 0.0D, 1.0D) * 224.0D);
        return Mth.clamp(range, 32, 256);
    }

    /**
     * Each of these helpers adds the widget to the screen and records it in one page group; the
     * group is what rebuildPageWidgets, updateTabVisibility and the disconnected check use.
     */
    private <T extends AbstractWidget> T addMusicWidget(T widget) {
        T added = addRenderableWidget(widget);
        musicWidgets.add(added);
        return added;
    }

    private <T extends AbstractWidget> T addDeviceSidebarWidget(T widget) {
        T added = addRenderableWidget(widget);
        deviceSidebarWidgets.add(added);
        return added;
    }

    private <T extends AbstractWidget> T addLightWidget(T widget) {
        T added = addRenderableWidget(widget);
        lightWidgets.add(added);
        return added;
    }

    private <T extends AbstractWidget> T addLedWidget(T widget) {
        T added = addRenderableWidget(widget);
        ledWidgets.add(added);
        return added;
    }

    private <T extends AbstractWidget> T addPixelWidget(T widget) {
        T added = addRenderableWidget(widget);
        pixelWidgets.add(added);
        return added;
    }

    private <T extends AbstractWidget> T addTrackingSpotlightWidget(T widget) {
        T added = addRenderableWidget(widget);
        trackingSpotlightWidgets.add(added);
        return added;
    }

    private <T extends AbstractWidget> T addSmokeMachineWidget(T widget) {
        T added = addRenderableWidget(widget);
        smokeMachineWidgets.add(added);
        return added;
    }

    private <T extends AbstractWidget> T addSparkFountainWidget(T widget) {
        T added = addRenderableWidget(widget);
        sparkFountainWidgets.add(added);
        return added;
    }

    private <T extends AbstractWidget> T addDjControllerWidget(T widget) {
        T added = addRenderableWidget(widget);
        djControllerWidgets.add(added);
        return added;
    }

    /**
     * Button versions of the page helpers: each creates a StageBoxButton and records it in one
     * page group.
     */
    private Button addMusicStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        musicWidgets.add(button);
        return button;
    }

    private Button addDeviceSidebarStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        deviceSidebarWidgets.add(button);
        return button;
    }

    private Button addLightStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        lightWidgets.add(button);
        return button;
    }

    private Button addLedStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        ledWidgets.add(button);
        return button;
    }

    private Button addPixelStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        pixelWidgets.add(button);
        return button;
    }

    private Button addTrackingSpotlightStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        trackingSpotlightWidgets.add(button);
        return button;
    }

    private Button addSmokeMachineStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        smokeMachineWidgets.add(button);
        return button;
    }

    private Button addSparkFountainStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        sparkFountainWidgets.add(button);
        return button;
    }

    private Button addDjControllerStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        Button button = addStageBoxButton(message, x, y, width, height, onPress, style);
        djControllerWidgets.add(button);
        return button;
    }

    /**
     * Creates a StageBoxButton and adds it to the screen only; callers decide its group.
     */
    private Button addStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        return addRenderableWidget(new StageBoxButton(x, y, width, height, message, onPress, style));
    }

    /**
     * Selection marks apply only to StageBoxButton instances; any other button is left alone.
     */
    private void setButtonSelected(Button button, boolean selected) {
        if (button instanceof StageBoxButton stageBoxButton) {
            stageBoxButton.setSelected(selected);
        }
    }

    /**
     * Animation time in ticks: game time modulo 24000 plus the partial tick, which keeps the float
     * small enough for smooth fractions. Without a level only the partial tick is returned.
     */
    private float getVisualTime(float partialTick) {
        if (minecraft != null && minecraft.level != null) {
            return (minecraft.level.getGameTime() % 24000L) + partialTick;
        }
        return partialTick;
    }

    /**
     * Two side-by-side 141-pixel panels for laser and disco ball, each topped by a 2-pixel glow in
     * the lights' current color, or a faint default glow when no light of that type is connected.
     */
    private void drawStageLightsBackground(GuiGraphics guiGraphics, int x, int y, float time) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 141, contentHeight, COLOR_PANEL, 0xFF253246);
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 147, y + CONTENT_TOP, 141, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);

        // Alpha 0x66 is OR-ed onto the 24-bit color from resolveGuiStageLightColor.
        int laserGlow = this.menu.hasLaserLights()
                ? 0x66000000 | resolveGuiStageLightColor(this.menu.getLaserColorRgb(), time, true)
                : 0x2232F6FF;
        int discoGlow = this.menu.hasDiscoBallLights()
                ? 0x66000000 | resolveGuiStageLightColor(this.menu.getDiscoBallColorRgb(), time, false)
                : 0x22FF4FA3;
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 2, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 139, y + CONTENT_TOP + 4, laserGlow);
        guiGraphics.fill(
                x + DEVICE_CONTENT_LEFT + 149,
                y + CONTENT_TOP + 2,
                x + DEVICE_CONTENT_LEFT + 286,
                y + CONTENT_TOP + 4,
                discoGlow
        );
    }

    /**
     * List panel, editor panel and a dark inset behind the editor; the top glow is brighter once
     * any LED screen is listed.
     */
    private void drawLedScreensBackground(GuiGraphics guiGraphics, int x, int y, float time) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 210, 0x3305070A);
        int glow = ledScreens.isEmpty() ? 0x2232F6FF : 0x6632F6FF;
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, glow);
    }

    /**
     * Like the LED background, but the glow uses the editor's main pixel color, animated as a
     * rainbow for the rainbow value, and pulses in alpha.
     */
    private void drawPixelLightsBackground(GuiGraphics guiGraphics, int x, int y, float time) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 210, 0x3305070A);

        int color = getSelectedPixelGroup() == null
                ? COLOR_NEON_CYAN
                : (PixelLightColor.isRainbow(pixelMainColorRgb) ? rainbowColor(time * 0.018F) : pixelMainColorRgb);
        // Alpha pulses between 0x38 and 0x38 + 36: sin ranges -1..1, so (sin + 1) * 18 ranges
        // 0..36.
        int alpha = 0x38 + (int) ((Mth.sin(time * 0.08F) + 1.0F) * 18.0F);
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, (alpha << 24) | (color & 0x00FFFFFF));
    }

    /**
     * The glow uses the editor's spotlight color, or cyan when no spotlight is selected.
     */
    private void drawTrackingSpotlightBackground(GuiGraphics guiGraphics, int x, int y) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 210, 0x3305070A);

        int color = getSelectedTrackingSpotlight() == null ? COLOR_NEON_CYAN : trackingSpotlightColor;
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, 0x66000000 | (color & 0x00FFFFFF));
    }

    /**
     * The dark inset ends at 174, just below the third slider row at 154 to 170.
     */
    private void drawSmokeMachineBackground(GuiGraphics guiGraphics, int x, int y) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 174, 0x3305070A);

        // The glow shows three states: nothing selected, selected and on, selected and off.
        int glow = getSelectedSmokeMachine() == null ? 0x2232F6FF : (smokeMachineActive ? 0x665BD6D0 : 0x333A4652);
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, glow);
    }

    /**
     * The inset ends at 194. The glow uses the RGB of the selected SparkFountainColor while the
     * fountain is on, dims when it is off, and falls back to a faint default with no selection.
     */
    private void drawSparkFountainBackground(GuiGraphics guiGraphics, int x, int y) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT, y + CONTENT_TOP, 108, contentHeight, COLOR_PANEL, 0xFF253246);
        drawPanel(guiGraphics, x + DEVICE_CONTENT_LEFT + 114, y + CONTENT_TOP, 174, contentHeight, COLOR_PANEL_SOFT, 0xFF314258);
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 120, y + 52, x + DEVICE_CONTENT_LEFT + 282, y + 194, 0x3305070A);

        int color = SparkFountainColor.byId(sparkFountainColor).rgb();
        int glow = getSelectedSparkFountain() == null ? 0x22FFD25A : (sparkFountainActive ? 0x66000000 | color : 0x333A4652);
        guiGraphics.fill(x + DEVICE_CONTENT_LEFT + 116, y + CONTENT_TOP + 2, x + DEVICE_CONTENT_LEFT + 286, y + CONTENT_TOP + 4, glow);
    }

    /**
     * Turns a stored stage-light color into an RGB color for the GUI glow; rainbow sweeps the hue
     * over time and cycle steps through the plain table entries. Example for the laser: at time
     * 100, 100 / 18 = 5.55, cast to 5, and floorMod(5, 6) = 5 picks the sixth color. length - 2
     * keeps the two special values out of the cycle.
     */
    private static int resolveGuiStageLightColor(int colorValue, float time, boolean laser) {
        if (colorValue == StageLightBlockEntity.RAINBOW_COLOR) {
            return rainbowColor(time * (laser ? 0.018F : 0.014F));
        }
        if (colorValue == StageLightBlockEntity.CYCLE_COLOR) {
            int index = Math.floorMod((int) (time / (laser ? 18.0F : 24.0F)), STAGE_LIGHT_COLORS.length - 2);
            return STAGE_LIGHT_COLORS[index] & 0x00FFFFFF;
        }
        return colorValue & 0x00FFFFFF;
    }

    /**
     * Panel with a 1-pixel border: fills the border color, insets the fill by one pixel, and adds
     * a faint 1-pixel highlight line two pixels below the top.
     */
    private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        guiGraphics.fill(x, y, x + width, y + height, borderColor);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + 3, 0x28FFFFFF);
    }

    /**
     * Four 1-pixel lines around the rectangle, leaving its interior untouched.
     */
    private void drawNeonBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
        guiGraphics.fill(x, y, x + 1, y + height, color);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * 18 three-pixel lights, 6 pixels apart, each with its own sine phase; a light is cyan above
     * 0.35, pink below -0.35 and dim in between, so colors travel along the row.
     */
    private void drawHeaderLights(GuiGraphics guiGraphics, int x, int y, float time) {
        int startX = x + 180;
        for (int i = 0; i < 18; i++) {
            float wave = (float) Math.sin(time * 0.18F + i * 0.65F);
            int color = wave > 0.35F ? COLOR_NEON_CYAN : wave < -0.35F ? COLOR_NEON_PINK : 0xFF354254;
            guiGraphics.fill(startX + i * 6, y + 13, startX + i * 6 + 3, y + 16, color);
        }
    }

    /**
     * Draws a record from filled circles in the listed order, later ones painting over earlier
     * ones, then three spokes 2.094 radians (120 degrees) apart. While the menu is active the
     * spokes turn with time; otherwise they rest at a fixed angle.
     */
    private void drawVinyl(GuiGraphics guiGraphics, int centerX, int centerY, int radius, float time) {
        drawCircle(guiGraphics, centerX, centerY, radius + 4, this.menu.isActive() ? 0x2232F6FF : 0x182A3444);
        drawCircle(guiGraphics, centerX, centerY, radius, 0xFF05070A);
        drawCircle(guiGraphics, centerX, centerY, radius - 5, 0xFF111824);
        drawCircle(guiGraphics, centerX, centerY, 8, this.menu.isActive() ? 0xFF2AF2FF : 0xFF516071);
        drawCircle(guiGraphics, centerX, centerY, 3, 0xFF080A0E);

        float spin = this.menu.isActive() ? time * 0.18F : 0.8F;
        for (int i = 0; i < 3; i++) {
            double angle = spin + i * 2.094D;
            int x1 = centerX + (int) Math.round(Math.cos(angle) * 12.0D);
            int y1 = centerY + (int) Math.round(Math.sin(angle) * 12.0D);
            int x2 = centerX + (int) Math.round(Math.cos(angle) * 23.0D);
            int y2 = centerY + (int) Math.round(Math.sin(angle) * 23.0D);
            drawLine(guiGraphics, x1, y1, x2, y2, 0xFF344456);
        }
    }

    private void drawEqualizer(GuiGraphics guiGraphics, int x, int y, int width, int height, float time) {
        int bars = 12;
        int gap = 2;
        int barWidth = Math.max(2, (width - gap * (bars - 1)) / bars);
        for (int i = 0; i < bars; i++) {
            float wave = this.menu.isActive() ? (float) Math.sin(time * 0.32F + i * 0.9F) : -0.55F;
            int barHeight = 5 + (int) ((wave + 1.0F) * 0.5F * (height - 6));
            int barX = x + i * (barWidth + gap);
            int color = i % 3 == 0 ? COLOR_NEON_CYAN : i % 3 == 1 ? COLOR_NEON_PINK : COLOR_NEON_GREEN;
            guiGraphics.fill(barX, y + height - barHeight, barX + barWidth, y + height, color);
            guiGraphics.fill(barX, y + height - barHeight - 1, barX + barWidth, y + height - barHeight, 0x66FFFFFF);
        }
    }

    /**
     * Only while the menu is active: two 1-pixel lines at the top and bottom of the area whose
     * alpha pulses.
     */
    private void drawPlaybackAura(GuiGraphics guiGraphics, int x, int y, int width, int height, float time) {
        if (!this.menu.isActive()) {
            return;
        }
        // (sin + 1) * 16 ranges 0..32, added to the base alpha 0x22, so alpha runs from 0x22 to
        // 0x42.
        int alpha = 0x22 + (int) ((Math.sin(time * 0.22F) + 1.0D) * 16.0D);
        int color = (alpha << 24) | 0x32F6FF;
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
    }

    /**
     * Filled circle drawn as one horizontal strip per row, with half-width the integer part of
     * sqrt(r² - dy²). For radius 3 the middle row is 7 pixels wide and the top and bottom rows are
     * single pixels.
     */
    private void drawCircle(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int halfWidth = (int) Math.sqrt(radius * radius - dy * dy);
            guiGraphics.fill(centerX - halfWidth, centerY + dy, centerX + halfWidth + 1, centerY + dy + 1, color);
        }
    }

    /**
     * Draws a line pixel by pixel, taking as many steps as the larger of the x and y distances and
     * rounding each interpolated point; a zero-length line draws one pixel.
     */
    private void drawLine(GuiGraphics graphics, int x0, int y0, int x1, int y1, int color) {
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        if (steps == 0) {
            graphics.fill(x0, y0, x0 + 1, y0 + 1, color);
            return;
        }

        for (int stepIndex = 0; stepIndex <= steps; stepIndex++) {
            int x = x0 + Math.round((x1 - x0) * (stepIndex / (float) steps));
            int y = y0 + Math.round((y1 - y0) * (stepIndex / (float) steps));
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Slider kinds pick which editor field a shared slider class reads, writes and labels, and its
     * accent color.
     */
    private enum LedSliderKind {
        SPEED,
        BRIGHTNESS,
        TEXT_SCALE
    }

    private enum PixelSliderKind {
        SPEED,
        BRIGHTNESS,
        TAIL_LENGTH
    }

    private enum TrackingSpotlightSliderKind {
        TRACKING_RANGE,
        ROTATION_SPEED,
        BRIGHTNESS,
        BEAM_SIZE,
        BEAM_RANGE,
        PAN,
        TILT
    }

    private enum SmokeMachineSliderKind {
        DENSITY,
        OUTPUT_SPEED,
        SPREAD,
        RISE,
        LIFETIME,
        FREQUENCY
    }

    private enum SparkFountainSliderKind {
        HEIGHT,
        WIDTH,
        INTENSITY,
        DENSITY,
        DURATION,
        FREQUENCY,
        SPARKLE
    }

    /**
     * Button with custom drawing. List selection is pushed in by setSelected from
     * updateButtonState; tab selection is worked out while drawing from selectedTab.
     */
    private class StageBoxButton extends Button {
        private final ButtonStyle style;
        private boolean selected;

        StageBoxButton(int x, int y, int width, int height, Component message, OnPress onPress, ButtonStyle style) {
            super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
            this.style = style;
        }

        void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Draws the panel, accent line and label by state: selected buttons get the accent border
         * and a teal fill, hovered active ones a lighter fill and a cyan halo, inactive ones a dim
         * fill, border and text.
         */
        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean selectedListButton = style == ButtonStyle.LIST && selected;
            boolean selectedTabButton = style == ButtonStyle.TAB && (
                (this == musicTabButton && selectedTab == ScreenTab.MUSIC)
                    || (this == devicesTabButton && selectedTab == ScreenTab.DEVICES)
            );
            boolean selected = selectedListButton || selectedTabButton;
            // isHoveredOrFocused also highlights a button reached by keyboard focus.
            boolean hovered = isHoveredOrFocused();
            int accent = switch (style) {
                case PRIMARY -> COLOR_NEON_GREEN;
                case SECONDARY -> COLOR_NEON_PINK;
                case DANGER -> 0xFFFF5A5A;
                case LIST -> COLOR_NEON_CYAN;
                case SMALL -> 0xFF7A8CA5;
                case TAB -> this == musicTabButton ? COLOR_NEON_CYAN : COLOR_NEON_PINK;
            };
            // Fill by state, with selection taking priority; the hover-and-active case below
            // replaces it with its own fill.
            int fill = selected
                ? (hovered ? 0xF014414D : 0xF00B303A)
                : (active ? 0xEE17202E : 0xAA0B0E13);
            if (hovered && active && !selected) {
                fill = 0xF0212C3D;
                graphics.fill(getX() - 1, getY() - 1, getX() + getWidth() + 1, getY() + getHeight() + 1, 0x5532F6FF);
            } else if (hovered && selected) {
                graphics.fill(getX() - 1, getY() - 1, getX() + getWidth() + 1, getY() + getHeight() + 1, 0x6648F7FF);
            }
            drawPanel(
                graphics,
                getX(),
                getY(),
                getWidth(),
                getHeight(),
                fill,
                selected ? accent : (!active ? 0xFF1A2230 : 0xFF314258)
            );
            // A selected list row also gets a 3-pixel accent bar on its left edge.
            if (selectedListButton) {
                graphics.fill(getX() + 1, getY() + 2, getX() + 4, getY() + getHeight() - 2, accent);
            }
            graphics.fill(getX() + 2, getY() + getHeight() - 3, getX() + getWidth() - 2, getY() + getHeight() - 2, !active && !selected ? 0xFF2D3642 : accent);
            int textColor = !active && !selected ? 0xFF677384 : 0xFFFFFFFF;
            Component renderMessage = fitComponentToWidth(getMessage(), Math.max(0, getWidth() - 6));
            graphics.drawCenteredString(font, renderMessage, getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, textColor);
        }
    }

    /**
     * Slider bound to one pixel editor field. syncValue maps the field to 0..1 and applyValue maps
     * back and marks the editor dirty; changing a range means changing both.
     */
    private class PixelLightSlider extends AbstractSliderButton {
        private final PixelSliderKind kind;

        PixelLightSlider(int x, int y, int width, int height, PixelSliderKind kind) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        /**
         * Loads the slider from the field: speed 50 gives sqrt(49 / 999) ≈ 0.22, and tail length 6
         * gives 5 / 199 ≈ 0.025.
         */
        void syncValue() {
            // Speed uses a square curve so the low end of the slider gets finer steps
            this.value = switch (kind) {
                case SPEED -> Math.sqrt(Mth.clamp((pixelSpeedPercent - 1) / 999.0D, 0.0D, 1.0D));
                case BRIGHTNESS -> pixelBrightnessPercent / 100.0D;
                case TAIL_LENGTH -> (pixelTailLength - 1) / 199.0D;
            };
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(switch (kind) {
                case SPEED -> Component.translatable("gui.stagebox.pixel_speed", pixelSpeedPercent);
                case BRIGHTNESS -> Component.translatable("gui.stagebox.pixel_brightness", pixelBrightnessPercent);
                case TAIL_LENGTH -> Component.translatable("gui.stagebox.pixel_tail_length", pixelTailLength);
            });
        }

        /**
         * Inverse of syncValue, clamped to 1..1000 for speed, 0..100 for brightness and 1..200 for
         * tail. Speed squares the position, so sqrt(49 / 999) gives 1 + 49 = 50 again.
         */
        @Override
        protected void applyValue() {
            switch (kind) {
                case SPEED -> pixelSpeedPercent = Mth.clamp(1 + (int) Math.round(value * value * 999.0D), 1, 1000);
                case BRIGHTNESS -> pixelBrightnessPercent = Mth.clamp((int) Math.round(value * 100.0D), 0, 100);
                case TAIL_LENGTH -> pixelTailLength = Mth.clamp(1 + (int) Math.round(value * 199.0D), 1, 200);
            }
            pixelEditorDirty = true;
            updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case SPEED -> COLOR_NEON_CYAN;
                case BRIGHTNESS -> COLOR_NEON_GREEN;
                case TAIL_LENGTH -> COLOR_NEON_PINK;
            };
            renderStageBoxSlider(graphics, this, value, accent);
        }
    }

    /**
     * Slider bound to one smoke editor field, each kind with its own range: 10..200 for density,
     * output speed and frequency, 0..200 for spread and rise, 40..300 ticks for lifetime.
     */
    private class SmokeMachineSlider extends AbstractSliderButton {
        private final SmokeMachineSliderKind kind;

        SmokeMachineSlider(int x, int y, int width, int height, SmokeMachineSliderKind kind) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            this.value = switch (kind) {
                case DENSITY -> normalized(smokeMachineDensity, 10, 200);
                case OUTPUT_SPEED -> normalized(smokeMachineOutputSpeed, 10, 200);
                case SPREAD -> normalized(smokeMachineSpread, 0, 200);
                case RISE -> normalized(smokeMachineRise, 0, 200);
                case LIFETIME -> normalized(smokeMachineLifetime, 40, 300);
                case FREQUENCY -> normalized(smokeMachineFrequency, 10, 200);
            };
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(switch (kind) {
                case DENSITY -> Component.translatable("gui.stagebox.smoke_density", smokeMachineDensity);
                case OUTPUT_SPEED -> Component.translatable("gui.stagebox.smoke_output_speed", smokeMachineOutputSpeed);
                case SPREAD -> Component.translatable("gui.stagebox.smoke_spread", smokeMachineSpread);
                case RISE -> Component.translatable("gui.stagebox.smoke_rise", smokeMachineRise);
                // Lifetime is shown in seconds with one decimal, dividing by 20 ticks per second:
                // 120 ticks shows as '6.0'.
                case LIFETIME -> Component.translatable(
                    "gui.stagebox.smoke_lifetime",
                    String.format(Locale.ROOT, "%.1f", smokeMachineLifetime / 20.0D)
                );
                case FREQUENCY -> Component.translatable("gui.stagebox.smoke_frequency", smokeMachineFrequency);
            });
        }

        /**
         * Writes the field from the slider and marks the smoke editor dirty, so a list refresh
         * keeps the change until Apply.
         */
        @Override
        protected void applyValue() {
            switch (kind) {
                case DENSITY -> smokeMachineDensity = denormalized(value, 10, 200);
                case OUTPUT_SPEED -> smokeMachineOutputSpeed = denormalized(value, 10, 200);
                case SPREAD -> smokeMachineSpread = denormalized(value, 0, 200);
                case RISE -> smokeMachineRise = denormalized(value, 0, 200);
                case LIFETIME -> smokeMachineLifetime = denormalized(value, 40, 300);
                case FREQUENCY -> smokeMachineFrequency = denormalized(value, 10, 200);
            }
            smokeMachineEditorDirty = true;
            updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case DENSITY, LIFETIME -> COLOR_NEON_CYAN;
                case OUTPUT_SPEED, FREQUENCY -> COLOR_NEON_PINK;
                case SPREAD, RISE -> COLOR_NEON_GREEN;
            };
            renderStageBoxSlider(graphics, this, value, accent, true);
        }

        /**
         * Maps value from min..max onto 0..1, clamped; density 100 in 10..200 gives 90 / 190 ≈
         * 0.47.
         */
        private static double normalized(int value, int min, int max) {
            return Mth.clamp((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        /**
         * Inverse with rounding: 0.47 * 190 ≈ 90, plus 10 gives 100 again.
         */
        private static int denormalized(double value, int min, int max) {
            return Mth.clamp(min + (int) Math.round(Mth.clamp(value, 0.0D, 1.0D) * (max - min)), min, max);
        }
    }

    /**
     * Slider bound to one spark editor field: height 2..20 blocks, width 25..200, intensity and
     * frequency 10..200, duration 5..100 ticks, sparkle 0..200, and density on a two-part scale.
     */
    private class SparkFountainSlider extends AbstractSliderButton {
        private final SparkFountainSliderKind kind;

        SparkFountainSlider(int x, int y, int width, int height, SparkFountainSliderKind kind) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.kind = kind;
            syncValue();
        }

        void syncValue() {
            this.value = switch (kind) {
                case HEIGHT -> normalized(sparkFountainHeight, 2, 20);
                case WIDTH -> normalized(sparkFountainWidth, 25, 200);
                case INTENSITY -> normalized(sparkFountainIntensity, 10, 200);
                case DENSITY -> densityNormalized(sparkFountainDensity);
                case DURATION -> normalized(sparkFountainDuration, 5, 100);
                case FREQUENCY -> normalized(sparkFountainFrequency, 10, 200);
                case SPARKLE -> normalized(sparkFountainSparkle, 0, 200);
            };
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(switch (kind) {
                case HEIGHT -> Component.translatable("gui.stagebox.spark_height", sparkFountainHeight);
                case WIDTH -> Component.translatable("gui.stagebox.spark_width", sparkFountainWidth);
                case INTENSITY -> Component.translatable("gui.stagebox.spark_intensity", sparkFountainIntensity);
                case DENSITY -> Component.translatable("gui.stagebox.spark_density", sparkFountainDensity);
                // Duration is shown in seconds with two decimals: 30 ticks / 20 shows as '1.50'.
                case DURATION -> Component.translatable(
                    "gui.stagebox.spark_duration",
                    String.format(Locale.ROOT, "%.2f", sparkFountainDuration / 20.0D)
                );
                case FREQUENCY -> Component.translatable("gui.stagebox.spark_frequency", sparkFountainFrequency);
                case SPARKLE -> Component.translatable("gui.stagebox.spark_sparkle", sparkFountainSparkle);
            });
        }

        /**
         * Writes the field and marks the spark editor dirty.
         */
        @Override
        protected void applyValue() {
            switch (kind) {
                case HEIGHT -> sparkFountainHeight = denormalized(value, 2, 20);
                case WIDTH -> sparkFountainWidth = denormalized(value, 25, 200);
                case INTENSITY -> sparkFountainIntensity = denormalized(value, 10, 200);
                case DENSITY -> sparkFountainDensity = densityDenormalized(value);
                case DURATION -> sparkFountainDuration = denormalized(value, 5, 100);
                case FREQUENCY -> sparkFountainFrequency = denormalized(value, 10, 200);
                case SPARKLE -> sparkFountainSparkle = denormalized(value, 0, 200);
            }
            sparkFountainEditorDirty = true;
            updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (kind) {
                case HEIGHT, DENSITY -> COLOR_NEON_CYAN;
                case WIDTH, DURATION -> COLOR_NEON_GREEN;
                case INTENSITY -> COLOR_NEON_ORANGE;
                case FREQUENCY, SPARKLE -> COLOR_NEON_PINK;
            };
            renderStageBoxSlider(graphics, this, value, accent, true);
        }

        private static double normalized(int value, int min, int max) {
            return Mth.clamp((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        private static int denormalized(double value, int min, int max) {
            return Mth.clamp(min + (int) Math.round(Mth.clamp(value, 0.0D, 1.0D) * (max - min)), min, max);
        }

        // Lower half of the slider maps to 10-200, upper half to 200-1000
        private static double densityNormalized(int density) {
            // Example: 100 gives 0.5 * 90 / 190 ≈ 0.24, and 600 gives 0.5 + 0.5 * 400 / 800 =
            // 0.75.
            int clamped = Mth.clamp(density, 10, 1000);
            if (clamped <= 200) {
                return 0.5D * (clamped - 10) / 190.0D;
            }

            return 0.5D + 0.5D * (clamped - 200.0D) / 800.0D;
        }

        /**
         * Inverse of densityNormalized: 0.25 gives lerp(0.5, 10, 200) = 105, and 0.75 gives
         * lerp(0.5, 200, 1000) = 600; each half is clamped to its own range.
         */
        private static int densityDenormalized(double sliderValue) {
            double clamped = Mth.clamp(sliderValue, 0.0D, 1.0D);
            if (clamped <= 0.5D) {
                return Mth.clamp((int) Math.round(Mth.lerp(clamped * 2.0D, 10.0D, 200.0D)), 10, 200);
            } else {
                return Mth.clamp((int) Math.round(Mth.lerp((clamped - 0.5D) * 2.0D, 200.0D, 1000.0D)), 200, 1000);
            }
        }
    }

    /**
     * Overload for sliders whose label is drawn at full size even when wider than the slider.
     */
    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accent) {
        renderStageBoxSlider(guiGraphics, slider, value, accent, false);
    }

    /**
     * Draws a panel, a 3-pixel track inset 6 pixels each side and 3 pixels above the bottom, the
     * filled part in the accent color, a white 5-pixel knob at the fill end and the centred label;
     * dim colors mark an inactive slider.
     */
    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accent, boolean wrapLabel) {
        int left = slider.getX();
        int top = slider.getY();
        int w = slider.getWidth();
        int h = slider.getHeight();
        drawPanel(guiGraphics, left, top, w, h, COLOR_PANEL, slider.active ? 0xFF314258 : 0xFF1A2230);
        int trackH = 3;
        int trackY = top + h - trackH - 3;
        int trackX = left + 6;
        int trackW = w - 12;
        guiGraphics.fill(trackX, trackY, trackX + trackW, trackY + trackH, 0xFF253246);
        // Example: a 79-pixel slider has a 67-pixel track, and value 0.5 fills round(33.5) = 34
        // pixels.
        int fillW = (int) Math.round(trackW * Mth.clamp(value, 0.0, 1.0));
        guiGraphics.fill(trackX, trackY, trackX + fillW, trackY + trackH, accent);
        int knobX = trackX + fillW;
        guiGraphics.fill(knobX - 2, trackY - 2, knobX + 3, trackY + trackH + 2, 0xFFFFFFFF);
        int textColor = slider.active ? 0xFFFFFFFF : 0xFF677384;
        int textW = this.font.width(slider.getMessage());
        // Shrink the label to fit when it is wider than the slider
        if (wrapLabel && textW > w - 4) {
            // Example: a 100-pixel label on a 79-pixel slider scales by 75 / 100 = 0.75, drawn
            // about the slider's top centre after translating there.
            float scale = (w - 4) / (float) textW;
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(left + w / 2.0f, top + 4.0f, 0.0f);
            guiGraphics.pose().scale(scale, scale, 1.0f);
            guiGraphics.drawCenteredString(this.font, slider.getMessage(), 0, 0, textColor);
            guiGraphics.pose().popPose();
        } else {
            guiGraphics.drawCenteredString(this.font, slider.getMessage(), left + w / 2, top + 4, textColor);
        }
    }

    /**
     * Volume slider: applyValue sends a VOLUME packet on every change, so a drag sends a stream of
     * updates.
     */
    private class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int width, int height, int initialPercent) {
            super(x, y, width, height, Component.empty(), Mth.clamp(initialPercent, 0, 100) / 100.0);
            this.updateMessage();
        }

        /**
         * Moves the slider to a synced value by setting value directly, which skips applyValue, so
         * no packet is sent.
         */
        void setVolumePercent(int percent) {
            this.value = Mth.clamp(percent, 0, 100) / 100.0;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            int percent = Mth.clamp((int) Math.round(this.value * 100.0), 0, 100);
            this.setMessage(Component.translatable("gui.stagebox.volume", percent));
        }

        @Override
        protected void applyValue() {
            int percent = Mth.clamp((int) Math.round(this.value * 100.0), 0, 100);
            StageBoxSpeakerScreen.this.sendVolumeUpdate(percent);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, COLOR_NEON_CYAN);
        }
    }

    /**
     * Progress slider: setProgressTicks positions it, and a click sends a seek to the clicked
     * point.
     */
    private class ProgressSlider extends AbstractSliderButton {
        ProgressSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.updateMessage();
        }

        boolean isSeeking() {
            return false;
        }

        /**
         * Maps a position onto 0..1: 1200 of 2400 ticks gives 0.5; an unknown duration shows 0.
         */
        void setProgressTicks(int playbackTicks, int durationTicks) {
            if (durationTicks > 0) {
                this.value = Mth.clamp((double) playbackTicks / durationTicks, 0.0, 1.0);
            } else {
                this.value = 0.0;
            }
            this.updateMessage();
        }

        // Seeking is sent on click only; dragging and releasing do nothing
        @Override
        public void onClick(double mouseX, double mouseY) {
            // super.onClick moves the value to the pointer and, through applyValue, updates
            // displayPlaybackTicks; the seek then sends that same position.
            super.onClick(mouseX, mouseY);
            StageBoxSpeakerScreen.this.sendSeekUpdate(this.ticksFromValue());
        }

        @Override
        protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        }

        @Override
        public void onRelease(double mouseX, double mouseY) {
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.literal(
                    StageBoxOggAudioCache.formatTicks(this.ticksFromValue())
                        + " / "
                        + StageBoxOggAudioCache.formatTicks(StageBoxSpeakerScreen.this.durationTicks)
            ));
        }

        /**
         * Updates the locally shown position and label; the packet is sent from onClick.
         */
        @Override
        protected void applyValue() {
            StageBoxSpeakerScreen.this.displayPlaybackTicks = this.ticksFromValue();
            this.updateMessage();
        }

        /**
         * Converts the slider value back to ticks, clamped to 0..duration - 1: 0.5 of 2400 gives
         * 1200, and a full slider gives 2399 rather than 2400.
         */
        private int ticksFromValue() {
            if (StageBoxSpeakerScreen.this.durationTicks <= 0) {
                return 0;
            }
            return Mth.clamp(
                (int) Math.round(this.value * StageBoxSpeakerScreen.this.durationTicks),
                0,
                Math.max(0, StageBoxSpeakerScreen.this.durationTicks - 1)
            );
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, COLOR_NEON_PINK);
        }
    }

    /**
     * Speed slider for one stage light type; applyValue sends SPEED on every change.
     */
    private class StageLightSpeedSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightSpeedSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.5);
            this.lightType = lightType;
            this.updateMessage();
        }

        /**
         * Sets the position from the menu without sending; the value is clamped to 1..100, so 0
         * shows as 1.
         */
        void setSpeedPercent(int percent) {
            this.value = Mth.clamp(percent, 1, 100) / 100.0;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            int percent = Mth.clamp((int) Math.round(this.value * 100.0), 1, 100);
            this.setMessage(Component.translatable("gui.stagebox.light_speed", percent));
        }

        @Override
        protected void applyValue() {
            int percent = Mth.clamp((int) Math.round(this.value * 100.0), 1, 100);
            StageBoxSpeakerScreen.this.sendLightControl(this.lightType, StageLightControlPacket.Action.SPEED, percent);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = this.lightType == StageLightType.DISCO_BALL ? COLOR_NEON_PINK : COLOR_NEON_CYAN;
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, accent);
        }
    }

    /**
     * Brightness slider for one light type, 0..100 and sent on every change; it starts full until
     * updateLightGroup loads the synced value.
     */
    private class StageLightBrightnessSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightBrightnessSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 1.0);
            this.lightType = lightType;
            this.updateMessage();
        }

        void setBrightnessPercent(int percent) {
            this.value = Mth.clamp(percent, 0, 100) / 100.0;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            int percent = Mth.clamp((int) Math.round(this.value * 100.0), 0, 100);
            this.setMessage(Component.translatable("gui.stagebox.light_brightness", percent));
        }

        @Override
        protected void applyValue() {
            int percent = Mth.clamp((int) Math.round(this.value * 100.0), 0, 100);
            StageBoxSpeakerScreen.this.sendLightControl(this.lightType, StageLightControlPacket.Action.BRIGHTNESS, percent);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = COLOR_NEON_GREEN;
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, accent);
        }
    }

    /**
     * Beam size slider for one light type, 0..100 and sent on every change; it starts at 65 until
     * the synced value loads.
     */
    private class StageLightBeamSizeSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightBeamSizeSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.65);
            this.lightType = lightType;
            this.updateMessage();
        }

        void setBeamSizePercent(int percent) {
            this.value = Mth.clamp(percent, 0, 100) / 100.0;
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            int percent = Mth.clamp((int) Math.round(this.value * 100.0), 0, 100);
            this.setMessage(Component.translatable("gui.stagebox.light_beam_size", percent));
        }

        @Override
        protected void applyValue() {
            int percent = Mth.clamp((int) Math.round(this.value * 100.0), 0, 100);
            StageBoxSpeakerScreen.this.sendLightControl(this.lightType, StageLightControlPacket.Action.BEAM_SIZE, percent);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, COLOR_NEON_ORANGE);
        }
    }

    /**
     * Beam range slider in blocks, 32..256, converted with beamRangeToSliderValue and
     * sliderValueToBeamRange; it starts at 128 blocks.
     */
    private class StageLightBeamRangeSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightBeamRangeSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), beamRangeToSliderValue(128));
            this.lightType = lightType;
            this.updateMessage();
        }

        void setBeamRangeBlocks(int beamRangeBlocks) {
            this.value = beamRangeToSliderValue(beamRangeBlocks);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            int blocks = sliderValueToBeamRange(this.value);
            this.setMessage(Component.translatable("gui.stagebox.light_beam_range", blocks));
        }

        @Override
        protected void applyValue() {
            int blocks = sliderValueToBeamRange(this.value);
            StageBoxSpeakerScreen.this.sendLightControl(this.lightType, StageLightControlPacket.Action.BEAM_RANGE, blocks);
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, 0xFF6CCBFF);
        }
    }

    /**
     * Slider bound to one LED editor field. Speed and brightness map percent / 100 onto the slider
     * and text scale uses 50..2000 percent; changes go to local fields and are sent with Apply.
     */
    private class LedScreenSlider extends AbstractSliderButton {
        private final LedSliderKind kind;

        LedScreenSlider(int x, int y, int width, int height, LedSliderKind kind) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.kind = kind;
            this.syncValue();
        }

        /**
         * Example: text scale 100 gives (100 - 50) / 1950 ≈ 0.026.
         */
        void syncValue() {
            // Text scale maps 50..2000 percent onto the slider range
            this.value = switch (this.kind) {
                case SPEED -> StageBoxSpeakerScreen.this.ledSpeedPercent / 100.0;
                case BRIGHTNESS -> StageBoxSpeakerScreen.this.ledBrightnessPercent / 100.0;
                case TEXT_SCALE -> (StageBoxSpeakerScreen.this.ledTextScalePercent - 50) / 1950.0;
            };
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            switch (this.kind) {
                case SPEED -> this.setMessage(Component.translatable("gui.stagebox.led_speed", StageBoxSpeakerScreen.this.ledSpeedPercent));
                case BRIGHTNESS -> this.setMessage(Component.translatable("gui.stagebox.led_brightness", StageBoxSpeakerScreen.this.ledBrightnessPercent));
                case TEXT_SCALE -> this.setMessage(Component.translatable("gui.stagebox.led_text_scale", StageBoxSpeakerScreen.this.ledTextScalePercent));
            }
        }

        /**
         * Writes the field through StageLedScreenBlockEntity's clamp methods so the editor keeps
         * to the block's limits; the LED editor has no dirty flag to set.
         */
        @Override
        protected void applyValue() {
            switch (this.kind) {
                case SPEED -> StageBoxSpeakerScreen.this.ledSpeedPercent = StageLedScreenBlockEntity.clampSpeed((int) Math.round(this.value * 100.0));
                case BRIGHTNESS -> StageBoxSpeakerScreen.this.ledBrightnessPercent = StageLedScreenBlockEntity.clampBrightness((int) Math.round(this.value * 100.0));
                case TEXT_SCALE -> StageBoxSpeakerScreen.this.ledTextScalePercent = StageLedScreenBlockEntity.clampTextScale(
                    50 + (int) Math.round(Mth.clamp(this.value, 0.0, 1.0) * 1950.0)
                );
            }
            this.updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (this.kind) {
                case SPEED -> COLOR_NEON_CYAN;
                case BRIGHTNESS -> COLOR_NEON_GREEN;
                case TEXT_SCALE -> COLOR_NEON_PINK;
            };
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, accent);
        }
    }

    /**
     * Slider bound to one spotlight editor field: tracking and beam range 8..256 blocks, rotation
     * speed 10..300, brightness 0..200, beam size 10..200, pan -180..180 degrees and tilt -15..90.
     */
    private class TrackingSpotlightSlider extends AbstractSliderButton {
        private final TrackingSpotlightSliderKind kind;

        TrackingSpotlightSlider(int x, int y, int width, int height, TrackingSpotlightSliderKind kind) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.kind = kind;
            this.syncValue();
        }

        /**
         * Examples: pan 0 gives (0 + 180) / 360 = 0.5; tilt 45 gives (45 + 15) / 105 ≈ 0.57.
         */
        void syncValue() {
            this.value = switch (this.kind) {
                case TRACKING_RANGE -> normalized(StageBoxSpeakerScreen.this.trackingSpotlightRange, 8, 256);
                case ROTATION_SPEED -> normalized(StageBoxSpeakerScreen.this.trackingSpotlightRotationSpeed, 10, 300);
                case BRIGHTNESS -> normalized(StageBoxSpeakerScreen.this.trackingSpotlightBrightness, 0, 200);
                case BEAM_SIZE -> normalized(StageBoxSpeakerScreen.this.trackingSpotlightBeamSize, 10, 200);
                case BEAM_RANGE -> normalized(StageBoxSpeakerScreen.this.trackingSpotlightBeamRange, 8, 256);
                case PAN -> normalized(StageBoxSpeakerScreen.this.trackingSpotlightPan, -180, 180);
                case TILT -> normalized(StageBoxSpeakerScreen.this.trackingSpotlightTilt, -15, 90);
            };
            this.updateMessage();
        }

        private static double normalized(int value, int min, int max) {
            return Mth.clamp((value - min) / (double) (max - min), 0.0, 1.0);
        }

        private static int denormalized(double normalized, int min, int max) {
            return Mth.clamp(min + (int) Math.round(Mth.clamp(normalized, 0.0, 1.0) * (max - min)), min, max);
        }

        @Override
        protected void updateMessage() {
            switch (this.kind) {
                case TRACKING_RANGE -> this.setMessage(Component.translatable("gui.stagebox.tracking_spotlight_tracking_range_short", StageBoxSpeakerScreen.this.trackingSpotlightRange));
                case ROTATION_SPEED -> this.setMessage(Component.translatable("gui.stagebox.tracking_spotlight_rotation_speed_short", StageBoxSpeakerScreen.this.trackingSpotlightRotationSpeed));
                case BRIGHTNESS -> this.setMessage(Component.translatable("gui.stagebox.tracking_spotlight_brightness_short", StageBoxSpeakerScreen.this.trackingSpotlightBrightness));
                case BEAM_SIZE -> this.setMessage(Component.translatable("gui.stagebox.tracking_spotlight_beam_size_short", StageBoxSpeakerScreen.this.trackingSpotlightBeamSize));
                case BEAM_RANGE -> this.setMessage(Component.translatable("gui.stagebox.tracking_spotlight_beam_range", StageBoxSpeakerScreen.this.trackingSpotlightBeamRange));
                case PAN -> this.setMessage(Component.translatable("gui.stagebox.tracking_spotlight_pan", StageBoxSpeakerScreen.this.trackingSpotlightPan));
                case TILT -> this.setMessage(Component.translatable("gui.stagebox.tracking_spotlight_tilt", StageBoxSpeakerScreen.this.trackingSpotlightTilt));
            }
        }

        /**
         * Writes the field, rounded to whole units, and marks the spotlight editor dirty so a
         * refresh keeps the edit.
         */
        @Override
        protected void applyValue() {
            switch (this.kind) {
                case TRACKING_RANGE -> StageBoxSpeakerScreen.this.trackingSpotlightRange = denormalized(this.value, 8, 256);
                case ROTATION_SPEED -> StageBoxSpeakerScreen.this.trackingSpotlightRotationSpeed = denormalized(this.value, 10, 300);
                case BRIGHTNESS -> StageBoxSpeakerScreen.this.trackingSpotlightBrightness = denormalized(this.value, 0, 200);
                case BEAM_SIZE -> StageBoxSpeakerScreen.this.trackingSpotlightBeamSize = denormalized(this.value, 10, 200);
                case BEAM_RANGE -> StageBoxSpeakerScreen.this.trackingSpotlightBeamRange = denormalized(this.value, 8, 256);
                case PAN -> StageBoxSpeakerScreen.this.trackingSpotlightPan = denormalized(this.value, -180, 180);
                case TILT -> StageBoxSpeakerScreen.this.trackingSpotlightTilt = denormalized(this.value, -15, 90);
            }
            StageBoxSpeakerScreen.this.trackingSpotlightEditorDirty = true;
            this.updateMessage();
        }

        @Override
        public void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
            int accent = switch (this.kind) {
                case TRACKING_RANGE, BEAM_RANGE -> COLOR_NEON_CYAN;
                case ROTATION_SPEED, PAN, TILT -> COLOR_NEON_PINK;
                case BRIGHTNESS, BEAM_SIZE -> COLOR_NEON_GREEN;
            };
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, accent, true);
        }
    }
}
