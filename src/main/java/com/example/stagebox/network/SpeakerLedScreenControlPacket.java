/*
 * Carries LED screen edits from a speaker's menu on the client to the server, which applies them
 * to a whole screen group. encode and decode share one field order. handle defers to the server
 * thread, where handleOnServer checks three things: the sender has this speaker's menu open, the
 * speaker lists the root as connected, and the root is its group's root. Only then does it apply
 * the settings and send the refreshed screen list back to that player.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerLedScreenControlPacket(
        BlockPos speakerPos,
        BlockPos ledRootPos,
        String text,
        int colorRgb,
        int mode,
        int speedPercent,
        int brightnessPercent,
        int textScalePercent,
        boolean screenOn,
        boolean syncWithSpeaker) {
    public static void encode(SpeakerLedScreenControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeBlockPos(packet.ledRootPos);
        // Text is sanitized before writing and capped at MAX_TEXT_LENGTH. decode passes the same
        // limit to readUtf, which rejects a longer string.
        buffer.writeUtf(StageLedScreenBlockEntity.sanitizeText(packet.text), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        buffer.writeVarInt(packet.colorRgb);
        buffer.writeVarInt(packet.mode);
        buffer.writeVarInt(packet.speedPercent);
        buffer.writeVarInt(packet.brightnessPercent);
        buffer.writeVarInt(packet.textScalePercent);
        buffer.writeBoolean(packet.screenOn);
        buffer.writeBoolean(packet.syncWithSpeaker);
    }

    public static SpeakerLedScreenControlPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerLedScreenControlPacket(
                buffer.readBlockPos(),
                buffer.readBlockPos(),
                buffer.readUtf(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readBoolean());
    }

    public static void handle(SpeakerLedScreenControlPacket packet, CustomPayloadEvent.Context context) {
        // Block entities are touched only inside the queued work, on the main thread. getSender()
        // may be null, which handleOnServer checks first.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerLedScreenControlPacket packet, ServerPlayer player) {
        // Ties the edit to the speaker menu the player currently has open. A packet naming any
        // other speaker position is dropped.
        if (player == null
                || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        Level level = player.level();
        // The speaker must still be present at that position and report this root as connected for
        // control.
        if (!(level.getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)
                || !speaker.isConnectedLedScreenRootForControl(packet.ledRootPos)) {
            return;
        }

        if (!(level.getBlockEntity(packet.ledRootPos) instanceof StageLedScreenBlockEntity screen)) {
            return;
        }

        // A screen with no cached group info is rejected. So is a packet pointing at a group
        // member that is not the group's root.
        StageLedScreenBlockEntity.LedScreenGroupInfo groupInfo = screen.getCachedGroupInfo();
        if (groupInfo == null || !packet.ledRootPos.equals(groupInfo.rootPos())) {
            return;
        }

        // With sync on, the on state follows speaker.isActive() and the speaker position is passed
        // as the link. For example, screenOn false with an active speaker still turns the screen
        // on. With sync off, the client's screenOn is used and null is passed, so no speaker is
        // linked.
        StageLedScreenBlockEntity.applySettingsForGroup(screen,
                packet.text,
                packet.colorRgb,
                packet.mode,
                packet.speedPercent,
                packet.brightnessPercent,
                packet.textScalePercent,
                packet.syncWithSpeaker ? speaker.isActive() : packet.screenOn,
                packet.syncWithSpeaker,
                packet.syncWithSpeaker ? packet.speakerPos : null);
        // Sends the current list back so the player's menu shows what the server now holds.
        SpeakerLedScreenListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
    }
}
