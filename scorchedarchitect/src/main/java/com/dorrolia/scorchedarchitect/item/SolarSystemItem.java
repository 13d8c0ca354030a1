/*
 * Two ritual items share this class. The handheld one, used in the main hand with flint and steel
 * in the off hand, charges for 120 ticks and then becomes the scorched one; the scorched one
 * charges for 140 ticks through SolarPartyService and is refused inside the arena dimension. use
 * checks hand, dimension and any running ritual, stamps start tick, active flag and a server-only
 * token on the stack, and starts the matching service; onUseTick draws a shrinking particle spiral
 * with sounds, and releaseUsing and finishUsingItem clear the flag and stop or finish the service.
 * Static helpers give the entry sword, bow and seal, tracked in persisted player data.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.client.SolarSystemItemVisuals;
import com.dorrolia.scorchedarchitect.combat.AttunementAccess;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.SolarPartyService;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.port.PortItems;
import com.dorrolia.scorchedarchitect.port.PortUse;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;

public final class SolarSystemItem extends Item {
    /**
     * Persisted flag marking that grantEntryKit has run for a player; it is set even on calls that
     * skip the bow and seal.
     */
    private static final String ENTRY_KIT = "ArchitectEntryKitGranted";
    /**
     * Selects the variant: registry name, tooltip, use duration, particle type and which ritual
     * service runs all branch on it.
     */
    private final boolean scorched;

    public boolean isScorched() { return scorched; }
    public void initializeClient(Consumer<IClientItemExtensions> consumer) { consumer.accept(new SolarSystemItemVisuals()); }

    public SolarSystemItem(boolean scorched) {
        super(PortItems.properties(scorched ? "scorched_solar_system" : "handheld_solar_system")
                .stacksTo(1).fireResistant().rarity(Rarity.EPIC));
        this.scorched = scorched;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        final ChatFormatting tint = ChatFormatting.GRAY;
        if (scorched) {
            // Briefly scramble the word every few seconds of game time
            final boolean ripple = context.level() != null && Math.floorMod(context.level().getGameTime(), 101) < 3;
            final MutableComponent word = Component.translatable("tooltip.scorchedarchitect.absolutely")
                    .withStyle(ChatFormatting.BOLD, ChatFormatting.ITALIC, ChatFormatting.DARK_RED);
            if (ripple) word.withStyle(ChatFormatting.OBFUSCATED);
            out.accept(Component.translatable("tooltip.scorchedarchitect.horizon", word).withStyle(tint));
        } else {
            out.accept(Component.translatable("tooltip.scorchedarchitect.spark").withStyle(tint, ChatFormatting.ITALIC));
        }
    }

    /**
     * Both overloads return the same fixed length and ignore the actor; onUseTick uses it to turn
     * remaining ticks into elapsed ticks.
     */
    @Override public int getUseDuration(ItemStack stack, LivingEntity actor) { return getUseDuration(stack); }
    public int getUseDuration(ItemStack stack) { return scorched ? 140 : 120; }
    @Override public ItemUseAnimation getUseAnimation(ItemStack stack) { return ItemUseAnimation.NONE; }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        final ItemStack stack = player.getItemInHand(hand);
        // The scorched item is refused in the arena on both sides, but only the server sends the
        // message.
        if (scorched && level.dimension().equals(WorldContent.ARENA)) {
            if (!level.isClientSide()) player.sendOverlayMessage(Component.literal("You are already beyond the Horizon."));
            return PortUse.fail(stack);
        }
        // A player already in an item ritual or held by a cinematic cannot start another one.
        if (player instanceof ServerPlayer guarded
                && (ItemRitualService.active(guarded) || CinematicService.isHeld(guarded))) {
            return PortUse.fail(stack);
        }
        // The scorched item needs only the main hand; the handheld one also needs flint and steel
        // in the off hand. Every other case returns pass instead of starting anything.
        final boolean scorchedForgeReady = scorched && hand == InteractionHand.MAIN_HAND;
        if (hand != InteractionHand.MAIN_HAND
                || (!scorchedForgeReady && !player.getOffhandItem().is(Items.FLINT_AND_STEEL))) {
            return PortUse.pass(stack);
        }

        // Without attunement the scorched item is still put into use but no ritual data is
        // written; onUseTick then burns the player instead of charging.
        if (scorched && player instanceof ServerPlayer arrival && !AttunementAccess.mayEnter(arrival)) {
            AttunementAccess.warn(arrival);
            player.startUsingItem(hand);
            return PortUse.consume(stack);
        }

        // These keys are written on both sides, but the random token only on the server, so a
        // client copy never carries one.
        final var root = PortItemData.read(stack);
        root.putLong("ArchitectRitualStart", level.getGameTime());
        root.putBoolean("ArchitectRitualActive", true);
        if (!level.isClientSide())
            root.store("ArchitectRitualToken", UUIDUtil.CODEC, UUID.randomUUID());
        PortItemData.write(stack, root);
        player.startUsingItem(hand);
        if (player instanceof ServerPlayer serverPlayer) {
            if (scorched) {
                // If the party ritual does not start, use stops and the active flag is cleared so
                // the stack is not left marked as mid-ritual; the start tick stays stored.
                if (!SolarPartyService.start(serverPlayer)) {
                    serverPlayer.stopUsingItem();
                    PortItemData.putBoolean(stack, "ArchitectRitualActive", false);
                    return PortUse.fail(stack);
                }
            } else {
                // The handheld ritual is given the full 120-tick duration.
                ItemRitualService.start(serverPlayer, CinematicKind.RITUAL_HANDHELD, getUseDuration(stack));
            }
        }
        return PortUse.consume(stack);
    }

    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity actor, int charge) {
        // Letting go early clears the flag and stamps the release tick only on stacks that already
        // carry data, then stops the ritual service for a server player.
        if (PortItemData.has(stack)) {
            PortItemData.putBoolean(stack, "ArchitectRitualActive", false);
            PortItemData.putLong(stack, "ArchitectReleaseAt", level.getGameTime());
        }
        if (actor instanceof ServerPlayer player) ItemRitualService.stopUsingRitual(player);
        super.releaseUsing(stack, level, actor, charge);
        return false;
    }

    @Override
    public void onUseTick(Level level, LivingEntity actor, ItemStack stack, int remaining) {
        // For an unattuned scorched use elapsed counts up from 0, so burns land at ticks 20, 40,
        // 60 and so on, and no charging effects run.
        if (scorched && actor instanceof ServerPlayer player && !AttunementAccess.mayEnter(player)) {
            final int elapsed = getUseDuration(stack) - remaining;
            if (elapsed > 0 && elapsed % 20 == 0) AttunementAccess.burn(player);
            return;
        }
        // Effects run on the server only when remaining is a multiple of 4. Both durations, 120
        // and 140, are multiples of 4, so elapsed steps 0, 4, 8 and lands exactly on 4, 48 and 96.
        if (!(level instanceof ServerLevel server) || remaining % 4 != 0) return;
        final int elapsed = getUseDuration(stack) - remaining;
        final double ripe = (double) elapsed / getUseDuration(stack);
        // The chimes at 4 and 48 rise in pitch, 0.8 + 4 × 0.007 = 0.828 and 0.8 + 48 × 0.007 =
        // 1.136; at 96 a respawn anchor charge plays at pitch 0.65.
        if (elapsed == 4 || elapsed == 48 || elapsed == 96) {
            server.playSound(null, actor.blockPosition(),
                    elapsed == 96 ? SoundEvents.RESPAWN_ANCHOR_CHARGE
                            : SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.PLAYERS, 0.65F, elapsed == 96 ? 0.65F : 0.8F + elapsed * 0.007F);
        }
        // Two particles spiral inward as the ritual progresses
        for (int i = 0; i < 2; i++) {
            final double angle = elapsed * 0.12 + i * Math.PI;
            // The radius shrinks from 1.6 at the start to 0.2 at the end while height rises by up
            // to 0.5; the two particles sit half a turn apart.
            final double radius = 1.4 * (1 - ripe) + 0.2;
            server.sendParticles(scorched ? ParticleTypes.SMOKE : ParticleTypes.SMALL_FLAME,
                    actor.getX() + Math.cos(angle) * radius, actor.getY() + 0.15 + ripe * 0.5,
                    actor.getZ() + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /**
     * Gives the bow only when no inventory slot already holds one, dropping it at the player if
     * the inventory is full; no persisted flag guards this helper.
     */
    public static void grantEntryBow(ServerPlayer player) {
        final var bow = ItemRegistry.HORIZON_PIERCER.get();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(bow)) return;
        final ItemStack entryBow = new ItemStack(bow);
        if (!player.getInventory().add(entryBow))
            player.drop(entryBow, false, Prediction.SERVER_ONLY);
    }

    private static void grantEntrySword(ServerPlayer player) {
        // The flag is stored before the inventory check, so a player already carrying the blade
        // never gets one later, even after losing it.
        final var root = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
        if (root.getBooleanOr("ArchitectCinderwakeGranted", false)) return;
        root.putBoolean("ArchitectCinderwakeGranted", true);
        // The tag is put back under PlayerPersisted so the flag is kept even when that compound
        // did not exist yet.
        player.getPersistentData().put("PlayerPersisted", root);
        final var blade = ItemRegistry.CINDERWAKE.get();
        for (int i = 0; i < player.getInventory().getContainerSize(); i++)
            if (player.getInventory().getItem(i).is(blade)) return;
        final ItemStack starterBlade = new ItemStack(blade);
        if (!player.getInventory().add(starterBlade))
            player.drop(starterBlade, false, Prediction.SERVER_ONLY);
    }

    /**
     * Always runs the one-time sword grant and sets the kit flag. It returns false without the bow
     * or seal when the kit flag or ArchitectGraveArrivalSeen was already set; otherwise it gives
     * the bow and, if none is carried, the seal, and returns true.
     */
    public static boolean grantEntryKit(ServerPlayer player) {
        grantEntrySword(player);
        final var root = player.getPersistentData().getCompoundOrEmpty("PlayerPersisted");
        final boolean alreadyGranted = root.getBooleanOr(ENTRY_KIT, false) || root.getBooleanOr("ArchitectGraveArrivalSeen", false);
        root.putBoolean(ENTRY_KIT, true);
        player.getPersistentData().put("PlayerPersisted", root);
        if (alreadyGranted) return false;
        grantEntryBow(player);
        final var crown = ItemRegistry.SOVEREIGN_SEAL.get();
        boolean found = false;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(crown)) {
                found = true;
                break;
            }
        }
        if (!found) {
            final ItemStack entryCrown = new ItemStack(crown);
            if (!player.getInventory().add(entryCrown))
                player.drop(entryCrown, false, Prediction.SERVER_ONLY);
        }
        return true;
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity actor) {
        // Clears the flag on any stack carrying data before the player check, so non-player users
        // are covered too.
        if (PortItemData.has(stack)) PortItemData.putBoolean(stack, "ArchitectRitualActive", false);
        if (!(actor instanceof ServerPlayer player)) return stack;

        // The scorched stack is returned unchanged; the party service handles the outcome.
        if (scorched) {
            SolarPartyService.finish(player);
            return stack;
        }
        ItemRitualService.stop(player);
        final ItemStack flint = player.getOffhandItem();
        // If flint and steel is no longer in the off hand at the end, the handheld stack is kept
        // and nothing transforms.
        if (!flint.is(Items.FLINT_AND_STEEL)) return stack;

        // The flint loses one durability, the player gets 60 ticks of hidden Darkness, and a new
        // scorched stack stamped with the morph tick and an inactive ritual is returned in place
        // of the handheld one.
        flint.hurtAndBreak(1, player, EquipmentSlot.OFFHAND);
        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false));
        final ItemStack reborn = new ItemStack(ModContent.SCORCHED_SOLAR_SYSTEM.get());
        final var root = PortItemData.read(reborn);
        root.putLong("ArchitectMorphAt", level.getGameTime());
        root.putLong("ArchitectRitualStart", level.getGameTime());
        root.putBoolean("ArchitectRitualActive", false);
        PortItemData.write(reborn, root);
        return reborn;
    }
}
