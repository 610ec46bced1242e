// Stand-in for the Minecraft/Forge type net.minecraft.core.SectionPos, written from StageBox's calls.
package net.minecraft.core;

public class SectionPos extends Vec3i {
    // Packed long layout: 22 bits x | 22 bits z | 20 bits y.
    private static final long MASK_XZ = (1L << 22) - 1L;
    private static final long MASK_Y = (1L << 20) - 1L;

    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public static long asLong(int x, int y, int z) {
        return ((x & MASK_XZ) << 42) | ((z & MASK_XZ) << 20) | (y & MASK_Y);
    }

    public static long asLong(BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int x(long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }
}
