// Stand-in for the Minecraft/Forge type net.minecraft.sounds.SoundEvent, written from StageBox's calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private static final float DEFAULT_RANGE = 16.0F;

    private final ResourceLocation location;

    /**
     * This stub drops range and newSystem; the game's SoundEvent keeps them.
     */
    private SoundEvent(ResourceLocation location, float range, boolean newSystem) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location, DEFAULT_RANGE, false);
    }

    public ResourceLocation getLocation() {
        return location;
    }
}
