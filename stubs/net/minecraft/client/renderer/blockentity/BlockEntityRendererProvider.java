// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider, written from StageBox's calls.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /**
     * Holds only the font; the game's context also carries renderers.
     */
    class Context {
        private final Font font;

        public Context(Font font) { // host:
            this.font = font;
        }

        public Font getFont() {
            return this.font;
        }
    }
}
