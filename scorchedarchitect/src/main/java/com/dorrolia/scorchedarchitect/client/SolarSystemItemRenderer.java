/*
 * Draws the solar system item in any display context. It works out an animation clock, how many
 * ticks the item has been in use, and the age of a recent morph, then passes these to the mesh
 * renderer under a tilted pose. The user is the local player, or, while the stack's ritual flag is
 * set, any player whose active item matches the stack by token. While in use, the pose also lifts
 * and sways.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.dorrolia.scorchedarchitect.core.SolarSystemMotion;
import com.dorrolia.scorchedarchitect.item.PortItemData;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;

import net.minecraft.client.Minecraft;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.Util;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Renders the solar system item, animating its ritual charge and morph aftermath. */
public final class SolarSystemItemRenderer {
    /**
     * Matches the player's active item against this stack: the same item type, then either the
     * same instance or equal ArchitectRitualToken UUIDs in the data of both stacks.
     */
    private static boolean using(Player player, ItemStack stack) {
        if (!player.isUsingItem()) return false;
        ItemStack active = player.getUseItem();
        if (active.getItem() != stack.getItem()) return false;
        if (active == stack) return true;
        if (!PortItemData.has(active) || !PortItemData.has(stack)) return false;
        return PortItemData.read(active).read("ArchitectRitualToken", UUIDUtil.CODEC).isPresent()
                && PortItemData.read(stack).read("ArchitectRitualToken", UUIDUtil.CODEC).isPresent()
                && PortItemData.read(active).read("ArchitectRitualToken", UUIDUtil.CODEC).orElseThrow()
                        .equals(PortItemData.read(stack).read("ArchitectRitualToken", UUIDUtil.CODEC).orElseThrow());
    }

    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
            PortVertexSource buffers, int light, int overlay) {
        if (!(stack.getItem() instanceof SolarSystemItem item)) return;
        Minecraft mc = Minecraft.getInstance();
        double pt = mc.getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // With no level loaded, it falls back to wall-clock milliseconds divided by 50, which is
        // 20 units per second, the game tick rate.
        double time = mc.level == null ? Util.getMillis() / 50.0 : mc.level.getGameTime() + pt;
        double use = 0.0;
        double morph = -1.0;
        if (mc.level != null) {
            Player holder = null;
            if (mc.player != null && using(mc.player, stack)) holder = mc.player;
            else if (PortItemData.has(stack) && PortItemData.read(stack).getBooleanOr("ArchitectRitualActive", false)) {
                for (Player player : mc.level.players()) {
                    if (using(player, stack)) { holder = player; break; }
                }
            }
            // Elapsed use in ticks: for example, a use duration of 72000 with 71990 ticks
            // remaining and a partial tick of 0.5 gives 10.5.
            if (holder != null) use = stack.getUseDuration(holder) - holder.getUseItemRemainingTicks() + pt;
            if (PortItemData.has(stack) && PortItemData.read(stack).contains("ArchitectMorphAt")) {
                double age = time - PortItemData.read(stack).getLongOr("ArchitectMorphAt", 0L);
                // morph stays -1 unless ArchitectMorphAt lies from 0 up to, but not including, 28
                // ticks in the past; for example, time 1010 with a stamp of 1000 gives 10.
                if (age >= 0.0 && age < 28.0) morph = age;
            }
        }
        boolean scorched = item.isScorched();
        double charge = SolarSystemMotion.charge(scorched, use);
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        pose.rotate(Axis.XP.rotationDegrees(18.0F));
        if (use > 0.0) {
            pose.translate(0.0, 0.050 * SolarSystemMotion.ease(charge), 0.0);
            pose.rotate(Axis.ZP.rotation((float) (0.080 * Math.sin(time * 0.05) * charge)));
        }
        SolarItemMesh.render(scorched, time, use, morph, pose, buffers, light, overlay);
        pose.popPose();
    }
}
