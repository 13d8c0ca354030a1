/*
 * Per-level saved data records blocks that the Architect removes and puts them back later. take
 * checks the position, the block type, game rules, nearby combat actors and both the per-owner and
 * global caps. It then stores the original state, as a registry id and property strings under the
 * packed position, and sets the block to air. Every fifth arena game tick, the server tick calls
 * restore, which rebuilds up to 48 due blocks once nothing living is in the way. release makes an
 * owner's entries due at once and restores immediately, and save and load carry the map across
 * restarts.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Durable, owner-checked ledger for temporary arena matter removed by the Accretion. */
public final class TerrainRestoration extends PortSavedData {
    /**
     * owner is the UUID of the removing entity, original is the encoded block state, and due is
     * the game time from which restore may put the block back.
     */
    private record Entry(UUID owner, CompoundTag original, long due) {}

    /**
     * Keyed by BlockPos.asLong. Insertion order makes restore visit the oldest removals first.
     */
    private final LinkedHashMap<Long, Entry> pending = new LinkedHashMap<>();

    public static TerrainRestoration get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(PortSavedData.type("architect_accretion_terrain", TerrainRestoration::new, TerrainRestoration::load));
    }

    public static TerrainRestoration load(CompoundTag tag) {
        TerrainRestoration restoration = new TerrainRestoration();
        ListTag list = tag.getListOrEmpty("Entries");
        // At most 2048 entries are read, which matches the cap that take enforces. Entries without
        // a readable Owner are dropped, and a missing Pos or Due reads as 0.
        for (int i = 0; i < Math.min(2048, list.size()); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            if (entry.read("Owner", UUIDUtil.CODEC).isPresent()) restoration.pending.put(entry.getLongOr("Pos", 0L),
                    new Entry(entry.read("Owner", UUIDUtil.CODEC).orElseThrow(), entry.getCompoundOrEmpty("State").copy(), entry.getLongOr("Due", 0L)));
        }
        return restoration;
    }

    @Override public CompoundTag save(CompoundTag tag) {
        ListTag list = new ListTag();
        pending.forEach((position, entry) -> { CompoundTag out = new CompoundTag(); out.putLong("Pos", position); out.store("Owner", UUIDUtil.CODEC, entry.owner()); out.put("State", entry.original()); out.putLong("Due", entry.due()); list.add(out); });
        tag.put("Entries", list); return tag;
    }

    /**
     * Writes the value's serialized name under the property's name. The type parameter ties the
     * value type to the property, so getName accepts the value.
     */
    private static <T extends Comparable<T>> void property(CompoundTag target, Property<T> property, BlockState state) {
        target.putString(property.getName(), property.getName(state.getValue(property)));
    }

    private static CompoundTag encode(BlockState state) {
        // requireNonNull fails for a block that has no registry key.
        CompoundTag tag = new CompoundTag(); tag.putString("Block", Objects.requireNonNull(BuiltInRegistries.BLOCK.getKey(state.getBlock())).toString());
        CompoundTag properties = new CompoundTag(); for (Property<?> property : state.getProperties()) property(properties, property, state); tag.put("Props", properties); return tag;
    }

    private static <T extends Comparable<T>> BlockState apply(BlockState state, Property<T> property, String value) {
        Optional<T> parsed = property.getValue(value); return parsed.isPresent() ? state.setValue(property, parsed.get()) : state;
    }

    /**
     * Rebuilds the state from the default state of the recorded block and applies only properties
     * the block has; a value that does not parse keeps the default. A lookup that yields null or
     * air throws, and restore catches and logs that exception.
     */
    private static BlockState decode(CompoundTag tag) {
        var block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(tag.getStringOr("Block", "")));
        if (block == null || block == Blocks.AIR) throw new IllegalArgumentException("Missing recorded block");
        BlockState state = block.defaultBlockState(); CompoundTag properties = tag.getCompoundOrEmpty("Props");
        for (Property<?> property : state.getProperties()) if (properties.contains(property.getName())) state = apply(state, property, properties.getStringOr(property.getName(), ""));
        return state;
    }

    /**
     * Eleven block types may be taken, and take returns null for anything else.
     */
    private static boolean allowed(BlockState state) {
        return state.is(Blocks.BASALT) || state.is(Blocks.POLISHED_BASALT) || state.is(Blocks.BLACKSTONE) || state.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                || state.is(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS) || state.is(Blocks.DEEPSLATE_TILES) || state.is(Blocks.CRACKED_DEEPSLATE_TILES)
                || state.is(Blocks.DEEPSLATE_BRICKS) || state.is(Blocks.POLISHED_BLACKSTONE) || state.is(WorldContent.CUT_BLACK_SANDSTONE.get())
                || state.is(WorldContent.CHISELED_BLACK_SANDSTONE.get());
    }

    /** Takes one bounded, player-clear piece of ordinary arena material after all game rules approve the interaction. */
    public static BlockState take(ScorchedArchitectEntity boss, BlockPos position) {
        if (!(boss.level() instanceof ServerLevel level) || !level.dimension().equals(WorldContent.ARENA)
                || !level.hasChunkAt(position) || !EventHooks.canEntityGrief(level, boss)) return null;
        // Measures the distance of the block centre from the vertical axis through x 0, z 0. For
        // example, (40, 180, 45) gives hypot(40.5, 45.5) ≈ 60.9, which is inside the 62 limit; y
        // must also lie between 173 and 202 inclusive.
        double horizontal = Math.hypot(position.getX() + .5, position.getZ() + .5);
        if (horizontal > 62.0 || position.getY() < 173 || position.getY() > 202) return null;
        BlockState state = level.getBlockState(position); if (!allowed(state) || state.hasBlockEntity() || !state.getFluidState().isEmpty() || !state.canEntityDestroy(level, position, boss) || !EventHooks.onEntityDestroyBlock(boss, position, state)) return null;
        // Rejects a block that lies within 1.2 blocks horizontally or 2 blocks vertically of any
        // combat actor's box.
        for (var actor : boss.combat().actors()) if (actor.getBoundingBox().inflate(1.2, 2.0, 1.2).intersects(new AABB(position))) return null;
        if (EncounterScenery.reserved(level, position)) return null;
        TerrainRestoration data = get(level); long key = position.asLong();
        // Refuses a position that is already pending, any take once 2048 entries exist, and a boss
        // that already owns 640 entries. The per-owner count scans the whole map.
        if (data.pending.containsKey(key) || data.pending.size() >= 2048 || data.pending.values().stream().filter(e -> e.owner().equals(boss.getUUID())).count() >= 640L) return null;
        // The entry is stored and marked dirty before the block is cleared. If setBlock then
        // fails, the entry is removed again, so a failed clear leaves no record.
        data.pending.put(key, new Entry(boss.getUUID(), encode(state), level.getGameTime() + 180L)); data.setDirty();
        if (!level.setBlock(position, Blocks.AIR.defaultBlockState(), 3)) { data.pending.remove(key); data.setDirty(); return null; }
        // Returns the removed state, while every rejection returns null.
        return state;
    }

    public static void release(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel level)) return; TerrainRestoration data = get(level);
        // Sets this owner's due times to the current game time and leaves other owners untouched,
        // then runs one restore pass right away.
        data.pending.replaceAll((position, entry) -> entry.owner().equals(boss.getUUID()) ? new Entry(entry.owner(), entry.original(), level.getGameTime()) : entry); data.setDirty(); data.restore(level);
    }

    private void restore(ServerLevel level) {
        // At most 48 entries leave the map per call. Skipped entries cost no budget, so one call
        // may walk the whole map.
        int budget = 48; var iterator = pending.entrySet().iterator();
        while (iterator.hasNext() && budget > 0) {
            var entry = iterator.next(); BlockPos position = BlockPos.of(entry.getKey());
            // An entry waits while it is not due, while its chunk is unloaded, or while a living
            // entity overlaps the cell grown by 0.02.
            if (entry.getValue().due() > level.getGameTime() || !level.hasChunkAt(position) || !level.getEntitiesOfClass(LivingEntity.class, new AABB(position).inflate(0.02), LivingEntity::isAlive).isEmpty()) continue;
            // A cell that is no longer air was filled by something else, so the entry is dropped
            // instead of overwriting that block.
            if (!level.getBlockState(position).isAir()) { iterator.remove(); budget--; setDirty(); continue; }
            try {
                BlockState state = decode(entry.getValue().original());
                // A failed setBlock or a decode error keeps the entry for the next pass.
                if (!level.setBlock(position, state, 3)) continue;
            } catch (RuntimeException exception) { ScorchedArchitectMod.LOGGER.error("Cannot restore recorded Architect block at {}", position, exception); continue; }
            iterator.remove(); budget--; setDirty();
        }
    }

    @SubscribeEvent
    public static void tickPre(ServerTickEvent.Pre event) { tick(event); }

    @SubscribeEvent
    public static void tickPost(ServerTickEvent.Post event) { tick(event); }

    public static void tick(ServerTickEvent event) {
        // Only Post runs, and restore then happens every fifth tick, when the arena game time is a
        // multiple of 5.
        if ((event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        var server = ServerLifecycleHooks.getCurrentServer();
        // getCurrentServer returns null when no server is running.
        if (server == null) return;
        ServerLevel arena = server.getLevel(WorldContent.ARENA);
        if (arena == null || arena.getGameTime() % 5L != 0L) return;
        get(arena).restore(arena);
    }
}
