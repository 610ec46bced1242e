/*
 * Holds one immutable set of tracking spotlight options and forces each int field into its allowed
 * range as the record is built. Every instance passes through the compact constructor, including
 * those made by defaults and both with-methods, so none carries an out-of-range value. Changes are
 * made by copying into a new record. The mode is stored as an ordinal int that
 * TrackingSpotlightMode.byId maps back to a constant.
 */
package com.example.stagebox.spotlight;

import java.util.UUID;

import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

public record TrackingSpotlightSettings(
        boolean active,
        boolean syncWithSpeaker,
        int mode,
        @Nullable UUID selectedTargetUuid,
        String selectedTargetName,
        int trackingRangeBlocks,
        int rotationSpeedPercent,
        int colorRgb,
        int brightnessPercent,
        int beamSizePercent,
        int beamRangeBlocks,
        int homePanDegrees,
        int homeTiltDegrees
) {
    /**
     * Each MIN/MAX pair bounds the matching component in the compact constructor, and the DEFAULT
     * values are what defaults() passes in.
     */
    public static final int MIN_TRACKING_RANGE = 8;
    public static final int MAX_TRACKING_RANGE = 256;
    public static final int DEFAULT_TRACKING_RANGE = 64;
    public static final int MIN_ROTATION_SPEED = 10;
    public static final int MAX_ROTATION_SPEED = 300;
    public static final int DEFAULT_ROTATION_SPEED = 100;
    public static final int MIN_BEAM_RANGE = 8;
    public static final int MAX_BEAM_RANGE = 256;
    public static final int DEFAULT_BEAM_RANGE = 128;
    public static final int MIN_BRIGHTNESS = 0;
    public static final int MAX_BRIGHTNESS = 200;
    public static final int MIN_BEAM_SIZE = 10;
    public static final int MAX_BEAM_SIZE = 200;
    public static final int DEFAULT_BEAM_SIZE = 55;
    public static final int DEFAULT_BRIGHTNESS = 100;
    public static final int DEFAULT_COLOR = 0xFFFFFF;
    public static final int MIN_HOME_PAN = -180;
    public static final int MAX_HOME_PAN = 180;
    public static final int DEFAULT_HOME_PAN = 0;
    public static final int MIN_HOME_TILT = -15;
    public static final int MAX_HOME_TILT = 90;
    public static final int DEFAULT_HOME_TILT = 45;

    /**
     * Longest target name kept, counted in chars after stripping whitespace.
     */
    public static final int MAX_TARGET_NAME_LENGTH = 64;

    /**
     * Values are clamped rather than rejected, so bad input never throws here: a rotation speed of
     * 500 becomes 300 and a tilt of -40 becomes -15.
     */
    public TrackingSpotlightSettings {
        // Round-trips through byId, so an unknown id such as 9 is stored as 2, the last mode's
        // ordinal.
        mode = TrackingSpotlightMode.byId(mode).ordinal();
        selectedTargetName = sanitizeTargetName(selectedTargetName);
        trackingRangeBlocks = Mth.clamp(trackingRangeBlocks, MIN_TRACKING_RANGE, MAX_TRACKING_RANGE);
        rotationSpeedPercent = Mth.clamp(rotationSpeedPercent, MIN_ROTATION_SPEED, MAX_ROTATION_SPEED);
        // Keeps only the low 24 RGB bits, so 0xFF336699 is stored as 0x336699.
        colorRgb &= 0xFFFFFF;
        brightnessPercent = Mth.clamp(brightnessPercent, MIN_BRIGHTNESS, MAX_BRIGHTNESS);
        beamSizePercent = Mth.clamp(beamSizePercent, MIN_BEAM_SIZE, MAX_BEAM_SIZE);
        beamRangeBlocks = Mth.clamp(beamRangeBlocks, MIN_BEAM_RANGE, MAX_BEAM_RANGE);
        homePanDegrees = Mth.clamp(homePanDegrees, MIN_HOME_PAN, MAX_HOME_PAN);
        homeTiltDegrees = Mth.clamp(homeTiltDegrees, MIN_HOME_TILT, MAX_HOME_TILT);
    }

    /**
     * Gives an inactive, fixed-mode spotlight with no selected target and an empty name.
     */
    public static TrackingSpotlightSettings defaults() {
        return new TrackingSpotlightSettings(
                false,
                false,
                TrackingSpotlightMode.FIXED.ordinal(),
                null,
                "",
                DEFAULT_TRACKING_RANGE,
                DEFAULT_ROTATION_SPEED,
                DEFAULT_COLOR,
                DEFAULT_BRIGHTNESS,
                DEFAULT_BEAM_SIZE,
                DEFAULT_BEAM_RANGE,
                DEFAULT_HOME_PAN,
                DEFAULT_HOME_TILT);
    }

    public TrackingSpotlightSettings withActive(boolean active) {
        return new TrackingSpotlightSettings(
                active,
                this.syncWithSpeaker,
                this.mode,
                this.selectedTargetUuid,
                this.selectedTargetName,
                this.trackingRangeBlocks,
                this.rotationSpeedPercent,
                this.colorRgb,
                this.brightnessPercent,
                this.beamSizePercent,
                this.beamRangeBlocks,
                this.homePanDegrees,
                this.homeTiltDegrees);
    }

    /**
     * The constructor sanitizes the new name, but nothing ties the UUID to the mode, so a target
     * can be set while the mode is FIXED.
     */
    public TrackingSpotlightSettings withSelectedTarget(@Nullable UUID selectedTargetUuid, String selectedTargetName) {
        return new TrackingSpotlightSettings(
                this.active,
                this.syncWithSpeaker,
                this.mode,
                selectedTargetUuid,
                selectedTargetName,
                this.trackingRangeBlocks,
                this.rotationSpeedPercent,
                this.colorRgb,
                this.brightnessPercent,
                this.beamSizePercent,
                this.beamRangeBlocks,
                this.homePanDegrees,
                this.homeTiltDegrees);
    }

    /**
     * Null becomes an empty string; otherwise surrounding whitespace is stripped first and the
     * rest is cut to 64 chars, so a 70-char name keeps its first 64.
     */
    public static String sanitizeTargetName(@Nullable String name) {
        if (name == null) {
            return "";
        }

        String trimmed = name.strip();
        return trimmed.length() <= MAX_TARGET_NAME_LENGTH ? trimmed : trimmed.substring(0, MAX_TARGET_NAME_LENGTH);
    }

    @Nullable
    public UUID selectedTargetUuid() {
        return this.selectedTargetUuid;
    }
}
