/*
 * Applies tracking spotlight settings that a player submits from a speaker menu, then sends back
 * the refreshed spotlight list. The wire format is the speaker position, the spotlight position,
 * then the settings. On the server the change is applied only if the player has this speaker's
 * menu open and the spotlight is wired to that speaker. A newly chosen target player is checked
 * before the settings reach the spotlight.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.TrackingSpotlightBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerTrackingSpotlightControlPacket(BlockPos speakerPos, BlockPos spotlightPos,
                                                    TrackingSpotlightSettings settings) {
    public static void encode(SpeakerTrackingSpotlightControlPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.speakerPos);
        buf.writeBlockPos(packet.spotlightPos);
        // decode reads the fields in this same order, so both methods must change together.
        TrackingSpotlightPacketCodec.writeSettings(buf, packet.settings);
    }

    public static SpeakerTrackingSpotlightControlPacket decode(FriendlyByteBuf buf) {
        return new SpeakerTrackingSpotlightControlPacket(buf.readBlockPos(), buf.readBlockPos(),
                TrackingSpotlightPacketCodec.readSettings(buf));
    }

    public static void handle(SpeakerTrackingSpotlightControlPacket packet, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> handleOnServer(packet, ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerTrackingSpotlightControlPacket packet,
                                       ServerPlayer player) {
        if (player == null
                || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)
                || !(player.level().getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)
                || !(player.level().getBlockEntity(packet.spotlightPos) instanceof TrackingSpotlightBlockEntity spotlight)
                || StageBoxSpeakerWireNetwork.findConnectedTrackingSpotlights(speaker).stream()
                .noneMatch(connected -> connected.getBlockPos().equals(packet.spotlightPos))) {
            return;
        }

        TrackingSpotlightSettings requested = packet.settings;
        // The check below runs only when the submitted UUID is non-null and differs from the
        // stored one. A null UUID, or resubmitting the current target, passes through with the
        // name exactly as the client sent it.
        UUID targetUuid = requested.selectedTargetUuid();
        String targetName = requested.selectedTargetName();
        // A newly chosen target must be a live, non-spectating player in the same level; otherwise keep the old one
        if (targetUuid != null && !targetUuid.equals(spotlight.getSettings().selectedTargetUuid())) {
            ServerPlayer target = player.getServer().getPlayerList().getPlayer(targetUuid);
            if (target == null
                    || target.serverLevel() != player.serverLevel()
                    || !target.isAlive()
                    || target.isSpectator()) {
                targetUuid = spotlight.getSettings().selectedTargetUuid();
                targetName = spotlight.getSettings().selectedTargetName();
            } else {
                // For an accepted new target, the stored name comes from the server's game profile
                // rather than the client's string.
                targetName = target.getGameProfile().getName();
            }
        }
        // Only the target fields are replaced. Every other submitted setting is kept as sent.
        TrackingSpotlightSettings submitted = requested.withSelectedTarget(targetUuid, targetName);
        // The spotlight receives the settings along with the speaker's position and its current
        // active state.
        spotlight.applySettings(submitted, packet.speakerPos, speaker.isActive());
        // The reply is built after applySettings, so the client sees what the spotlight actually
        // stored, including a rejected target change.
        SpeakerTrackingSpotlightListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
    }
}
