/*
 * Sends the settings edited in the LED screen menu to the server, which applies them to the screen
 * at blockPos and its group. These settings are text, colour, mode, speed, brightness, text scale
 * and on/off. decode must read the fields in the order encode writes them, and handle defers the
 * work to the server's main thread.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.menu.StageLedScreenMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record StageLedScreenSettingsPacket(BlockPos blockPos, String text, int colorRgb, int mode, int speedPercent, int brightnessPercent, int textScalePercent, boolean screenOn) {
    public static void encode(StageLedScreenSettingsPacket packet, FriendlyByteBuf buf) {
        buf.writeBlockPos(packet.blockPos);
        // Text is sanitized before writing, and both writeUtf and readUtf use MAX_TEXT_LENGTH, so
        // the two sides agree on the limit.
        buf.writeUtf(StageLedScreenBlockEntity.sanitizeText(packet.text), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
        // A negative colour value still round-trips as a VarInt but takes five bytes.
        buf.writeVarInt(packet.colorRgb);
        buf.writeVarInt(packet.mode);
        buf.writeVarInt(packet.speedPercent);
        buf.writeVarInt(packet.brightnessPercent);
        buf.writeVarInt(packet.textScalePercent);
        buf.writeBoolean(packet.screenOn);
    }

    public static StageLedScreenSettingsPacket decode(FriendlyByteBuf buf) {
        return new StageLedScreenSettingsPacket(
            buf.readBlockPos(),
            buf.readUtf(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readVarInt(),
            buf.readBoolean()
        );
    }

    public static void handle(StageLedScreenSettingsPacket packet, CustomPayloadEvent.Context ctx) {
        ctx.enqueueWork(() -> handleOnServer(packet, ctx.getSender()));
        ctx.setPacketHandled(true);
    }

    /**
     * Each guard returns silently. The cases are: no sending player, an open menu that is not the
     * LED screen menu for this exact position, a menu no longer valid for the player, or no LED
     * screen block entity at the position.
     */
    private static void handleOnServer(StageLedScreenSettingsPacket packet, ServerPlayer player) {
        if (player == null) {
            return;
        }

        if (!(player.containerMenu instanceof StageLedScreenMenu menu) || !menu.getBlockPos().equals(packet.blockPos)) {
            return;
        }
        if (!menu.stillValid(player)) {
            return;
        }

        if (!(player.level().getBlockEntity(packet.blockPos) instanceof StageLedScreenBlockEntity screen)) {
            return;
        }

        // The numbers are passed on as received; this method does no range checks of its own.
        StageLedScreenBlockEntity.applySettingsForGroup(screen, packet.text, packet.colorRgb, packet.mode, packet.speedPercent, packet.brightnessPercent, packet.textScalePercent, packet.screenOn);
    }
}
