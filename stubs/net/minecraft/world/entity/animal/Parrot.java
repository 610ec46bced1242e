// Stand-in for the Minecraft/Forge type net.minecraft.world.entity.animal.Parrot, written from StageBox's calls.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

// Vanilla parrots party near a playing jukebox; StageBox's mixin adds its own speakers in the real game.
public class Parrot extends LivingEntity {
    // host: a parrot in the given level (add it with ClientLevel.addEntity).
    public Parrot(Level level) {
        super(level, 0.5F, 0.9F, 6.0F);
    }
}
