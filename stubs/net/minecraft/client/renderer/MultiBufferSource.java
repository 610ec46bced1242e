// Stand-in for the Minecraft/Forge type net.minecraft.client.renderer.MultiBufferSource, written from StageBox's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    // The stand-in's buffer source draws nothing: it counts the vertices added per RenderType.
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, int[]> vertexCounts = new LinkedHashMap<>();
        private final Map<RenderType, List<float[]>> vertexPositions = new LinkedHashMap<>(); // host:

        public BufferSource() { // host:
        }

        /**
         * Nothing goes to a vertex buffer here. Every consumer made for one RenderType shares that
         * type's counter and position list, so counts keep adding up across calls.
         */
        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new CountingVertexConsumer(this.vertexCounts.computeIfAbsent(renderType, type -> new int[1]),
                    this.vertexPositions.computeIfAbsent(renderType, type -> new ArrayList<>()));
        }

        /**
         * This does nothing here, whereas the game's buffer source draws and clears the batched
         * vertices; counts and positions stay until reset.
         */
        public void endBatch(RenderType renderType) {
        }

        public void endBatch() {
        }

        public Map<String, Integer> getVertexCountsByName() { // host: RenderTypes of the same name added up
            Map<String, Integer> counts = new LinkedHashMap<>();
            this.vertexCounts.forEach((type, count) -> counts.merge(type.name(), count[0], Integer::sum));
            return counts;
        }

        public List<float[]> getVertexPositionsByName(String name) { // host: {x, y, z} after the pose, camera-relative, then the normal
            List<float[]> positions = new ArrayList<>();
            this.vertexPositions.forEach((type, list) -> {
                if (type.name().equals(name)) {
                    positions.addAll(list);
                }
            });
            return positions;
        }

        public void reset() { // host:
            this.vertexCounts.clear();
            this.vertexPositions.clear();
        }
    }

    // host: counts addVertex calls and keeps the positions and normals; the other attributes are accepted and dropped.
    final class CountingVertexConsumer implements VertexConsumer {
        private final int[] count;
        private final List<float[]> positions;

        CountingVertexConsumer(int[] count, List<float[]> positions) {
            this.count = count;
            this.positions = positions;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.count[0]++;
            this.positions.add(new float[] {x, y, z, 0.0F, 0.0F, 0.0F});
            return this;
        }

        /**
         * Color, UV, overlay and light are dropped here, where the game's consumers write them
         * into the vertex.
         */
        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int packedOverlay) {
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            float[] last = this.positions.get(this.positions.size() - 1);
            last[3] = x;
            last[4] = y;
            last[5] = z;
            return this;
        }
    }
}
