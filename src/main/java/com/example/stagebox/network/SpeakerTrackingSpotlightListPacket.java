/*
 * Carries a speaker's position, a set of tracking spotlight snapshots and a list of selectable
 * players from server to client, where handle queues the packet for StageBoxClientPacketHandler.
 * decode reads fields in exactly the order encode writes them, so a field change must be made in
 * both. Both lists are capped at fixed sizes.
 */
package com.example.stagebox.network;

import com.example.stagebox.client.StageBoxClientPacketHandler;
import com.example.stagebox.spotlight.TrackingSpotlightSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerTrackingSpotlightListPacket(BlockPos speakerPos,
                                                 List<SpeakerTrackingSpotlightListPacket.SpotlightSnapshot> spotlights,
                                                 List<SpeakerTrackingSpotlightListPacket.PlayerChoice> players) {
    /**
     * Applied on both sides: encode sends only the first 256 spotlights of a longer list, and
     * decode never allocates or reads more entries than this, whatever count arrives.
     */
    private static final int MAX_SPOTLIGHTS = 256;
    private static final int MAX_PLAYERS = 128;

    /**
     * List.copyOf makes both lists unmodifiable and throws on a null list or null element.
     */
    public SpeakerTrackingSpotlightListPacket {
        spotlights = List.copyOf(spotlights);
        players = List.copyOf(players);
    }

    public static void encode(SpeakerTrackingSpotlightListPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.speakerPos);
        // The count written is the capped one, so it matches the entries that follow; with 300
        // spotlights it is 256 and entries 256 to 299 are dropped.
        int count = Math.min(packet.spotlights.size(), MAX_SPOTLIGHTS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            SpotlightSnapshot spotlight = packet.spotlights.get(i);
            buf.writeBlockPos(spotlight.pos());
            TrackingSpotlightPacketCodec.writeSettings(buf, spotlight.settings());
            // The resolved target may be absent, so the UUID uses the codec's nullable form,
            // mirrored by readNullableUuid in decode.
            TrackingSpotlightPacketCodec.writeNullableUuid(buf, spotlight.resolvedTargetUuid());
            buf.writeUtf(spotlight.resolvedTargetName(), TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH);
        }
        int playerCount = Math.min(packet.players.size(), MAX_PLAYERS);
        buf.writeVarInt(playerCount);
        for (int i = 0; i < playerCount; i++) {
            PlayerChoice player = packet.players.get(i);
            buf.writeUUID(player.uuid());
            buf.writeUtf(player.name(), TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH);
        }
    }

    public static SpeakerTrackingSpotlightListPacket decode(FriendlyByteBuf buf) {
        BlockPos speakerPos = buf.readBlockPos();
        int count = Math.min(buf.readVarInt(), MAX_SPOTLIGHTS);
        List<SpotlightSnapshot> spotlights = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            spotlights.add(new SpotlightSnapshot(buf.readBlockPos(), TrackingSpotlightPacketCodec.readSettings(buf),
                    TrackingSpotlightPacketCodec.readNullableUuid(buf),
                    buf.readUtf(TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH)));
        }
        int playerCount = Math.min(buf.readVarInt(), MAX_PLAYERS);
        List<PlayerChoice> players = new ArrayList<>(playerCount);
        for (int i = 0; i < playerCount; i++) {
            players.add(new PlayerChoice(buf.readUUID(),
                    buf.readUtf(TrackingSpotlightSettings.MAX_TARGET_NAME_LENGTH)));
        }
        return new SpeakerTrackingSpotlightListPacket(speakerPos, spotlights, players);
    }

    /**
     * Runs on the network thread, as registered in StageBoxNetwork, so the client update is queued
     * onto the main thread with enqueueWork.
     */
    public static void handle(SpeakerTrackingSpotlightListPacket packet, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> StageBoxClientPacketHandler.handleTrackingSpotlightList(packet));
        ctx.setPacketHandled(true);
    }

    public record SpotlightSnapshot(BlockPos pos, TrackingSpotlightSettings settings,
                                    UUID resolvedTargetUuid, String resolvedTargetName) {
        public SpotlightSnapshot {
            // immutable() keeps a fixed position even if a mutable BlockPos is passed, and the
            // name is sanitized on every construction, decode included.
            pos = pos.immutable();
            resolvedTargetName = TrackingSpotlightSettings.sanitizeTargetName(resolvedTargetName);
        }
    }

    public record PlayerChoice(UUID uuid, String name) {
        public PlayerChoice {
            name = TrackingSpotlightSettings.sanitizeTargetName(name);
        }
    }
}
