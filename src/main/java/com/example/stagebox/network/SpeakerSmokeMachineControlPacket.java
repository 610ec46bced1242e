/*
 * Carries a client's change to the settings of one smoke machine wired to the speaker whose menu
 * is open. The settings are serialized by SmokeMachinePacketCodec, the same codec the list packet
 * uses. On the server thread the handler checks the menu, the speaker, and that the target is a
 * connected smoke machine. It then applies the settings and replies with the updated machine list.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.SmokeMachineBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.smoke.SmokeMachineSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerSmokeMachineControlPacket(BlockPos speakerPos, BlockPos machinePos,
        SmokeMachineSettings settings) {

    public static void encode(SpeakerSmokeMachineControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeBlockPos(packet.machinePos);
        // Delegating the settings format to the shared codec keeps this packet and the list packet
        // byte-compatible.
        SmokeMachinePacketCodec.writeSettings(buffer, packet.settings);
    }

    public static SpeakerSmokeMachineControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerSmokeMachineControlPacket(buffer.readBlockPos(), buffer.readBlockPos(),
                SmokeMachinePacketCodec.readSettings(buffer));
    }

    public static void handle(SpeakerSmokeMachineControlPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerSmokeMachineControlPacket packet, ServerPlayer player) {
        // The sender must have a speaker menu open at exactly this position.
        if (player == null || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        if (!(player.level().getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        // The instanceof test runs first and binds the machine. The machine is then also required
        // to appear among the speaker's connected smoke machines, matched by block position.
        if (!(player.level().getBlockEntity(packet.machinePos) instanceof SmokeMachineBlockEntity machine)
                || StageBoxSpeakerWireNetwork.findConnectedSmokeMachines(speaker).stream()
                        .noneMatch(connected -> connected.getBlockPos().equals(packet.machinePos))) {
            return;
        }

        // The speaker's position and current active state are passed separately, unlike the
        // pixel-light path, which folds the active state into the settings before applying.
        machine.applySettings(packet.settings, packet.speakerPos, speaker.isActive());
        // The reply lets the open menu show the machine's settings as they stand after the change.
        SpeakerSmokeMachineListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
    }
}
