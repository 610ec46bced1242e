// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.culling.Frustum, written from StageBox's calls.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

// No camera projection in the stand-in: everything counts as visible.
public class Frustum {
    public Frustum() { // host:
    }

    public boolean isVisible(AABB box) {
        return true;
    }
}
