/*
 * Caches one soft render type per texture and records each type's texture so a matching cue type
 * can be built for it. ReadableBuffers wraps a vertex source and redirects every getBuffer request
 * to that cue variant; types without a recorded texture pass through unchanged. order ranks the
 * backdrop at 99, cue types at 100 and everything else at 0.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Soft telegraph render types and their readable cue variants. */
final class TelegraphRenderTypes {
	private static final Map<Identifier, RenderType> TYPES = new HashMap<>();
	private static final Map<RenderType, Identifier> TEXTURES = new IdentityHashMap<>();
	private static final Set<RenderType> CUES = Collections.newSetFromMap(new IdentityHashMap<>());
	/** Draw order of cue layers; the backdrop is ordered just before them. */
	static final int CUE_ORDER = 100;

	private TelegraphRenderTypes() {}

	static RenderType light(Identifier texture) {
		return TYPES.computeIfAbsent(texture, t -> {
			RenderType type = CrownRenderType.soft(t);
			TEXTURES.put(type, t);
			return type;
		});
	}

	/**
	 * Only types made by light have a recorded texture; each cue result joins CUES so order can
	 * recognise it.
	 */
	private static RenderType cue(RenderType type) {
		Identifier texture = TEXTURES.get(type);
		if (texture == null) return type;
		RenderType result = CrownRenderType.cue(texture);
		CUES.add(result);
		return result;
	}

	static RenderType backdrop() {
		return CrownRenderType.CUE_BACKDROP;
	}

	static int order(RenderType type) {
		return type == CrownRenderType.CUE_BACKDROP ? 99 : CUES.contains(type) ? CUE_ORDER : 0;
	}

	static PortVertexSource readable(PortVertexSource buffers) {
		// Wrapping an already readable source returns it unchanged, and unwrap strips the wrapper
		// off again.
		return buffers instanceof ReadableBuffers ? buffers : new ReadableBuffers(buffers);
	}

	static PortVertexSource unwrap(PortVertexSource buffers) {
		return buffers instanceof ReadableBuffers r ? r.delegate() : buffers;
	}

	private record ReadableBuffers(PortVertexSource delegate) implements PortVertexSource {
		@Override
		public VertexConsumer getBuffer(RenderType type) {
			return delegate.getBuffer(cue(type));
		}
	}
}
