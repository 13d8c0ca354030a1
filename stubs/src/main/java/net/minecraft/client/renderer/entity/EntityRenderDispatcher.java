// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Entity renderers by type; extracts an entity's state and submits it through its renderer. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();

    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) { renderers.put(type, renderer); }
    public Map<EntityType<?>, EntityRenderer<?, ?>> renderers() { return renderers; }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        EntityRenderer<?, ?> renderer = renderers.get(entity.getType());
        if (renderer == null) throw new IllegalStateException("No renderer registered for " + entity.getType());
        return (EntityRenderer<? super T, ?>) renderer;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Entity> boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        return renderer.shouldRender(entity, frustum, camX, camY, camZ, partialTick);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderer renderer = getRenderer(entity);
        return renderer.createRenderState(entity, partialTick);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z,
                                                    PoseStack pose, SubmitNodeCollector collector) {
        EntityRenderer renderer = renderers.get(state.entityType);
        if (renderer == null) return;
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
    }
}
