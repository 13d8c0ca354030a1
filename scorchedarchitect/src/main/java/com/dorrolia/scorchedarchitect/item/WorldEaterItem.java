/*
 * Item that starts a WorldDevouring session while the player holds use, and cancels it when use is
 * released. Use is checked and started on the server, and the session timing is handled by
 * WorldDevouring, since the item's own use duration is far longer than the tooltip's 20 seconds.
 * While the item sits in an inventory, it regularly refreshes a devoured-dimension history stored
 * in the stack's custom data. The tooltip reads that history back and lists it under the fixed
 * warning lines.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.client.RelicItemVisuals;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;
import com.dorrolia.scorchedarchitect.world.WorldDevouring;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class WorldEaterItem extends Item {
    public WorldEaterItem() {
        // The item holds a single item per stack, is fire resistant and has epic rarity.
        super(PortItems.properties("world_eater").stacksTo(1).fireResistant().rarity(Rarity.EPIC));
    }

    /**
     * This method hands the client-side RelicItemVisuals extension to the consumer.
     */
    public void initializeClient(Consumer<IClientItemExtensions> consumer) { consumer.accept(new RelicItemVisuals()); }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity user) { return getUseDuration(stack); }

    /**
     * 72000 ticks is one hour at 20 ticks per second, so use never runs out on its own within a
     * devouring; it ends when the player releases it.
     */
    public int getUseDuration(ItemStack stack) { return 72000; }

    @Override
    public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.BOW; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // On the server, a holder that is not a ServerPlayer, or a refusal from begin, fails
        // without starting use. The client skips this check and starts the use animation.
        if (!level.isClientSide() && (!(player instanceof ServerPlayer serverPlayer) || !WorldDevouring.begin(serverPlayer))) return PortUse.fail(stack);
        player.startUsingItem(hand);
        return PortUse.consume(stack);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity user, int remaining) {
        // Every release cancels, whatever ticks remain; returning false marks the release as
        // having no further effect.
        if (user instanceof ServerPlayer player) WorldDevouring.cancel(player);
        return false;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // Refresh the devoured-dimension history once a second.
        if (entity.tickCount % 20 == 0) WorldDevouring.updateHistory(stack, level.getServer());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext level, TooltipDisplay display, Consumer<Component> line, TooltipFlag flag) {
    line.accept(Component.literal("PERMANENTLY DEVOURS THE CURRENT DIMENSION").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
    line.accept(Component.literal("Hold use for 20 seconds. Release early to cancel.").withStyle(ChatFormatting.GOLD));
    line.accept(Component.literal("Its terrain and contents will be deleted. There is no undo.").withStyle(ChatFormatting.RED));
    line.accept(Component.literal("All players are evacuated to a surviving dimension.").withStyle(ChatFormatting.GRAY));
    line.accept(Component.literal("Devour every dimension: the entire world is deleted.").withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD));
    line.accept(Component.literal("World owner / server operators only.").withStyle(ChatFormatting.DARK_GRAY));

    // The history is the DevouredDimensions string list in the stack's custom data; a stack
    // without data reads as empty, so the count line shows 0.
    net.minecraft.nbt.ListTag history = PortItemData.has(stack) ? PortItemData.read(stack).getListOrEmpty("DevouredDimensions") : new net.minecraft.nbt.ListTag();
    line.accept(Component.empty());
    line.accept(Component.literal("Dimensions consumed: " + history.size()).withStyle(ChatFormatting.GOLD));
    if (history.isEmpty()) {
        line.accept(Component.literal("None — the hunger has not yet awakened.").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    } else {
        // Each entry is shown as a string; an entry that cannot be read as a string shows as
        // blank.
        for (int i = 0; i < history.size(); i++)
            line.accept(Component.literal("  ✓ " + history.getStringOr(i, "")).withStyle(ChatFormatting.DARK_PURPLE));
    }
    }
}
