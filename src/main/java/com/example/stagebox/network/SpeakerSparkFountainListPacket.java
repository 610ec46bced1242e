/*
 * Lists the spark fountains wired to a speaker, each with its position and settings, sent from the
 * server to the client. encode and decode cap the entry count the same way. The settings go
 * through SparkFountainPacketCodec. handle passes the decoded packet to the client handler on the
 * client's main thread.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.spark.SparkFountainSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerSparkFountainListPacket(BlockPos speakerPos,
        List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> fountains) {
    /**
     * Both sides cap the list at 256, so only the first 256 of a longer list are sent and read.
     */
    private static final int MAX_FOUNTAINS = 256;

    public SpeakerSparkFountainListPacket {
        // An immutable position and an unmodifiable copy of the list mean later changes to the
        // caller's objects do not reach the packet.
        speakerPos = speakerPos.immutable();
        fountains = List.copyOf(fountains);
    }

    public static void encode(SpeakerSparkFountainListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        // The count written is the capped one, so the entries written match the count decode loops
        // over.
        int count = Math.min(packet.fountains.size(), MAX_FOUNTAINS);
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            SparkFountainSnapshot fountain = packet.fountains.get(i);
            buffer.writeBlockPos(fountain.pos());
            SparkFountainPacketCodec.writeSettings(buffer, fountain.settings());
        }
    }

    public static SpeakerSparkFountainListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        int count = Math.min(buffer.readVarInt(), MAX_FOUNTAINS);
        List<SparkFountainSnapshot> fountains = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Position then settings per entry, mirroring encode's write order.
            fountains.add(new SparkFountainSnapshot(buffer.readBlockPos(), SparkFountainPacketCodec.readSettings(buffer)));
        }
        return new SpeakerSparkFountainListPacket(speakerPos, fountains);
    }

    public static void handle(SpeakerSparkFountainListPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleSparkFountainList(packet));
        context.setPacketHandled(true);
    }

    /**
     * Holds one fountain for display; its position is stored as an immutable copy.
     */
    public record SparkFountainSnapshot(BlockPos pos, SparkFountainSettings settings) {
        public SparkFountainSnapshot {
            pos = pos.immutable();
        }
    }
}
