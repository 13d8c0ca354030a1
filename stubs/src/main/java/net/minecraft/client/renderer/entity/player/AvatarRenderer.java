// Stand-in for Minecraft's net.minecraft.client.renderer.entity.player.AvatarRenderer, written from the mod's callers.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Draws a player with the player model and its skin. */
public class AvatarRenderer extends LivingEntityRenderer<Player, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context) {
        // The wide-arm model with no layers, so no armor, held items or cape are drawn; the game
        // adds these and has a slim-arm variant.
        super(context, new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false), 0.5F);
    }

    @Override public AvatarRenderState createRenderState() { return new AvatarRenderState(); }

    @Override public void extractRenderState(Player player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.id = player.getId();
        state.isUsingItem = player.isUsingItem();
        state.ticksUsingItem = player.getTicksUsingItem();
        state.useItemHand = player.getUsedItemHand();
        state.mainArm = player.getMainArm();
        state.isCrouching = player.isCrouching();
        state.skin = player instanceof AbstractClientPlayer client ? client.getSkin() : DefaultPlayerSkin.get(player.getUUID());
    }

    /** NeoForge's hooks around the player: Pre may cancel it. */
    @Override public void submit(AvatarRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        if (NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Pre(state, pose, collector)).isCanceled()) return;
        super.submit(state, pose, collector, camera);
        NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(state, pose, collector));
    }

    @Override public Identifier getTextureLocation(AvatarRenderState state) { return state.skin.body().texturePath(); }
}
