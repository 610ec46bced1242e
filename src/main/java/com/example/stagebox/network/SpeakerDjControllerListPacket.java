/*
 * Sends one speaker's DJ controllers to StageBoxClientPacketHandler, each as a position plus
 * connected and playing flags. Construction makes the speaker position and every snapshot position
 * immutable and copies the list. encode and decode cap the list at MAX_CONTROLLERS, and handle
 * queues the client work.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerDjControllerListPacket(
        BlockPos speakerPos,
        List<DjControllerSnapshot> controllers) {
    private static final int MAX_CONTROLLERS = 256;

    public SpeakerDjControllerListPacket {
        // immutable() stops a mutable BlockPos that the caller changes later from altering the
        // packet.
        speakerPos = speakerPos.immutable();
        controllers = List.copyOf(controllers);
    }

    public static void encode(SpeakerDjControllerListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        // Controllers past 256 are dropped, so 300 connected controllers arrive as only the first
        // 256.
        int count = Math.min(packet.controllers.size(), MAX_CONTROLLERS);
        buffer.writeVarInt(count);

        for (int index = 0; index < count; index++) {
            DjControllerSnapshot controller = packet.controllers.get(index);
            buffer.writeBlockPos(controller.pos());
            buffer.writeBoolean(controller.connected());
            buffer.writeBoolean(controller.playing());
        }
    }

    public static SpeakerDjControllerListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        int count = Math.min(buffer.readVarInt(), MAX_CONTROLLERS);
        List<DjControllerSnapshot> controllers = new ArrayList<>(count);

        for (int index = 0; index < count; index++) {
            // Reads pos, connected and playing in the order encode writes them, relying on
            // left-to-right argument evaluation.
            controllers.add(new DjControllerSnapshot(
                    buffer.readBlockPos(),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }

        return new SpeakerDjControllerListPacket(speakerPos, controllers);
    }

    public static void handle(SpeakerDjControllerListPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleDjControllerList(packet));
        context.setPacketHandled(true);
    }

    public record DjControllerSnapshot(BlockPos pos, boolean connected, boolean playing) {
        public DjControllerSnapshot {
            pos = pos.immutable();
        }
    }
}
