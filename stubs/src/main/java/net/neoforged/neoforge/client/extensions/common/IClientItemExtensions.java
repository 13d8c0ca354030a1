// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions, written from the mod's callers.
package net.neoforged.neoforge.client.extensions.common;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.resources.model.EquipmentClientInfo;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

/** Client-side hooks an item can supply. */
public interface IClientItemExtensions {
    IClientItemExtensions DEFAULT = new IClientItemExtensions() {};

    static IClientItemExtensions of(ItemStack stack) { return of(stack.getItem()); }
    static IClientItemExtensions of(net.minecraft.world.item.Item item) { return RegisterClientExtensionsEvent.registered(item); }

    default Model getHumanoidArmorModel(ItemStack stack, EquipmentClientInfo.LayerType type, Model original) { return original; }

    default boolean applyForgeHandTransform(PoseStack pose, PlayerRenderState frame, HumanoidArm arm, ItemStack stack,
                                            float partialTick, float equipProcess, float swingProcess) {
        return false;
    }
}
