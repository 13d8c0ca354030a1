// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.ItemEntityRenderState, written from the mod's callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class ItemEntityRenderState extends EntityRenderState {
    public float bobOffset;
    public int count;
    public final ItemStackRenderState item = new ItemStackRenderState();
}
