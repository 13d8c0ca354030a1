// Stand-in for Minecraft's net.minecraft.world.item.PotionItem, written for the host's potions.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.Level;

/** A bottle drunk in 32 ticks: its potion's effects go to the drinker, who keeps the empty bottle. */
public class PotionItem extends Item {
    public PotionItem(Properties properties) { super(properties.component(DataComponents.POTION_CONTENTS, PotionContents.EMPTY)); }

    /**
     * The game's water bottle turns dirt into mud when used on it; this stub overrides no useOn
     * for that.
     */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        player.startUsingItem(hand);
        return InteractionResult.CONSUME;
    }
    @Override public int getUseDuration(ItemStack stack, LivingEntity user) { return 32; }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.DRINK; }
    @Override public Component getName(ItemStack stack) {
        return Component.translatable(stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).getName("item.minecraft.potion.effect."));
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).applyToLivingEntity(user);
        stack.consume(1, user);
        if (user instanceof Player player && player.hasInfiniteMaterials()) return stack;
        if (stack.isEmpty()) return new ItemStack(Items.GLASS_BOTTLE);
        if (user instanceof Player player) player.getInventory().add(new ItemStack(Items.GLASS_BOTTLE));
        return stack;
    }
}
