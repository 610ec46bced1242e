/*
 * Lets a client ask for the DJ controllers wired to a speaker, and replies with a
 * SpeakerDjControllerListPacket sent to the asking player. The request carries only the speaker
 * position. handleOnServer runs in the queued work. It accepts the request only when the sender's
 * open menu is that speaker's menu and a speaker block entity is present. It then snapshots each
 * controller that StageBoxSpeakerWireNetwork finds.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.DjControllerBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerDjControllerListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerDjControllerListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerDjControllerListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerDjControllerListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerDjControllerListRequestPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerDjControllerListRequestPacket packet, ServerPlayer player) {
        // A failed check drops the request without a reply, so the client receives nothing rather
        // than an empty list.
        if (player == null
                || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        Level level = player.level();
        if (!(level.getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        // The snapshots copy the position and the two flags now, so the reply shows the
        // controllers as they were when the request was handled.
        List<SpeakerDjControllerListPacket.DjControllerSnapshot> controllers = new ArrayList<>();
        for (DjControllerBlockEntity controller : StageBoxSpeakerWireNetwork.findConnectedDjControllers(speaker)) {
            controllers.add(new SpeakerDjControllerListPacket.DjControllerSnapshot(
                    controller.getBlockPos(),
                    controller.isNetworkConnected(),
                    controller.isNetworkPlaying()));
        }

        // The reply echoes packet.speakerPos, which has already been checked to equal the open
        // menu's position.
        StageBoxNetwork.sendToPlayer(player, new SpeakerDjControllerListPacket(packet.speakerPos, controllers));
    }
}
