package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/// <summary>Hands out a vertex consumer per render type.</summary>
public interface PortVertexSource {
    /**
     * Returns the consumer that vertices for this render type are written into.
     */
    VertexConsumer getBuffer(RenderType type);
}
