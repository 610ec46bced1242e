// Stand-in for the Minecraft/Forge type net.minecraft.client.Camera, written from StageBox's calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);

    public Vec3 getPosition() {
        return position;
    }

    public void setPosition(Vec3 position) { // host
        this.position = position;
    }
}
