// Stand-in for Minecraft's net.minecraft.client.renderer.state.level.PlayerRenderState, written from the mod's callers.
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

public class PlayerRenderState {
    public final AvatarRenderState avatarRenderState = new AvatarRenderState();
    public final FirstPersonHandsAndItemsRenderState firstPersonHandsAndItems = new FirstPersonHandsAndItemsRenderState();
}
