// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, written from the mod's callers.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * The given storage is ignored; each source makes its own 256-byte builder.
     */
    static BufferSource immediate(ByteBufferBuilder storage) { return new BufferSource(); }

    /** Hands out one builder per render type and drops them when a batch ends. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new HashMap<>();
        private final ByteBufferBuilder storage = new ByteBufferBuilder(256);

        @Override public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder(storage, t.primitiveTopology(), t.format()));
        }
        /**
         * Built meshes are closed without being drawn, unlike the game, which draws each batch.
         */
        public void endBatch() {
            for (BufferBuilder builder : builders.values()) {
                var mesh = builder.build();
                if (mesh != null) mesh.close();
            }
            builders.clear();
        }
        public void endBatch(RenderType type) {
            BufferBuilder builder = builders.remove(type);
            if (builder != null) { var mesh = builder.build(); if (mesh != null) mesh.close(); }
        }
        /** endBatch */
        public void m_109911_() { endBatch(); }
    }
}
