/*
 * Answers a request from the speaker menu for its connected tracking spotlights and the players
 * they can target. handleOnServer runs on the server thread and applies the same open-menu and
 * block checks as the other speaker packets. sendCurrentList sends one reply to the requester. The
 * reply holds a snapshot of each connected spotlight and a name-sorted list of living,
 * non-spectating players in the requester's level. The control packet also calls sendCurrentList
 * after it applies new settings.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerTrackingSpotlightListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerTrackingSpotlightListRequestPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerTrackingSpotlightListRequestPacket decode(FriendlyByteBuf buf) {
        return new SpeakerTrackingSpotlightListRequestPacket(buf.readBlockPos());
    }

    public static void handle(SpeakerTrackingSpotlightListRequestPacket packet, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> handleOnServer(packet, ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerTrackingSpotlightListRequestPacket packet,
                                       ServerPlayer player) {
        // The request is ignored unless the sender has this exact speaker's menu open and the
        // block there is still a speaker.
        if (player == null
                || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.level().getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        sendCurrentList(player, packet.speakerPos, speaker);
    }

    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos,
                                StageBoxSpeakerBlockEntity speaker) {
        List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> spotlights = new ArrayList<>();
        for (TrackingSpotlightBlockEntity spotlight : StageBoxSpeakerWireNetwork.findConnectedTrackingSpotlights(speaker)) {
            // Each snapshot carries both the configured settings and the target the spotlight has
            // actually resolved, and these two may differ.
            spotlights.add(new SpeakerTrackingSpotlightListPacket.SpotlightSnapshot(spotlight.getBlockPos(),
                    spotlight.getSettings(), spotlight.getResolvedTargetUuid(), spotlight.getResolvedTargetName()));
        }
        List<SpeakerTrackingSpotlightListPacket.PlayerChoice> players = new ArrayList<>();
        // Candidates come only from the requester's level, which matches the same-level rule the
        // control packet enforces when a target is picked.
        for (ServerPlayer online : player.serverLevel().players()) {
            if (!online.isAlive() || online.isSpectator()) {
                continue;
            }
            players.add(new SpeakerTrackingSpotlightListPacket.PlayerChoice(online.getUUID(),
                    online.getGameProfile().getName()));
        }
        // The sort ignores case. For example, "alice", "Bob" and "carol" come out in that order,
        // where a plain string sort would put "Bob" first.
        players.sort(Comparator.comparing(SpeakerTrackingSpotlightListPacket.PlayerChoice::name,
                String.CASE_INSENSITIVE_ORDER));
        StageBoxNetwork.sendToPlayer(player, new SpeakerTrackingSpotlightListPacket(speakerPos, spotlights, players));
    }
}
