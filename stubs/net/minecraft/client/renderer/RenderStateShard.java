// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.RenderStateShard, written from StageBox's calls.
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

// Named render state pieces; setup/clear run no GL in the stand-in but are kept and callable.
public abstract class RenderStateShard {
    /**
     * Every shard here runs this empty action on setup and clear, whereas the game's shards change
     * render state such as shader, blending, culling and depth test.
     */
    private static final Runnable NOTHING = () -> {
    };

    protected static final ShaderStateShard RENDERTYPE_ENTITY_SOLID_SHADER = new ShaderStateShard("rendertype_entity_solid");
    protected static final ShaderStateShard RENDERTYPE_ENTITY_TRANSLUCENT_SHADER = new ShaderStateShard("rendertype_entity_translucent");
    protected static final ShaderStateShard POSITION_COLOR_SHADER = new ShaderStateShard("position_color");
    protected static final TransparencyStateShard NO_TRANSPARENCY = new TransparencyStateShard("no_transparency", NOTHING, NOTHING);
    protected static final TransparencyStateShard LIGHTNING_TRANSPARENCY = new TransparencyStateShard("lightning_transparency", NOTHING, NOTHING);
    protected static final CullStateShard CULL = new CullStateShard("cull");
    protected static final CullStateShard NO_CULL = new CullStateShard("no_cull");
    protected static final DepthTestStateShard LEQUAL_DEPTH_TEST = new DepthTestStateShard("lequal_depth_test");
    protected static final WriteMaskStateShard COLOR_WRITE = new WriteMaskStateShard("color_write");
    protected static final WriteMaskStateShard COLOR_DEPTH_WRITE = new WriteMaskStateShard("color_depth_write");
    protected static final OutputStateShard TRANSLUCENT_TARGET = new OutputStateShard("translucent_target");
    protected static final LightmapStateShard LIGHTMAP = new LightmapStateShard("lightmap");
    protected static final OverlayStateShard OVERLAY = new OverlayStateShard("overlay");

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    public void setupRenderState() {
        this.setupState.run();
    }

    public void clearRenderState() {
        this.clearState.run();
    }

    public static class ShaderStateShard extends RenderStateShard {
        public ShaderStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    public static class TextureStateShard extends RenderStateShard {
        /**
         * Blur and mipmap are ignored and nothing is bound; the game's texture shard binds the
         * texture with those settings.
         */
        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super("texture[" + texture + "]", NOTHING, NOTHING);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    /**
     * Culling here is only a name; the game's cull shard takes a flag and turns face culling on or
     * off.
     */
    public static class CullStateShard extends RenderStateShard {
        public CullStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    public static class LightmapStateShard extends RenderStateShard {
        public LightmapStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }

    public static class OverlayStateShard extends RenderStateShard {
        public OverlayStateShard(String name) {
            super(name, NOTHING, NOTHING);
        }
    }
}
