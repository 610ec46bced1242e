// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.RenderBuffers, written from StageBox's calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public RenderBuffers() { // host:
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return this.bufferSource;
    }
}
