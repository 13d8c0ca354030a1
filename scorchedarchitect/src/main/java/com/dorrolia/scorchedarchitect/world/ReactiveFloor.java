/*
 * Turns arena floor blocks into magma where the boss heats them and later puts back the original
 * block. Each scar maps a packed block position to its owner's UUID, the index of the replaced
 * block in ORIGINAL and the game time it expires. The map is world saved data, so pending
 * restorations survive reloads. heat adds or extends scars, clear expires one boss's scars, and
 * the server tick restores expired scars in batches every five game ticks.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ReactiveFloor extends PortSavedData {
    /**
     * Only these blocks can be scarred. A saved scar stores its index here, so reordering this
     * array changes what existing scars restore to.
     */
    private static final Block[] ORIGINAL = {Blocks.DEEPSLATE_TILES, Blocks.CRACKED_DEEPSLATE_TILES, Blocks.POLISHED_BLACKSTONE, Blocks.DEEPSLATE_BRICKS, Blocks.BLACKSTONE};

    private record Scar(UUID owner, int original, long until) {}

    /**
     * Keeps insertion order, so restore visits older scars first; putting an existing key again
     * keeps its place.
     */
    private final Map<Long, Scar> scars = new LinkedHashMap<>();

    public static ReactiveFloor get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(PortSavedData.type(
                "architect_floor_reactions", ReactiveFloor::new, ReactiveFloor::load));
    }

    public static ReactiveFloor load(CompoundTag tag) {
        ReactiveFloor floor = new ReactiveFloor();
        ListTag list = tag.getListOrEmpty("Scars");
        // Reads at most 1024 entries, the same cap heat uses. Entries with no Owner or an
        // out-of-range material index are dropped.
        for (int i = 0; i < Math.min(1024, list.size()); i++) {
            CompoundTag entry = list.getCompoundOrEmpty(i);
            int material = entry.getIntOr("Original", 0);
            if (entry.read("Owner", UUIDUtil.CODEC).isPresent() && material >= 0 && material < ORIGINAL.length) {
                floor.scars.put(entry.getLongOr("Pos", 0L), new Scar(entry.read("Owner", UUIDUtil.CODEC).orElseThrow(),
                        material, entry.getLongOr("Until", 0L)));
            }
        }
        return floor;
    }

    @Override
    public CompoundTag save(CompoundTag target) {
        ListTag list = new ListTag();
        scars.forEach((pos, scar) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("Pos", pos);
            entry.store("Owner", UUIDUtil.CODEC, scar.owner);
            entry.putInt("Original", scar.original);
            entry.putLong("Until", scar.until);
            list.add(entry);
        });
        target.put("Scars", list);
        return target;
    }

    public static void heat(ScorchedArchitectEntity boss, double x, double z, int duration) {
        if (!(boss.level() instanceof ServerLevel level) || !level.dimension().equals(WorldContent.ARENA)) {
            return;
        }
        if (!EventHooks.canEntityGrief(level, boss)) {
            return;
        }
        // Scars exist only on the y = 176 layer, at the floored x and z.
        BlockPos pos = new BlockPos((int) Math.floor(x), 176, (int) Math.floor(z));
        // The block centre must lie within 43 blocks of x = z = 0. For x = 30.2, z = 30.7 the
        // centre (30.5, 30.5) is about 43.1 away, so it is rejected. Positions in unloaded chunks
        // and blocks with block entities are skipped too.
        if (Math.hypot(pos.getX() + 0.5, pos.getZ() + 0.5) > 43 || !level.hasChunkAt(pos) || level.getBlockState(pos).hasBlockEntity()) {
            return;
        }
        if (EncounterScenery.reserved(level, pos)) {
            return;
        }
        ReactiveFloor floor = get(level);
        long key = pos.asLong();
        Scar old = floor.scars.get(key);
        // Duration is clamped to 1..200 ticks: 500 becomes 200, and 0 or a negative value becomes
        // 1.
        long until = level.getGameTime() + Math.max(1, Math.min(200, duration));
        if (old != null) {
            // A scar owned by another boss is left untouched. The owner's own scar only gets the
            // new expiry and keeps its recorded original block.
            if (old.owner.equals(boss.getUUID())) {
                floor.scars.put(key, new Scar(old.owner, old.original, until));
                floor.setDirty();
            }
            return;
        }
        // Limits are 1024 scars in total and 384 per boss; counting one boss's scars scans every
        // entry.
        if (floor.scars.size() >= 1024 || floor.scars.values().stream().filter(scar -> scar.owner.equals(boss.getUUID())).count() >= 384) {
            return;
        }
        int id = -1;
        for (int i = 0; i < ORIGINAL.length; i++) {
            if (level.getBlockState(pos).is(ORIGINAL[i])) {
                id = i;
                break;
            }
        }
        // Blocks that are not in ORIGINAL stay as they are, and no scar is recorded for them.
        if (id < 0) {
            return;
        }
        floor.scars.put(key, new Scar(boss.getUUID(), id, until));
        floor.setDirty();
        level.setBlock(pos, Blocks.MAGMA_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
    }

    public static void clear(ScorchedArchitectEntity boss) {
        if (!(boss.level() instanceof ServerLevel level) || !level.dimension().equals(WorldContent.ARENA)) {
            return;
        }
        ReactiveFloor floor = get(level);
        floor.scars.replaceAll((pos, scar) -> scar.owner.equals(boss.getUUID())
                ? new Scar(scar.owner, scar.original, level.getGameTime()) : scar);
        floor.setDirty();
        floor.restore(level);
    }

    private void restore(ServerLevel level) {
        // Restores at most this many expired scars per call.
        int budget = 64;
        Iterator<Map.Entry<Long, Scar>> it = scars.entrySet().iterator();
        while (it.hasNext() && budget > 0) {
            Map.Entry<Long, Scar> entry = it.next();
            Scar scar = entry.getValue();
            BlockPos pos = BlockPos.of(entry.getKey());
            // Scars that have not expired, and scars in unloaded chunks, do not use up the budget
            // and stay in the map for later passes.
            if (scar.until > level.getGameTime() || !level.hasChunkAt(pos)) {
                continue;
            }
            // If the magma has already been replaced by something else, the original block is not
            // put back, but the scar is still removed.
            if (level.getBlockState(pos).is(Blocks.MAGMA_BLOCK)) {
                level.setBlock(pos, ORIGINAL[scar.original].defaultBlockState(), Block.UPDATE_ALL);
            }
            it.remove();
            setDirty();
            budget--;
        }
    }

    @SubscribeEvent
    public static void tickPre(ServerTickEvent.Pre event) {
        tick(event);
    }

    @SubscribeEvent
    public static void tickPost(ServerTickEvent.Post event) {
        tick(event);
    }

    public static void tick(ServerTickEvent event) {
        // Only the post-tick event gets past this check. Together with game time % 5, restore runs
        // at most once every five ticks.
        if ((event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        ServerLevel level = server.getLevel(WorldContent.ARENA);
        if (level != null && level.getGameTime() % 5 == 0) {
            get(level).restore(level);
        }
    }
}
