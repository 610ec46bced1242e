package com.example.stagebox.client.screen;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private Button musicTabButton;
    private Button devicesTabButton;

    private int pixelSpeedPercent = 50;
    private int pixelBrightnessPercent = 100;
    private int pixelTailLength = 6;
    private boolean pixelEditorDirty;

    private int smokeMachineDensity = 100;
    private int smokeMachineOutputSpeed = 100;
    private int smokeMachineSpread = 75;
    private int smokeMachineRise = 60;
    private int smokeMachineLifetime = 120;
    private int smokeMachineFrequency = 100;
    private boolean smokeMachineEditorDirty;

    private int sparkFountainHeight = 7;
    private int sparkFountainWidth = 100;
    private int sparkFountainIntensity = 100;
    private int sparkFountainDensity = 100;
    private int sparkFountainDuration = 30;
    private int sparkFountainFrequency = 100;
    private int sparkFountainSparkle = 100;
    private boolean sparkFountainEditorDirty;

    private ScreenTab selectedTab = ScreenTab.MUSIC;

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

    private enum ButtonStyle {
        PRIMARY,
        SECONDARY,
        DANGER,
        LIST,
        SMALL,
        TAB
    }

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

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            boolean selectedListButton = style == ButtonStyle.LIST && selected;
            boolean selectedTabButton = style == ButtonStyle.TAB && (
                (this == musicTabButton && selectedTab == ScreenTab.MUSIC)
                    || (this == devicesTabButton && selectedTab == ScreenTab.DEVICES)
            );
            boolean selected = selectedListButton || selectedTabButton;
            boolean hovered = isHoveredOrFocused();
            int accent = switch (style) {
                case PRIMARY -> 0xFF62FF9A;
                case SECONDARY -> 0xFFFF4FA3;
                case DANGER -> 0xFFFF5A5A;
                case LIST -> 0xFF32F6FF;
                case SMALL -> 0xFF7A8CA5;
                case TAB -> this == musicTabButton ? 0xFF32F6FF : 0xFFFF4FA3;
            };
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
            if (selectedListButton) {
                graphics.fill(getX() + 1, getY() + 2, getX() + 4, getY() + getHeight() - 2, accent);
            }
            graphics.fill(getX() + 2, getY() + getHeight() - 3, getX() + getWidth() - 2, getY() + getHeight() - 2, !active && !selected ? 0xFF2D3642 : accent);
            int textColor = !active && !selected ? 0xFF677384 : 0xFFFFFFFF;
            Component renderMessage = fitComponentToWidth(getMessage(), Math.max(0, getWidth() - 6));
            graphics.drawCenteredString(font, renderMessage, getX() + getWidth() / 2, getY() + (getHeight() - 8) / 2, textColor);
        }
    }

    private class PixelLightSlider extends AbstractSliderButton {
        private final PixelSliderKind kind;

        PixelLightSlider(int x, int y, int width, int height, PixelSliderKind kind) {
            super(x, y, width, height, Component.empty(), 0.0D);
            this.kind = kind;
            syncValue();
        }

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
                case SPEED -> 0xFF32F6FF;
                case BRIGHTNESS -> 0xFF62FF9A;
                case TAIL_LENGTH -> 0xFFFF4FA3;
            };
            renderStageBoxSlider(graphics, this, value, accent);
        }
    }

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
                case LIFETIME -> Component.translatable(
                    "gui.stagebox.smoke_lifetime",
                    String.format(Locale.ROOT, "%.1f", smokeMachineLifetime / 20.0D)
                );
                case FREQUENCY -> Component.translatable("gui.stagebox.smoke_frequency", smokeMachineFrequency);
            });
        }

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
                case DENSITY, LIFETIME -> 0xFF32F6FF;
                case OUTPUT_SPEED, FREQUENCY -> 0xFFFF4FA3;
                case SPREAD, RISE -> 0xFF62FF9A;
            };
            renderStageBoxSlider(graphics, this, value, accent, true);
        }

        private static double normalized(int value, int min, int max) {
            return Mth.clamp((double) (value - min) / (max - min), 0.0D, 1.0D);
        }

        private static int denormalized(double value, int min, int max) {
            return Mth.clamp(min + (int) Math.round(Mth.clamp(value, 0.0D, 1.0D) * (max - min)), min, max);
        }
    }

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
                case DURATION -> Component.translatable(
                    "gui.stagebox.spark_duration",
                    String.format(Locale.ROOT, "%.2f", sparkFountainDuration / 20.0D)
                );
                case FREQUENCY -> Component.translatable("gui.stagebox.spark_frequency", sparkFountainFrequency);
                case SPARKLE -> Component.translatable("gui.stagebox.spark_sparkle", sparkFountainSparkle);
            });
        }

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
                case HEIGHT, DENSITY -> 0xFF32F6FF;
                case WIDTH, DURATION -> 0xFF62FF9A;
                case INTENSITY -> 0xFFFFA64D;
                case FREQUENCY, SPARKLE -> 0xFFFF4FA3;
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
            int clamped = Mth.clamp(density, 10, 1000);
            if (clamped <= 200) {
                return 0.5D * (clamped - 10) / 190.0D;
            }

            return 0.5D + 0.5D * (clamped - 200.0D) / 800.0D;
        }

        private static int densityDenormalized(double sliderValue) {
            double clamped = Mth.clamp(sliderValue, 0.0D, 1.0D);
            if (clamped <= 0.5D) {
                return Mth.clamp((int) Math.round(Mth.lerp(clamped * 2.0D, 10.0D, 200.0D)), 10, 200);
            } else {
                return Mth.clamp((int) Math.round(Mth.lerp((clamped - 0.5D) * 2.0D, 200.0D, 1000.0D)), 200, 1000);
            }
        }
    }
}
