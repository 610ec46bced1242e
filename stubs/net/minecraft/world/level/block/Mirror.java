// Stand-in for the Minecraft/Forge type net.minecraft.world.level.block.Mirror, written from StageBox's calls.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

public enum Mirror implements StringRepresentable {
    // No mirroring.
    NONE("none", null),
    // Mirrors along the Z axis: north and south swap.
    LEFT_RIGHT("left_right", Direction.Axis.Z),
    // Mirrors along the X axis: east and west swap.
    FRONT_BACK("front_back", Direction.Axis.X);

    private final String id;
    private final Direction.Axis flippedAxis;

    Mirror(String id, Direction.Axis flippedAxis) {
        this.id = id;
        this.flippedAxis = flippedAxis;
    }

    public Direction mirror(Direction direction) {
        return flippedAxis != null && direction.getAxis() == flippedAxis ? direction.getOpposite() : direction;
    }

    public Rotation getRotation(Direction direction) {
        return flippedAxis != null && direction.getAxis() == flippedAxis ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }

    @Override
    public String getSerializedName() {
        return id;
    }
}
