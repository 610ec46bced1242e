// Stand-in for the Minecraft/Forge type net.minecraft.world.phys.shapes.VoxelShape, written from StageBox's calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// A shape as a list of boxes in block-local coordinates.
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        List<AABB> kept = new ArrayList<>();
        for (AABB box : boxes) {
            if (box.getXsize() > 0 && box.getYsize() > 0 && box.getZsize() > 0) {
                kept.add(box);
            }
        }
        this.boxes = Collections.unmodifiableList(kept);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return new ArrayList<>(boxes);
    }

    public AABB bounds() {
        if (isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        AABB bounds = boxes.get(0);
        for (AABB box : boxes) {
            bounds = bounds.minmax(box);
        }
        return bounds;
    }

    public double max(Direction.Axis axis) {
        double max = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            max = Math.max(max, box.max(axis));
        }
        return max;
    }

    public VoxelShape move(double dx, double dy, double dz) {
        List<AABB> moved = new ArrayList<>(boxes.size());
        for (AABB box : boxes) {
            moved.add(box.move(dx, dy, dz));
        }
        return new VoxelShape(moved);
    }

    // Drops duplicate boxes and boxes that lie inside another box.
    public VoxelShape optimize() {
        // Touching or overlapping boxes are not merged, unlike Minecraft's optimize, which
        // rebuilds the shape into fewer boxes.
        List<AABB> unique = new ArrayList<>(new LinkedHashSet<>(boxes));
        List<AABB> kept = new ArrayList<>();
        for (int i = 0; i < unique.size(); i++) {
            AABB box = unique.get(i);
            boolean covered = false;
            for (int j = 0; j < unique.size() && !covered; j++) {
                covered = j != i && encloses(unique.get(j), box);
            }
            if (!covered) {
                kept.add(box);
            }
        }
        return new VoxelShape(kept);
    }

    private static boolean encloses(AABB outer, AABB inner) {
        return outer.minX <= inner.minX && outer.minY <= inner.minY && outer.minZ <= inner.minZ
                && outer.maxX >= inner.maxX && outer.maxY >= inner.maxY && outer.maxZ >= inner.maxZ;
    }

    // Ray test of the shape placed at pos; null when the segment misses it.
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (isEmpty() || to.subtract(from).lengthSqr() < 1.0E-7D) {
            return null;
        }
        return AABB.clip(move(pos.getX(), pos.getY(), pos.getZ()).boxes, from, to, pos);
    }
}
