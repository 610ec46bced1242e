/*
 * Sends a speaker's connected LED screens from server to client as a list of snapshots.
 * StageBoxClientPacketHandler consumes the list on the main thread. The compact constructor copies
 * the list, and LedScreenSnapshot's constructor sanitizes and clamps every field. Decoded entries
 * therefore pass through the same limits as server-built ones. encode and decode both cap the
 * entry count at MAX_SCREEN_ROOTS.
 */
package com.example.stagebox.network;

import com.example.stagebox.block.entity.StageLedScreenBlockEntity;
import com.example.stagebox.client.StageBoxClientPacketHandler;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.event.network.CustomPayloadEvent;

public record SpeakerLedScreenListPacket(
        BlockPos speakerPos,
        List<LedScreenSnapshot> screens) {
    /**
     * Upper bound on entries written and read. On decode it also bounds the list's initial
     * capacity when a large count arrives.
     */
    private static final int MAX_SCREEN_ROOTS = 128;

    public SpeakerLedScreenListPacket {
        // List.copyOf yields an unmodifiable list and throws on a null list or null elements.
        screens = List.copyOf(screens);
    }

    public static void encode(SpeakerLedScreenListPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBlockPos(packet.speakerPos);
        // Extra entries are dropped without notice. With 130 screens, count becomes 128 and the
        // last two are never written.
        int count = Math.min(packet.screens.size(), MAX_SCREEN_ROOTS);
        buffer.writeVarInt(count);
        for (int index = 0; index < count; index++) {
            LedScreenSnapshot screen = packet.screens.get(index);
            buffer.writeBlockPos(screen.rootPos());
            buffer.writeUtf(StageLedScreenBlockEntity.sanitizeText(screen.text()), StageLedScreenBlockEntity.MAX_TEXT_LENGTH);
            buffer.writeVarInt(screen.colorRgb());
            buffer.writeVarInt(screen.mode());
            buffer.writeVarInt(screen.speedPercent());
            buffer.writeVarInt(screen.brightnessPercent());
            buffer.writeVarInt(screen.textScalePercent());
            buffer.writeBoolean(screen.screenOn());
            buffer.writeBoolean(screen.syncWithSpeaker());
        }
    }

    public static SpeakerLedScreenListPacket decode(FriendlyByteBuf buffer) {
        BlockPos speakerPos = buffer.readBlockPos();
        // A count above 128 is clamped here as well, so any extra entries the sender wrote stay
        // unread in the buffer.
        int count = Math.min(buffer.readVarInt(), MAX_SCREEN_ROOTS);
        List<LedScreenSnapshot> screens = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            screens.add(new LedScreenSnapshot(buffer.readBlockPos(),
                    buffer.readUtf(StageLedScreenBlockEntity.MAX_TEXT_LENGTH),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readBoolean()));
        }
        return new SpeakerLedScreenListPacket(speakerPos, screens);
    }

    public static void handle(SpeakerLedScreenListPacket packet, CustomPayloadEvent.Context context) {
        // The list is handed to the client handler inside the queued work, so it runs on the main
        // thread.
        context.enqueueWork(() -> StageBoxClientPacketHandler.handleLedScreenList(packet));
        context.setPacketHandled(true);
    }

    public record LedScreenSnapshot(
            BlockPos rootPos,
            String text,
            int colorRgb,
            int mode,
            int speedPercent,
            int brightnessPercent,
            int textScalePercent,
            boolean screenOn,
            boolean syncWithSpeaker) {
        /**
         * Snapshots are normalized whether built on the server or decoded from the wire. Readers
         * of these record fields always see sanitized text and clamped color, mode, speed,
         * brightness and text scale.
         */
        public LedScreenSnapshot {
            text = StageLedScreenBlockEntity.sanitizeText(text);
            colorRgb = StageLedScreenBlockEntity.clampColor(colorRgb);
            mode = StageLedScreenBlockEntity.clampMode(mode);
            speedPercent = StageLedScreenBlockEntity.clampSpeed(speedPercent);
            brightnessPercent = StageLedScreenBlockEntity.clampBrightness(brightnessPercent);
            textScalePercent = StageLedScreenBlockEntity.clampTextScale(textScalePercent);
        }
    }
}
