/*
 * Runs the server side of the walk home from the arena. A player starts it either from the Journal
 * item or by touching the return rift. start() checks the request, pins the player in place and
 * records a Scene under the player's UUID. Each player tick re-checks the same conditions, holds
 * the player still and refreshes the cinematic packets; when the scene's duration is up, it hands
 * the player to ArenaTravel for the Overworld landing. Damage, logout, dimension change, sneaking
 * and server shutdown end a scene through cancel(), which removes the Scene and sends a stop
 * packet. A separate server tick keeps the landing built and exactly one rift near RIFT.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.SafePositions;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.entity.ReturnRiftEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.RitualPosePacket;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Server authority for the Journal and return-seal walk home. */
public final class ReturnJourney {
    /** Fixed position of the return rift in the arena. */
    public static final Vec3 RIFT = new Vec3(0, 179, -53);

    /**
     * One running walk home: the player, the packet that started it (its start tick, duration,
     * centre and yaw drive every later check), whether it came from the Journal, and whether the
     * owner's camera cinematic is still being sent. Records are immutable, so changing camera
     * means replacing the map entry.
     */
    private record Scene(ServerPlayer player, CinematicPacket packet, boolean journal, boolean camera) {}
    /**
     * Active scenes keyed by player UUID. An entry exists from a successful start() until cancel()
     * removes it; active() and every tick rely on the key being present.
     */
    private static final Map<UUID, Scene> SCENES = new HashMap<>();

    private ReturnJourney() {}

    /**
     * The way home exists only while the arena is liberated, not devoured, and holds no living,
     * unremoved Architect. It scans every entity in the level and runs again on each tick of each
     * active scene.
     */
    public static boolean available(ServerLevel arena) {
        if (!ArenaAftermath.liberated(arena) || WorldDevouring.devoured(arena)) {
            return false;
        }
        for (Entity entity : arena.getAllEntities()) {
            if (entity instanceof ScorchedArchitectEntity boss && boss.isAlive() && !boss.isRemoved()) {
                return false;
            }
        }
        return true;
    }

    public static boolean active(ServerPlayer player) {
        return SCENES.containsKey(player.getUUID());
    }

