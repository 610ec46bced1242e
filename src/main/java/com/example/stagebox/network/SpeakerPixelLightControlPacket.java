/*
 * Carries a client's change to one pixel-light group's settings and applies it on the server,
 * addressed through the speaker whose menu the player has open. encode and decode must handle the
 * fields in the same order. handle moves the work to the server thread. handleOnServer then checks
 * four things in turn: the open menu, the speaker block entity, the wire connection and the group
 * root. Only after all four pass does it apply the settings and reply with a fresh list built by
 * SpeakerPixelLightListRequestPacket.sendCurrentList.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.PixelLightBlockEntity;
import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.menu.StageBoxSpeakerMenu;
import com.example.stagebox.pixel.PixelLightNetworkManager;
import com.example.stagebox.pixel.PixelLightSettings;
import com.example.stagebox.speaker.StageBoxSpeakerWireNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerPixelLightControlPacket(BlockPos speakerPos, BlockPos pixelRootPos,
        PixelLightSettings settings) {

    /**
     * The write order must match decode and the argument order of the PixelLightSettings
     * constructor, because a swapped pair of VarInts would still decode without error, just into
     * the wrong fields.
     */
    public static void encode(SpeakerPixelLightControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeBlockPos(packet.pixelRootPos);
        buffer.writeBoolean(packet.settings.active());
        buffer.writeBoolean(packet.settings.syncWithSpeaker());
        buffer.writeVarInt(packet.settings.mode());
        buffer.writeVarInt(packet.settings.mainColorRgb());
        buffer.writeVarInt(packet.settings.secondaryColorRgb());
        buffer.writeVarInt(packet.settings.speedPercent());
        buffer.writeVarInt(packet.settings.brightnessPercent());
        buffer.writeBoolean(packet.settings.reverse());
        buffer.writeVarInt(packet.settings.tailLength());
    }

    public static SpeakerPixelLightControlPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        BlockPos rootPos = buffer.readBlockPos();
        // Java evaluates constructor arguments left to right, so the reads follow the order encode
        // uses: active, sync, mode, main color, secondary color, speed, brightness, reverse, tail
        // length.
        PixelLightSettings settings = new PixelLightSettings(
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readVarInt(),
                buffer.readBoolean(),
                buffer.readVarInt());
        return new SpeakerPixelLightControlPacket(speakerPos, rootPos, settings);
    }

    public static void handle(SpeakerPixelLightControlPacket packet, CustomPayloadEvent.Context context) {
        // The sender is fetched inside the queued task, so the lookup and all later world access
        // run on the server thread rather than the network thread.
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(SpeakerPixelLightControlPacket packet, ServerPlayer player) {
        // A request is ignored unless the sender has a speaker menu open for exactly this
        // position, so a client cannot reach a speaker it is not viewing.
        if (player == null || !(player.containerMenu instanceof StageBoxSpeakerMenu menu)
                || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        if (!(player.level().getBlockEntity(
                packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }
        // Only groups wired to this speaker may be changed, and a root outside that list ends
        // handling without any reply.
        List<BlockPos> connectedRoots = StageBoxSpeakerWireNetwork.findConnectedPixelLightRoots(speaker);
        if (!connectedRoots.contains(packet.pixelRootPos)) {
            return;
        }

        PixelLightNetworkManager.PixelLightComponent component = PixelLightNetworkManager.findComponent(player.level(),
                packet.pixelRootPos);
        // The component found for a position is accepted only if its own root equals the sent
        // position, so the request must name the root, matching the entries in the list packet.
        if (component == null || !component.rootPos().equals(packet.pixelRootPos)
                || !(player.level().getBlockEntity(packet.pixelRootPos) instanceof PixelLightBlockEntity root)) {
            return;
        }

        PixelLightSettings requested = packet.settings;
        // With sync on, the client's active flag is replaced by the speaker's state. For example,
        // if the client sends active=false with sync while the speaker is active, the group is
        // stored with active=true.
        PixelLightSettings applied = requested.syncWithSpeaker() ? requested.withActive(speaker.isActive())
                : requested;
        PixelLightBlockEntity.applySettingsForGroup(root, applied, packet.speakerPos);
        // The reply shows the menu the settings as they now stand on the server, including any
        // active flag replaced above.
        SpeakerPixelLightListRequestPacket.sendCurrentList(player, packet.speakerPos, speaker);
    }
}
