// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderDispatcher, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

/**
 * Entity renderers by type; extracts an entity's state and submits it through its renderer.
 * Renderers registered as providers are made the first time they are needed.
 */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?, ?>> renderers = new HashMap<>();
    private final Map<EntityType<?>, EntityRendererProvider<?>> providers = new LinkedHashMap<>();
    private Supplier<EntityRendererProvider.Context> context;

    /** The game's own renderers (players, dropped items, experience orbs), made with the context when first needed. */
    public EntityRenderDispatcher(Supplier<EntityRendererProvider.Context> context) {
        // Only players, dropped items and experience orbs get renderers here, each made on first
        // use; the game builds one for every entity type on resource reload.
        this.<net.minecraft.world.entity.player.Player>registerProvider(EntityTypes.PLAYER, net.minecraft.client.renderer.entity.player.AvatarRenderer::new, context);
        this.<net.minecraft.world.entity.item.ItemEntity>registerProvider(EntityTypes.ITEM, ItemEntityRenderer::new, context);
        this.<net.minecraft.world.entity.ExperienceOrb>registerProvider(EntityTypes.EXPERIENCE_ORB, ExperienceOrbRenderer::new, context);
    }

    public void register(EntityType<?> type, EntityRenderer<?, ?> renderer) { renderers.put(type, renderer); }

    /** A provider whose renderer is made, with the context, when first needed. */
    public <T extends Entity> void registerProvider(EntityType<? extends T> type, EntityRendererProvider<T> provider, Supplier<EntityRendererProvider.Context> context) {
        providers.put(type, provider);
        renderers.remove(type);
        this.context = context;
    }

    public boolean hasRenderer(EntityType<?> type) { return renderers.containsKey(type) || providers.containsKey(type); }

    /** Every renderer, making those not made yet. */
    public Map<EntityType<?>, EntityRenderer<?, ?>> renderers() {
        for (EntityType<?> type : providers.keySet()) renderer(type);
        return renderers;
    }

    private EntityRenderer<?, ?> renderer(EntityType<?> type) {
        EntityRenderer<?, ?> renderer = renderers.get(type);
        if (renderer == null && providers.containsKey(type)) {
            renderer = providers.get(type).create(context.get());
            renderers.put(type, renderer);
        }
        return renderer;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T, ?> getRenderer(T entity) {
        // One player renderer serves every player here, while the game picks the player renderer
        // by skin model, wide or slim arms.
        EntityRenderer<?, ?> renderer = renderer(entity.getType());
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
        EntityRenderer renderer = state.entityType == null ? null : renderer(state.entityType);
        if (renderer == null) return;
        // Unlike the game, no shadow or fire is submitted here, and the renderer's render offset
        // is not added to the position.
        pose.pushPose();
        pose.translate(x, y, z);
        renderer.submit(state, pose, collector, camera);
        pose.popPose();
    }
}
