// Stand-in for Minecraft's net.minecraft.client.renderer.entity.HumanoidMobRenderer, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, S extends HumanoidRenderState, M extends HumanoidModel<S>>
        extends MobRenderer<T, S, M> {
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) { super(context, model, shadowRadius); }

    @Override public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        // The game takes these values from the entity's attack and walk animation state, not from
        // these formulas.
        state.swingAnimation = entity.swinging ? Math.min(1F, (entity.swingTime + partialTick) / 6F) : 0F;
        state.attackTime = state.swingAnimation;
        float speed = (float) Math.min(1.0, entity.getDeltaMovement().horizontalDistance() * 4.0);
        state.walkAnimationSpeed = speed;
        state.walkAnimationPos = (entity.tickCount + partialTick) * speed;
        state.isCrouching = entity.isCrouching();
    }
}
