/*
 * Renders the remnant from a JSON file of named float arrays, which is loaded once from resources
 * and cached in a static map until invalidate clears it. Each draw rotates the "body" mesh by the
 * entity's yaw. It then draws 48 fragment meshes at positions the entity supplies, all through one
 * cutout render type. A fade frame from the entity selects one cell of an 8-by-4 texture sheet for
 * every mesh. While witherTicks is negative, a chest item is also drawn on the body.
 */
package com.dorrolia.scorchedarchitect.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Renderer for the architect's remnant corpse and its fallen fragments. */
public final class ArchitectRemnantRenderer extends PortMeshEntityRenderer<ArchitectRemnantEntity> {
    private static final Identifier MESH =
            Identifier.fromNamespaceAndPath("scorchedarchitect", "mesh/corpse_surface.json");
    private static final Identifier TEXTURE = ArchitectTextures.CORPSE;
    private static final RenderType TYPE = RenderTypes.entityCutout(TEXTURE);

    /**
     * A null value means the meshes have not been loaded yet; invalidate sets it back to null so
     * the next draw reloads them.
     */
    private static Map<String, float[]> geometry;

    public ArchitectRemnantRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0F;
    }

    public static void invalidate() {
        geometry = null;
    }

    private static Map<String, float[]> geometry() {
        if (geometry != null) return geometry;
        Map<String, float[]> result = new HashMap<>();
        try (InputStream stream = Minecraft.getInstance().getResourceManager().open(MESH);
             InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonArray array = entry.getValue().getAsJsonArray();
                // Each vertex takes 8 floats (position, UV, normal), so a multiple of 32 means
                // whole four-vertex groups. Arrays longer than 1,000,000 floats are rejected.
                if (array.size() % 32 != 0 || array.size() > 1_000_000) throw new IllegalArgumentException("Invalid corpse mesh");
                float[] data = new float[array.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = array.get(i).getAsFloat();
                    if (!Float.isFinite(data[i])) throw new IllegalArgumentException("Non-finite corpse vertex");
                }
                result.put(entry.getKey(), data);
            }
        } catch (Exception exception) {
            // After a failure, the entries parsed before it are kept, and the rest are treated as
            // absent.
            ScorchedArchitectMod.LOGGER.error("Cannot load exported corpse surface", exception);
        }
        // The map is cached even when it is partial or empty, so a broken file is not read again
        // on every frame until invalidate is called.
        geometry = Map.copyOf(result);
        return geometry;
    }

    private static void draw(float[] mesh, PoseStack stack, VertexConsumer consumer, int light, int frame) {
        // A mesh name with no entry draws nothing.
        if (mesh == null) return;
        Matrix4f matrix = stack.last().pose();
        PoseStack.Pose pose = stack.last();
        // Picks a cell in the 8-column, 4-row sheet. For example, frame 10 gives column 2 and row
        // 1, which means uoff 0.25 and voff 0.25. The mesh UVs are then scaled down into that
        // cell.
        float uoff = (frame % 8) / 8F;
        float voff = (frame / 8) / 4F;
        for (int i = 0; i < mesh.length; i += 8) {
            consumer.addVertex(matrix, mesh[i], mesh[i + 1], mesh[i + 2])
                    .setColor(255, 255, 255, 255)
                    .setUv(uoff + mesh[i + 3] / 8F, voff + mesh[i + 4] / 4F)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(pose, mesh[i + 5], mesh[i + 6], mesh[i + 7]);
        }
    }

    @Override
    public Identifier getTextureLocation(ArchitectRemnantEntity entity) { return TEXTURE; }

    @Override
    public void draw(
            ArchitectRemnantEntity entity,
            float yaw,
            float partial,
            PoseStack stack,
            PortVertexSource buffers,
            int light) {
        Map<String, float[]> meshes = geometry();
        VertexConsumer out = buffers.getBuffer(TYPE);
        int frame = entity.fadeFrame();
        stack.pushPose();
        // Only the body and the chest are turned by the entity's yaw. The fragments are placed
        // from their world positions without that rotation.
        stack.rotate(Axis.YP.rotationDegrees(-entity.getYRot()));
        draw(meshes.get("body"), stack, out, light, frame);
        stack.popPose();
        for (int i = 0; i < 48; i++) {
            Vec3 at = entity.fragmentWorld(i);
            stack.pushPose();
            // Subtracting the entity's position turns the fragment's world position into an offset
            // from the entity's origin.
            stack.translate(at.x - entity.getX(), at.y - entity.getY(), at.z - entity.getZ());
            draw(meshes.get("fallen_fragment_" + i), stack, out, light, frame);
            stack.popPose();
        }
        if (entity.witherTicks() < 0) {
            stack.pushPose();
            stack.rotate(Axis.YP.rotationDegrees(-entity.getYRot()));
            // The offset is applied after the yaw rotation, so the chest stays fixed on the body
            // as the body turns.
            stack.translate(0.0, 6.2, 13.4);
            stack.scale(1.6F, 1.6F, 1.6F);
            PortMesh.item(
                    buffers,
                    stack,
                    new ItemStack(Items.CHEST),
                    ItemDisplayContext.FIXED,
                    light,
                    OverlayTexture.NO_OVERLAY,
                    entity.level(),
                    entity.getId());
            stack.popPose();
        }

    }
}
