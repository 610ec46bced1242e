// Stand-in for the Minecraft/Forge type net.minecraft.world.level.material.FluidState, written from StageBox's calls.
package net.minecraft.world.level.material;

// The stand-in has no fluids: every block holds the empty fluid.
public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    private FluidState() {}

    public boolean isSource() {
        return false;
    }
}
