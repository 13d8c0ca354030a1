package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

/**
 * Support for a lone challenger in the arena.
 *
 * <p>When a single player fights the boss, three {@link TestFighterEntity} allies (melee, ranged,
 * flying) are summoned. A guarding melee ally near the player reduces the damage passed to the boss.</p>
 */
public final class SoloSupport {
    private SoloSupport() {}

    /** Clears the summoned flag so the allies can be summoned again. */
    public static void recalled(ScorchedArchitectEntity boss) {
        // Only the flag is cleared; bound allies are left in place.
        boss.getPersistentData().remove("SupportPartySummoned");
    }

    /** Summons the three allies once when a lone player challenges the boss. */
    public static void tick(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel level) || !level.dimension().equals(WorldContent.ARENA))
            return;
        // Runs once every 40 ticks.
        if (boss.tickCount % 40 != 0) return; // periodic, not per-tick, work

        // Counts valid, non-excluded players within 100 blocks of the arena anchor.
        List<ServerPlayer> players = level.players().stream()
                .filter(EncounterDamage::valid)
                .filter(p -> !ArenaBindings.excluded(boss, p))
                .filter(p -> p.position().distanceToSqr(boss.arenaAnchor()) < 100.0 * 100.0)
                .toList();
        // Only for exactly one challenger, and not while the boss is dormant, in its finale or has
        // its core open.
        if (players.size() != 1 || boss.dormant() || boss.encounter().phase().finale() || boss.coreIsOpen()) return;
        if (boss.getPersistentData().getBooleanOr("SupportPartySummoned", false)) return;

        ServerPlayer player = players.get(0);
        Vec3 center = boss.arenaAnchor();
        List<TestFighterEntity> present = level.getEntitiesOfClass(TestFighterEntity.class,
                boss.getBoundingBox().inflate(160), a -> a.supports(boss.getUUID()));
        int count = 0;
        // Raw casts let the three registered types share one list; the list index is the role: 0
        // melee, 1 ranged, 2 flying.
        List<EntityType<TestFighterEntity>> types = List.of(
                (EntityType) EntityRegistry.TEST_FIGHTER.get(), (EntityType) EntityRegistry.RANGED_FIGHTER.get(),
                (EntityType) EntityRegistry.FLYING_FIGHTER.get());
        for (int role = 0; role < types.size(); role++) {
            final int slot = role;
            // An ally already serving in this role counts toward the three instead of being
            // spawned again.
            if (present.stream().anyMatch(a -> a.role() == slot)) { count++; continue; }
            TestFighterEntity ally = types.get(role).create(level, EntitySpawnReason.TRIGGERED);
            if (ally == null) continue;
            // Allies spawn 18 blocks toward negative z from the anchor at x offsets −7, 0 and +7;
            // the flying one is 7 blocks higher.
            Vec3 at = center.add((role - 1) * 7, role == 2 ? 7.0 : 0.0, -18.0);
            ally.snapTo(at.x, at.y, at.z, 0, 0);
            ally.bindSupport(boss, player.getUUID());
            if (level.addFreshEntity(ally)) {
                count++;
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + 1.0, at.z, 32, 0.7, 1.0, 0.7, 0.06);
            }
        }
        // The flag is set only when all three exist, so a failed creation or spawn is retried on
        // the next 40-tick check.
        if (count == 3) {
            boss.getPersistentData().putBoolean("SupportPartySummoned", true);
            player.sendSystemMessage(Component.literal("Three oathbound allies answer your challenge."));
        }
    }

    /** Dismisses every ally bound to the boss. */
    public static void clear(ScorchedArchitectEntity boss) {
        // The flag is cleared even when the level is not a server level.
        boss.getPersistentData().remove("SupportPartySummoned");
        if (!(boss.level() instanceof ServerLevel level)) return;
        for (TestFighterEntity ally : level.getEntitiesOfClass(TestFighterEntity.class,
                boss.getBoundingBox().inflate(160), a -> a.supports(boss.getUUID()))) ally.dismiss();
    }

    /**
     * If a guarding melee ally is near the player, the damage is reduced to three quarters.
     * Returns the amount the boss takes.
     */
    public static float guard(ScorchedArchitectEntity boss, ServerPlayer player, float amount) {
        // Searches 9 blocks around the player; one guarding melee ally is enough and several do
        // not stack, so 20 damage becomes 15.
        for (TestFighterEntity ally : boss.level().getEntitiesOfClass(TestFighterEntity.class,
                player.getBoundingBox().inflate(9), a -> a.supports(boss.getUUID()) && a.role() == 0 && a.guarding())) {
            return amount * 0.75f;
        }
        return amount;
    }
}
