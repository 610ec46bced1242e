/*
 * Lists the pixel-light groups wired to a speaker, sent from the server to the client. Each entry
 * carries the group's root position, its block count and its settings. The server builds the list
 * in sendCurrentList, encode and decode apply the same cap, and handle passes the decoded packet
 * to the client handler on the client's main thread.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.pixel.PixelLightSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerPixelLightListPacket(BlockPos speakerPos,
        List<SpeakerPixelLightListPacket.PixelLightSnapshot> groups) {
    /**
     * Encode writes at most this many groups and decode reads at most this many, so a 200-group
     * list arrives as its first 128 entries.
     */
    private static final int MAX_GROUPS = 128;

    public SpeakerPixelLightListPacket {
        // List.copyOf makes an unmodifiable copy, so the packet cannot change after construction;
        // it rejects a null list or null entries.
        groups = List.copyOf(groups);
    }

    public static void encode(SpeakerPixelLightListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        // The capped count is written, so decode's loop runs exactly as many times as entries were
        // written.
        int count = Math.min(packet.groups.size(), MAX_GROUPS);
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            PixelLightSnapshot group = packet.groups.get(i);
            buffer.writeBlockPos(group.rootPos());
            // The settings fields follow the same order as in SpeakerPixelLightControlPacket, and
            // decode below must mirror this sequence.
            buffer.writeVarInt(group.blockCount());
            buffer.writeBoolean(group.settings().active());
            buffer.writeBoolean(group.settings().syncWithSpeaker());
            buffer.writeVarInt(group.settings().mode());
            buffer.writeVarInt(group.settings().mainColorRgb());
            buffer.writeVarInt(group.settings().secondaryColorRgb());
            buffer.writeVarInt(group.settings().speedPercent());
            buffer.writeVarInt(group.settings().brightnessPercent());
            buffer.writeBoolean(group.settings().reverse());
            buffer.writeVarInt(group.settings().tailLength());
        }
    }

    public static SpeakerPixelLightListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        // Capping the received count also bounds the list's initial capacity no matter what number
        // arrives.
        int count = Math.min(buffer.readVarInt(), MAX_GROUPS);
        List<PixelLightSnapshot> groups = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            BlockPos rootPos = buffer.readBlockPos();
            // A block count below 1 becomes 1, the same clamp the snapshot constructor applies, so
            // a sent 0 shows as a one-block group.
            int blockCount = Math.max(1, buffer.readVarInt());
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
            groups.add(new PixelLightSnapshot(rootPos, blockCount, settings));
        }
        return new SpeakerPixelLightListPacket(speakerPos, groups);
    }

    public static void handle(SpeakerPixelLightListPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> StageBoxClientPacketHandler.handlePixelLightList(packet));
        context.setPacketHandled(true);
    }

    /**
     * Holds one group for display. The root is stored as an immutable position, and blockCount is
     * at least 1 however the snapshot is built.
     */
    public record PixelLightSnapshot(BlockPos rootPos, int blockCount, PixelLightSettings settings) {
        public PixelLightSnapshot {
            rootPos = rootPos.immutable();
            blockCount = Math.max(1, blockCount);
        }
    }
}
