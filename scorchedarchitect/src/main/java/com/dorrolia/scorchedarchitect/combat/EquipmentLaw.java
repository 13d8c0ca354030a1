/*
 * Applies an equipment seal to players fighting near an active boss. Both Pre and Post player
 * ticks reach a HIGHEST-priority pair of handlers and a LOWEST-priority pair. tick acts only at
 * tick start: it seals accessories against the first qualifying boss and may suppress armor
 * modules. settle acts only at tick end: it settles accessories and, while the escrow flag is set,
 * strips flight and gliding. Login, logout and dimension changes call AccessoryEquipment.restore.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.Iterator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Seals accessories and suppresses armor modules for players fighting near an active boss. */
public final class EquipmentLaw {
    private EquipmentLaw() {}

    /** Whether the equipment seal applies to this player for this boss. */
    public static boolean active(ScorchedArchitectEntity boss, ServerPlayer player) {
        var encounter = boss.encounter();
        Phase phase = encounter.phase();
        // Every condition must hold: the seal is enabled in config, and the boss is present, not
        // in vanilla profile, not dormant and not in a finale phase. The player must be valid, in
        // the boss's level and not excluded from the arena. They must also be horizontally within
        // arena radius plus 20 of the anchor and within 96 blocks vertically; with radius 40, the
        // squared horizontal distance must be under 3600.
        return ArchitectConfig.EQUIPMENT_SEAL.get() && !boss.isRemoved() && !boss.vanillaProfile() && !boss.dormant() && !phase.finale()
                && EncounterDamage.valid(player) && player.level() == boss.level() && !ArenaBindings.excluded(boss, player)
                && player.position().subtract(boss.arenaAnchor()).horizontalDistanceSqr() < Math.pow(boss.arenaRadius() + 20.0, 2)
                && Math.abs(player.getY() - boss.arenaAnchor().y) < 96.0;
    }
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void tickPre(PlayerTickEvent.Pre event) { tick(event); }
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.HIGHEST)
    public static void tickPost(PlayerTickEvent.Post event) { tick(event); }
    /** At tick start, seals the player's equipment against the first active boss nearby. */
    public static void tick(PlayerTickEvent event) {
        // Only Pre and Post events are expected here; any other PlayerTickEvent subtype would fail
        // the cast.
        Player player = event instanceof PlayerTickEvent.Pre pre ? pre.getEntity() : ((PlayerTickEvent.Post) event).getEntity();
        // Pre maps to START and Post to END, so this body runs only from tickPre; tickPost reaches
        // it and returns at once.
        if ((event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.START
                || !(player instanceof ServerPlayer serverPlayer) || !EncounterDamage.valid(serverPlayer)) return;
        // The search box is the player's bounds grown by 180 blocks each way, and the filter keeps
        // only bosses for which active holds.
        Iterator<ScorchedArchitectEntity> bosses = serverPlayer.level().getEntitiesOfClass(ScorchedArchitectEntity.class,
                serverPlayer.getBoundingBox().inflate(180.0), boss -> active(boss, serverPlayer)).iterator();
        // Only the first match is used, even when several bosses qualify.
        if (bosses.hasNext()) {
            ScorchedArchitectEntity boss = bosses.next();
            AccessoryEquipment.seal(serverPlayer, boss);
            // Modules are suppressed only when attunement is required and the player does not
            // count as equipped.
            if (!EndgameGear.infinityArmor(serverPlayer)) ArmorEscrowService.suppressModules(boss, serverPlayer);
        }
    }
    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void settlePre(PlayerTickEvent.Pre event) { settle(event); }

    @SubscribeEvent(priority = net.neoforged.bus.api.EventPriority.LOWEST)
    public static void settlePost(PlayerTickEvent.Post event) { settle(event); }

    /** At tick end, settles accessories and strips flight while armor modules are suppressed. */
    public static void settle(PlayerTickEvent event) {
        Player player = event instanceof PlayerTickEvent.Pre pre ? pre.getEntity() : ((PlayerTickEvent.Post) event).getEntity();
        // Only settlePost, the END phase, gets past this check, and it does so at LOWEST priority.
        if ((event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END
                || !(player instanceof ServerPlayer serverPlayer) || !EncounterDamage.valid(serverPlayer)) return;
        // Settling runs for every valid player at each tick end, whether or not a boss is near.
        AccessoryEquipment.settle(serverPlayer);
        // A missing escrow compound or flag reads as false, which leaves flight untouched.
        if (!serverPlayer.getPersistentData().getCompoundOrEmpty("ArchitectArmorEscrow").getBooleanOr("ModuleSuppression", false)) return;
        // Module suppression also removes flight and elytra gliding.
        if (serverPlayer.getAbilities().mayfly || serverPlayer.getAbilities().flying) {
            serverPlayer.getAbilities().mayfly = false; serverPlayer.getAbilities().flying = false;
            // Syncs the cleared ability flags to the client.
            serverPlayer.onUpdateAbilities();
        }
        if (serverPlayer.isFallFlying()) serverPlayer.stopFallFlying();
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) AccessoryEquipment.restore(player);
    }
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) AccessoryEquipment.restore(player);
    }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) AccessoryEquipment.restore(player);
    }
    @SubscribeEvent public static void clone(PlayerEvent.Clone event) { AccessoryEquipment.clone(event); }
}
