// Stand-in for the Minecraft/Forge type net.minecraft.client.resources.sounds.SoundInstance, written from StageBox's calls.
package net.minecraft.client.resources.sounds;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;

public interface SoundInstance {
    WeighedSoundEvents resolve(SoundManager soundManager);

    Sound getSound();

    boolean isLooping();

    float getVolume();

    double getX();

    default boolean canStartSilent() {
        return false;
    }

    // Forge: the instance may supply its own stream; by default the sound's file is opened.
    default CompletableFuture<AudioStream> getStream(SoundBufferLibrary soundBuffers, Sound sound, boolean looping) {
        return soundBuffers.getStream(sound.getPath(), looping);
    }

    enum Attenuation {
        NONE, LINEAR
    }
}
