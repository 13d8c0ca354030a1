// Stand-in for Minecraft's net.minecraft.client.renderer.entity.EntityRenderer, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected final net.minecraft.client.gui.Font font;
    protected float shadowRadius;
    protected float shadowStrength = 1.0F;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
        this.font = context.getFont();
    }

    public abstract S createRenderState();

    public final S createRenderState(T entity, float partialTick) {
        S state = createRenderState();
        extractRenderState(entity, state, partialTick);
        return state;
    }

    public void extractRenderState(T entity, S state, float partialTick) {
        state.entityType = entity.getType();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        state.ageInTicks = entity.tickCount + partialTick;
        state.partialTick = partialTick;
        state.boundingBoxWidth = entity.getBbWidth();
        state.boundingBoxHeight = entity.getBbHeight();
        state.isInvisible = entity.isInvisible();
        state.shadowRadius = shadowRadius;
        state.distanceToCameraSq = entity.distanceToSqr(net.minecraft.client.Minecraft.getInstance().gameRenderer.mainCamera().position());
        state.nameTag = shouldShowName(entity, state.distanceToCameraSq) ? entity.getDisplayName() : null;
    }

    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ, float partialTick) {
        double dx = entity.getX() - camX, dy = entity.getY() - camY, dz = entity.getZ() - camZ;
        // The game takes this range from the mean edge of the bounding box, with no floor of 1,
        // and scales it by the entity distance setting, which is ignored here.
        double range = Math.max(1.0, (entity.getBbWidth() + entity.getBbHeight()) / 2.0) * 64.0;
        if (dx * dx + dy * dy + dz * dz >= range * range) return false;
        return frustum.isVisible(getBoundingBoxForCulling(entity, partialTick).inflate(0.5));
    }

    protected AABB getBoundingBoxForCulling(T entity, float partialTick) { return entity.getBoundingBox(); }

    protected boolean shouldShowName(T entity, double distanceToCameraSq) { return entity.hasCustomName() && distanceToCameraSq < 4096.0; }

    /** The name tag, unless NeoForge's hook cancels it. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (state.nameTag != null && !NeoForge.EVENT_BUS.post(new RenderNameTagEvent.DoRender(state, state.nameTag, pose, collector)).isCanceled())
            submitNameTag(state, state.nameTag, pose, collector);
    }

    protected void submitNameTag(S state, Component name, PoseStack pose, SubmitNodeCollector collector) {
        // Plain white text at the pose origin, whereas the game's name tag sits above the entity,
        // faces the camera and has a backdrop.
        collector.submitText(pose, 0F, 0F, name, 0xFFFFFFFF);
    }

    public EntityRenderDispatcher getDispatcher() { return entityRenderDispatcher; }
}
