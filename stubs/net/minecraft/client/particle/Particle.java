// Stand-in for the Minecraft/Forge type net.minecraft.client.particle.Particle, written from StageBox's calls.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

// Plain particle motion: no block collision in the stand-in (move adds the velocity).
public abstract class Particle {
    protected final RandomSource random = RandomSource.create();
    protected double xo;
    protected double yo;
    protected double zo;
    protected double x;
    protected double y;
    protected double z;
    protected double xd;
    protected double yd;
    protected double zd;
    protected boolean hasPhysics = true;
    protected boolean removed;
    protected int age;
    protected int lifetime;
    protected float gravity;
    protected float friction = 0.98F;
    protected float rCol = 1.0F;
    protected float gCol = 1.0F;
    protected float bCol = 1.0F;
    protected float alpha = 1.0F;
    protected float roll;
    protected float oRoll;

    protected Particle(ClientLevel level, double x, double y, double z) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        this.lifetime = (int) (4.0F / (this.random.nextFloat() * 0.9F + 0.1F));
    }

    /**
     * This constructor stores the given speeds as they are, unlike the public Particle, which adds
     * random jitter to each speed, rescales the result and lifts the vertical speed by 0.1.
     */
    public Particle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz) {
        this(level, x, y, z);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
    }

    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        if (this.age++ >= this.lifetime) {
            remove();
            return;
        }
        this.yd -= 0.04D * this.gravity;
        move(this.xd, this.yd, this.zd);
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;
    }

    public void move(double dx, double dy, double dz) {
        this.x += dx;
        this.y += dy;
        this.z += dz;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void remove() {
        this.removed = true;
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public abstract ParticleRenderType getRenderType();

    /**
     * Always full brightness here; the public Particle reads the light level at the particle's
     * block position from the level.
     */
    protected int getLightColor(float partialTick) {
        return LightTexture.FULL_BRIGHT;
    }

    public Vec3 getPos() { // host:
        return new Vec3(this.x, this.y, this.z);
    }

    public int getAge() { // host:
        return this.age;
    }

    public int getColor() { // host: RGB of rCol/gCol/bCol
        return Math.round(this.rCol * 255.0F) << 16 | Math.round(this.gCol * 255.0F) << 8 | Math.round(this.bCol * 255.0F);
    }
}
