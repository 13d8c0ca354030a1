/*
 * Keeps on the stack which of the five fallen stars a player has found and which star the journal
 * points to next, and uses that data for the tooltip and for right-click guidance. inventoryTick
 * and use both run updateTarget, which copies the found bitmask into "Found" and stores a chosen
 * index in "GuidanceTarget"; guidanceTarget and appendHoverText only read those keys back.
 * Right-click opens the journal when sneaking or outside the arena, refuses until the arena is
 * liberated, and otherwise chimes, starts a 30-tick cooldown and prints the target star's name and
 * coordinates.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.port.PortUse;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.QuietStarExploration;
import com.dorrolia.scorchedarchitect.world.RealmExpeditions;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

public final class QuietStarAtlasItem extends Item {

    public QuietStarAtlasItem() {
        super(PortItems.properties("quiet_star_atlas").stacksTo(1).fireResistant().rarity(Rarity.RARE));
    }

    @Override public Component getName(ItemStack stack) { return Component.literal("Journal of the Fallen Stars"); }
    @Override public boolean isFoil(ItemStack stack) { return super.isFoil(stack); }

    /**
     * Reads the stack data, rewrites each key only when its value changed, and always writes the
     * data back, returning the index it stored.
     */
    private static int updateTarget(ItemStack stack, Player player) {
        var root = PortItemData.read(stack);
        int found = QuietStarExploration.found(player);
        if (root.getIntOr("Found", 0) != found) root.putInt("Found", found);
        // 31 is 0b11111, all five stars found, which pins the target to index 4, the last index
        // the tooltip can name; otherwise QuietStars.target chooses from the expedition set, the
        // mask and the player's position.
        final int target = found == 31 ? 4
                : QuietStars.target(RealmExpeditions.set(player), found, -1, player.getX(), player.getY(), player.getZ());
        // The presence check covers a stack with no target yet, where the default 0 from getIntOr
        // would otherwise match a computed target of 0 and nothing would be stored.
        if (!root.getInt("GuidanceTarget").isPresent() || root.getIntOr("GuidanceTarget", 0) != target)
            root.putInt("GuidanceTarget", target);
        PortItemData.write(stack, root);
        return target;
    }

    /**
     * Returns the stored index without recomputing it, or -1 when the stack has no data or no
     * GuidanceTarget key.
     */
    public static int guidanceTarget(ItemStack stack) {
        return PortItemData.has(stack) && PortItemData.read(stack).getInt("GuidanceTarget").isPresent()
                ? PortItemData.read(stack).getIntOr("GuidanceTarget", 0) : -1;
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // Only players get a refresh; running each inventory tick keeps the values the tooltip
        // reads in step with the player's progress.
        if (level.isClientSide() || !(entity instanceof Player player)) return;
        updateTarget(stack, player);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        final int found = PortItemData.has(stack) ? PortItemData.read(stack).getIntOr("Found", 0) : 0;
        // Only the low five bits are counted, so a stored mask of 0b10110 shows 3 / 5.
        out.accept(Component.literal("Dimmed Stars found: " + Integer.bitCount(found & 0b11111) + " / 5"));
        final int guide = guidanceTarget(stack);
        // Indices outside 0 to 4, including -1 for no target, print no guiding-light line, which
        // keeps the NAMES lookup in range.
        if (guide >= 0 && guide < 5)
            out.accept(Component.literal("Guiding light: " + QuietStars.NAMES[guide]).withStyle(ChatFormatting.AQUA));
        out.accept(Component.literal("Right-click: follow the next survivor’s guiding constellation."));
        out.accept(Component.literal("Shift + right-click: open the journal and sketchbook."));
        // Tests the raw stored value, so the line appears only when the mask is exactly the five
        // low bits.
        if (found == 0b11111) out.accept(Component.literal("All five found: your guiding light leads to the sanctuary."));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client returns success without acting; every effect below runs on the server.
        if (!(player instanceof ServerPlayer serverPlayer)) return PortUse.success(stack);
        if (serverPlayer.isShiftKeyDown()) {
            VoyageJournal.sync(serverPlayer, true);
            return PortUse.consume(stack);
        }

        // Outside the arena a plain right-click does the same as a sneaking one and opens the
        // journal.
        if (!serverPlayer.level().dimension().equals(WorldContent.ARENA)) {
            VoyageJournal.sync(serverPlayer, true);
            return PortUse.consume(stack);
        }

        if (!ArenaAftermath.liberated(serverPlayer.level())) {
            serverPlayer.sendOverlayMessage(Component.literal("The stars cannot guide you until this realm is liberated. Sneak + right-click to read the journal."));
            return PortUse.consume(stack);
        }

        // The returned mask is unused here; updateTarget reads it again.
        QuietStarExploration.found(serverPlayer);
        final int target = updateTarget(stack, serverPlayer);
        PortItemData.putLong(stack, "GuidanceAt", level.getGameTime());
        // The cooldown is keyed by this item's registry id and lasts 30 ticks.
        serverPlayer.getCooldowns().addCooldown(BuiltInRegistries.ITEM.getKey(this), 30);
        PortPlayers.sound(serverPlayer, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, 0.7F, 1.35F);
        final CinematicMath.Point site = QuietStars.guidanceSite(RealmExpeditions.set(serverPlayer), target);
        // target indexes NAMES directly, and the int casts truncate toward zero, so a coordinate
        // of -12.7 prints as -12.
        serverPlayer.sendSystemMessage(Component.literal(QuietStars.NAMES[target] + " — "
                + (int) site.x() + ", " + (int) site.y() + ", " + (int) site.z()));
        return PortUse.consume(stack);
    }
}
