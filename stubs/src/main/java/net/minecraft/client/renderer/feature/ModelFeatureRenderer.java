// Stand-in for Minecraft's net.minecraft.client.renderer.feature.ModelFeatureRenderer, written from the mod's callers.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.resources.model.ModelBakery;

public class ModelFeatureRenderer {
    /** The block-breaking overlay over a model: its progress and pose. */
    public record CrumblingOverlay(int progress, com.mojang.blaze3d.vertex.PoseStack.Pose cameraPose) {}
}
