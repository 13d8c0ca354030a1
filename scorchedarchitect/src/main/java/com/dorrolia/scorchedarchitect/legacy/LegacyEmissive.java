/*
 * Supplies render types drawn with the mod's own shader, scorchedarchitect:legacy_emissive.
 * register loads it during RegisterShadersEvent and stores it in the static field through the
 * callback. STATE reads that field at use time, so types built by type before loading pick the
 * shader up afterwards but see null until then.
 */
package com.dorrolia.scorchedarchitect.legacy;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RegisterShadersEvent;

/**
 * Emissive render type backed by its own shader.
 */
public final class LegacyEmissive extends RenderType {
    private static ShaderInstance shader;
    private LegacyEmissive() { super("architect_legacy_emissive", DefaultVertexFormat.f_85812_,
        VertexFormat.Mode.QUADS, 256, false, true, () -> {}, () -> {}); }

    public static final RenderStateShard.ShaderStateShard STATE = new RenderStateShard.ShaderStateShard(() -> shader);

    /**
     * A shader that cannot be read surfaces as IOException to the caller.
     */
    public static void register(RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceManager(),
            new ResourceLocation("scorchedarchitect", "legacy_emissive"), DefaultVertexFormat.f_85812_), s -> shader = s);
    }

    /**
     * Combines STATE with a texture shard for the given location and the fixed shards f_110139_,
     * f_110110_, f_110154_ and f_110115_.
     */
    public static RenderType type(ResourceLocation texture) {
        return m_173215_("architect_emissive", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256,
            false, true, RenderType.CompositeState.m_110628_().m_173292_(STATE)
            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
            .m_110685_(f_110139_).m_110661_(f_110110_).m_110677_(f_110154_)
            .m_110687_(f_110115_).m_110691_(false));
    }
}
