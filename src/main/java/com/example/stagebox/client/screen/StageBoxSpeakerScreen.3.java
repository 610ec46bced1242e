package com.example.stagebox.client.screen;

import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerDjControllerListPacket;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.network.SpeakerPixelLightListPacket;
import com.example.stagebox.network.SpeakerSmokeMachineListPacket;
import com.example.stagebox.network.SpeakerSparkFountainListPacket;
import com.example.stagebox.network.SpeakerTrackingSpotlightListPacket;
import com.example.stagebox.speaker.StageBoxMusicLibrary;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private StageBoxMusicLibrary.MusicLibrarySnapshot musicLibrary = StageBoxMusicLibrary.MusicLibrarySnapshot.empty();
    private EditBox ledTextBox;
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private List<SpeakerPixelLightListPacket.PixelLightSnapshot> pixelLightGroups = List.of();
    private List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> trackingSpotlights = List.of();
    private List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> smokeMachines = List.of();
    private List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> sparkFountains = List.of();
    private List<SpeakerDjControllerListPacket.DjControllerSnapshot> djControllers = List.of();
    private int selectedLedScreenIndex = -1;
    private int selectedPixelGroupIndex = -1;
    private int selectedTrackingSpotlightIndex = -1;
    private int selectedSmokeMachineIndex = -1;
    private int selectedSparkFountainIndex = -1;
    private int selectedDjControllerIndex = -1;
    private int pixelListRefreshTicks;
    private int trackingSpotlightListRefreshTicks;
    private int smokeMachineListRefreshTicks;
    private int sparkFountainListRefreshTicks;
    private int djControllerListRefreshTicks;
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

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        float time = getVisualTime(partialTick);

        int contentHeight = 184;
        guiGraphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xF004060A);
        guiGraphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + this.imageHeight - 1, 0xF00B1018);
        drawNeonBorder(guiGraphics, x + 3, y + 3, this.imageWidth - 6, this.imageHeight - 6, this.menu.isActive() ? 0xFF62FF9A : 0xFF283446);
        guiGraphics.fill(x + 5, y + 5, x + this.imageWidth - 5, y + 28 - 1, 0xF0141C2A);
        guiGraphics.fill(x + 5, y + 28 - 1, x + this.imageWidth - 5, y + this.imageHeight - 5, 0xEA0A0D14);

        if (selectedTab == ScreenTab.DEVICES) {
            drawPanel(guiGraphics, x + 8, y + 32, 112, contentHeight, 0xF006090D, 0xFF243144);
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
                drawPanel(guiGraphics, x + 124, y + 32, 288, contentHeight, 0xEE111722, 0xFF253246);
            }
        } else {
            drawPanel(guiGraphics, x + 8, y + 32, 122, contentHeight, 0xF006090D, 0xFF243144);
            drawPanel(guiGraphics, x + 132, y + 32, 174, contentHeight, 0xEE111722, 0xFF253246);
            drawPanel(guiGraphics, x + 308, y + 32, this.imageWidth - 316, contentHeight, 0xEE18202D, 0xFF314258);
            drawPlaybackAura(guiGraphics, x + 312, y + 202, 96, 14, time);
        }
        drawPanel(guiGraphics, x + 8, y + 220, this.imageWidth - 16, 26, 0xF0111720, 0xFF314258);
        drawHeaderLights(guiGraphics, x, y, time);
        if (this.menu.isDjControllerContext()) {
            drawVinyl(guiGraphics, x + 160, y + 14, 11, time);
            drawVinyl(guiGraphics, x + 312, y + 14, 11, -time);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.title, 12, 10, 0xFFFFFFFF, false);
        guiGraphics.drawString(this.font, Component.translatable(getPlaybackStateTranslationKey()), 326, 10, getPlaybackStateColor(), false);

        if (selectedTab == ScreenTab.DEVICES) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.device_types"), 12, 38, 0xFF32F6FF, false);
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

        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.playlists"), 12, 38, 0xFF32F6FF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.songs"), 132, 38, 0xFFFF4FA3, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.search"), 234, 38, 0xFF9DADBF, false);
        guiGraphics.drawString(this.font, fitComponentToWidth(Component.literal(getPlayingSongLabel()), 92), 314, 204, getPlayingTextColor(), false);
        if (!this.musicLibrary.hasSongs()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.music_empty"), 140, 72, 146, 0xFFB0B0);
        }
        if (this.menu.isDjControllerContext() && !this.menu.hasConnectedSpeaker()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.dj_no_speaker"), 314, 184, 92, 0xFFFF6868);
        }
    }

    private void renderDjControllerLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.dj_controllers"), 130, 38, 0xFF32F6FF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.dj_controller_count", this.djControllers.size()), 130, 48, 0xFF9DADBF, false);
        if (this.djControllers.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.dj_controllers_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerDjControllerListPacket.DjControllerSnapshot selected = getSelectedDjController();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.dj_controller_entry", this.selectedDjControllerIndex + 1), 244, 38, 0xFFFF4FA3, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.dj_controller_position", selected.pos().getX(), selected.pos().getY(), selected.pos().getZ()), 244, 50, 0xFF9DADBF, false);
            guiGraphics.drawString(this.font, Component.translatable(selected.playing() ? "gui.stagebox.dj_controller_playing" : "gui.stagebox.dj_controller_idle"), 244, 64, selected.playing() ? 0xFF62FF9A : 0xFF9DADBF, false);
        }
    }

    private void renderStageLightLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.laser_light"), 130, 38, 0xFF32F6FF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.light_count", this.menu.getLaserCount()), 130, 48, 0xFF9DADBF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.disco_ball_light"), 277, 38, 0xFFFF4FA3, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.light_count", this.menu.getDiscoBallCount()), 277, 48, 0xFF9DADBF, false);
    }

    private void renderLedScreenLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.led_screens"), 130, 38, 0xFF32F6FF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.led_screen_count", this.ledScreens.size()), 130, 48, 0xFF9DADBF, false);
        if (this.ledScreens.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.led_screens_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerLedScreenListPacket.LedScreenSnapshot selected = getSelectedLedScreen();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.led_screen_entry", this.selectedLedScreenIndex + 1), 244, 38, 0xFFFF4FA3, false);
        }
    }

    private void renderPixelLightLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.pixel_groups"), 130, 38, 0xFF32F6FF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.pixel_group_count", this.pixelLightGroups.size()), 130, 48, 0xFF9DADBF, false);
        if (this.pixelLightGroups.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.pixel_groups_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerPixelLightListPacket.PixelLightSnapshot selected = getSelectedPixelGroup();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.pixel_group_entry", this.selectedPixelGroupIndex + 1), 244, 38, 0xFFFF4FA3, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.pixel_block_count", selected.blockCount()), 244, 46, 0xFF9DADBF, false);
        }
    }

    private void renderTrackingSpotlightLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.tracking_spotlights"), 130, 38, 0xFF32F6FF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.tracking_spotlight_count", this.trackingSpotlights.size()), 130, 48, 0xFF9DADBF, false);
        if (this.trackingSpotlights.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.tracking_spotlights_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerTrackingSpotlightListPacket.SpotlightSnapshot selected = getSelectedTrackingSpotlight();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.tracking_spotlight_entry", this.selectedTrackingSpotlightIndex + 1), 244, 38, 0xFFFF4FA3, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.tracking_spotlight_position", selected.pos().getX(), selected.pos().getY(), selected.pos().getZ()), 244, 48, 0xFF9DADBF, false);
        }
    }

    private void renderSmokeMachineLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.smoke_machines"), 130, 38, 0xFF32F6FF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.smoke_machine_count", this.smokeMachines.size()), 130, 48, 0xFF9DADBF, false);
        if (this.smokeMachines.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.smoke_machines_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerSmokeMachineListPacket.SmokeMachineSnapshot selected = getSelectedSmokeMachine();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.smoke_machine_entry", this.selectedSmokeMachineIndex + 1), 244, 38, 0xFFFF4FA3, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.smoke_machine_position", selected.pos().getX(), selected.pos().getY(), selected.pos().getZ()), 244, 48, 0xFF9DADBF, false);
        }
    }

    private void renderSparkFountainLabels(GuiGraphics guiGraphics) {
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.spark_fountains"), 130, 38, 0xFF32F6FF, false);
        guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.spark_fountain_count", this.sparkFountains.size()), 130, 48, 0xFF9DADBF, false);
        if (this.sparkFountains.isEmpty()) {
            guiGraphics.drawWordWrap(this.font, Component.translatable("gui.stagebox.spark_fountains_empty"), 130, 82, 96, 0xFFB0B0);
            return;
        }

        SpeakerSparkFountainListPacket.SparkFountainSnapshot selected = getSelectedSparkFountain();
        if (selected != null) {
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.spark_fountain_entry", this.selectedSparkFountainIndex + 1), 244, 38, 0xFFFF4FA3, false);
            guiGraphics.drawString(this.font, Component.translatable("gui.stagebox.spark_fountain_position", selected.pos().getX(), selected.pos().getY(), selected.pos().getZ()), 244, 48, 0xFF9DADBF, false);
        }
    }

    @Override
    public void containerTick() {
        super.containerTick();
        syncStateFromBlockEntity();
        if (this.ledTextBox != null && this.ledTextBox.visible) {
        }
        tickDisplayProgress();
        if (!this.menu.hasConnectedSpeaker()) {
            updateButtonState();
            return;
        }
        // Each visible device tab re-requests its list from the server every 20 ticks
        if (isPixelLightTabVisible()) {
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
        updateButtonState();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);
    }

}
