/*
 * Lets a client ask for the LED screens a speaker controls, and answers with a
 * SpeakerLedScreenListPacket to the same player. handleOnServer runs in the queued work and
 * checks, in order, for a sender, for this speaker's open menu, and for a speaker block entity at
 * the position. sendCurrentList then turns the speaker's screen roots into snapshots. It is
 * package-visible and does no menu checks of its own, so its callers must validate first.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerLedScreenListRequestPacket(BlockPos speakerPos) {
    public static void encode(SpeakerLedScreenListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerLedScreenListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerLedScreenListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerLedScreenListRequestPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerLedScreenListRequestPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (!(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }

        Level level = player.level();
        if (!(level.getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        sendCurrentList(player, packet.speakerPos, speaker);
    }

    /**
     * Expects a player and speaker that have already been validated, and sends the list to that
     * player only.
     */
    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos, StageBoxSpeakerBlockEntity speaker) {
        List<BlockPos> roots = speaker.getConnectedLedScreenRootsForControl();
        StageBoxNetwork.sendToPlayer(player,
                new SpeakerLedScreenListPacket(speakerPos, createSnapshots(player.level(), roots)));
    }

    /**
     * Keeps the order of the roots and skips any root whose block entity is missing or is not an
     * LED screen. The reply can therefore hold fewer entries than there are roots, and an empty
     * roots list gives an empty reply.
     */
    private static List<SpeakerLedScreenListPacket.LedScreenSnapshot> createSnapshots(Level level, List<BlockPos> roots) {
        List<SpeakerLedScreenListPacket.LedScreenSnapshot> screens = new ArrayList<>();
        for (BlockPos root : roots) {
            if (!(level.getBlockEntity(root) instanceof StageLedScreenBlockEntity screen)) {
                continue;
            }
            // Each snapshot copies the screen's text, color, mode, speed, brightness, text scale,
            // on state and speaker sync as they are at this moment.
            screens.add(new SpeakerLedScreenListPacket.LedScreenSnapshot(root,
                    screen.getDisplayText(),
                    screen.getColorRgb(),
                    screen.getMode(),
                    screen.getSpeedPercent(),
                    screen.getBrightnessPercent(),
                    screen.getTextScalePercent(),
                    screen.isScreenOn(),
                    screen.isSyncWithSpeaker()));
        }
        return screens;
    }
}
