// Stand-in for the Minecraft/Forge type net.minecraft.client.resources.sounds.AbstractSoundInstance, written from StageBox's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected Sound sound;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean looping;
    protected int delay;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        this(soundEvent.getLocation(), source, random);
    }

    /**
     * Location, source and random are all dropped here, unlike the public class, which keeps them
     * for resolve and for its getters.
     */
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source, RandomSource random) {
    }

    // The stand-in has no sound registry (sounds.json): instances that do not override resolve are not played.
    @Override
    public WeighedSoundEvents resolve(SoundManager soundManager) {
        return null;
    }

    @Override
    public Sound getSound() {
        return this.sound;
    }

    @Override
    public boolean isLooping() {
        return this.looping;
    }

    @Override
    public float getVolume() {
        return this.volume;
    }

    @Override
    public double getX() {
        return this.x;
    }
}
