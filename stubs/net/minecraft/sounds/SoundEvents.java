// Stand-in for the Minecraft/Forge type net.minecraft.sounds.SoundEvents, written from StageBox's calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder<SoundEvent> MUSIC_DISC_13 = disc("13");
    public static final Holder<SoundEvent> MUSIC_DISC_CAT = disc("cat");
    public static final Holder<SoundEvent> MUSIC_DISC_BLOCKS = disc("blocks");
    public static final Holder<SoundEvent> MUSIC_DISC_CHIRP = disc("chirp");

    private SoundEvents() {}

    /**
     * Direct holders here, where the game registers each disc sound.
     */
    private static Holder<SoundEvent> disc(String name) {
        return Holder.direct(SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("minecraft", "music_disc." + name)));
    }
}
