// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.LivingEntityRenderState, written from the mod's callers.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot, yRot, xRot;
    public float scale = 1.0F;
    public float walkAnimationPos, walkAnimationSpeed;
    public float deathTime;
    public boolean hasRedOverlay, isBaby, isUpsideDown;
}
