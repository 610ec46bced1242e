/*
 * Asks the server to drive a speaker, carrying a target position, an Action, and the playlist,
 * song, volume and timing values an action may use. Every packet carries all of these fields, but
 * each action reads only some of them. handle queues handleOnServer with the sending player. That
 * method checks that the player has this speaker's menu open at the same position and that a
 * speaker block entity is there. It then dispatches on the action to one of the speaker's
 * network-wide methods.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerActionPacket(
        BlockPos blockPos,
        Action action,
        String playlistName,
        String songPath,
        int volumePercent,
        int playbackTicks,
        int durationTicks) {
    /**
     * encode and decode use the same string caps, so both sides agree on the longest playlist name
     * and song path they accept.
     */
    private static final int MAX_PLAYLIST_LENGTH = 256;
    private static final int MAX_SONG_PATH_LENGTH = 1024;

    public static void encode(SpeakerActionPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.blockPos);
        // writeEnum sends the constant's ordinal, so reordering or inserting Action constants
        // changes what existing packets mean.
        buffer.writeEnum(packet.action);
        buffer.writeUtf(packet.playlistName, MAX_PLAYLIST_LENGTH);
        buffer.writeUtf(packet.songPath, MAX_SONG_PATH_LENGTH);
        buffer.writeVarInt(packet.volumePercent);
        buffer.writeVarInt(packet.playbackTicks);
        buffer.writeVarInt(packet.durationTicks);
    }

    public static SpeakerActionPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerActionPacket(
                buffer.readBlockPos(),
                buffer.readEnum(Action.class),
                buffer.readUtf(MAX_PLAYLIST_LENGTH),
                buffer.readUtf(MAX_SONG_PATH_LENGTH),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt());
    }

    public static void handle(SpeakerActionPacket packet, CustomPayloadEvent.Context context) {
        // The sender is captured here and handed to the queued task, and handleOnServer ignores
        // the packet when it is null.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerActionPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        // Only a player whose open menu belongs to this exact speaker may act on it. A packet
        // naming any other position is dropped before the world is touched.
        if (!(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.blockPos)) {
            return;
        }

        Level level = player.level();
        if (!(level.getBlockEntity(packet.blockPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        switch (packet.action) {
            case SELECT -> speaker.setSelectedSongForConnectedNetwork(packet.playlistName, packet.songPath);
            // The arguments here pass durationTicks before playbackTicks, the reverse of the
            // record's field order.
            case PLAY -> speaker.playSelectionForConnectedNetwork(
                    packet.playlistName,
                    packet.songPath,
                    packet.durationTicks,
                    packet.playbackTicks,
                    packet.volumePercent);
            case STOP -> speaker.stopPlaybackForConnectedNetwork();
            case VOLUME -> speaker.setVolumePercentForConnectedNetwork(packet.volumePercent);
            case SEEK -> speaker.seekPlaybackForConnectedNetwork(packet.playbackTicks, packet.durationTicks);
            case PAUSE -> speaker.pausePlaybackForConnectedNetwork();
            case RESUME -> speaker.resumePlaybackForConnectedNetwork();
        }
    }

    public enum Action {
        SELECT,
        PLAY,
        STOP,
        VOLUME,
        SEEK,
        PAUSE,
        RESUME
    }
}
