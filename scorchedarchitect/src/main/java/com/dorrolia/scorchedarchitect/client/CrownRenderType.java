/*
 * Builds the mod's custom render types for a crown effect. `BEAM` comes from `emissive` through
 * the older `RenderType` factory. The soft, cue and backdrop types come from two render pipelines
 * that differ only in their depth comparison. Each type is wrapped by `create` with a bound
 * texture. Soft types are recorded in an identity set so that `isSoft` can later tell them apart
 * from every other type.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceLocation;

final class CrownRenderType extends RenderType {

    private CrownRenderType() {
        super("architect_crown", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, false, true, () -> {
        }, () -> {
        });
    }

    /**
     * Built once during class initialisation, so every caller shares the same emissive instance
     * for the white effect texture.
     */
    static final RenderType BEAM = emissive(
            ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png"));

    /**
     * Passes the texture into a `TextureStateShard` with both flags false and chains the fixed
     * shard fields into the composite state; the buffer size of 262144 is far larger than the 256
     * in the constructor.
     */
    static RenderType emissive(ResourceLocation texture) {
        return m_173215_(
                "architect_crown",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                262144,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110663_(f_110113_)
                        .m_110687_(f_110114_)
                        .m_110677_(f_110154_)
                        .m_110691_(false));
    }

    /** Soft types: translucent, depth-tested, no depth write; LateSceneEffects may defer them. */
    private static final Set<net.minecraft.client.renderer.rendertype.RenderType> SOFT =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Static fields initialise in textual order, so both pipelines and `WHITE` must stay above
     * `CUE_BACKDROP`, which reads them; moving it higher would pass null into `create`.
     */
    private static final RenderPipeline SOFT_PIPELINE = pipeline("soft", CompareOp.GREATER_THAN_OR_EQUAL);
    /** Cues ignore depth so they stay readable through terrain. */
    private static final RenderPipeline CUE_PIPELINE = pipeline("cue", CompareOp.ALWAYS_PASS);
    private static final Identifier WHITE =
            Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png");

    /** The dark disc drawn behind cues, on the cue pipeline so it shows wherever they do. */
    static final net.minecraft.client.renderer.rendertype.RenderType CUE_BACKDROP = create("cue_backdrop", CUE_PIPELINE, WHITE);
    /** The opaque dark floor of the ritual rift. */
    static final net.minecraft.client.renderer.rendertype.RenderType RIFT_BASE = RenderTypes.entitySolid(WHITE);

    /**
     * Both pipelines share the entity shaders, quad topology, disabled culling and translucent
     * blending, and both pass false as the second `DepthStencilState` argument; only the compare
     * operation and the location suffix differ, for example "crown_soft" versus "crown_cue".
     */
    private static RenderPipeline pipeline(String name, CompareOp depthTest) {
        return RenderPipeline.builder(RenderPipelines.MATRICES_FOG_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("scorchedarchitect", "pipeline/crown_" + name))
                .withVertexShader("core/entity")
                .withFragmentShader("core/entity")
                .withVertexBinding(0, DefaultVertexFormat.ENTITY)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withCull(false)
                .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT))
                .withDepthStencilState(new DepthStencilState(depthTest, false))
                .build();
    }

    private static net.minecraft.client.renderer.rendertype.RenderType create(String name, RenderPipeline pipeline,
            Identifier texture) {
        // Every type from the same pipeline gets the same name, such as "architect_crown_soft", so
        // names cannot tell two textures apart; the texture is bound to the "Sampler0" slot.
        return net.minecraft.client.renderer.rendertype.RenderType.create("architect_crown_" + name,
                RenderSetup.builder(pipeline).withTexture("Sampler0", texture).createRenderSetup());
    }

    /** A new soft type for the texture; callers cache it. */
    static net.minecraft.client.renderer.rendertype.RenderType soft(Identifier texture) {
        // Each call makes a new instance and adds it to `SOFT`, so calling this repeatedly for one
        // texture keeps growing the set.
        net.minecraft.client.renderer.rendertype.RenderType type = create("soft", SOFT_PIPELINE, texture);
        SOFT.add(type);
        return type;
    }

    /** The readable cue variant of a soft texture. */
    static net.minecraft.client.renderer.rendertype.RenderType cue(Identifier texture) {
        // Not added to `SOFT`, so `isSoft` returns false for it even when the texture matches a
        // soft type.
        return create("cue", CUE_PIPELINE, texture);
    }

    static boolean isSoft(net.minecraft.client.renderer.rendertype.RenderType type) {
        // Membership is by reference identity, so only the exact instances returned by `soft`
        // count, never an equal but separately built type.
        return SOFT.contains(type);
    }
}
