/*
 * Keeps the Arena's summit-fight state (dormant, fighting or liberated) in the level's saved data,
 * together with the fight start time, a revision counter and the tick at which the sky began
 * clearing. Each mutator checks for the Arena dimension, returns early if nothing changes, bumps
 * revision, marks the data dirty and syncs every Arena player. Clients receive the state through
 * AftermathPacket on login, dimension change, respawn, every 80 ticks, and on the exact tick the
 * 400-tick clearing finishes. dawnAt is -1 while no clearing has begun.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.ArenaSkyClock;
import com.dorrolia.scorchedarchitect.network.AftermathPacket;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Arena-persisted state of the summit fight and its sky, synced to players
 * in the Arena. Only the Arena dimension can mutate it.
 */
public final class ArenaAftermath extends PortSavedData {
    /** 0 dormant, 1 fighting, 2 liberated. */
    private int state;
    /**
     * Arena game time when the fight last began.
     */
    private long openedAt;
    /**
     * Increases on every state or dawn change and is sent to clients.
     */
    private long revision;
    private long dawnAt = -1L;

    public static ArenaAftermath load(CompoundTag tag) {
        ArenaAftermath data = new ArenaAftermath();
        data.state = tag.contains("State") ? Math.max(0, Math.min(2, tag.getIntOr("State", 0)))
                : tag.getBooleanOr("Liberated", false) ? 2 : 0;
        // Without a stored value, load uses -1 (no clearing begun), not 0.
        data.dawnAt = tag.contains("DawnAt") ? tag.getLongOr("DawnAt", 0) : -1L;
        // Saves without the GradualDawn flag have their dawn moved 400 ticks earlier.
        if (data.state == 2 && data.dawnAt >= 0L && !tag.getBooleanOr("GradualDawn", false)) {
            // Example: a liberated save with DawnAt 1000 and no flag loads with 600, so 400 more
            // ticks appear to have passed since the clearing began. save always writes the flag,
            // so the shift is applied at most once.
            data.dawnAt -= 400L;
        }
        data.openedAt = tag.getLongOr("OpenedAt", 0);
        data.revision = tag.getLongOr("Revision", 0);
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag) {
        tag.putBoolean("GradualDawn", true);
        tag.putLong("DawnAt", dawnAt);
        tag.putInt("State", state);
        tag.putLong("OpenedAt", openedAt);
        tag.putLong("Revision", revision);
        // Liberated is written alongside State, so load can still derive the state when only this
        // flag is present.
        tag.putBoolean("Liberated", state == 2);
        return tag;
    }

    /**
     * Fetches the Arena's instance from the level's data storage under this name, creating one
     * through the no-argument constructor if none exists.
     */
    private static ArenaAftermath get(ServerLevel arena) {
        return arena.getDataStorage().computeIfAbsent(PortSavedData.type(
                "scorchedarchitect_aftermath", ArenaAftermath::new, ArenaAftermath::load));
    }

    /**
     * Does nothing if already fighting. Otherwise it clears any dawn and stamps openedAt with the
     * current time.
     */
    public static void awaken(ServerLevel arena) { if (!arena.dimension().equals(WorldContent.ARENA)) return; ArenaAftermath d = get(arena); if (d.state == 1) return; d.state = 1; d.dawnAt = -1L; d.openedAt = arena.getGameTime(); d.revision++; d.setDirty(); for (ServerPlayer p : arena.players()) sync(p); }
    public static void restore(ServerLevel arena) { awaken(arena); }
    /**
     * Keeps a dawn already set by beginClearing. Only when none exists does liberation start the
     * clearing now.
     */
    public static void markLiberated(ServerLevel arena) { if (!arena.dimension().equals(WorldContent.ARENA)) return; ArenaAftermath d = get(arena); if (d.state == 2) return; d.state = 2; if (d.dawnAt < 0L) d.dawnAt = arena.getGameTime(); d.revision++; d.setDirty(); for (ServerPlayer p : arena.players()) sync(p); }

