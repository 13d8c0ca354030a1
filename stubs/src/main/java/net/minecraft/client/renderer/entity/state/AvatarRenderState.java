// Stand-in for Minecraft's net.minecraft.client.renderer.entity.state.AvatarRenderState, written from the mod's callers.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public boolean isUsingItem;
    public int ticksUsingItem;
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public InteractionHand useItemHand = InteractionHand.MAIN_HAND;
    public int id;
    public PlayerSkin skin;
    public boolean showHat = true, showJacket = true, showLeftSleeve = true, showRightSleeve = true,
        showLeftPants = true, showRightPants = true;
}
