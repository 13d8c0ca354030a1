/*
 * Item model that, on each update, draws the stack through one of three renderers chosen by item
 * class into a PortMesh.Builder, freezes the result, and hands that mesh to one shared
 * special-model renderer that replays it at submit time. The mesh's bounding corners become the
 * layer's extents, and in the GUI they are also used to fit the item to its slot. Unbaked reads a
 * base model identifier whose render properties supply display transforms, and bake keeps a copy
 * of the baking transform.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;
import com.dorrolia.scorchedarchitect.item.DimmedStarItem;
import com.dorrolia.scorchedarchitect.item.ForgottenGalaxyItem;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.ModelRenderProperties;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;
import net.minecraft.client.resources.model.ResolvedModel;
import net.minecraft.client.resources.model.cuboid.ItemTransform;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Custom data-driven item model owning the extract-freeze-submit pipeline. */
public final class PortRelicItemModel implements ItemModel {
    private final ModelRenderProperties properties;
    private final Matrix4fc transform;
    private static final RelicItemRenderer RELICS = new RelicItemRenderer();
    private static final SolarSystemItemRenderer SOLAR = new SolarSystemItemRenderer();
    private static final CelestialRelicRenderer CELESTIAL = new CelestialRelicRenderer();
    /**
     * Only submit is used. extractArgument and getExtents throw because update gives the layer the
     * mesh and its extents directly.
     */
    private static final SpecialModelRenderer<PortMesh> SUBMITTER = new SpecialModelRenderer<>() {
        @Override public PortMesh extractArgument(ItemStack stack) {
            throw new UnsupportedOperationException("The item model supplies an extracted frame");
        }
        // Extents are set on the layer from the extracted mesh instead.
        @Override public void getExtents(Consumer<Vector3fc> output) {
            throw new UnsupportedOperationException("Bounds are extracted from the actual animated mesh");
        }
        @Override public void submit(PortMesh mesh, PoseStack pose, SubmitNodeCollector collector,
                                     int light, int overlay, boolean foil, int outline) {
            if (mesh != null) mesh.submit(pose, collector, light, overlay);
        }
    };

    private PortRelicItemModel(ModelRenderProperties properties, Matrix4fc transform) {
        this.properties = properties;
        // Copied so that later changes to the passed matrix do not alter this model.
        this.transform = new Matrix4f(transform);
    }

    @Override
    public void update(ItemStackRenderState output, ItemStack item,
                       ItemModelResolver resolver, ItemDisplayContext context,
                       ClientLevel level, ItemOwner owner, int seed) {
        // A fresh builder and identity pose are used on every update. Light and overlay are passed
        // as -1 so that PortMesh.submit fills in the real values at draw time.
        PortMesh.Builder geometry = new PortMesh.Builder();
        PoseStack pose = new PoseStack();
        if (item.getItem() instanceof SolarSystemItem) {
            SOLAR.renderByItem(item, context, pose, geometry, -1, -1);
        } else if (item.getItem() instanceof DimmedStarItem
                || item.getItem() instanceof ForgottenGalaxyItem) {
            CELESTIAL.renderByItem(item, context, pose, geometry, -1, -1);
        } else RELICS.renderByItem(item, context, pose, geometry, -1, -1);
        PortMesh mesh = geometry.freeze();
        Vector3fc[] extents = mesh.extents();

        output.setAnimated();
        // The freshly frozen mesh becomes part of the state's identity, together with the animated
        // flag, so the state follows the current geometry.
        output.appendModelIdentityElement(this);
        output.appendModelIdentityElement(mesh);
        Matrix4f display = new Matrix4f(transform);
        ItemStackRenderState.LayerRenderState layer = output.newLayer();
        // The supplier returns precomputed corners; for an empty mesh this is only the origin.
        layer.setExtents(() -> extents);
        layer.setupSpecialModel(SUBMITTER, mesh);
        properties.applyToLayer(layer, context);
        // Fitting runs only when the mesh has vertices, which is when extents holds 8 corners.
        if (context == ItemDisplayContext.GUI && extents.length == 8) {
            PoseStack guiPose = new PoseStack();
            // Applies the GUI display transform to a fresh pose and combines it with the baked
            // transform to get each corner's on-screen orientation.
            properties.transforms().getTransform(context).apply(false, guiPose.last());
            Matrix4f oriented = new Matrix4f(guiPose.last().pose()).mul(transform);
            Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
            Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
            for (Vector3fc corner : extents) {
                Vector3f point = new Vector3f(corner).mulPosition(oriented);
                min.min(point);
                max.max(point);
            }
            // Only x and y, the screen plane, decide the span. Example: oriented x from -0.2 to
            // 0.6 and y from 0 to 0.5 give a span of 0.8 and a scale of 1.175, and the box center
            // moves to (0.5, 0.5, 0.5).
            float span = Math.max(max.x - min.x, max.y - min.y);
            // Skips fitting for a flat or near-point mesh to avoid a huge scale, keeping the baked
            // transform.
            if (span > 0.0001f) {
                float scale = 0.94f / span;
                Vector3f center = new Vector3f(min).add(max).mul(0.5f);
                // Fit the oriented bounds into the GUI slot and bake the GUI orientation into the local transform.
                display.identity().translate(0.5f, 0.5f, 0.5f).scale(scale)
                        .translate(-center.x, -center.y, -center.z).mul(oriented);
                // The GUI orientation is already inside display, so the layer's item transform is
                // cleared to avoid applying it twice.
                layer.setItemTransform(ItemTransform.NO_TRANSFORM);
            }
        }
        // Raise the solar system when held in first person.
        if (item.getItem() instanceof SolarSystemItem
                && (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND)) {
            // The translation is post-multiplied, so the offset is in the mesh's local units
            // before the baked transform applies.
            display.translate(0f, 0.22f, 0f);
        }
        // Set last so that it includes both the GUI fit and the first-person offset.
        layer.setLocalTransform(display);
    }

    /**
     * True only if the stack has an ITEM_MODEL component and the model manager maps it to an
     * instance of this class.
     */
    public static boolean isActive(ItemStack stack) {
        Minecraft mc = Minecraft.getInstance();
        Identifier id = stack.get(DataComponents.ITEM_MODEL);
        return id != null && mc.getModelManager().getItemModel(id) instanceof PortRelicItemModel;
    }

    /**
     * The codec reads a single field, base. base is declared as a dependency so it is resolved
     * before bake reads its top texture slots.
     */
    public record Unbaked(Identifier base) implements ItemModel.Unbaked {
        public static final MapCodec<Unbaked> CODEC = Identifier.CODEC
                .fieldOf("base").xmap(Unbaked::new, Unbaked::base);
        @Override public MapCodec<Unbaked> type() { return CODEC; }
        @Override public void resolveDependencies(ResolvableModel.Resolver resolver) {
            resolver.markDependency(base);
        }
        @Override public ItemModel bake(ItemModel.BakingContext context, Matrix4fc transform) {
            ModelBaker baker = context.blockModelBaker();
            ResolvedModel model = baker.getModel(base);
            return new PortRelicItemModel(
                    ModelRenderProperties.fromResolvedModel(baker, model, model.getTopTextureSlots()), transform);
        }
    }
}
