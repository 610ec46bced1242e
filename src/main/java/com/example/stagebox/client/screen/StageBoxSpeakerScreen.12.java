package com.example.stagebox.client.screen;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.client.sound.StageBoxOggAudioCache;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.network.StageLightControlPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class StageBoxSpeakerScreen extends AbstractContainerScreen<StageBoxSpeakerMenu> {
    private int ledSpeedPercent = 45;
    private int ledBrightnessPercent = 100;
    private int ledTextScalePercent = 100;
    private int trackingSpotlightRange = 64;
    private int trackingSpotlightRotationSpeed = 100;
    private int trackingSpotlightBrightness = 100;
    private int trackingSpotlightBeamSize = 55;
    private int trackingSpotlightBeamRange = 128;
    private int trackingSpotlightPan;
    private int trackingSpotlightTilt = 45;
    private boolean trackingSpotlightEditorDirty;

    private int displayPlaybackTicks;
    private int durationTicks;
    private int volumePercent = 100;

    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accent) {
        renderStageBoxSlider(guiGraphics, slider, value, accent, false);
    }

    private void renderStageBoxSlider(GuiGraphics guiGraphics, AbstractSliderButton slider, double value, int accent, boolean wrapLabel) {
        int left = slider.getX();
        int top = slider.getY();
        int w = slider.getWidth();
        int h = slider.getHeight();
        drawPanel(guiGraphics, left, top, w, h, 0xEE111722, slider.active ? 0xFF314258 : 0xFF1A2230);
        int trackH = 3;
        int trackY = top + h - trackH - 3;
        int trackX = left + 6;
        int trackW = w - 12;
        guiGraphics.fill(trackX, trackY, trackX + trackW, trackY + trackH, 0xFF253246);
        int fillW = (int) Math.round(trackW * Mth.clamp(value, 0.0, 1.0));
        guiGraphics.fill(trackX, trackY, trackX + fillW, trackY + trackH, accent);
        int knobX = trackX + fillW;
        guiGraphics.fill(knobX - 2, trackY - 2, knobX + 3, trackY + trackH + 2, 0xFFFFFFFF);
        int textColor = slider.active ? 0xFFFFFFFF : 0xFF677384;
        int textW = this.font.width(slider.getMessage());
        // Shrink the label to fit when it is wider than the slider
        if (wrapLabel && textW > w - 4) {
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

    private class VolumeSlider extends AbstractSliderButton {
        VolumeSlider(int x, int y, int width, int height, int initialPercent) {
            super(x, y, width, height, Component.empty(), Mth.clamp(initialPercent, 0, 100) / 100.0);
            this.updateMessage();
        }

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
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, 0xFF32F6FF);
        }
    }

    private class ProgressSlider extends AbstractSliderButton {
        ProgressSlider(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.updateMessage();
        }

        boolean isSeeking() {
            return false;
        }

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

        @Override
        protected void applyValue() {
            StageBoxSpeakerScreen.this.displayPlaybackTicks = this.ticksFromValue();
            this.updateMessage();
        }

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
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, 0xFFFF4FA3);
        }
    }

    private class StageLightSpeedSlider extends AbstractSliderButton {
        private final StageLightType lightType;

        StageLightSpeedSlider(StageLightType lightType, int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty(), 0.5);
            this.lightType = lightType;
            this.updateMessage();
        }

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
            int accent = this.lightType == StageLightType.DISCO_BALL ? 0xFFFF4FA3 : 0xFF32F6FF;
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, accent);
        }
    }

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
            int accent = 0xFF62FF9A;
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, accent);
        }
    }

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
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, 0xFFFFA64D);
        }
    }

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

    private class LedScreenSlider extends AbstractSliderButton {
        private final LedSliderKind kind;

        LedScreenSlider(int x, int y, int width, int height, LedSliderKind kind) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.kind = kind;
            this.syncValue();
        }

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
                case SPEED -> 0xFF32F6FF;
                case BRIGHTNESS -> 0xFF62FF9A;
                case TEXT_SCALE -> 0xFFFF4FA3;
            };
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, accent);
        }
    }

    private class TrackingSpotlightSlider extends AbstractSliderButton {
        private final TrackingSpotlightSliderKind kind;

        TrackingSpotlightSlider(int x, int y, int width, int height, TrackingSpotlightSliderKind kind) {
            super(x, y, width, height, Component.empty(), 0.0);
            this.kind = kind;
            this.syncValue();
        }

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
                case TRACKING_RANGE, BEAM_RANGE -> 0xFF32F6FF;
                case ROTATION_SPEED, PAN, TILT -> 0xFFFF4FA3;
                case BRIGHTNESS, BEAM_SIZE -> 0xFF62FF9A;
            };
            StageBoxSpeakerScreen.this.renderStageBoxSlider(guiGraphics, this, this.value, accent, true);
        }
    }

    private enum LedSliderKind {
        SPEED,
        BRIGHTNESS,
        TEXT_SCALE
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
}
