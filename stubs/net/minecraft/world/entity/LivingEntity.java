// Stand-in for the Minecraft/Forge type net.minecraft.world.entity.LivingEntity, written from StageBox's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    /**
     * Fixed at maxHealth here; in the game damage lowers it.
     */
    private float health;

    protected LivingEntity(Level level, float bbWidth, float bbHeight, float maxHealth) {
        super(level, bbWidth, bbHeight);
        this.health = maxHealth;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }
}
