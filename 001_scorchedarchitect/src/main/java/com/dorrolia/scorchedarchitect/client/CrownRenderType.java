package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Subclassed only to reach RenderType's protected factory and state shards; the private
 * constructor is never called.
 */
final class CrownRenderType extends RenderType {

    private CrownRenderType() {
        super("architect_crown", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, false, true, () -> {
        }, () -> {
        });
    }

    /**
     * Built once at class load and reused.
     */
    static final RenderType BEAM = emissive(
            ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "textures/effect/sundering_white.png"));

    /**
     * Every call makes a new render type under the same name, differing only by texture; the
     * buffer is far larger than the constructor's 256.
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
}
