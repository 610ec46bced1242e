/*
 * Takes a client's report that it failed to play a speaker's song. If the report still matches
 * that speaker's current playback, the server stops playback across the speaker's connected
 * network. The checks require a loaded chunk, a usable normalized path, a speaker block entity,
 * distance within 144 blocks, and the same song and revision. Matching on revision makes the
 * server ignore a report about an earlier playback of the same song.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.speaker.StageBoxMusicLibrary;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerPlaybackErrorPacket(BlockPos blockPos, String songPath, int playbackRevision) {
    /**
     * The same limit is used for writing and reading, so a path longer than 1024 characters is
     * rejected on both sides.
     */
    private static final int MAX_SONG_PATH_LENGTH = 1024;

    public static void encode(SpeakerPlaybackErrorPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        buffer.writeUtf(packet.songPath, MAX_SONG_PATH_LENGTH);
        buffer.writeVarInt(packet.playbackRevision);
    }

    public static SpeakerPlaybackErrorPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerPlaybackErrorPacket(buffer.readBlockPos(), buffer.readUtf(MAX_SONG_PATH_LENGTH), buffer.readVarInt());
    }

    public static void handle(SpeakerPlaybackErrorPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerPlaybackErrorPacket packet, ServerPlayer player) {
        // Positions in unloaded chunks are dropped before any block-entity lookup.
        if (player == null || !player.level().hasChunkAt(packet.blockPos)) {
            return;
        }
        // The reported path is normalized before comparison, and a path that normalizes to empty
        // cannot match a song, so it is ignored.
        String normalizedSongPath = StageBoxMusicLibrary.normalizeSongPath(packet.songPath);
        if (normalizedSongPath.isEmpty()) {
            return;
        }
        if (!(player.level().getBlockEntity(packet.blockPos) instanceof StageBoxSpeakerBlockEntity speakerBlockEntity)) {
            return;
        }
        // The limit is compared as a square: 144 × 144 = 20736. A player 150 blocks away (22500)
        // is therefore ignored.
        double maxReportDistance = 144.0D;
        if (player.distanceToSqr(Vec3.atCenterOf(packet.blockPos)) > maxReportDistance * maxReportDistance) {
            return;
        }
        // Both the song and the revision must match. For example, a speaker now at revision 5
        // ignores a late report carrying revision 4.
        if (!speakerBlockEntity.getPlayingSongPath().equals(normalizedSongPath)
                || speakerBlockEntity.getPlaybackRevision() != packet.playbackRevision) {
            return;
        }
        // Playback stops for the whole connected network, not only for this speaker.
        speakerBlockEntity.stopPlaybackForConnectedNetwork();
    }
}
