/*
 * Writes and reads smoke machine settings on a network buffer for packets in this package. Both
 * methods must keep the same field order, two booleans followed by seven var-ints, or every later
 * field is read into the wrong slot.
 */
package com.example.stagebox.network;

import com.example.stagebox.smoke.SmokeMachineSettings;

import net.minecraft.network.FriendlyByteBuf;

final class SmokeMachinePacketCodec {
    private SmokeMachinePacketCodec() {
    }

    static void writeSettings(FriendlyByteBuf buffer, SmokeMachineSettings settings) {
        buffer.writeBoolean(settings.active());
        buffer.writeBoolean(settings.syncWithSpeaker());
        buffer.writeVarInt(settings.mode());
        buffer.writeVarInt(settings.densityPercent());
        buffer.writeVarInt(settings.outputSpeedPercent());
        buffer.writeVarInt(settings.spreadPercent());
        buffer.writeVarInt(settings.risePercent());
        buffer.writeVarInt(settings.lifetimeTicks());
        buffer.writeVarInt(settings.frequencyPercent());
    }

    /**
     * The argument order mirrors writeSettings exactly. This method applies no range checks
     * itself, so values come through as they were sent.
     */
    static SmokeMachineSettings readSettings(FriendlyByteBuf buffer) {
        return new SmokeMachineSettings(buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }
}
