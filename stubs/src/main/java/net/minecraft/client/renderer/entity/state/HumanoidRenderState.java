// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.HumanoidRenderState, written from the mod's callers.
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
    public float swingAnimation;
    public float attackTime;
    public boolean isCrouching, isFallFlying;
    public float speedValue = 1.0F;
    public float swimAmount;
    public boolean isVisuallySwimming;
}
