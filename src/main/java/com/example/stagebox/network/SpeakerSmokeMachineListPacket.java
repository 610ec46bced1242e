/*
 * Lists the smoke machines wired to a speaker, each with its position and settings, sent from the
 * server to the client. encode and decode cap the entry count identically. The settings use the
 * shared SmokeMachinePacketCodec. handle passes the decoded packet to the client handler on the
 * client's main thread.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.smoke.SmokeMachineSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerSmokeMachineListPacket(BlockPos speakerPos,
        List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> machines) {
    /**
     * Both sides cap the list at 256, so a list of 300 machines arrives as its first 256.
     */
    private static final int MAX_MACHINES = 256;

    public SpeakerSmokeMachineListPacket {
        // Positions are made immutable and the list becomes an unmodifiable copy, so later changes
        // to the caller's objects do not reach the packet.
        speakerPos = speakerPos.immutable();
        machines = List.copyOf(machines);
    }

    public static void encode(SpeakerSmokeMachineListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        // Writing the capped count keeps decode's loop aligned with the entries actually written.
        int count = Math.min(packet.machines.size(), MAX_MACHINES);
        buffer.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            SmokeMachineSnapshot machine = packet.machines.get(i);
            buffer.writeBlockPos(machine.pos());
            SmokeMachinePacketCodec.writeSettings(buffer, machine.settings());
        }
    }

    public static SpeakerSmokeMachineListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        int count = Math.min(buffer.readVarInt(), MAX_MACHINES);
        List<SmokeMachineSnapshot> machines = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Each entry is read as position then settings, the same order encode writes them.
            machines.add(new SmokeMachineSnapshot(buffer.readBlockPos(), SmokeMachinePacketCodec.readSettings(buffer)));
        }
        return new SpeakerSmokeMachineListPacket(speakerPos, machines);
    }

    public static void handle(SpeakerSmokeMachineListPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleSmokeMachineList(packet));
        context.setPacketHandled(true);
    }

    /**
     * Holds one machine for display; its position is stored as an immutable copy.
     */
    public record SmokeMachineSnapshot(BlockPos pos, SmokeMachineSettings settings) {
        public SmokeMachineSnapshot {
            pos = pos.immutable();
        }
    }
}
