/*
 * Guides server players toward the five star sites of their current set once a level is liberated.
 * Both player tick events call tick, which works only in the end phase, every tenth tick, for a
 * living non-spectator. Stars already set in the found bitmask are skipped. Each unfound site
 * within 96 blocks shows rod particles, and coming within 5 blocks records it through
 * VoyageJournal.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class QuietStarExploration {
    private QuietStarExploration() {
    }

    /**
     * Creates the two nested compounds on first use, so the returned tag is the one held in the
     * player's persistent data and changes to it are kept.
     */
    private static CompoundTag memory(Player player) {
        CompoundTag root = player.getPersistentData();
        if (!root.contains("PlayerPersisted")) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        CompoundTag persisted = root.getCompoundOrEmpty("PlayerPersisted");
        if (!persisted.contains("ArchitectQuietStars")) {
            persisted.put("ArchitectQuietStars", new CompoundTag());
        }
        return persisted.getCompoundOrEmpty("ArchitectQuietStars");
    }

    public static int found(Player player) {
        return VoyageJournal.found(player);
    }

    /**
     * When the inventory cannot take the stack, it is dropped at the player instead.
     */
    private static void give(ServerPlayer player, ItemStack stack) {
        if (!player.addItem(stack)) {
            player.drop(stack, false, Prediction.SERVER_ONLY);
        }
    }

    @SubscribeEvent
    public static void tickPre(PlayerTickEvent.Pre event) {
        tick(event);
    }

    @SubscribeEvent
    public static void tickPost(PlayerTickEvent.Post event) {
        tick(event);
    }

    public static void tick(PlayerTickEvent event) {
        Player tickPlayer = event instanceof PlayerTickEvent.Pre pre ? pre.getEntity() : ((PlayerTickEvent.Post) event).getEntity();
        // Pre maps to START and returns here, so the work runs once per tick after the player's
        // update. tickCount % 10 further limits it to every tenth tick.
        if ((event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END || !(tickPlayer instanceof ServerPlayer player) || !player.isAlive() || player.isSpectator() || player.tickCount % 10 != 0 || !ArenaAftermath.liberated(player.level())) {
            return;
        }
        CompoundTag memory = VoyageJournal.memory(player);
        // While Atlas is false in the journal memory, each qualifying tick ensures the journal and
        // sends the hint again.
        if (!memory.getBooleanOr("Atlas", false)) {
            VoyageJournal.ensureJournal(player);
            player.sendSystemMessage(Component.literal(
                    "Five Dimmed Stars wait beyond the summit. Use your journal to follow their light; sneak-use it to read your collected pages."));
        }
        int found = found(player);
        int set = RealmExpeditions.set(player);
        for (int i = 0; i < 5; i++) {
            // Bit i of found marks star i as discovered; with found = 5 (binary 101), stars 0 and
            // 2 are skipped.
            if ((found & (1 << i)) != 0) {
                continue;
            }
            CinematicMath.Point at = QuietStars.site(set, i);
            double distance = player.position().distanceToSqr(at.x(), at.y(), at.z());
            // The distances are squared: 96 * 96 = 9216 means a 96-block radius, and 25 below
            // means within 5 blocks.
            if (distance > 96 * 96) {
                continue;
            }
            player.level().sendParticles(player, ParticleTypes.END_ROD, true, false,
                    at.x(), at.y() + 1, at.z(), 5, 0.65, 1, 0.65, 0.008);
            if (distance <= 25) {
                VoyageJournal.discover(player, i);
                // Returning here limits each check to one discovery.
                return;
            }
        }
    }
}
