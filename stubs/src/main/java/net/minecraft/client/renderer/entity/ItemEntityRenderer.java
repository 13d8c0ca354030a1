// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemEntityRenderer, written from the mod's callers.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.ItemEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemEntityRenderer extends EntityRenderer<ItemEntity, ItemEntityRenderState> {
    private final ItemModelResolver itemModelResolver;

    public ItemEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.itemModelResolver = context.getItemModelResolver();
        this.shadowRadius = 0.15F;
        this.shadowStrength = 0.75F;
    }

    @Override public ItemEntityRenderState createRenderState() { return new ItemEntityRenderState(); }

    @Override public void extractRenderState(ItemEntity entity, ItemEntityRenderState state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.bobOffset = (entity.getId() * 0.618F) % (float) (Math.PI * 2);
        state.count = entity.getItem().getCount();
        itemModelResolver.updateForTopItem(state.item, entity.getItem(), ItemDisplayContext.GROUND, entity.level(), null, entity.getId());
    }

    @Override public void submit(ItemEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Draws one copy that bobs but does not spin, whereas the game spins the item and draws
        // several copies for larger stacks.
        pose.translate(0.0F, (float) Math.sin(state.ageInTicks / 10.0F + state.bobOffset) * 0.1F + 0.1F, 0.0F);
        state.item.submit(pose, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        pose.popPose();
        super.submit(state, pose, collector, camera);
    }
}
