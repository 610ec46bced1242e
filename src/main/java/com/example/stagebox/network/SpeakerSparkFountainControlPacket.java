/*
 * Carries a client's change to the settings of one spark fountain wired to the speaker whose menu
 * is open. The settings are serialized by SparkFountainPacketCodec, the same codec the fountain
 * list packet uses. On the server thread the handler checks the menu, the speaker, and that the
 * target is a connected spark fountain. It then applies the settings and replies with the updated
 * fountain list.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.SparkFountainBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.spark.SparkFountainSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerSparkFountainControlPacket(BlockPos speakerPos, BlockPos fountainPos,
        SparkFountainSettings settings) {

    public static void encode(SpeakerSparkFountainControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeBlockPos(packet.fountainPos);
        // The shared codec keeps the settings bytes identical to those in
        // SpeakerSparkFountainListPacket.
        SparkFountainPacketCodec.writeSettings(buffer, packet.settings);
    }

    public static SpeakerSparkFountainControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSparkFountainControlPacket(buffer.readBlockPos(), buffer.readBlockPos(),
                SparkFountainPacketCodec.readSettings(buffer));
    }

    public static void handle(SpeakerSparkFountainControlPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerSparkFountainControlPacket packet, ServerPlayer player) {
        // Only a sender whose open speaker menu is at this exact position gets past this check.
        if (player == null || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        if (!(player.level().getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        // The block at the target must be a spark fountain, and the speaker's connected fountains
        // must include one at that position. Either failure drops the request without a reply.
        if (!(player.level().getBlockEntity(packet.fountainPos) instanceof SparkFountainBlockEntity fountain)
                || StageBoxSpeakerWireNetwork.findConnectedSparkFountains(speaker).stream()
                        .noneMatch(connected -> connected.getBlockPos().equals(packet.fountainPos))) {
            return;
        }

        // As on the smoke-machine path, the speaker's position and active state go to the fountain
        // alongside the client's settings rather than inside them.
        fountain.applySettings(packet.settings, packet.speakerPos, speaker.isActive());
        // The fresh list tells the open menu what the fountain now holds.
        SpeakerSparkFountainListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
    }
}
