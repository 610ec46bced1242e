/*
 * Shared wire format for SparkFountainSettings: writeSettings writes two flags then nine VarInts,
 * and readSettings reads them back in that same order.
 */
package com.example.stagebox.network;

import com.example.stagebox.spark.SparkFountainSettings;

import net.minecraft.network.FriendlyByteBuf;

final class SparkFountainPacketCodec {
    /**
     * The private constructor keeps this static helper from being instantiated.
     */
    private SparkFountainPacketCodec() {
    }

    static void writeSettings(FriendlyByteBuf buffer, SparkFountainSettings settings) {
        buffer.writeBoolean(settings.active());
        buffer.writeBoolean(settings.syncWithSpeaker());
        buffer.writeVarInt(settings.mode());
        buffer.writeVarInt(settings.heightBlocks());
        buffer.writeVarInt(settings.widthPercent());
        buffer.writeVarInt(settings.intensityPercent());
        buffer.writeVarInt(settings.densityPercent());
        buffer.writeVarInt(settings.durationTicks());
        buffer.writeVarInt(settings.frequencyPercent());
        buffer.writeVarInt(settings.sparklePercent());
        buffer.writeVarInt(settings.color());
    }

    static SparkFountainSettings readSettings(FriendlyByteBuf buffer) {
        // The argument order is the wire order, because Java evaluates arguments left to right.
        // Adding or moving a field means changing both methods together, or every later value is
        // read from the wrong bytes.
        return new SparkFountainSettings(buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }
}