    /**
     * Starts the gradual return of the summit sky to noon, unless it has
     * already begun.
     */
    public static void beginClearing(ServerLevel arena) {
        if (!arena.dimension().equals(WorldContent.ARENA)) return;
        ArenaAftermath d = get(arena);
        // Once set, dawnAt stays until awaken or dormant resets it to -1.
        if (d.dawnAt >= 0L) return;
        d.dawnAt = arena.getGameTime();
        d.revision++;
        d.setDirty();
        for (ServerPlayer p : arena.players()) sync(p);
    }

    public static long skyTime(ServerLevel arena) {
        ArenaAftermath d = get(arena);
        // Unlike the mutators this does not check the dimension. A liberated Arena with no dawn
        // gets one lazily here.
        if (d.state == 2 && d.dawnAt < 0L) { d.dawnAt = arena.getGameTime(); d.setDirty(); }
        return ArenaSkyClock.time(d.state, arena.getGameTime(), d.dawnAt);
    }

    public static void dormant(ServerLevel arena) { if (!arena.dimension().equals(WorldContent.ARENA)) return; ArenaAftermath d = get(arena); if (d.state == 0) return; d.state = 0; d.dawnAt = -1L; d.revision++; d.setDirty(); for (ServerPlayer p : arena.players()) sync(p); }
    /**
     * Example: with dawnAt 5000, this is false at game time 5399 and true at 5400. A liberated
     * Arena with no dawn counts as visible at once.
     */
    public static boolean postBossSkyVisible(ServerLevel arena) { if (!liberated(arena)) return false; ArenaAftermath sky = get(arena); return sky.dawnAt < 0L || arena.getGameTime() - sky.dawnAt >= 400L; }

    public static boolean liberated(ServerLevel arena) {
        return arena.dimension().equals(WorldContent.ARENA) && get(arena).state == 2;
    }

    public static boolean fighting(ServerLevel arena) { return arena.dimension().equals(WorldContent.ARENA) && get(arena).state == 1; }

    /**
     * Reports NOON when liberated, or when fighting with a clearing already begun.
     */
    public static String clockStatus(ServerLevel arena) { if (!arena.dimension().equals(WorldContent.ARENA)) return "Not in the Sovereign Summit; this dimension is unchanged."; ArenaAftermath d = get(arena); return "Summit sky: " + (d.state == 2 || d.state == 1 && d.dawnAt >= 0L ? "NOON / locked" : "MIDNIGHT / locked") + " | time " + skyTime(arena) + " | state " + d.state + " | revision " + d.revision; }

    /** Sends the Arena state and sky to a player who is in the Arena. */
    public static void sync(ServerPlayer player) {
        ServerLevel level = player.level();
        if (!level.dimension().equals(WorldContent.ARENA)) return;
        ArenaAftermath d = get(level);
        // Called before the packet is built, so any dawn that skyTime fills in lazily is the one
        // sent in d.dawnAt.
        long sky = skyTime(level);
        ArchitectNetwork.send(player, new AftermathPacket(level.dimension().identifier(),
                d.state, d.openedAt, level.getGameTime(), d.revision, VictoryLedger.visibleCount(level),
                sky, d.dawnAt, BrazierPreview.active(level),
                BrazierPreview.active(level) ? BrazierPreview.animationAt(level) : VictoryLedger.brazierAt(level)));
    }

    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent public static void change(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent e) { if (e.getEntity() instanceof ServerPlayer p) sync(p); }
    /**
     * Both tick phases route to tick(), which filters out the start phase so the work runs once
     * per tick.
     */
    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre e) { tick(e); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post e) { tick(e); }

    /* Runs at the end of each server tick. */
    public static void tick(ServerTickEvent e) {
        if ((e instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel arena = server.getLevel(WorldContent.ARENA);
        if (arena == null || WorldDevouring.devoured(arena)) return;
        // Reward checks and the brazier preview run once every 20 ticks, not every tick.
        if (arena.getGameTime() % 20L == 0L) {
            VictoryLedger.crownReward(arena);
            BrazierPreview.tick(arena);
        }
        ArenaAftermath sky = get(arena);
        // True only on the single tick exactly 400 after the dawn began, which forces one extra
        // sync when the clearing completes.
        boolean cleared = sky.state == 2 && sky.dawnAt >= 0L && arena.getGameTime() - sky.dawnAt == 400L;
        if (cleared || arena.getGameTime() % 80L == 0L) {
            for (ServerPlayer p : arena.players()) sync(p);
        }
    }
}
