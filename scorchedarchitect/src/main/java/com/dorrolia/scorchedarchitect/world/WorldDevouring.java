/*
 * Runs a timed, server-side rite that permanently marks the wielder's current dimension as
 * devoured in a per-world journal. begin registers one Rite per server and broadcasts a start
 * packet. The END-phase tick then pins the wielder and commits once the rite reaches DURATION,
 * unless the wielder stops using the World Eater or becomes ineligible. commit writes the journal
 * through DevouredWorldStore and refreshes item histories. It then either disconnects everyone and
 * halts the server, or moves respawn points and evacuates players to a surviving dimension. Event
 * handlers block travel into devoured dimensions, guard players on login, respawn and dimension
 * change, and open or drop the per-server state around server start and stop.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.core.DevouredWorldStore;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.PortItemData;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.DevouringPacket;
import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.io.IOException;
import java.nio.file.Files;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Server side of the World Eater rite. A completed rite is recorded in the
 * world journal, and every player is evacuated from the devoured dimension.
 */
public final class WorldDevouring {
    /**
     * Rite length in ticks, compared against the rite's age; at 20 ticks per second this is the 20
     * seconds announced to witnesses.
     */
    public static final int DURATION = 400;
    /**
     * One journal per running server, keyed by identity; filled lazily by store() or at server
     * start, and removed when the server stops.
     */
    private static final Map<MinecraftServer, DevouredWorldStore> STORES = new IdentityHashMap<>();
    /**
     * At most one active rite per server; an entry here makes begin refuse any new rite until stop
     * removes it.
     */
    private static final Map<MinecraftServer, Rite> RITES = new IdentityHashMap<>();

    /**
     * start is overworld game time, so age is measured on the overworld clock whichever dimension
     * the rite runs in; origin and yaw are the pose the wielder is pinned to each tick.
     */
    private record Rite(UUID token, UUID actor, ServerLevel level, Vec3 origin, float yaw,
                        long start, boolean grounded) {}

    private WorldDevouring() {}

    /**
     * Requires command permission level 2 or being the singleplayer owner; tick re-checks this, so
     * losing it mid-rite cancels the rite.
     */
    public static boolean permitted(ServerPlayer p) {
        return p.permissions().hasPermission(new Permission.HasCommandLevel(PermissionLevel.byId(2)))
                || p.level().getServer().isSingleplayerOwner(new NameAndId(p.getGameProfile()));
    }

    /**
     * False whenever no journal is loaded for the server; otherwise matches the dimension's
     * identifier string against the journal.
     */
    public static boolean devoured(ServerLevel level) {
        DevouredWorldStore d = STORES.get(level.getServer());
        return d != null && d.contains(level.dimension().identifier().toString());
    }

    public static boolean channeling(ServerPlayer player) {
        Rite r = RITES.get(player.level().getServer());
        return r != null && r.actor.equals(player.getUUID());
    }

    /**
     * Copies the journal's dimensions into a sorted list so the stored order is deterministic,
     * e.g. {"b","a"} becomes ["a","b"]; with no journal the list is empty and any recorded history
     * is cleared. The stack is only rewritten when the list differs.
     */
    public static void updateHistory(ItemStack stack, MinecraftServer server) {
        DevouredWorldStore store = STORES.get(server);
        ListTag log = new ListTag();
        if (store != null) {
            for (String dimension : new TreeSet<>(store.dimensions())) {
                log.add(StringTag.valueOf(dimension));
            }
        }
        CompoundTag tag = PortItemData.read(stack);
        if (!tag.getListOrEmpty("DevouredDimensions").equals(log)) {
            tag.put("DevouredDimensions", log);
            PortItemData.write(stack, tag);
        }
    }

    /**
     * Returns true only if a rite actually started; the journal is opened before the rite is
     * registered, so an I/O failure leaves no rite behind.
     */
    public static boolean begin(ServerPlayer p) {
        if (!permitted(p)) {
            p.sendOverlayMessage(Component.literal("Only the world owner or a server operator may wield World Eater."));
            return false;
        }
        // Refuses while any rite is active on this server, so two players cannot channel at once,
        // and in dimensions already devoured.
        if (RITES.containsKey(p.level().getServer()) || p.isPassenger() || !p.isAlive()
                || devoured(p.level())) return false;
        if (PlayerControlService.isLocked(p)) return false;
        try {
            store(p.level().getServer());
        } catch (IOException ex) {
            error(p.level().getServer(), ex);
            p.sendSystemMessage(Component.literal("World Eater cannot open the world journal. Nothing was changed."));
            return false;
        }
        // A random token lets clients tell this rite's packets apart from earlier ones.
        Rite r = new Rite(UUID.randomUUID(), p.getUUID(), p.level(), p.position(),
                p.getYRot(), p.level().getServer().overworld().getGameTime(),
                p.onGround());
        RITES.put(p.level().getServer(), r);
        r.level.playSound(null, p.blockPosition(), SoundEvents.PORTAL_TRIGGER,
                SoundSource.PLAYERS, 0.7F, 0.65F);
        // Only players in the rite's own dimension are warned and sent the start packet (stop =
        // false).
        for (ServerPlayer witness : r.level.players()) {
            witness.sendSystemMessage(Component.literal("WORLD EATER — This dimension will be permanently devoured in 20 seconds. Release use to cancel."));
            send(r, witness, false);
        }
        return true;
    }

