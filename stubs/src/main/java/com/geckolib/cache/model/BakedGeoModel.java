// Stand-in for GeckoLib's com.geckolib.cache.model.BakedGeoModel, written from the mod's callers.
package com.geckolib.cache.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.geckolib.renderer.base.RenderPassInfo;

/** A loaded model: its top-level bones. */
public class BakedGeoModel {
    private final List<GeoBone> topLevelBones;

    public BakedGeoModel(List<GeoBone> topLevelBones) { this.topLevelBones = List.copyOf(topLevelBones); }

    public List<GeoBone> topLevelBones() { return topLevelBones; }

    public Optional<GeoBone> getBone(String name) {
        List<GeoBone> queue = new ArrayList<>(topLevelBones);
        while (!queue.isEmpty()) {
            GeoBone bone = queue.remove(0);
            if (bone.name().equals(name)) return Optional.of(bone);
            queue.addAll(bone.children());
        }
        return Optional.empty();
    }

    public void render(RenderPassInfo<?> info, VertexConsumer consumer, int light, int overlay, int color) {
        for (GeoBone bone : topLevelBones) bone.render(info, info.poseStack(), consumer, light, overlay, color);
    }
}
