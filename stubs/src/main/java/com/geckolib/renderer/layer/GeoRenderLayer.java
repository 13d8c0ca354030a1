// Stand-in for GeckoLib's com.geckolib.renderer.layer.GeoRenderLayer, written from the mod's callers.
package com.geckolib.renderer.layer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import net.minecraft.client.renderer.SubmitNodeCollector;

public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R extends GeoRenderState> {
    protected final GeoRenderer<T, O, R> renderer;

    public GeoRenderLayer(GeoRenderer<T, O, R> renderer) { this.renderer = renderer; }

    public GeoModel<T> getGeoModel() { return renderer.getGeoModel(); }
    public void addRenderData(T animatable, O relatedObject, R renderState, float partialTick) {}
    public void submitRenderTask(RenderPassInfo<R> pass, SubmitNodeCollector collector) {}
}
