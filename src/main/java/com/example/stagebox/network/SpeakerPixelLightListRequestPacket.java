/*
 * Handles a client's request for the pixel-light list of the speaker whose menu is open, and the
 * server answers with a SpeakerPixelLightListPacket. handleOnServer applies the same menu and
 * block-entity checks as the control packet before building the reply. sendCurrentList is shared
 * within the package so that the control packet can send the same reply after applying a change.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerPixelLightListRequestPacket(BlockPos speakerPos) {

    /**
     * The only payload is the speaker position; the server rebuilds the rest from the world.
     */
    public static void encode(SpeakerPixelLightListRequestPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
    }

    public static SpeakerPixelLightListRequestPacket decode(FriendlyByteBuf buffer) {
        return new SpeakerPixelLightListRequestPacket(buffer.readBlockPos());
    }

    public static void handle(SpeakerPixelLightListRequestPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerPixelLightListRequestPacket packet, ServerPlayer player) {
        // The reply is sent only to a player whose open speaker menu sits at the requested
        // position.
        if (player == null || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        if (!(player.level().getBlockEntity(
                packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        sendCurrentList(player, packet.speakerPos, speaker);
    }

    /**
     * Builds one snapshot per connected root that still resolves to a component rooted there.
     * Roots that fail to resolve are skipped without error, so the list can be shorter than the
     * connection count. An empty list is still sent.
     */
    static void sendCurrentList(ServerPlayer player, BlockPos speakerPos,
            StageBoxSpeakerBlockEntity speaker) {
        List<SpeakerPixelLightListPacket.PixelLightSnapshot> snapshots = new ArrayList<>();
        for (BlockPos rootPos : StageBoxSpeakerWireNetwork.findConnectedPixelLightRoots(speaker)) {
            PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager
                    .findComponent(player.level(), rootPos);
            // A position whose component reports a different root is left out, so each entry is
            // keyed by a true root and matches what the control packet accepts.
            if (component != null && component.rootPos().equals(rootPos)) {
                // The block count comes from the component's size, and the settings are read from
                // the current level.
                snapshots.add(new SpeakerPixelLightListPacket.PixelLightSnapshot(
                        rootPos, component.size(), component.settings(player.level())));
            }
        }
        StageBoxNetwork.sendToPlayer(player, new SpeakerPixelLightListPacket(speakerPos, snapshots));
    }
}
