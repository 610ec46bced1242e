package com.example.stagebox.client.screen;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.smoke.SmokeMachineMode;
import com.example.stagebox.spark.SparkFountainColor;
import com.example.stagebox.spark.SparkFountainMode;
import com.example.stagebox.spotlight.TrackingSpotlightMode;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private final List<Button> smokeMachineButtons = new ArrayList<>();
    private final List<Button> sparkFountainButtons = new ArrayList<>();
    private final List<Button> djControllerButtons = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();

    private Button ledPowerButton;
    private Button ledColorButton;
    private Button ledModeButton;
    private Button ledSyncButton;

    private Button trackingSpotlightPowerButton;
    private Button trackingSpotlightSyncButton;
    private Button trackingSpotlightModeButton;
    private Button trackingSpotlightTargetButton;
    private Button trackingSpotlightColorButton;

    private Button smokeMachineRefreshButton;
    private Button smokeMachinePrevButton;
    private Button smokeMachineNextButton;
    private Button smokeMachinePowerButton;
    private Button smokeMachineSyncButton;
    private Button smokeMachineModeButton;
    private Button sparkFountainRefreshButton;
    private Button sparkFountainPrevButton;
    private Button sparkFountainNextButton;
    private Button sparkFountainPowerButton;
    private Button sparkFountainSyncButton;
    private Button sparkFountainModeButton;
    private Button sparkFountainColorButton;
    private Button djControllerRefreshButton;
    private Button djControllerPrevButton;
    private Button djControllerNextButton;
    private LedScreenSlider ledSpeedSlider;
    private LedScreenSlider ledBrightnessSlider;
    private LedScreenSlider ledTextScaleSlider;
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

    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
    private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();
    private int smokeMachineScroll;
    private int sparkFountainScroll;
    private int djControllerScroll;
    private int smokeMachineRows;
    private int sparkFountainRows;
    private int djControllerRows;
    private int selectedSmokeMachineIndex = -1;
    private int selectedSparkFountainIndex = -1;
    private int selectedDjControllerIndex = -1;

    private int ledColorRgb = 0xFFFFFF;
    private int ledMode = 2;
    private boolean ledScreenOn = true;
    private boolean ledSyncWithSpeaker;
    private boolean trackingSpotlightActive;
    private boolean trackingSpotlightSync;
    private int trackingSpotlightMode = TrackingSpotlightMode.FIXED.ordinal();
    private String trackingSpotlightSelectedTargetName = "";
    private int trackingSpotlightColor = 0xFFFFFF;
    private boolean smokeMachineActive;
    private boolean smokeMachineSync;
    private int smokeMachineMode = SmokeMachineMode.CONTINUOUS.ordinal();
    private boolean sparkFountainActive;
    private boolean sparkFountainSync;
    private int sparkFountainMode = SparkFountainMode.FOUNTAIN.ordinal();
    private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();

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
        if (this.smokeMachineFrequencySlider != null) {
            this.smokeMachineFrequencySlider.active = this.smokeMachineFrequencySlider.visible
                    && mode.usesFrequency();
        }
    }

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

}
