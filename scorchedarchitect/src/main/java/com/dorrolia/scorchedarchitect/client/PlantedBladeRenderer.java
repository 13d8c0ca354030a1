/*
 * GeckoLib renderer for PlantedBladeEntity whose model returns the same identifiers whatever the
 * render state or entity, so every planted blade shares one model, texture and animation set.
 */
package com.dorrolia.scorchedarchitect.client;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;
import com.dorrolia.scorchedarchitect.entity.PlantedBladeEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.Identifier;

/** Renders the planted blade model with its emissive layer. */
public final class PlantedBladeRenderer extends GeoEntityRenderer<PlantedBladeEntity, PortGeoRenderState> {

	public PlantedBladeRenderer(EntityRendererProvider.Context context) {
		super(context, new GeoModel<PlantedBladeEntity>() {

			public Identifier getModelResource(GeoRenderState state) {
				return Identifier.fromNamespaceAndPath("scorchedarchitect", "planted_blade");
			}

			@Override
			public Identifier getTextureResource(GeoRenderState state) {
				return Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/entity/scorched_architect.png");
			}

			@Override
			public Identifier getAnimationResource(PlantedBladeEntity entity) {
				return Identifier.fromNamespaceAndPath("scorchedarchitect", "remnant");
			}
		});
		// Shadow radius is set after construction and applies to every planted blade.
		shadowRadius = 0.6f;
		withRenderLayer(new SolidEmissiveLayer<>(this));
	}

	@Override
	public PortGeoRenderState createRenderState(PlantedBladeEntity entity, Void related) {
		return new PortGeoRenderState();
	}
}
