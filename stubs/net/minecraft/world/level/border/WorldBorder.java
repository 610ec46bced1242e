// Stand-in for the Minecraft/Forge type net.minecraft.world.level.border.WorldBorder, written from StageBox's calls.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

// A square border around a centre (vanilla default size).
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.999997E7D;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1.0D, pos.getZ() + 1.0D);
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return maxX > getMinX() && minX < getMaxX() && maxZ > getMinZ() && minZ < getMaxZ();
    }

    public double getMinX() {
        return centerX - size / 2.0D;
    }

    public double getMaxX() {
        return centerX + size / 2.0D;
    }

    public double getMinZ() {
        return centerZ - size / 2.0D;
    }

    public double getMaxZ() {
        return centerZ + size / 2.0D;
    }
}
