/*
 * Redirects the boss's death drops into a remnant entity spawned where the boss fell. In the final
 * encounter, and outside brazier preview, vinyl package drops are first swapped for the final set
 * of music discs. Drops the remnant cannot store stay in the event's list and fall normally; if
 * the remnant cannot be created or spawned, the drops are left as they are.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.ScorePlaylist;
import com.dorrolia.scorchedarchitect.core.VictoryRing;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.MusicDiscs;

import java.util.Collection;
import java.util.Iterator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public final class RemnantLoot {
    private RemnantLoot() {}

    /**
     * Lowest priority lets other listeners add or change drops before they are moved into the
     * remnant.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void drops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof ScorchedArchitectEntity boss)
                || !boss.finalizingDefeat() || !(boss.level() instanceof ServerLevel level)) return;
        if (!BrazierPreview.active(level)) {
            replaceFinalCollection(level, event.getDrops(), VictoryRing.lit(VictoryLedger.count(level)));
        }
        final ArchitectRemnantEntity remnant = (ArchitectRemnantEntity) ((EntityType<?>) EntityRegistry.REMNANT.get())
                .create(level, EntitySpawnReason.TRIGGERED);
        if (remnant == null) return;
        // Keeps the boss's horizontal position but uses the arena anchor's height.
        remnant.setPos(boss.getX(), boss.arenaAnchor().y, boss.getZ());
        remnant.setYRot(boss.getYRot());
        remnant.initializeFrom(boss);
        if (!level.addFreshEntity(remnant)) return;
        // Runs only after the remnant is in the world, so a failed spawn leaves the boss's scenery
        // with the boss.
        boss.sceneryTransferred();
        final Iterator<ItemEntity> drops = event.getDrops().iterator();
        while (drops.hasNext()) {
            final ItemEntity drop = drops.next();
            // store returns what did not fit: an empty remainder drops the entity from the list,
            // and a partial one shrinks the drop to that remainder.
            final ItemStack remainder = remnant.store(drop.getItem());
            if (remainder.isEmpty()) drops.remove();
            else drop.setItem(remainder);
        }
    }

    /**
     * Returns false with no change unless the lit-brazier count marks the final encounter and at
     * least one vinyl package is among the drops.
     */
    public static boolean replaceFinalCollection(ServerLevel level,
                                                 Collection<ItemEntity> drops,
                                                 int litBraziers) {
        if (!ScorePlaylist.finalEncounter(litBraziers)) return false;
        ItemEntity packageDrop = null;
        final Iterator<ItemEntity> iterator = drops.iterator();
        while (iterator.hasNext()) {
            final ItemEntity drop = iterator.next();
            if (drop.getItem().is(ItemRegistry.VINYL_PACKAGE.get())) {
                // Every package drop is removed, but only the first one's position is kept; two
                // packages still produce a single set of discs.
                if (packageDrop == null) packageDrop = drop;
                iterator.remove();
            }
        }
        if (packageDrop == null) return false;

        for (final Item disc : MusicDiscs.finalItems()) {
            final ItemEntity discDrop = new ItemEntity(level,
                    packageDrop.getX(), packageDrop.getY(), packageDrop.getZ(),
                    new ItemStack(disc));
            // Disc drops never despawn, unlike the packages they replace.
            discDrop.setUnlimitedLifetime();
            drops.add(discDrop);
        }
        return true;
    }
}