    /**
     * The journal is cached only after its constructor succeeds, so a failed open is retried on
     * the next call instead of leaving a broken entry.
     */
    private static DevouredWorldStore store(MinecraftServer server) throws IOException {
        DevouredWorldStore found = STORES.get(server);
        if (found != null) return found;
        DevouredWorldStore d = new DevouredWorldStore(server.getWorldPath(LevelResource.ROOT));
        STORES.put(server, d);
        return d;
    }

    public static void cancel(ServerPlayer p) {
        Rite r = RITES.get(p.level().getServer());
        // Only the wielder can cancel; a call from anyone else is ignored.
        if (r != null && r.actor.equals(p.getUUID())) stop(p.level().getServer(), r);
    }

    /**
     * Removes the rite before notifying, then sends stop = true to players currently in the rite's
     * dimension.
     */
    private static void stop(MinecraftServer server, Rite r) {
        RITES.remove(server);
        for (ServerPlayer p : r.level.players()) send(r, p, true);
    }

    private static void send(Rite r, ServerPlayer p, boolean stop) {
        // Sends both the start time and the current overworld time, so a receiver can work out how
        // far the rite has progressed.
        ArchitectNetwork.send(p, new DevouringPacket(r.token, r.actor,
                r.level.dimension().identifier(), r.origin, r.yaw, r.start,
                r.level.getServer().overworld().getGameTime(), r.grounded, stop));
    }

    @SubscribeEvent
    public static void tickPre(ServerTickEvent.Pre e) { tick(e); }

    @SubscribeEvent
    public static void tickPost(ServerTickEvent.Post e) { tick(e); }

