// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ExplosionEvent, written from the mod's callers.
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** Events about an explosion. */
public abstract class ExplosionEvent extends Event {
    private final Level level;

    protected ExplosionEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Posted once the blocks and entities an explosion hits are known; both lists may be changed. */
    public static class Detonate extends ExplosionEvent {
        private final List<BlockPos> affectedBlocks;
        private final List<Entity> affectedEntities;

        public Detonate(Level level, List<Entity> entities, List<BlockPos> blocks) {
            super(level);
            this.affectedEntities = entities;
            this.affectedBlocks = blocks;
        }

        public List<BlockPos> getAffectedBlocks() {
            return affectedBlocks;
        }

        public List<Entity> getAffectedEntities() {
            return affectedEntities;
        }
    }
}
