// Stand-in for GeckoLib's com.geckolib.model.GeoModel, written from the mod's callers.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.cache.GeckoLibResources;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import net.minecraft.resources.Identifier;

/** Names a model's geometry, texture and animations. */
public abstract class GeoModel<T extends GeoAnimatable> {
    public abstract Identifier getModelResource(GeoRenderState renderState);
    public abstract Identifier getTextureResource(GeoRenderState renderState);
    public abstract Identifier getAnimationResource(T animatable);

    public void addAdditionalStateData(T animatable, Object relatedObject, GeoRenderState renderState) {}

    /**
     * A location with no loaded model gives an empty, boneless model here, where GeckoLib throws.
     */
    public BakedGeoModel getBakedModel(Identifier location) { return GeckoLibResources.getBakedModel(location); }
}
