// Stand-in for the Minecraft/Forge type net.minecraft.client.resources.sounds.Sound, written from StageBox's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    private final ResourceLocation location;

    public Sound(ResourceLocation location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
    }

    // The .ogg file of the sound: sounds/<path>.ogg in the same namespace.
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(this.location.getNamespace(), "sounds/" + this.location.getPath() + ".ogg");
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
