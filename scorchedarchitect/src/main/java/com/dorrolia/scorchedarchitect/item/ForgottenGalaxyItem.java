/*
 * Starts a restoration from a single-stack, fire-resistant relic: a right-click asks the ruin
 * system to begin work for the player. If no ruin applies, it falls back to the voyage archive
 * once the arena aftermath reports the level liberated. The client always reports success. The
 * server picks success or failure from begin. The stack is never shrunk or damaged here, so the
 * relic stays in hand after each use.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.CustomRuins;
import com.dorrolia.scorchedarchitect.world.VoyageArchive;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class ForgottenGalaxyItem extends Item {
    public ForgottenGalaxyItem() {
        super(PortItems.properties("forgotten_galaxy").stacksTo(1).fireResistant().rarity(Rarity.EPIC));
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.literal("The Forgotten Galaxy");
    }

    /**
     * Returning false suppresses the enchantment glint even if the stack carries enchantments.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context, final TooltipDisplay displays, final java.util.function.Consumer<Component> tooltip, final TooltipFlag flag) {
        tooltip.accept(Component.literal("Five lights. A sky that belongs to everyone.").withStyle(ChatFormatting.AQUA));
        tooltip.accept(Component.literal("Use anywhere within a discovered ruin to restore it and reveal lost lore."));
        tooltip.accept(Component.literal("Restore the Melted Observatory to awaken the shared sanctuary."));
        tooltip.accept(Component.literal("Replaces player-built blocks inside the structure. The relic is never consumed.").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public InteractionResult use(final Level level, final Player user, final InteractionHand hand) {
        // On the client the left operand short-circuits to true; on the server a user that is not
        // a ServerPlayer fails without begin being called.
        final boolean started = level.isClientSide()
                || user instanceof ServerPlayer player && begin(player);
        return started
                ? PortUse.sidedSuccess(user.getItemInHand(hand), level.isClientSide())
                : PortUse.fail(user.getItemInHand(hand));
    }

    private static boolean begin(final ServerPlayer player) {
        final CustomRuins.Answer answer = CustomRuins.begin(player);
        // Any answer other than NOT_HERE is final: only STARTED counts as success, and the archive
        // fallback is skipped.
        if (answer != CustomRuins.Answer.NOT_HERE) return answer == CustomRuins.Answer.STARTED;
        // The archive is reached only when no ruin applies, and only after the liberation check
        // passes, so VoyageArchive.get is never called in an unliberated level.
        return ArenaAftermath.liberated(player.level()) && VoyageArchive.get(player.level()).begin(player);
    }
}
