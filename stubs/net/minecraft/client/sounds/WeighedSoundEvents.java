// Stand-in for the Minecraft/Forge type net.minecraft.client.sounds.WeighedSoundEvents, written from StageBox's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final String subtitle;
    private final List<Sound> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location, String subtitle) {
        this.location = location;
        this.subtitle = subtitle;
    }

    public void addSound(Sound sound) {
        this.sounds.add(sound);
    }

    public ResourceLocation getResourceLocation() { // host:
        return this.location;
    }

    public String getSubtitle() { // host:
        return this.subtitle;
    }

    public List<Sound> getSounds() { // host:
        return Collections.unmodifiableList(this.sounds);
    }
}
