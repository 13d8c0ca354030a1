// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemStackRenderState, written from the mod's callers.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.world.item.ItemDisplayContext;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/** What an item looks like this frame: its layers, each with a transform and maybe a special renderer. */
public class ItemStackRenderState {
    ItemDisplayContext displayContext = ItemDisplayContext.NONE;
    private final List<LayerRenderState> layers = new ArrayList<>();
    private final List<Object> modelIdentity = new ArrayList<>();
    private boolean animated;

    public void clear() { layers.clear(); modelIdentity.clear(); animated = false; displayContext = ItemDisplayContext.NONE; }
    public boolean isEmpty() { return layers.isEmpty(); }
    public void setAnimated() { animated = true; }
    public boolean isAnimated() { return animated; }
    public void appendModelIdentityElement(Object element) { modelIdentity.add(element); }
    public List<Object> getModelIdentity() { return List.copyOf(modelIdentity); }
    public List<LayerRenderState> layers() { return layers; }

    public LayerRenderState newLayer() {
        LayerRenderState layer = new LayerRenderState();
        layers.add(layer);
        return layer;
    }

    public void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
        for (LayerRenderState layer : layers) layer.submit(pose, collector, light, overlay, outlineColor);
    }

    public class LayerRenderState {
        private ItemTransform itemTransform = ItemTransform.NO_TRANSFORM;
        private final Matrix4f localTransform = new Matrix4f();
        private Supplier<Vector3fc[]> extents = () -> new Vector3fc[0];
        private SpecialModelRenderer<Object> specialRenderer;
        private Object argument;

        public void setItemTransform(ItemTransform transform) { this.itemTransform = transform; }
        public void setLocalTransform(Matrix4fc transform) { this.localTransform.set(transform); }
        public void setExtents(Supplier<Vector3fc[]> extents) { this.extents = extents; }
        public Vector3fc[] extents() { return extents.get(); }

        @SuppressWarnings("unchecked")
        public <T> void setupSpecialModel(SpecialModelRenderer<T> renderer, T argument) {
            this.specialRenderer = (SpecialModelRenderer<Object>) renderer;
            this.argument = argument;
        }

        void submit(PoseStack pose, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
            pose.pushPose();
            itemTransform.apply(displayContext.leftHand(), pose.last());
            pose.mulPose(localTransform);
            // In this stub a layer without a special renderer submits nothing and foil is always
            // false; in the game, layers also submit their quads and the item's foil.
            if (specialRenderer != null) specialRenderer.submit(argument, pose, collector, light, overlay, false, outlineColor);
            pose.popPose();
        }
    }
}
