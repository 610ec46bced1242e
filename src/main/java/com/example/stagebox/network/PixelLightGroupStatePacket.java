/*
 * Carries one pixel light group's state, a root position, the member positions and one shared
 * PixelLightSettings, to StageBoxClientPacketHandler. encode and decode must write and read fields
 * in exactly the same order, because the buffer holds no field tags. handle queues the client
 * handler through enqueueWork and marks the packet handled.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.pixel.PixelLightSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record PixelLightGroupStatePacket(
        BlockPos rootPos,
        List<BlockPos> positions,
        PixelLightSettings settings) {
    /**
     * Caps the position list on both sides. encode drops anything past it, so a group of 40000
     * positions arrives as only its first 32768.
     */
    private static final int MAX_POSITIONS = 32768;

    public PixelLightGroupStatePacket {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach the packet. It throws on a null list or a null element.
        positions = List.copyOf(positions);
    }

    public static void encode(PixelLightGroupStatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.rootPos);
        int count = Math.min(packet.positions.size(), MAX_POSITIONS);
        buffer.writeVarInt(count);

        for (int index = 0; index < count; index++) {
            buffer.writeBlockPos(packet.positions.get(index));
        }

        buffer.writeBoolean(packet.settings.active());
        buffer.writeBoolean(packet.settings.syncWithSpeaker());
        buffer.writeVarInt(packet.settings.mode());
        buffer.writeVarInt(packet.settings.mainColorRgb());
        buffer.writeVarInt(packet.settings.secondaryColorRgb());
        buffer.writeVarInt(packet.settings.speedPercent());
        buffer.writeVarInt(packet.settings.brightnessPercent());
        buffer.writeBoolean(packet.settings.reverse());
        buffer.writeVarInt(packet.settings.tailLength());
    }

    public static PixelLightGroupStatePacket decode(FriendlyByteBuf buffer) {
        BlockPos rootPos = buffer.readBlockPos();
        // Clamped with the same cap as encode, so the received count cannot size the list beyond
        // 32768.
        int count = Math.min(buffer.readVarInt(), MAX_POSITIONS);
        List<BlockPos> positions = new ArrayList<>(count);

        for (int index = 0; index < count; index++) {
            positions.add(buffer.readBlockPos());
        }

        // Java evaluates these arguments left to right, so the reads follow encode's write order:
        // two flags, five ints, the reverse flag, then tail length.
        PixelLightSettings settings = new PixelLightSettings(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarInt());
        return new PixelLightGroupStatePacket(rootPos, positions, settings);
    }

    public static void handle(PixelLightGroupStatePacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> StageBoxClientPacketHandler.handlePixelLightGroupState(packet));
        context.setPacketHandled(true);
    }
}
