/*
 * Defines the Architect's Hand tool item and routes its clicks into ArchitectHandService and
 * ArchitectHandMotion. A plain use calls the service with no hit, while a block click passes the
 * clicked position and face, and both act only from the main hand and only on the server. The
 * display name follows the utility model stored on the stack. Under model 14 the item enters a
 * long use, and releasing it hands control to ArchitectHandMotion.releaseJump.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.core.HandCatalog;
import com.dorrolia.scorchedarchitect.port.PortItems;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The Architect's Hand.
 *
 * <p>An enchantable, fire-resistant tool that holds up to 16 installed
 * augments. Sneak+use opens the utility wheel; Use runs the current one.
 */
public final class ArchitectHandItem extends Item {


	@Override
	public Component getName(ItemStack stack) {
		// Model values 1 to 16 name the catalog entry one below them, so model 3 shows entry 2; 0
		// or any value outside that range falls back to the fixed name.
		int utility = ArchitectHandService.model(stack);
		return Component.literal(utility > 0 && utility <= 16
				? HandCatalog.get(utility - 1).name()
				: "Architect's Hand");
	}

	/**
	 * ArchitectHandMotion rewrites the held stack's custom data every other tick while tethered,
	 * so comparing items rather than whole stacks keeps the animation from replaying constantly.
	 */
	@Override
	public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack,
											   boolean slotChanged) {
		// A change of item data alone must not re-play equip.
		return slotChanged || oldStack.getItem() != newStack.getItem();
	}


	/** Tool speed on real blocks; faster with Efficiency V. */
	@Override
	public float getDestroySpeed(ItemStack stack, BlockState state) {
		// Efficiency V or higher gives 79 and any lower level gives 18; the block state plays no
		// part.
		return AugmentEnchantments.vanillaLevel(stack, "efficiency") >= 5 ? 79.0F : 18.0F;
	}

	@Override
	public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
		// Every block state drops its items when mined with the Hand.
		return true;
	}

	public ArchitectHandItem() {
		super(PortItems.properties("architects_hand")
				.stacksTo(1)
				.enchantable(22)
				.fireResistant()
				.rarity(Rarity.EPIC));
	}


	@Override
	public InteractionResult use(Level level, Player player, InteractionHand hand) {
		// Only the main hand drives utilities; an off-hand use passes without reaching the
		// service.
		if (hand != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		if (player instanceof ServerPlayer sp) {
			ArchitectHandService.use(sp, null);
		}
		// Keep the utility response immediate, but only enter the long-use
		// state for form 14.
		if (!player.isShiftKeyDown()
				&& Set.of(Integer.valueOf(14)).contains(
						ArchitectHandService.model(player.getItemInHand(hand)))) {
			player.startUsingItem(hand);
		}
		return InteractionResult.SUCCESS;
	}

	/** Using on a block is the actuating trigger: block-targeted utilities
	 *  use the clicked position and face directly, instead of re-deriving
	 *  the target from a ray. */
	@Override
	public InteractionResult useOn(UseOnContext context) {
		// With model 14 and no sneak, the block click passes so the game goes on to the plain use,
		// which starts the long use instead of a block-targeted action.
		if (ArchitectHandService.model(context.getItemInHand()) == 14
				&& context.getPlayer() != null && !context.getPlayer().isShiftKeyDown()) {
			return InteractionResult.PASS;
		}
		if (context.getHand() != InteractionHand.MAIN_HAND) {
			return InteractionResult.PASS;
		}
		if (context.getPlayer() instanceof ServerPlayer sp) {
			ArchitectHandService.use(sp, new BlockHitResult(
					context.getClickLocation(), context.getClickedFace(),
					context.getClickedPos(), false));
		}
		if (context.getPlayer() != null && !context.getPlayer().isShiftKeyDown()
				&& Set.of(Integer.valueOf(-1)).contains(
						ArchitectHandService.model(context.getItemInHand()))) {
			context.getPlayer().startUsingItem(context.getHand());
		}
		return InteractionResult.SUCCESS;
	}


	@Override
	public void appendHoverText(ItemStack item, TooltipContext level, TooltipDisplay display,
								Consumer<Component> lines, TooltipFlag flag) {
		lines.accept(Component.literal("A hand that once built a home.")
				.withStyle(ChatFormatting.GOLD));
		lines.accept(Component.literal("Sneak + use: utility wheel.")
				.withStyle(ChatFormatting.GRAY));
		// bitCount counts the set bits of the installed mask, so a mask of 0b1011 shows 3 / 16.
		lines.accept(Component.literal(
						Integer.bitCount(HandAugments.installed(item)) + " / 16 augments installed.")
				.withStyle(ChatFormatting.GOLD));
		lines.accept(Component.literal("Use: perform the selected utility.")
				.withStyle(ChatFormatting.GRAY));
		lines.accept(Component.literal("Install augment books at the Sanctum.")
				.withStyle(ChatFormatting.DARK_GRAY));
	}

	@Override
	public int getUseDuration(ItemStack stack, LivingEntity entity) {
		// 72,000 ticks keeps the long use running until the player lets go, which triggers
		// releaseUsing.
		return 72_000;
	}

	@Override
	public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int ticks) {
		if (entity instanceof ServerPlayer sp) {
			// releaseJump returns early when no jump charge was started.
			ArchitectHandMotion.releaseJump(sp);
		}
		return true;
	}
}
