/*
 * Makes dropped item entities glow in the arena while a boss encounter is active, and turns the
 * glow off afterwards. A persistent flag marks items whose glow this code switched on, so only
 * those lose it later. Items are updated when they join a server level and every 20 game ticks in
 * the arena.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "scorchedarchitect")
public final class ArenaItemGlow {

    // Active while an awake boss that is not removed and not in its finale phase is in the arena.
    public static boolean encounterActive(ServerLevel level) {
        if (!level.dimension().equals(WorldContent.ARENA)) return false;
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ScorchedArchitectEntity boss && !boss.isRemoved()
                    && !boss.dormant() && !boss.encounter().phase().finale()) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void join(EntityJoinLevelEvent e) {
        if (e.getLevel().isClientSide() || !(e.getEntity() instanceof ItemEntity item)) return;
        item.getPersistentData();
        update(item, e.getLevel() instanceof ServerLevel level && encounterActive(level));
    }

    private static void update(ItemEntity item, boolean active) {
        var data = item.getPersistentData();
        if (active) {
            // The flag is set only if the item was not already glowing, so items that glowed for
            // another reason keep glowing when the encounter ends.
            if (!item.hasGlowingTag()) data.putBoolean("ArchitectArenaGlow", true);
            item.setGlowingTag(true);
        } else if (data.getBooleanOr("ArchitectArenaGlow", false)) {
            item.setGlowingTag(false);
            data.remove("ArchitectArenaGlow");
        }
    }

    @SubscribeEvent public static void tickPre(LevelTickEvent.Pre e) { tick(e); }
    @SubscribeEvent public static void tickPost(LevelTickEvent.Post e) { tick(e); }

    public static void tick(LevelTickEvent e) {
        // Runs only for the Post event on a server arena level at game times divisible by 20, for
        // example 40 but not 41.
        if ((e instanceof LevelTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END
                || !(e.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20L != 0L
                || !level.dimension().equals(WorldContent.ARENA)) return;
        // Computed once per pass so all items in it get the same answer.
        boolean active = encounterActive(level);
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item) update(item, active);
        }
    }
}
