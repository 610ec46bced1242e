/*
 * Carries one stage-light adjustment from a client to the server and applies it to the speaker
 * block entity at the given position. encode and decode handle the four fields in the same order.
 * handle queues the work on the server thread and marks the packet handled. On the server, the
 * change is applied only if the sender has a speaker menu open for that exact position and a
 * speaker block entity is still there. The action then picks which network-wide setter receives
 * the value.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageBoxSpeakerBlockEntity;
import com.example.stagebox.light.StageLightType;
import com.example.stagebox.menu.StageBoxSpeakerMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record StageLightControlPacket(BlockPos speakerPos,
                                      StageLightType lightType,
                                      Action action,
                                      int value) {
    /**
     * Field order here must match decode exactly. The value is a VarInt, so small settings such as
     * 0 to 127 take a single byte.
     */
    public static void encode(StageLightControlPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        buffer.writeEnum(packet.lightType);
        buffer.writeEnum(packet.action);
        buffer.writeVarInt(packet.value);
    }

    public static StageLightControlPacket decode(FriendlyByteBuf buffer) {
        return new StageLightControlPacket(
                buffer.readBlockPos(),
                buffer.readEnum(StageLightType.class),
                buffer.readEnum(Action.class),
                buffer.readVarInt()
        );
    }

    public static void handle(StageLightControlPacket packet, CustomPayloadEvent.Context context) {
        context.enqueueWork(() -> handleOnServer(packet, context.getSender()));
        context.setPacketHandled(true);
    }

    private static void handleOnServer(StageLightControlPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }
        // Drops the packet unless the sender's open menu is bound to this same position, so a
        // client can only change the speaker it is currently viewing.
        if (!(player.containerMenu instanceof StageBoxSpeakerMenu menu) || !menu.getBlockPos().equals(packet.speakerPos)) {
            return;
        }
        // The block may have been removed or replaced while the menu stayed open, so the block
        // entity's type is checked again before use.
        if (!(player.level().getBlockEntity(packet.speakerPos) instanceof StageBoxSpeakerBlockEntity speaker)) {
            return;
        }

        // For ACTIVE, SYNC and DISCO_SPREAD the int is read as a boolean: any nonzero value, such
        // as 1 or -3, means true and 0 means false. The other actions pass the value through
        // unchanged.
        switch (packet.action) {
            case ACTIVE -> speaker.setStageLightsActiveForConnectedNetwork(packet.lightType, packet.value != 0);
            case SYNC -> speaker.setStageLightsSyncForConnectedNetwork(packet.lightType, packet.value != 0);
            case SPEED -> speaker.setStageLightsSpeedForConnectedNetwork(packet.lightType, packet.value);
            case BRIGHTNESS -> speaker.setStageLightsBrightnessForConnectedNetwork(packet.lightType, packet.value);
            case BEAM_SIZE -> speaker.setStageLightsBeamSizeForConnectedNetwork(packet.lightType, packet.value);
            case BEAM_RANGE -> speaker.setStageLightsBeamRangeForConnectedNetwork(packet.lightType, packet.value);
            case COLOR -> speaker.setStageLightsColorForConnectedNetwork(packet.lightType, packet.value);
            case EFFECT -> speaker.setStageLightsEffectForConnectedNetwork(packet.lightType, packet.value);
            case DISCO_SPREAD -> {
                // DISCO_SPREAD only has an effect for DISCO_BALL. For any other light type it is
                // silently ignored.
                if (packet.lightType == StageLightType.DISCO_BALL) {
                    speaker.setDiscoBallWideSpreadForConnectedNetwork(packet.value != 0);
                }
            }
        }
    }

    /**
     * Sent by ordinal through writeEnum and readEnum, so both sides must share the same constant
     * order. Reordering or inserting constants changes which action a received number means.
     */
    public enum Action {
        ACTIVE,
        SYNC,
        SPEED,
        BRIGHTNESS,
        BEAM_SIZE,
        BEAM_RANGE,
        COLOR,
        EFFECT,
        DISCO_SPREAD
    }
}
