/*
 * Serializes tracking spotlight settings to and from a network buffer for this package's packets.
 * writeSettings and readSettings must visit the thirteen fields in the same order with the same
 * encodings. A nullable UUID is sent as a boolean presence flag, followed by the UUID only when
 * present.
 */
package com.example.stagebox.network;

import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

final class TrackingSpotlightPacketCodec {
    private TrackingSpotlightPacketCodec() {
    }

    static void writeSettings(FriendlyByteBuf buffer, TrackingSpotlightSettings settings) {
        buffer.writeBoolean(settings.active());
        buffer.writeBoolean(settings.syncWithSpeaker());
        buffer.writeVarInt(settings.mode());
        writeNullableUuid(buffer, settings.selectedTargetUuid());
        // The same MAX_TARGET_NAME_LENGTH bound is used on write and read. A longer name fails to
        // encode rather than being cut short.
        buffer.writeUtf(settings.selectedTargetName(), TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH);
        buffer.writeVarInt(settings.trackingRangeBlocks());
        buffer.writeVarInt(settings.rotationSpeedPercent());
        buffer.writeVarInt(settings.colorRgb());
        buffer.writeVarInt(settings.brightnessPercent());
        buffer.writeVarInt(settings.beamSizePercent());
        buffer.writeVarInt(settings.beamRangeBlocks());
        // Pan and tilt use fixed four-byte ints. A VarInt would spend five bytes on any negative
        // angle, while writeInt always uses four.
        buffer.writeInt(settings.homePanDegrees());
        buffer.writeInt(settings.homeTiltDegrees());
    }

    static TrackingSpotlightSettings readSettings(FriendlyByteBuf buffer) {
        return new TrackingSpotlightSettings(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                readNullableUuid(buffer),
                buffer.readUtf(TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readInt(),
                buffer.readInt()
        );
    }

    /**
     * A null UUID costs one byte, the false flag. A present one costs 17 bytes: the flag plus 16
     * UUID bytes.
     */
    static void writeNullableUuid(FriendlyByteBuf buffer, UUID uuid) {
        buffer.writeBoolean(uuid != null);
        if (uuid != null) {
            buffer.writeUUID(uuid);
        }
    }

    /**
     * The leading flag decides whether 16 UUID bytes follow, so this must pair with
     * writeNullableUuid.
     */
    static UUID readNullableUuid(FriendlyByteBuf buffer) {
        return buffer.readBoolean() ? buffer.readUUID() : null;
    }
}