    /**
     * Scans every inventory slot for the Quiet Star Atlas. A journal scene re-checks this every
     * tick, so losing the item mid-walk cancels it.
     */
    public static boolean carriesJournal(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (player.getInventory().getItem(i).is(ItemRegistry.QUIET_STAR_ATLAS.get())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the reason on the action bar and returns false, so callers can refuse and return in
     * one statement.
     */
    private static boolean refuse(ServerPlayer player, String text) {
        player.sendOverlayMessage(Component.literal(text));
        return false;
    }

    /** Journal requests deliberately do not require a seal entity reference. */
    public static boolean fromJournal(ServerPlayer player) {
        return start(player, true, null);
    }

    /** Rift requests are range-gated here; the entity alone grants no authority. */
    public static boolean fromRift(ServerPlayer player, ReturnRiftEntity rift) {
        return start(player, false, rift);
    }

    /**
     * Checks run in a fixed order, and each refusal except a duplicate start or a bad rift touch
     * shows a message; the rift case fails without one. The player is frozen, the packet built and
     * the scene registered only after an Overworld destination is confirmed.
     */
    private static boolean start(
            ServerPlayer player, boolean journal, ReturnRiftEntity rift) {
        if (active(player)) {
            return false;
        }
        if (!available(player.level())) {
            return refuse(player, "The way home opens after the Architect has fallen.");
        }
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || CinematicService.isHeld(player) || ItemRitualService.active(player)
                || player.isUsingItem()) {
            return refuse(player, "Finish your current action before returning home.");
        }
        if (journal && !carriesJournal(player)) {
            return refuse(player, "Carry your Journal to follow the way home.");
        }
        // A rift request must name a live rift in the player's own level, and the player must be
        // touching its doorway.
        if (!journal && (rift == null || rift.isRemoved()
                || rift.level() != player.level() || !rift.touchesDoorway(player))) {
            return false;
        }
        if (!SafePositions.canStand(player, player.position())) {
            return refuse(player, "Stand on a clear, solid floor to open the way home.");
        }
        // The destination is checked here and looked up again on arrival, because it can change
        // during the 90 or 110 tick walk.
        if (ArenaTravel.overworldDestination(player).isEmpty()) {
            return refuse(player, "The way home has no safe landing. Clear your return point or Overworld spawn.");
        }
        long now = player.level().getGameTime();
        Vec3 at = player.position();
        float yaw = player.getYRot();
        // A rift walk faces the rift along z. Standing at z -52 with the rift at z -53 gives yaw
        // 180, facing negative z. A Journal walk keeps the player's own heading.
        if (!journal) {
            yaw = at.z >= rift.getZ() ? 180.0F : 0.0F;
        }
        player.setDeltaMovement(Vec3.ZERO);
        player.setSprinting(false);
        // Teleporting to the current position sends the frozen yaw and a level pitch to the
        // client.
        player.connection.teleport(at.x, at.y, at.z, yaw, 0.0F);
        player.setYBodyRot(yaw); player.setYHeadRot(yaw);
        CinematicKind kind = journal ? CinematicKind.JOURNAL_HOME : CinematicKind.RIFT_HOME;
        // Start and centre are both the current position, and both ticks are now. Duration is 110
        // ticks for the Journal and 90 for the rift.
        CinematicPacket packet = new CinematicPacket(UUID.randomUUID(), player.getUUID(),
                player.level().dimension().identifier(), player.getId(), player.getUUID(),
                kind, at, at, yaw, now, now, journal ? 110 : 90, 0, false, false);
        Scene scene = new Scene(player, packet, journal, true);
        SCENES.put(player.getUUID(), scene);
        send(scene, packet);
        player.level().playSound(null, player.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.7F, 0.7F);
        player.sendOverlayMessage(Component.literal("The way home opens. Sneak to cancel."));
        return true;
    }

    /**
     * The camera packet goes only to the owner, and only while the camera is wanted and they are
     * connected. The pose packet goes to everyone tracking the player and to the connected owner,
     * so others keep seeing the pose after the owner skips the camera.
     */
    private static void send(Scene scene, CinematicPacket packet) {
        if (scene.camera && !scene.player.hasDisconnected()) {
            ArchitectNetwork.send(scene.player, packet);
        }
        RitualPosePacket pose = new RitualPosePacket(packet);
        ArchitectNetwork.tracking(scene.player, pose);
        if (!scene.player.hasDisconnected()) {
            ArchitectNetwork.send(scene.player, pose);
        }
    }

    /**
     * Does nothing when there is no scene. The stop tick is clamped to at least the start tick, so
     * a stop never comes before its start.
     */
    public static void cancel(ServerPlayer player) {
        Scene scene = SCENES.remove(player.getUUID());
        if (scene != null) {
            send(scene, scene.packet.stopped(Math.max(scene.packet.startTick(),
                    player.level().getGameTime())));
        }
    }

    /** Cosmetic only. The full server-authoritative scene remains until arrival. */
    public static void skipCamera(ServerPlayer player, UUID token, UUID owner) {
        // Ignored unless the token and owner match the running scene. Only the owner's camera is
        // stopped. The scene is put back with camera false, so later refreshes still send the pose
        // but not the camera packet, and every server check goes on.
        Scene scene = SCENES.get(player.getUUID());
        if (scene == null || !scene.packet.token().equals(token)
                || !scene.packet.owner().equals(owner)) {
            return;
        }
        ArchitectNetwork.send(player, scene.packet.stopped(player.level().getGameTime()));
        SCENES.put(player.getUUID(),
                new Scene(player, scene.packet, scene.journal, false));
    }

    @SubscribeEvent
    public static void tickPre(PlayerTickEvent.Pre event) { tick(event); }
    @SubscribeEvent
    public static void tickPost(PlayerTickEvent.Post event) { tick(event); }

    /**
     * Both Pre and Post arrive here, but only the END phase for a server player acts, so each
     * scene advances once per tick.
     */
    public static void tick(PlayerTickEvent event) {
        Player source = event.getEntity();
        TickPhase phase = event instanceof PlayerTickEvent.Pre ? TickPhase.START : TickPhase.END;
        if (phase != TickPhase.END || !(source instanceof ServerPlayer player)) {
            return;
        }
        Scene scene = SCENES.get(player.getUUID());
        if (scene == null) {
            return;
        }
        // Game ticks since the packet's start tick.
        long age = player.level().getGameTime() - scene.packet.startTick();
        // Any broken condition cancels the scene. 0.64 is 0.8 squared, so drifting more than 0.8
        // blocks from the centre ends the walk; so does sneaking, the cancel gesture named at
        // start.
        boolean valid = player.isAlive() && !player.hasDisconnected()
                && player.level().dimension().identifier().equals(scene.packet.dimension())
                && available(player.level()) && !player.isPassenger()
                && !player.isShiftKeyDown() && (!scene.journal || carriesJournal(player))
                && age >= 0 && player.position().distanceToSqr(scene.packet.center()) <= 0.64;
        if (!valid) {
            cancel(player);
            return;
        }
        // At full duration the destination is fetched again. The scene is then removed and its
        // stop packet sent before the player is moved or told they stayed.
        if (age >= scene.packet.duration()) {
            Optional<ArenaTravel.HomeDestination> destination =
                    ArenaTravel.overworldDestination(player);
            cancel(player);
            if (destination.isPresent()) {
                ArenaTravel.finishOverworldReturn(player, destination.get());
            } else {
                refuse(player, "The landing changed. The rift kept you here safely.");
            }
            return;
        }
        // Otherwise the player is held in place each tick. Fall distance is reset so being pinned
        // builds up no fall damage.
        player.setDeltaMovement(Vec3.ZERO);
        player.setSprinting(false);
        player.setJumping(false);
        player.fallDistance = 0.0D;
        Vec3 at = scene.packet.center();
        // Snaps back only when the player has drifted more than about 0.07 blocks (0.005 squared),
        // so it does not send a teleport every tick.
        if (player.position().distanceToSqr(at) > 0.005) {
            player.connection.teleport(at.x, at.y, at.z, scene.packet.yaw(), 0.0F);
        }
        player.setYBodyRot(scene.packet.yaw()); player.setYHeadRot(scene.packet.yaw());
        // Every 10 ticks of age both packets are resent with the current time, so players who
        // start tracking mid-walk also get the pose.
        if (age % 10L == 0L) {
            send(scene, scene.packet.refreshed(player.level().getGameTime(), at));
        }
        // The beacon sound plays once, at age 48 for the Journal or 32 for the rift. Age rises by
        // one per tick, so the equality is met exactly once.
        int first = scene.journal ? 48 : 32;
        if (age == first) {
            player.level().playSound(null, player.blockPosition(),
                    SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.45F, 1.5F);
        }
    }

    @SubscribeEvent
    public static void ensurePre(ServerTickEvent.Pre event) { ensure(event); }
    @SubscribeEvent
    public static void ensurePost(ServerTickEvent.Post event) { ensure(event); }

    /**
     * Acts only at END of every 40th arena game tick, while the way home is available and a player
     * is in the arena.
     */
    public static void ensure(ServerTickEvent event) {
        TickPhase phase = event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END;
        if (phase != TickPhase.END) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.getLevel(WorldContent.ARENA);
        if (level == null || level.getGameTime() % 40L != 0L || !available(level) || level.players().isEmpty()) {
            return;
        }
        // Chunks -1..0 by -4..-3 span x -16..15 and z -64..-33, covering RIFT and the landing box.
        // It waits until all four are loaded rather than forcing them.
        for (int cx = -1; cx <= 0; cx++) {
            for (int cz = -4; cz <= -3; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    return;
                }
            }
        }
        ReturnLanding.ensure(level);
        // Any rift within 8 blocks of RIFT counts. With none, a new one is spawned; with several,
        // the first is kept and the rest discarded, so one remains.
        List<ReturnRiftEntity> found = level.getEntitiesOfClass(
                ReturnRiftEntity.class, new AABB(RIFT, RIFT).inflate(8.0));
        if (found.isEmpty()) {
            ReturnRiftEntity rift = (ReturnRiftEntity) ((EntityType) EntityRegistry.RETURN_RIFT.get())
                    .create(level, EntitySpawnReason.TRIGGERED);
            if (rift != null) {
                rift.setPos(RIFT);
                level.addFreshEntity(rift);
            }
        } else {
            for (int i = 1; i < found.size(); i++) {
                found.get(i).discard();
            }
        }
    }

    @SubscribeEvent
    public static void damaged(LivingDamageEvent.Post event) {
        // Any positive damage ends the walk; cancel ignores players without a scene.
        if (event.getInflictedDamage() > 0.0F
                && event.getEntity() instanceof ServerPlayer player) {
            cancel(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // On logout the stop still reaches tracking players, because send skips only the direct
        // sends to the disconnected owner.
        if (event.getEntity() instanceof ServerPlayer p) {
            cancel(p);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            cancel(p);
        }
    }

    @SubscribeEvent
    public static void shutdown(ServerStoppingEvent event) {
        // Iterates over a copy because cancel removes entries from SCENES.
        for (Scene scene : List.copyOf(SCENES.values())) {
            cancel(scene.player);
        }
        SCENES.clear();
    }
}
