package com.example.stagebox.client.screen;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.SpeakerLedScreenListPacket;
import com.example.stagebox.pixel.PixelLightColor;
import com.example.stagebox.spark.SparkFountainColor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    // The last two entries are the rainbow and colour-cycle markers, not real RGB values
    private static final int[] STAGE_LIGHT_COLORS = {
            0x32F6FF,
            0xFF4FA3,
            0x62FF9A,
            0xFFD966,
            0xB077FF,
            0xFFFFFF,
            0x1000000,
            0x1000001
    };
    private final List<AbstractWidget> musicWidgets = new ArrayList<>();
    private final List<AbstractWidget> deviceSidebarWidgets = new ArrayList<>();
    private final List<AbstractWidget> lightWidgets = new ArrayList<>();
    private final List<AbstractWidget> ledWidgets = new ArrayList<>();
    private final List<AbstractWidget> pixelWidgets = new ArrayList<>();
    private final List<AbstractWidget> trackingSpotlightWidgets = new ArrayList<>();
    private final List<AbstractWidget> smokeMachineWidgets = new ArrayList<>();
    private final List<AbstractWidget> sparkFountainWidgets = new ArrayList<>();
    private final List<AbstractWidget> djControllerWidgets = new ArrayList<>();
    private List<SpeakerLedScreenListPacket.LedScreenSnapshot> ledScreens = List.of();
    private int pixelMainColorRgb = 0x32F6FF;
    private int trackingSpotlightColor = 0xFFFFFF;
    private boolean smokeMachineActive;
    private boolean sparkFountainActive;
    private int sparkFountainColor = SparkFountainColor.GOLD.ordinal();

    private enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        LIST,
        SMALL,
        TAB
    }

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

    private static int nextEffectMode(int currentMode) {
        return (Mth.clamp(currentMode, 0, 2) + 1) % 3;
    }

    private static Component getStageLightColorName(int colorRgb) {
        if (colorRgb == 0x1000000) {
            return Component.translatable("gui.stagebox.light_color_rainbow");
        }
        if (colorRgb == 0x1000001) {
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

    private static int rainbowColor(float phase) {
        return Mth.hsvToRgb(phase - Mth.floor(phase), 0.85F, 1.0F) & 0x00FFFFFF;
    }

    private static boolean isInside(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    private static double beamRangeToSliderValue(int beamRangeBlocks) {
        int clampedRange = Mth.clamp(beamRangeBlocks, 32, 256);
        return (clampedRange - 32) / 224.0D;
    }

    private static int sliderValueToBeamRange(double value) {
        int range = 32 + (int) Math.round(Mth.clamp(value, 0.0D, 1.0D) * 224.0D);
        return Mth.clamp(range, 32, 256);
    }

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

    private Button addStageBoxButton(Component message, int x, int y, int width, int height, Button.OnPress onPress, ButtonStyle style) {
        return addRenderableWidget(new StageBoxButton(x, y, width, height, message, onPress, style));
    }

    private void setButtonSelected(Button button, boolean selected) {
        if (button instanceof StageBoxButton stageBoxButton) {
            stageBoxButton.setSelected(selected);
        }
    }

    private float getVisualTime(float partialTick) {
        if (minecraft != null && minecraft.level != null) {
            return minecraft.level.getGameTime() + partialTick;
        }
        return partialTick;
    }

    private void drawStageLightsBackground(GuiGraphics guiGraphics, int x, int y, float time) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + 124, y + 32, 141, contentHeight, 0xEE111722, 0xFF253246);
        drawPanel(guiGraphics, x + 124 + 147, y + 32, 141, contentHeight, 0xEE18202D, 0xFF314258);

        int laserGlow = ((StageBoxSpeakerMenu) this.menu).hasLaserLights()
                ? 0x66000000 | resolveGuiStageLightColor(((StageBoxSpeakerMenu) this.menu).getLaserColorRgb(), time, true)
                : 0x2232F6FF;
        int discoGlow = ((StageBoxSpeakerMenu) this.menu).hasDiscoBallLights()
                ? 0x66000000 | resolveGuiStageLightColor(((StageBoxSpeakerMenu) this.menu).getDiscoBallColorRgb(), time, false)
                : 0x22FF4FA3;
        guiGraphics.fill(x + 124 + 2, y + 32 + 2, x + 124 + 139, y + 32 + 4, laserGlow);
        guiGraphics.fill(
                x + 124 + 149,
                y + 32 + 2,
                x + 124 + 286,
                y + 32 + 4,
                discoGlow
        );
    }

    private void drawLedScreensBackground(GuiGraphics guiGraphics, int x, int y, float time) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
        drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
        guiGraphics.fill(x + 124 + 120, y + 52, x + 124 + 282, y + 210, 0x3305070A);
        int glow = ledScreens.isEmpty() ? 0x2232F6FF : 0x6632F6FF;
        guiGraphics.fill(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, glow);
    }

    private void drawPixelLightsBackground(GuiGraphics guiGraphics, int x, int y, float time) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
        drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
        guiGraphics.fill(x + 124 + 120, y + 52, x + 124 + 282, y + 210, 0x3305070A);

        int color = getSelectedPixelGroup() == null
                ? 0xFF32F6FF
                : (PixelLightColor.isRainbow(pixelMainColorRgb) ? rainbowColor(time * 0.018F) : pixelMainColorRgb);
        int alpha = 0x38 + (int) ((Mth.sin(time * 0.08F) + 1.0F) * 18.0F);
        guiGraphics.fill(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, (alpha << 24) | (color & 0x00FFFFFF));
    }

    private void drawTrackingSpotlightBackground(GuiGraphics guiGraphics, int x, int y) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
        drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
        guiGraphics.fill(x + 124 + 120, y + 52, x + 124 + 282, y + 210, 0x3305070A);

        int color = getSelectedTrackingSpotlight() == null ? 0xFF32F6FF : trackingSpotlightColor;
        guiGraphics.fill(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, 0x66000000 | (color & 0x00FFFFFF));
    }

    private void drawSmokeMachineBackground(GuiGraphics guiGraphics, int x, int y) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
        drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
        guiGraphics.fill(x + 124 + 120, y + 52, x + 124 + 282, y + 174, 0x3305070A);

        int glow = getSelectedSmokeMachine() == null ? 0x2232F6FF : (smokeMachineActive ? 0x665BD6D0 : 0x333A4652);
        guiGraphics.fill(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, glow);
    }

    private void drawSparkFountainBackground(GuiGraphics guiGraphics, int x, int y) {
        int contentHeight = 184;
        drawPanel(guiGraphics, x + 124, y + 32, 108, contentHeight, 0xEE111722, 0xFF253246);
        drawPanel(guiGraphics, x + 124 + 114, y + 32, 174, contentHeight, 0xEE18202D, 0xFF314258);
        guiGraphics.fill(x + 124 + 120, y + 52, x + 124 + 282, y + 194, 0x3305070A);

        int color = SparkFountainColor.byId(sparkFountainColor).rgb();
        int glow = getSelectedSparkFountain() == null ? 0x22FFD25A : (sparkFountainActive ? 0x66000000 | color : 0x333A4652);
        guiGraphics.fill(x + 124 + 116, y + 32 + 2, x + 124 + 286, y + 32 + 4, glow);
    }

    private static int resolveGuiStageLightColor(int colorValue, float time, boolean laser) {
        if (colorValue == 0x1000000) {
            return rainbowColor(time * (laser ? 0.018F : 0.014F));
        }
        if (colorValue == 0x1000001) {
            int index = Math.floorMod((int) (time / (laser ? 18.0F : 24.0F)), STAGE_LIGHT_COLORS.length - 2);
            return STAGE_LIGHT_COLORS[index] & 0x00FFFFFF;
        }
        return colorValue & 0x00FFFFFF;
    }

    private void drawPanel(GuiGraphics guiGraphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        guiGraphics.fill(x, y, x + width, y + height, borderColor);
        guiGraphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, fillColor);
        guiGraphics.fill(x + 2, y + 2, x + width - 2, y + 3, 0x28FFFFFF);
    }

    private void drawNeonBorder(GuiGraphics guiGraphics, int x, int y, int width, int height, int color) {
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
        guiGraphics.fill(x, y, x + 1, y + height, color);
        guiGraphics.fill(x + width - 1, y, x + width, y + height, color);
    }

    private void drawHeaderLights(GuiGraphics guiGraphics, int x, int y, float time) {
        int startX = x + 180;
        for (int i = 0; i < 18; i++) {
            float wave = (float) Math.sin(time * 0.18F + i * 0.65F);
            int color = wave > 0.35F ? 0xFF32F6FF : wave < -0.35F ? 0xFFFF4FA3 : 0xFF354254;
            guiGraphics.fill(startX + i * 6, y + 13, startX + i * 6 + 3, y + 16, color);
        }
    }

    private void drawVinyl(GuiGraphics guiGraphics, int centerX, int centerY, int radius, float time) {
        drawCircle(guiGraphics, centerX, centerY, radius + 4, ((StageBoxSpeakerMenu) this.menu).isActive() ? 0x2232F6FF : 0x182A3444);
        drawCircle(guiGraphics, centerX, centerY, radius, 0xFF05070A);
        drawCircle(guiGraphics, centerX, centerY, radius - 5, 0xFF111824);
        drawCircle(guiGraphics, centerX, centerY, 8, ((StageBoxSpeakerMenu) this.menu).isActive() ? 0xFF2AF2FF : 0xFF516071);
        drawCircle(guiGraphics, centerX, centerY, 3, 0xFF080A0E);

        float spin = ((StageBoxSpeakerMenu) this.menu).isActive() ? time * 0.18F : 0.8F;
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
            float wave = ((StageBoxSpeakerMenu) this.menu).isActive() ? (float) Math.sin(time * 0.32F + i * 0.9F) : -0.55F;
            int barHeight = 5 + (int) ((wave + 1.0F) * 0.5F * (height - 6));
            int barX = x + i * (barWidth + gap);
            int color = i % 3 == 0 ? 0xFF32F6FF : i % 3 == 1 ? 0xFFFF4FA3 : 0xFF62FF9A;
            guiGraphics.fill(barX, y + height - barHeight, barX + barWidth, y + height, color);
            guiGraphics.fill(barX, y + height - barHeight - 1, barX + barWidth, y + height - barHeight, 0x66FFFFFF);
        }
    }

    private void drawPlaybackAura(GuiGraphics guiGraphics, int x, int y, int width, int height, float time) {
        if (!((StageBoxSpeakerMenu) this.menu).isActive()) {
            return;
        }
        int alpha = 0x22 + (int) ((Math.sin(time * 0.22F) + 1.0D) * 16.0D);
        int color = (alpha << 24) | 0x32F6FF;
        guiGraphics.fill(x, y, x + width, y + 1, color);
        guiGraphics.fill(x, y + height - 1, x + width, y + height, color);
    }

    private void drawCircle(GuiGraphics guiGraphics, int centerX, int centerY, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            int halfWidth = (int) Math.sqrt(radius * radius - dy * dy);
            guiGraphics.fill(centerX - halfWidth, centerY + dy, centerX + halfWidth + 1, centerY + dy + 1, color);
        }
    }
}
