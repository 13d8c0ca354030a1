// Stand-in for GeckoLib's com.geckolib.cache.model.GeoBone, written from the mod's callers.
package com.geckolib.cache.model;

import java.util.List;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.geckolib.renderer.base.RenderPassInfo;

/** A named bone with child bones. */
public abstract class GeoBone {
    protected final String name;
    protected final List<GeoBone> children;

    protected GeoBone(String name, List<GeoBone> children) { this.name = name; this.children = children; }

    public String name() { return name; }
    public List<GeoBone> children() { return children; }

    public abstract void render(RenderPassInfo<?> info, PoseStack pose, VertexConsumer consumer, int light, int overlay, int color);
}
