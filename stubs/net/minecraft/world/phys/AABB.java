// Stand-in for the Minecraft/Forge type net.minecraft.world.phys.AABB, written from StageBox's calls.
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public class AABB {
    private static final double EPSILON = 1.0E-7D;

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public double max(Direction.Axis axis) {
        return axis.choose(maxX, maxY, maxZ);
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB minmax(AABB other) {
        return new AABB(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean intersects(double x1, double y1, double z1, double x2, double y2, double z2) {
        return minX < x2 && maxX > x1 && minY < y2 && maxY > y1 && minZ < z2 && maxZ > z1;
    }

    // The nearest entry of the segment from -> to into any of the boxes, as a hit on the block at pos; null if none.
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        // Unlike Minecraft's AABB.clip, the boxes are used as given and not moved by pos, so
        // callers must pass them already in world coordinates.
        Hit best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : boxes) {
            Hit hit = box.clipHit(from, to);
            if (hit != null) {
                double dist = hit.location().distanceToSqr(from);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = hit;
                }
            }
        }
        return best == null ? null : new BlockHitResult(best.location(), best.face(), pos, best.inside());
    }

    // Slab test; the face crossed on entry gives the hit direction. Null when the segment misses.
    private Hit clipHit(Vec3 from, Vec3 to) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double tEnter = 0.0D;
        double tExit = 1.0D;
        Direction face = null;
        double[] starts = {from.x, from.y, from.z};
        double[] deltas = {dx, dy, dz};
        double[] mins = {minX, minY, minZ};
        double[] maxs = {maxX, maxY, maxZ};
        Direction[] negFaces = {Direction.WEST, Direction.DOWN, Direction.NORTH};
        Direction[] posFaces = {Direction.EAST, Direction.UP, Direction.SOUTH};
        for (int i = 0; i < 3; i++) {
            if (Math.abs(deltas[i]) < EPSILON) {
                if (starts[i] < mins[i] || starts[i] > maxs[i]) {
                    return null;
                }
                continue;
            }
            double t1 = (mins[i] - starts[i]) / deltas[i];
            double t2 = (maxs[i] - starts[i]) / deltas[i];
            Direction enterFace = deltas[i] > 0 ? negFaces[i] : posFaces[i];
            double near = Math.min(t1, t2);
            double far = Math.max(t1, t2);
            if (near > tEnter) {
                tEnter = near;
                face = enterFace;
            }
            tExit = Math.min(tExit, far);
            if (tEnter > tExit) {
                return null;
            }
        }
        if (face == null) {
            // The segment starts inside the box: report the start point on the side facing back along the ray.
            Direction back = Direction.getNearest(-dx, -dy, -dz);
            return new Hit(from, back, true);
        }
        return new Hit(new Vec3(from.x + dx * tEnter, from.y + dy * tEnter, from.z + dz * tEnter), face, false);
    }

    private record Hit(Vec3 location, Direction face, boolean inside) {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof AABB b && Double.compare(b.minX, minX) == 0 && Double.compare(b.minY, minY) == 0
                && Double.compare(b.minZ, minZ) == 0 && Double.compare(b.maxX, maxX) == 0
                && Double.compare(b.maxY, maxY) == 0 && Double.compare(b.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(minX);
        h = 31 * h + Double.hashCode(minY);
        h = 31 * h + Double.hashCode(minZ);
        h = 31 * h + Double.hashCode(maxX);
        h = 31 * h + Double.hashCode(maxY);
        return 31 * h + Double.hashCode(maxZ);
    }
}
