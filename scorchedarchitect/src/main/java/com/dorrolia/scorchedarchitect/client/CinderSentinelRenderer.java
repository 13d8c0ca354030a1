/*
 * Renders the cinder sentinel entity by handing the renderer context straight to the shared
 * oathbound renderer, adding no behaviour of its own.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class CinderSentinelRenderer extends PortOathboundRenderer<CinderSentinelEntity> {
    public CinderSentinelRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
