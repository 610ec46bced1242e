/*
 * Answers a client's request for the spark fountains wired to the speaker whose menu the player
 * has open. The request carries only the speaker position. handle queues the work onto the server
 * thread, handleOnServer checks the request against the player's open menu, and sendCurrentList
 * replies to that one player with each connected fountain's position and current settings.
 * sendCurrentList is package-visible, so code in this package can push a fresh list without a
 * request packet.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerSparkFountainListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerSparkFountainListRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerSparkFountainListRequestPacket decode(FriendlyByteBuf buf) {
        return new SpeakerSparkFountainListRequestPacket(buf.readBlockPos());
    }

    public static void handle(SpeakerSparkFountainListRequestPacket packet, CustomPayloadEvent.Context ctx) {
        // Block entities are read inside the queued task, which runs on the server thread. The
        // packet is marked handled at once, before that task has run.
        ctx.enqueueWork(() -> handleOnServer(packet, ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerSparkFountainListRequestPacket packet, ServerPlayer player) {
        // The request is dropped unless the sender's open menu is a speaker menu for exactly this
        // position and a speaker block entity is still there. A player can't list fountains for a
        // speaker they don't have open.
        if (player == null
            || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
            || !menu.getBlockPos().equals(packet.speakerPos)
            || !(player.level().getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speaker);
    }

    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, StageBoxSpeakerBlockEntity speaker) {
        // A new list is built on every call. With no connected fountains, the reply carries an
        // empty list.
        List<SpeakerSparkFountainListPacket.SparkFountainSnapshot> snapshots = new ArrayList<>();
        for (SparkFountainBlockEntity fountain : StageBoxSpeakerWireNetwork.findConnectedSparkFountains(speaker)) {
            snapshots.add(new SpeakerSparkFountainListPacket.SparkFountainSnapshot(
                    fountain.getBlockPos(),
                    fountain.getSettings()));
        }
        StageBoxNetwork.sendToPlayer(player, new SpeakerSparkFountainListPacket(speakerPos, snapshots));
    }
}
