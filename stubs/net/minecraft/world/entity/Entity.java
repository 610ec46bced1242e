// Stand-in for the Minecraft/Forge type net.minecraft.world.entity.Entity, written from StageBox's calls.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class Entity {
    private Level level;
    private final float bbWidth;
    private final float bbHeight;
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private boolean removed;
    @Nullable
    private Entity vehicle;

    // host: entities are made with their level and box size (width, height).
    protected Entity(Level level, float bbWidth, float bbHeight) {
        this.level = level;
        this.bbWidth = bbWidth;
        this.bbHeight = bbHeight;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }

    /**
     * Only the position is saved here, while the game's version also saves the previous rotations
     * and the xOld/yOld/zOld fields.
     */
    public void setOldPosAndRot() {
        xo = x;
        yo = y;
        zo = z;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    /**
     * Pitch is dropped in this stub, while the game's setXRot stores it.
     */
    public void setXRot(float xRot) {
    }

    // Horizontal direction the entity faces (yaw 0 = south, 90 = west).
    public Direction getDirection() {
        return Direction.fromYRot(yRot);
    }

    public float getBbWidth() {
        return bbWidth;
    }

    public float getBbHeight() {
        return bbHeight;
    }

    public float getEyeHeight() {
        // Every entity gets 0.85 of its height here, while the game takes eye height from the
        // entity's dimensions, and a standing player's is 1.62.
        return bbHeight * 0.85F;
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public AABB getBoundingBox() {
        double half = bbWidth / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + bbHeight, z + half);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px;
        double dy = y - py;
        double dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    // One game tick: remembers the previous position, as the renderer interpolates from it.
    public void tick() {
        // The game's level saves the old position before it calls tick, and Entity.tick itself
        // runs baseTick, while this stub's tick only saves the position.
        setOldPosAndRot();
    }
}
