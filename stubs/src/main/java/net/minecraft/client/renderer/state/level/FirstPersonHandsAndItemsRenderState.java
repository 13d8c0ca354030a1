// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState, written from the mod's callers.
package net.minecraft.client.renderer.state.level;

public class FirstPersonHandsAndItemsRenderState {
    public int mainHandUseDuration;
    public int offHandUseDuration;
}
