/*
 * Holds a fixed table of music disc tracks, each with a display name, a sound event and that
 * sound's resource id. Callers refer to a track by its index, and each getter clamps the index
 * first, so an out-of-range value selects the first or last track instead of throwing.
 */
package com.example.stagebox.speaker;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class StageBoxSpeakerTracks {
    /**
     * Array order defines the index: 0 is Disc 13 and 3 is Disc Chirp.
     */
    private static final SpeakerTrack[] TRACKS = new SpeakerTrack[] {
            new SpeakerTrack(Component.literal("Disc 13"), SoundEvents.MUSIC_DISC_13.value(), ResourceLocation.fromNamespaceAndPath("minecraft", "music_disc.13")),
            new SpeakerTrack(Component.literal("Disc Cat"), SoundEvents.MUSIC_DISC_CAT.value(), ResourceLocation.fromNamespaceAndPath("minecraft", "music_disc.cat")),
            new SpeakerTrack(Component.literal("Disc Blocks"), SoundEvents.MUSIC_DISC_BLOCKS.value(), ResourceLocation.fromNamespaceAndPath("minecraft", "music_disc.blocks")),
            new SpeakerTrack(Component.literal("Disc Chirp"), SoundEvents.MUSIC_DISC_CHIRP.value(), ResourceLocation.fromNamespaceAndPath("minecraft", "music_disc.chirp"))
    };

    private StageBoxSpeakerTracks() {
    }

    public static int getTrackCount() {
        return TRACKS.length;
    }

    public static int clampTrackIndex(int trackIndex) {
        // Example: -2 becomes 0 and 7 becomes 3 with four tracks.
        return Mth.clamp(trackIndex, 0, TRACKS.length - 1);
    }

    public static int getRandomTrackIndex(RandomSource random) {
        // Yields 0 to count minus one inclusive, so the result is already in range.
        return random.nextInt(TRACKS.length);
    }

    public static Component getTrackName(int trackIndex) {
        return TRACKS[clampTrackIndex(trackIndex)].name();
    }

    public static SoundEvent getTrackSound(int trackIndex) {
        return TRACKS[clampTrackIndex(trackIndex)].sound();
    }

    public static ResourceLocation getTrackSoundId(int trackIndex) {
        // The id is stored alongside the sound, not read from it.
        return TRACKS[clampTrackIndex(trackIndex)].soundId();
    }

    private record SpeakerTrack(Component name, SoundEvent sound, ResourceLocation soundId) {
    }
}
