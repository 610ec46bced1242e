/*
 * Answers a client's request for the smoke machines wired to a speaker. The packet carries only
 * the speaker's position. The server checks it against the sender's open speaker menu, then
 * replies with a list packet holding each connected machine's position and settings. encode and
 * decode must write and read the same single BlockPos.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerSmokeMachineListRequestPacket(BlockPos speakerPos) {

    public static void encode(SpeakerSmokeMachineListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerSmokeMachineListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSmokeMachineListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerSmokeMachineListRequestPacket packet, CustomPayloadEvent.Context context) {
        // Level and menu access is deferred to the server thread through enqueueWork.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerSmokeMachineListRequestPacket packet, ServerPlayer player) {
        // Only a player whose open menu is a speaker menu at the requested position gets an
        // answer.
        if (player == null || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        // The block there must still be a speaker.
        if (!(player.level().getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        sendCurrentList(player, packet.speakerPos, speaker);
    }

    /**
     * Package-private, so other code in this package can push a fresh list. An empty list is still
     * sent when no machines are connected.
     */
    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, StageBoxSpeakerBlockEntity speaker) {
        List<SpeakerSmokeMachineListPacket.SmokeMachineSnapshot> machines = new ArrayList<>();
        for (SmokeMachineBlockEntity machine : StageBoxSpeakerWireNetwork.findConnectedSmokeMachines(speaker)) {
            machines.add(new SpeakerSmokeMachineListPacket.SmokeMachineSnapshot(machine.getBlockPos(),
                    machine.getSettings()));
        }
        StageBoxNetwork.sendToPlayer(player, new SpeakerSmokeMachineListPacket(speakerPos, machines));
    }
}
