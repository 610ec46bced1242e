// Stand-in for the Minecraft/Forge type net.minecraft.world.phys.shapes.CollisionContext, written from StageBox's calls.
package net.minecraft.world.phys.shapes;

public interface CollisionContext {
    static CollisionContext empty() {
        return Empty.INSTANCE;
    }

    // The context of no entity.
    final class Empty implements CollisionContext {
        private static final Empty INSTANCE = new Empty();

        private Empty() {
        }
    }
}
