/*
 * Renders the test fighter entity entirely through the shared oathbound renderer base, adding
 * nothing of its own.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

public final class TestFighterRenderer extends PortOathboundRenderer<TestFighterEntity> {
	public TestFighterRenderer(EntityRendererProvider.Context context) { super(context); }
}
