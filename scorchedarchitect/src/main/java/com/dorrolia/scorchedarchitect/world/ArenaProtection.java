/*
 * Guards the arena dimension while a Scorched Architect encounter is active and punishes players
 * who interfere. Every handler resolves a block position through owner, which returns the active
 * boss whose arena radius contains that position. Edits in that area by players who are not exempt
 * are cancelled and the client is resynced: placements, editing right-clicks, bucket use, piston
 * pushes and explosion damage. Breaks that go through are recorded with ArenaBlockRestoration and
 * judged by reject. reject stores a Violation for the player, and the end-of-tick pass later deals
 * the delayed damage, drops stale records and drives block restoration.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.combat.ArenaBindings;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.ArenaSealRules;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.port.TickPhase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Arena-wide build protection and the architect's law against interference. */
public final class ArenaProtection {
    private ArenaProtection() {}

    /**
     * Keyed by player UUID, so each player has at most one judgment record across all bosses;
     * entries leave through tick, release or stopping.
     */
    private static final Map<UUID, Violation> VIOLATIONS = new HashMap<>();
    /**
     * Weak keys keep the cache from holding an unloaded ServerLevel alive; each value is the boss
     * list seen at one game time.
     */
    private static final Map<ServerLevel, Owners> OWNERS = new WeakHashMap<>();

    /**
     * epoch ties the record to one encounter of the boss; last is the overworld time of the latest
     * counted violation; strikes runs 1 to 4; due is the overworld time the damage lands, or -1
     * once it has landed.
     */
    private record Violation(UUID boss, long epoch, long last, int strikes, long due) {}
    private record Owners(long tick, List<ScorchedArchitectEntity> entities) {}

    /**
     * Tests the block's horizontal centre (x + 0.5, z + 0.5) at its bottom y against the boss's
     * anchor and radius.
     */
    private static boolean inside(ScorchedArchitectEntity boss, BlockPos pos) {
        var a = boss.arenaAnchor();
        return ArenaSealRules.contains(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, a.x, a.y, a.z, boss.arenaRadius());
    }

    /**
     * Returns null when protection is off or the level is not the arena dimension. The entity
     * query runs at most once per game tick per level, so the many calls made in one tick by
     * explosions and pistons share it. Bosses outside the fixed ±128 box are never found, and
     * where arenas overlap the first active match in list order wins.
     */
    public static ScorchedArchitectEntity owner(ServerLevel level, BlockPos pos) {
        if (!ArchitectConfig.PROTECT_ARENA.get() || !level.dimension().equals(WorldContent.ARENA)) return null;
        Owners cache = OWNERS.get(level);
        long time = level.getGameTime();
        if (cache == null || cache.tick != time) {
            cache = new Owners(time, level.getEntitiesOfClass(ScorchedArchitectEntity.class,
                new AABB(-128, level.getMinY(), -128, 128, level.getMaxY() + 1, 128)));
            OWNERS.put(level, cache);
        }
        return cache.entities.stream().filter(e -> ArenaSealRules.active(e.encounter().phase(), e.isRemoved()) && inside(e, pos))
            .findFirst().orElse(null);
    }

    private static boolean exempt(Player player) {
        return player.isSpectator() || (player.isCreative() && ArchitectConfig.CREATIVE_BUILD_BYPASS.get());
    }

    /** A completed break of a protected block without a block entity that may be restored. */
    public static boolean restorable(ServerPlayer player, BlockPos pos) {
        // Positions holding a block entity are excluded; breakBlock cancels those breaks instead,
        // because they cannot be restored.
        return !exempt(player) && owner(player.level(), pos) != null && !player.level().getBlockState(pos).hasBlockEntity();
    }

    public static boolean awaitingRepair(ServerPlayer player, BlockPos pos) {
        // True for any position queued in the arena's restoration data, whether or not a boss is
        // still active.
        return player.level().dimension().equals(WorldContent.ARENA)
            && ArenaBlockRestoration.get(player.level()).contains(pos);
    }

