// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.RenderType, written from StageBox's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> FACTORY_CACHE = new HashMap<>();

    /**
     * Format, mode, buffer size and the crumbling and sort flags are dropped here; the public
     * RenderType keeps them for drawing.
     */
    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        RenderType type = new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(RenderStateShard::setupRenderState),
                () -> state.shards.forEach(RenderStateShard::clearRenderState));
        return type;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        // The public class uses its own cutout-no-cull entity shader here, not the solid entity
        // shader.
        return entityType("entity_cutout_no_cull", texture, RENDERTYPE_ENTITY_SOLID_SHADER, NO_TRANSPARENCY, NO_CULL);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        // The public class uses translucent transparency here, not lightning transparency.
        return entityType("entity_translucent", texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, LIGHTNING_TRANSPARENCY, NO_CULL);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        // The public class uses a dedicated emissive translucent shader and translucent
        // transparency, not the plain translucent entity shader with lightning transparency.
        return entityType("entity_translucent_emissive", texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, LIGHTNING_TRANSPARENCY, NO_CULL);
    }

    // One RenderType per kind and texture, so that counts per RenderType add up across calls.
    private static RenderType entityType(String name, ResourceLocation texture, ShaderStateShard shader,
                                         TransparencyStateShard transparency, CullStateShard cull) {
        synchronized (FACTORY_CACHE) {
            return FACTORY_CACHE.computeIfAbsent(name + "[" + texture + "]", key -> create(name,
                    DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                    CompositeState.builder().setShaderState(shader)
                            .setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(transparency).setCullState(cull).setLightmapState(LIGHTMAP)
                            .setOverlayState(OVERLAY).createCompositeState(true)));
        }
    }

    public String name() { // host:
        return this.name;
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;

        /**
         * The outline flag is ignored; the public CompositeState keeps an outline property.
         */
        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = Collections.unmodifiableList(shards);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }
    }

    public static final class CompositeStateBuilder {
        private final List<RenderStateShard> shards = new ArrayList<>();

        private CompositeStateBuilder add(RenderStateShard shard) {
            this.shards.add(shard);
            return this;
        }

        public CompositeStateBuilder setShaderState(ShaderStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setTextureState(TextureStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setTransparencyState(TransparencyStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setCullState(CullStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setDepthTestState(DepthTestStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setOutputState(OutputStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setLightmapState(LightmapStateShard shard) {
            return add(shard);
        }

        public CompositeStateBuilder setOverlayState(OverlayStateShard shard) {
            return add(shard);
        }

        public CompositeState createCompositeState(boolean outline) {
            return new CompositeState(new ArrayList<>(this.shards), outline);
        }
    }
}
