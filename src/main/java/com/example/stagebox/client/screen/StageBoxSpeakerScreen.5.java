package com.example.stagebox.client.screen;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.pixel.PixelLightMode;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<Button> ledScreenButtons = new ArrayList<>();
    private final List<Button> pixelGroupButtons = new ArrayList<>();
    private final List<Button> trackingSpotlightButtons = new ArrayList<>();
    private final List<Button> deviceTypeButtons = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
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
    private Button laserPowerButton;
    private Button laserSyncButton;
    private Button laserColorButton;
    private Button laserEffectButton;
    private Button discoPowerButton;
    private Button discoSyncButton;
    private Button discoColorButton;
    private Button discoEffectButton;
    private Button discoSpreadButton;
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
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private int deviceTypeScroll;
    private int ledScreenScroll;
    private int pixelGroupScroll;
    private int trackingSpotlightScroll;
    private int deviceTypeRows;
    private int ledScreenRows;
    private int pixelGroupRows;
    private int trackingSpotlightRows;
    private int selectedLedScreenIndex = -1;
    private int selectedPixelGroupIndex = -1;
    private int selectedTrackingSpotlightIndex = -1;
    private boolean ledSyncWithSpeaker;
    private boolean pixelActive;
    private boolean pixelSyncWithSpeaker;
    private int pixelMode = PixelLightMode.SOLID.ordinal();
    private int pixelMainColorRgb = 0x32F6FF;
    private int pixelSecondaryColorRgb = 0xFF4FA3;
    private boolean pixelReverse;
    private boolean trackingSpotlightSync;
    private ScreenTab selectedTab = ScreenTab.MUSIC;
    private DeviceType selectedDeviceType = DeviceType.STAGE_LIGHTS;

    private enum ScreenTab {
        MUSIC,
        DEVICES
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
            return id;
        }
    }

    private void updateDeviceTypeButtonState() {
        DeviceType[] deviceTypes = DeviceType.values();
        boolean showDeviceTab = selectedTab == ScreenTab.DEVICES;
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

    private void updateLedScreenButtonState() {
        boolean showLedTab = this.isLedScreensTabVisible();
        this.ledScreenScroll = Mth.clamp(this.ledScreenScroll, 0, Math.max(0, this.ledScreens.size() - this.ledScreenRows));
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
        if (this.trackingSpotlightPowerButton != null) {
            this.trackingSpotlightPowerButton.active = visible && !this.trackingSpotlightSync;
        }
    }

}
