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

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;
    private CompositeState state;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                         boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                    boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        RenderType type = new RenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                () -> state.shards.forEach(RenderStateShard::setupRenderState),
                () -> state.shards.forEach(RenderStateShard::clearRenderState));
        type.state = state;
        return type;
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return entityType("entity_cutout_no_cull", texture, RENDERTYPE_ENTITY_SOLID_SHADER, NO_TRANSPARENCY, NO_CULL);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return entityType("entity_translucent", texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, LIGHTNING_TRANSPARENCY, NO_CULL);
    }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) {
        return entityType("entity_translucent_emissive", texture, RENDERTYPE_ENTITY_TRANSLUCENT_SHADER, LIGHTNING_TRANSPARENCY, NO_CULL);
    }

    public static RenderType text(ResourceLocation texture) { // host: for Font.drawInBatch
        synchronized (FACTORY_CACHE) {
            return FACTORY_CACHE.computeIfAbsent("text[" + texture + "]", key -> create("text",
                    DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP, VertexFormat.Mode.QUADS, 786432, false, false,
                    CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false))
                            .setTransparencyState(LIGHTNING_TRANSPARENCY).setLightmapState(LIGHTMAP)
                            .createCompositeState(false)));
        }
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

    public VertexFormat format() {
        return this.format;
    }

    public VertexFormat.Mode mode() {
        return this.mode;
    }

    public int bufferSize() {
        return this.bufferSize;
    }

    public boolean affectsCrumbling() {
        return this.affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return this.sortOnUpload;
    }

    public CompositeState state() { // host: null for subclasses made with the constructor
        return this.state;
    }

    public static final class CompositeState {
        private final List<RenderStateShard> shards;
        private final boolean outline;

        private CompositeState(List<RenderStateShard> shards, boolean outline) {
            this.shards = Collections.unmodifiableList(shards);
            this.outline = outline;
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        public List<RenderStateShard> shards() { // host:
            return this.shards;
        }

        public boolean outline() { // host:
            return this.outline;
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
