// Stand-in for the Minecraft/Forge type net.minecraft.client.sounds.WeighedSoundEvents, written from StageBox's calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
    }

    public void addSound(Sound sound) {
    }
}
