// Stand-in for the Minecraft/Forge type net.minecraft.client.resources.sounds.Sound, written from StageBox's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.valueproviders.ConstantFloat;

public class Sound {
    private final ResourceLocation location;
    private final ConstantFloat volume;
    private final ConstantFloat pitch;
    private final int weight;
    private final Type type;
    private final boolean stream;
    private final boolean preload;
    private final int attenuationDistance;

    public Sound(ResourceLocation location, ConstantFloat volume, ConstantFloat pitch, int weight, Type type,
                 boolean stream, boolean preload, int attenuationDistance) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
        this.weight = weight;
        this.type = type;
        this.stream = stream;
        this.preload = preload;
        this.attenuationDistance = attenuationDistance;
    }

    public ResourceLocation getLocation() {
        return this.location;
    }

    // The .ogg file of the sound: sounds/<path>.ogg in the same namespace.
    public ResourceLocation getPath() {
        return ResourceLocation.fromNamespaceAndPath(this.location.getNamespace(), "sounds/" + this.location.getPath() + ".ogg");
    }

    public ConstantFloat getVolume() {
        return this.volume;
    }

    public ConstantFloat getPitch() {
        return this.pitch;
    }

    public int getWeight() {
        return this.weight;
    }

    public Type getType() {
        return this.type;
    }

    public boolean shouldStream() {
        return this.stream;
    }

    public boolean shouldPreload() {
        return this.preload;
    }

    public int getAttenuationDistance() {
        return this.attenuationDistance;
    }

    public enum Type {
        FILE, SOUND_EVENT
    }
}