    /**
     * Both tick phases arrive here; Pre maps to START and returns, so the rite advances once per
     * server tick, at the end.
     */
    public static void tick(ServerTickEvent e) {
        if ((e instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END)
                != TickPhase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Rite r = RITES.get(server);
        if (r == null) return;
        ServerPlayer p = server.getPlayerList().getPlayer(r.actor);
        // Any of these conditions cancels the rite: the wielder left, died, mounted something,
        // changed dimension, lost permission, or stopped using the World Eater.
        if (p == null || !p.isAlive() || p.isPassenger() || p.level() != r.level
                || !permitted(p) || !p.isUsingItem()
                || !p.getUseItem().is(ItemRegistry.WORLD_EATER.get())) {
            stop(server, r);
            return;
        }
        // Example: start 1000 and overworld time 1400 give age 400, which equals DURATION and
        // commits on this tick.
        long age = server.overworld().getGameTime() - r.start;
        // Freezes the wielder in place and facing the recorded yaw; falling damage cannot build up
        // while pinned.
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0.0;
        p.setYRot(r.yaw); p.setYHeadRot(r.yaw); p.yBodyRot = r.yaw;
        p.setXRot(0.0F);
        // Teleports back only once the wielder has drifted more than about 0.07 blocks (the square
        // root of 0.005), avoiding a teleport every tick.
        if (p.position().distanceToSqr(r.origin) > 0.005D) {
            p.teleportTo(r.origin.x, r.origin.y, r.origin.z);
        }
        // Re-sends the state every 40 ticks (2 seconds) to everyone in the dimension, which also
        // reaches players who arrived after the rite began.
        if (age % 40 == 0) for (ServerPlayer witness : r.level.players()) send(r, witness, false);
        // Charge cues at 6 and 12 seconds with rising pitch, then a deactivation sound at 325
        // ticks, shortly before the commit.
        if (age == 120 || age == 240) {
            r.level.playSound(null, p.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE,
                    SoundSource.PLAYERS, 1.4F, age == 120 ? 0.55F : 0.8F);
        }
        if (age == 325) r.level.playSound(null, p.blockPosition(), SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1.4F, 0.55F);
        // Uses >= so the commit still happens if the exact tick is skipped.
        if (age >= DURATION) commit(p, r);
    }

    /**
     * The journal write comes first; if it throws, the rite is stopped and no player, item or
     * level is touched.
     */
    private static void commit(ServerPlayer actor, Rite r) {
        MinecraftServer server = actor.level().getServer();
        DevouredWorldStore d;
        try {
            d = store(server);
            // Passes the sorted identifiers of every registered dimension along with the devoured
            // one.
            Set<String> registered = new TreeSet<>();
            for (ResourceKey<Level> key : server.levelKeys()) registered.add(key.identifier().toString());
            d.consume(r.level.dimension().identifier().toString(), registered);
        } catch (IOException ex) {
            error(server, ex);
            stop(server, r);
            actor.sendSystemMessage(Component.literal("World Eater could not record the devouring. The dimension is unchanged."));
            return;
        }
        // Refreshes the history on every World Eater in every online inventory, then on the one in
        // use; updateHistory skips stacks that already match.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            for (int slot = 0; slot < p.getInventory().getContainerSize(); slot++) {
                ItemStack item = p.getInventory().getItem(slot);
                if (item.is(ItemRegistry.WORLD_EATER.get())) updateHistory(item, server);
            }
        }
        updateHistory(actor.getUseItem(), server);
        // The rite is removed before the item use ends.
        stop(server, r);
        actor.stopUsingItem();
        // When the journal reports completion, every player is disconnected and the server halts.
        // The player list is copied because disconnecting changes it while it is being iterated.
        if (d.complete()) {
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
                p.connection.disconnect(Component.literal("World Eater has consumed every dimension. This world has been permanently devoured."));
            }
            server.halt(false);
            return;
        }
        // Players whose respawn dimension is devoured get their respawn point moved to the
        // survivor's spawn. Only players standing in the devoured dimension are evacuated, while
        // every player receives the announcement.
        ServerLevel destination = survivor(server);
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            if (d.contains(PortPlayers.respawnDimension(p).identifier().toString())) {
                PortPlayers.respawnPosition(p, destination.dimension(), destination.getRespawnData().pos(), 0.0F, true, false);
            }
            if (p.level() == r.level) evacuate(p, destination);
            p.sendSystemMessage(Component.literal("World Eater has permanently devoured "
                    + r.level.dimension().identifier() + "."));
        }
        // Saves all levels so the new state is written to disk.
        server.saveEverything(false, true, true);
    }

    /**
     * Prefers the overworld; otherwise returns the first non-devoured level in server order, or
     * null when none is left.
     */
    public static ServerLevel survivor(MinecraftServer server) {
        if (!devoured(server.overworld())) return server.overworld();
        for (ServerLevel level : server.getAllLevels()) if (!devoured(level)) return level;
        return null;
    }

    /**
     * With no destination the player is disconnected. Otherwise the search samples 9 rings (radius
     * 0 to 32 in steps of 4) with 16 points at 22.5-degree steps; radius 0 repeats the spawn
     * column.
     */
    private static void evacuate(ServerPlayer p, ServerLevel dest) {
        if (dest == null) {
            p.connection.disconnect(Component.literal("This world has been devoured."));
            return;
        }
        BlockPos spawn = dest.getRespawnData().pos();
        BlockPos safe = null;
        // Search rings around the spawn for solid, non-magma ground with two free blocks above
        search:
        for (int radius = 0; radius <= 32; radius += 4) {
            for (int i = 0; i < 16; i++) {
                // Casting truncates toward zero, e.g. i = 1, radius 4 gives cos(pi/8)*4 ≈ 3.70, an
                // offset of 3.
                int x = spawn.getX() + (int) (Math.cos(i * Math.PI / 8) * radius);
                int z = spawn.getZ() + (int) (Math.sin(i * Math.PI / 8) * radius);
                // Loads the chunk first so the heightmap and block reads reflect generated
                // terrain.
                dest.getChunk(x >> 4, z >> 4);
                // Dimensions with a ceiling start at most at y = 120; others start one block above
                // the surface heightmap. Both are capped 3 below the build limit so the two air
                // blocks above fit.
                int top = dest.dimensionType().hasCeiling()
                        ? Math.min(120, dest.getMaxY() + 1 - 3)
                        : Math.min(dest.getMaxY() + 1 - 3,
                                dest.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1);
                // Scans downward and stops above minY + 2, so at.below() stays inside the world.
                for (int y = top; y > dest.getMinY() + 2; y--) {
                    BlockPos at = new BlockPos(x, y, z);
                    if (dest.getBlockState(at.below()).isFaceSturdy(dest, at.below(), Direction.UP)
                            && dest.isEmptyBlock(at) && dest.isEmptyBlock(at.above())
                            && !dest.getBlockState(at.below()).is(Blocks.MAGMA_BLOCK)) {
                        safe = at; break search;
                    }
                }
            }
        }
        if (safe == null) {
            // No safe ground found: build an obsidian platform with cleared headroom
            safe = new BlockPos(spawn.getX(),
                    Math.max(dest.getMinY() + 10,
                            Math.min(90, dest.getMaxY() + 1 - 8)),
                    spawn.getZ());
            // Lays a 5x5 obsidian floor and clears 3 blocks of air above each floor block, so the
            // player cannot land inside terrain.
            for (int x = -2; x <= 2; x++)
                for (int z = -2; z <= 2; z++) {
                    dest.setBlockAndUpdate(safe.offset(x, -1, z), Blocks.OBSIDIAN.defaultBlockState());
                    for (int y = 0; y < 3; y++)
                        dest.setBlockAndUpdate(safe.offset(x, y, z), Blocks.AIR.defaultBlockState());
                }
        }
        // Dismounts before the teleport, lands on the block centre, sets the respawn point to the
        // chosen spot, and grants Resistance V (amplifier 4) for 200 ticks with hidden particles.
        p.stopRiding();
        PortPlayers.teleport(p, dest, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5,
                p.getYRot(), p.getXRot());
        p.fallDistance = 0.0;
        PortPlayers.respawnPosition(p, dest.dimension(), safe, 0.0F, true, false);
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 200, 4, false, false));
    }

    @SubscribeEvent
    public static void travel(EntityTravelToDimensionEvent e) {
        boolean cancelled = false;
        if (e.getEntity().level() instanceof ServerLevel from) {
            ServerLevel dest = from.getServer().getLevel(e.getDimension());
            if (dest != null && devoured(dest)) {
                cancelled = true;
                if (e.getEntity() instanceof ServerPlayer p) {
                    p.sendOverlayMessage(Component.literal("That dimension has been permanently devoured."));
                }
            }
        }
        e.setCanceled(cancelled);
    }

    /**
     * Evacuates a player standing in a devoured dimension. If a journal is loaded and a survivor
     * exists, it also moves a respawn point that lies in a devoured dimension.
     */
    public static void guardPlayer(ServerPlayer p) {
        ServerLevel dest = survivor(p.level().getServer());
        DevouredWorldStore d = STORES.get(p.level().getServer());
        if (devoured(p.level())) evacuate(p, dest);
        if (d != null && dest != null
                && d.contains(PortPlayers.respawnDimension(p).identifier().toString())) {
            PortPlayers.respawnPosition(p, dest.dimension(), dest.getRespawnData().pos(), 0.0F, true, false);
        }
    }

    /**
     * Login, respawn and dimension change all run the same guard, so a player cannot stay in or
     * respawn into a devoured dimension.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) guardPlayer(p);
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) guardPlayer(p);
    }

    @SubscribeEvent
    public static void change(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) guardPlayer(p);
    }

    @SubscribeEvent
    public static void start(ServerAboutToStartEvent e) {
        if (Files.isRegularFile(e.getServer()
                .getWorldPath(LevelResource.ROOT).resolve("level.dat"))) {
            try {
                store(e.getServer());
            } catch (IOException ex) {
                error(e.getServer(), ex);
                throw new IllegalStateException("Cannot safely read World Eater journal", ex);
            }
        }
        RealmExpeditions.load(e.getServer());
    }

    @SubscribeEvent
    public static void started(ServerStartedEvent e) {
        DevouredWorldStore d = STORES.get(e.getServer());
        if (d != null && d.complete()) e.getServer().halt(false);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void stopped(ServerStoppedEvent e) {
        RealmExpeditions.unload();
        RITES.remove(e.getServer());
        DevouredWorldStore d = STORES.remove(e.getServer());
        if (d != null) {
            try {
                d.cleanupClosedWorld();
            } catch (IOException ex) {
                error(e.getServer(), ex);
            }
        }
    }

    /**
     * Logs the world root path together with the exception.
     */
    private static void error(MinecraftServer server, Exception ex) {
        ScorchedArchitectMod.LOGGER.error("World Eater journal/cleanup failed for {}. Durable tombstones remain; cleanup will retry after the next shutdown.", server.getWorldPath(LevelResource.ROOT), ex);
    }
}
