// Stand-in for the Minecraft/Forge type net.minecraft.client.resources.sounds.TickableSoundInstance, written from StageBox's calls.
package net.minecraft.client.resources.sounds;

public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