    /** Records a protected block broken by a non-exempt player for restoration and judges the player. */
    public static void completedBreak(ServerPlayer player, BlockPos pos, BlockState before) {
        ScorchedArchitectEntity boss = owner(player.level(), pos);
        if (boss == null || exempt(player)) return;
        // The prior state is recorded before judging, so restoration keeps the block even when
        // reject only shows a message.
        ArenaBlockRestoration.get(player.level()).record(player.level(), pos, before);
        reject(player, boss, pos);
    }

    private static void resync(ServerPlayer player, BlockPos pos) {
        // Sends the server's real state at pos, so the client drops its predicted change.
        player.connection.send(new ClientboundBlockUpdatePacket(player.level(), pos));
    }

    private static void reject(ServerPlayer player, ScorchedArchitectEntity boss, BlockPos pos) {
        resync(player, pos);
        if (!ArchitectConfig.PUNISH_BUILD.get() || !EncounterDamage.valid(player)) {
            player.sendOverlayMessage(Component.literal("The arena is sealed while the Architect is active."));
            return;
        }
        // Overworld time keeps these timestamps comparable with tick(), which reads the same
        // clock, whatever the player's dimension.
        long time = player.level().getServer().overworld().getGameTime();
        Violation previous = VIOLATIONS.get(player.getUUID());
        // Throttle: a repeat against the same boss and epoch within 100 ticks is ignored
        // completely and does not move last forward.
        if (previous != null && previous.boss.equals(boss.getUUID()) && previous.epoch == boss.encounterEpoch()
            && time - previous.last < 100L) return;
        // Resets to 1 for a new boss, a new epoch or a gap of at least 600 ticks; otherwise adds
        // one, capped at 4. Example: violations at t=0, 150 and 300 give strikes 1, 2 and 3; one
        // at t=50 is throttled; one at t=950 after 300 resets to 1.
        int strikes = previous == null || !previous.boss.equals(boss.getUUID())
            || previous.epoch != boss.encounterEpoch() || time - previous.last >= 600L
            ? 1 : Math.min(previous.strikes + 1, 4);
        // Damage is due 24 ticks (1.2 s) later; this overwrites any earlier record, pending damage
        // included.
        VIOLATIONS.put(player.getUUID(), new Violation(boss.getUUID(), boss.encounterEpoch(), time, strikes, time + 24L));
        ArenaBindings.bind(boss, player);
        player.sendSystemMessage(Component.literal("ARCHITECT'S LAW: The arena is sealed. Interference judgment in 1.2 seconds."));
        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 0, false, true));
        player.level().playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
            SoundSource.HOSTILE, 0.65F, 0.7F);
    }

    /**
     * Runs last and writes its result on every path, so a false result also clears a cancellation
     * set by an earlier handler. Breaks of blocks with a block entity, or by a player groundHands
     * flags, are stopped; other protected breaks proceed and reach completedBreak.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void breakBlock(BreakBlockEvent event) {
        boolean cancel = false;
        if (event.getLevel() instanceof ServerLevel level && !exempt(event.getPlayer())) {
            ScorchedArchitectEntity boss = owner(level, event.getPos());
            cancel = boss != null && (event.getState().hasBlockEntity()
                || (event.getPlayer() instanceof ServerPlayer sp
                    && (boss.groundHands().recentStrike(sp) || boss.groundHands().strikeFrom(sp))));
        }
        event.setCanceled(cancel);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void left(PlayerInteractEvent.LeftClickBlock event) {
        boolean cancel = false;
        // Only the START of a left click is checked, and only the groundHands flags cancel it.
        if (event.getEntity() instanceof ServerPlayer player && !exempt(player)
            && event.getAction() == PlayerInteractEvent.LeftClickBlock.Action.START) {
            ScorchedArchitectEntity boss = owner(player.level(), event.getPos());
            cancel = boss != null && (boss.groundHands().recentStrike(player) || boss.groundHands().strikeFrom(player));
        }
        event.setCanceled(cancel);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void place(BlockEvent.EntityPlaceEvent event) {
        boolean cancel = false;
        // Placements made by the boss itself are never blocked.
        if (event.getLevel() instanceof ServerLevel level && !(event.getEntity() instanceof ScorchedArchitectEntity)) {
            // Swapping a jukebox for a jukebox passes unchecked.
            if (event.getBlockSnapshot().getState().is(Blocks.JUKEBOX) && event.getPlacedBlock().is(Blocks.JUKEBOX)) {
                event.setCanceled(cancel); return;
            }
            if (event.getEntity() instanceof Player player && exempt(player)) {
                event.setCanceled(cancel); return;
            }
            ScorchedArchitectEntity boss = owner(level, event.getPos());
            // For a multi-block placement whose main position is outside, any replaced position
            // inside the arena also blocks it.
            if (boss == null && event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
                for (BlockSnapshot snapshot : multi.getReplacedBlockSnapshots()) {
                    if ((boss = owner(level, snapshot.getPos())) != null) break;
                }
            }
            if (boss != null) {
                cancel = true;
                // Only the main position is resynced to the placer.
                if (event.getEntity() instanceof ServerPlayer placer) resync(placer, event.getPos());
            }
        }
        event.setCanceled(cancel);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void use(PlayerInteractEvent.RightClickBlock event) {
        boolean cancel = false;
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runs for every player, exempt ones included, before any protection check: a jukebox
            // whose block entity holds an item but whose state lacks HAS_RECORD gets that property
            // set, with flag 3 for neighbour and client updates.
            BlockState state = player.level().getBlockState(event.getPos());
            if (state.is(Blocks.JUKEBOX) && player.level().getBlockEntity(event.getPos()) instanceof JukeboxBlockEntity box
                && !box.getTheItem().isEmpty() && !state.getValue(JukeboxBlock.HAS_RECORD)) {
                player.level().setBlock(event.getPos(), state.setValue(JukeboxBlock.HAS_RECORD, true), 3);
            }
            if (exempt(player)) { event.setCanceled(cancel); return; }
            var item = event.getItemStack().getItem();
            // Only these items count as world edits; any other item is allowed on protected
            // blocks.
            boolean edit = item instanceof BlockItem || item instanceof BucketItem || item instanceof FlintAndSteelItem
                || item instanceof FireChargeItem || item.getDefaultInstance().is(ItemTags.SHOVELS)
                || item.getDefaultInstance().is(ItemTags.HOES) || item.getDefaultInstance().is(ItemTags.AXES)
                || item instanceof BoneMealItem;
            if (!edit) { event.setCanceled(cancel); return; }
            ScorchedArchitectEntity boss = owner(player.level(), event.getPos());
            BlockPos editPos = event.getPos();
            // When the clicked block is outside, the block next to the clicked face is checked,
            // where a placed block or fluid would land.
            if (boss == null && event.getFace() != null) {
                editPos = editPos.relative(event.getFace());
                boss = owner(player.level(), editPos);
            }
            if (boss != null) { cancel = true; resync(player, editPos); }
        }
        event.setCanceled(cancel);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void bucket(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || exempt(player)
            || !(event.getItemStack().getItem() instanceof BucketItem)) return;
        Vec3 eye = player.getEyePosition();
        // RightClickItem carries no block target, so the handler ray-traces from the eye over the
        // player's reach, stopping at fluid sources as well as block outlines.
        BlockHitResult hit = player.level().clip(new ClipContext(eye,
            eye.add(player.getViewVector(1).scale(player.blockInteractionRange())),
            ClipContext.Block.OUTLINE, ClipContext.Fluid.SOURCE_ONLY, player));
        if (owner(player.level(), hit.getBlockPos()) != null) {
            event.setCanceled(true); resync(player, hit.getBlockPos());
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void blockExperience(BlockDropsEvent event) {
        // Zero experience for protected breaks, so breaking a block that is later restored yields
        // nothing.
        if (event.getBreaker() instanceof ServerPlayer player && !exempt(player)
            && owner(event.getLevel(), event.getPos()) != null) event.setDroppedExperience(0);
    }

    @SubscribeEvent
    public static void explosion(ExplosionEvent.Detonate event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Only the block list is filtered; positions the protection owns stay intact.
            event.getAffectedBlocks().removeIf(pos -> owner(level, pos) != null);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void piston(PistonEvent.Pre event) {
        boolean cancel = false;
        if (event.getLevel() instanceof ServerLevel level) {
            // Offsets 0 to 13 cover the piston, its head and every position a full 12-block push
            // moves blocks from or into; this is checked on every Pre event, whoever triggered the
            // piston.
            for (int i = 0; i <= 13; i++) {
                if (owner(level, event.getPos().relative(event.getDirection(), i)) != null) { cancel = true; break; }
            }
        }
        event.setCanceled(cancel);
    }

    @SubscribeEvent public static void tickPre(ServerTickEvent.Pre e) { tick(e); }
    @SubscribeEvent public static void tickPost(ServerTickEvent.Post e) { tick(e); }

    public static void tick(ServerTickEvent event) {
        // Pre maps to START and returns, so the work runs once per server tick, on Post.
        if ((event instanceof ServerTickEvent.Pre ? TickPhase.START : TickPhase.END) != TickPhase.END) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel arena = server.getLevel(WorldContent.ARENA);
        // Restoration advances every tick with false; stopping makes the last call with true.
        if (arena != null) ArenaBlockRestoration.get(arena).tick(arena, false);
        long now = server.overworld().getGameTime();
        // Iterates a copy so records can be removed or replaced inside the loop.
        for (var entry : List.copyOf(VIOLATIONS.entrySet())) {
            Violation v = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // Drops records for offline players, players EncounterDamage rejects, and records
            // whose last violation is over 600 ticks old.
            if (player == null || !EncounterDamage.valid(player) || now - v.last > 600L) {
                VIOLATIONS.remove(entry.getKey()); continue;
            }
            // The boss is looked up in the player's current level, so a player in another
            // dimension loses the record.
            ScorchedArchitectEntity boss = player.level().getEntity(v.boss) instanceof ScorchedArchitectEntity found
                ? found : null;
            if (boss == null || boss.encounterEpoch() != v.epoch
                || !ArenaSealRules.active(boss.encounter().phase(), boss.isRemoved())) {
                VIOLATIONS.remove(entry.getKey()); continue;
            }
            // A due of -1 means the damage was dealt; the record stays only to escalate strikes
            // until it expires.
            if (v.due < 0L) continue;
            if (CinematicService.isHeld(player) || CinematicService.tableauHeld(player)
                || !boss.encounter().phase().combat()) {
                // During cinematics or a non-combat phase the due time is pushed to now + 24 on
                // every tick, so damage lands 24 ticks after the hold ends.
                VIOLATIONS.put(entry.getKey(), new Violation(v.boss, v.epoch, v.last, v.strikes, now + 24L)); continue;
            }
            if (now % 4L == 0L) {
                player.level().sendParticles(ParticleTypes.SOUL_FIRE_FLAME, player.getX(), player.getY() + 0.3,
                    player.getZ(), 9, 0.75, 0.15, 0.75, 0.01);
            }
            if (now >= v.due) {
                // The second argument grows with strikes: 6, 8, 10 and 12 for strikes 1 to 4.
                EncounterDamage.hit(boss, player, ArenaSealRules.fraction(v.strikes), 4 + v.strikes * 2, true);
                player.sendOverlayMessage(Component.literal("Interference rejected. Repeated attempts intensify the judgment."));
                // Keeps last and strikes for escalation while marking the damage as dealt.
                VIOLATIONS.put(entry.getKey(), new Violation(v.boss, v.epoch, v.last, v.strikes, -1L));
            }
        }
    }

    public static void release(ScorchedArchitectEntity boss) {
        // Drops every record tied to this boss, including damage not yet dealt.
        VIOLATIONS.entrySet().removeIf(e -> e.getValue().boss.equals(boss.getUUID()));
    }

    @SubscribeEvent public static void stopping(ServerStoppingEvent event) {
        ServerLevel arena = event.getServer().getLevel(WorldContent.ARENA);
        // Gives restoration its final pass before the static maps are emptied.
        if (arena != null) ArenaBlockRestoration.get(arena).tick(arena, true);
        VIOLATIONS.clear(); OWNERS.clear();
    }
}
