/*
 * Runs server-side combat for two augmentable weapons, a bow that fires HorizonArrowEntity bolts
 * and a melee weapon with guard, dash, descent and signature moves. All per-player state lives in
 * one State object per player UUID, kept in a static map and created on first use. tick must run
 * every game tick for each player: it resets state when the player changes level or dies, runs the
 * delayed jobs that later() queues, detonates pending charges, keeps the tether alive and expires
 * brands. Bow input enters through bowTick and release, melee through beginMelee, meleeHit,
 * swordUse and guarded, and arrowTick and impact drive the arrows after they spawn. Armor
 * modifiers from sunder are undone by cleanup runnables, which run in forget, clear, on reset, or
 * from their own timed job.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.AugmentProfile;
import com.dorrolia.scorchedarchitect.core.AugmentVolleyWindow;
import com.dorrolia.scorchedarchitect.core.GhostBowMotion;
import com.dorrolia.scorchedarchitect.core.SwiftDrawMath;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;
import com.dorrolia.scorchedarchitect.item.CinderwakeItem;
import com.dorrolia.scorchedarchitect.item.HorizonPiercerItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AugmentCombat {
    /**
     * One State per player UUID. Entries are removed only by forget and clear, so a player's state
     * stays here until one of them is called.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();
    private AugmentCombat() {}

    /**
     * A deferred action due at game tick `at`. Jobs flagged cleanup run at their due tick even
     * while capable() is false. tick drops other due jobs unrun in that case.
     */
    private record Job(long at, Runnable action, boolean cleanup) {}

    // Shared damage budget for all arrows of one volley, tracked per target.
    public static final class Volley {
        /**
         * Damage share still available per target UUID. A target with no entry still has the full
         * limit.
         */
        private final Map<UUID, Double> remaining = new HashMap<>();
        /**
         * Clamped to [0, 1.3], so new Volley(3.0) in signatureBow behaves exactly like new
         * Volley(1.3).
         */
        private final double limit;
        private final AugmentVolleyWindow window = new AugmentVolleyWindow();

        public Volley(double limit) {
            this.limit = Math.min(1.3, Math.max(0.0, limit));
        }

        /**
         * Only reads the budget and consumes nothing. For example, with limit 1.3 after accepting
         * 1.0, a request for 0.5 gets back about 0.3. The caller is expected to pass the granted
         * amount to accept.
         */
        public double allow(UUID boss, double share) {
            return Math.min(share, remaining.getOrDefault(boss, limit));
        }

        public void accept(UUID boss, double share) {
            // Deducts the spent share and floors the result at zero, so a target's budget never
            // goes negative, even when more is accepted than allow granted.
            remaining.put(boss, Math.max(0.0, remaining.getOrDefault(boss, limit) - share));
        }

        /**
         * Returns -1 when the hit should not be handled as part of a volley: excluded entity
         * types, targets that are not hostile, or when window.continues refuses. Otherwise it
         * saves the target's damageCooldownTime, sets it to zero for this hit, and returns the
         * saved value, which the caller must pass to finish.
         */
        public int begin(ServerPlayer owner, LivingEntity target) {
            if (target instanceof ScorchedArchitectEntity || !hostile(owner, target)) return -1;
            int saved = target.damageCooldownTime;
            if (!window.continues(target.getUUID(), target.getHealth(),
                    world(owner).getGameTime(), saved)) return -1;
            target.damageCooldownTime = 0;
            return saved;
        }

        /**
         * The restore value is applied only when begin returned 0 or more. The window records the
         * hit only if health actually fell below its value before the hit, and only for the same
         * target classes begin accepts.
         */
        public void finish(ServerPlayer owner, LivingEntity target, float before, int restore) {
            if (restore >= 0) target.damageCooldownTime = restore;
            if (target.getHealth() < before && !(target instanceof ScorchedArchitectEntity)
                    && hostile(owner, target)) {
                window.record(target.getUUID(), target.getHealth(),
                        world(owner).getGameTime(), target.damageCooldownTime);
            }
        }
    }

    /**
     * A delayed explosion at a point. It follows `attached` while that entity is alive and in the
     * player's level, stores up to 12 energy, and goes off once game time reaches `deadline`.
     * After that `live` turns false and tick drops it from the map.
     */
    private static final class Charge {
        LivingEntity attached;
        Vec3 at;
        double energy;
        HorizonArrowEntity source;
        long deadline;
        boolean live = true;
    }

    private static final class State {
        final ArrayDeque<HorizonArrowEntity> arrows = new ArrayDeque<>();
        final ArrayDeque<HorizonArrowEntity> visuals = new ArrayDeque<>();
        long effectWindow;
        int effects;

        final ArrayDeque<Job> jobs = new ArrayDeque<>();
        final List<Runnable> cleanup = new ArrayList<>();
        /**
         * Starts at -1 so the very first tick() call is never skipped by the once-per-tick guard.
         */
        long tick = -1;
        /**
         * -100 puts the last hit well outside the 36-tick combo window, so the first hit starts a
         * new combo.
         */
        long lastHit = -100;
        /**
         * -100 means the 60-tick heal cooldown is already over on the first call.
         */
        long lastHeal = -100;
        /**
         * Positive values give the tick at which the timed parry window closes. guarded stores a
         * negative value to close it, and 0 means no window has been opened.
         */
        long guardUntil;
        long guardStart;
        long activeAfter;
        long markUntil;
        int combo;
        int counterHits;
        Vec3 dashOrigin;
        /**
         * An empty string means nothing is primed. Signature moves store their line name here, and
         * guarded and meleeHit compare against it.
         */
        String primed = "";
        java.util.UUID hit;
        java.util.UUID mark;
        java.util.UUID lock;
        long lockSince;
        long drawReady;
        long dashUntil;
        long counterUntil;
        long fullSwingTick = -100;
        boolean descent;
        boolean fullSwing;
        double fallStart;
        HorizonArrowEntity tether;
        Vec3 tetherPoint;
        LivingEntity tetherTarget;
        long tetherUntil;
        /**
         * Holds the level the state belongs to. tick compares it to p.level() by reference to
         * notice when the player has moved to another level.
         */
        Object level;
        /**
         * Brand stacks per target. brandedAt holds the tick of the last stack, and tick removes
         * both entries once 100 ticks have passed since then.
         */
        final Map<java.util.UUID, Integer> brands = new HashMap<>();
        final Map<java.util.UUID, Long> brandedAt = new HashMap<>();
        /**
         * Keyed by the struck entity's UUID, or by the arrow's own UUID when the impact had no
         * entity.
         */
        final Map<java.util.UUID, Charge> charges = new HashMap<>();
    }

    private static State state(ServerPlayer p) {
        // Creates the state lazily and stamps it with the player's current level, so the first
        // tick does not treat it as a level change.
        return STATES.computeIfAbsent(p.getUUID(), k -> { var n = new State(); n.level = p.level(); return n; });
    }

    /**
     * Runs pending cleanup (armor modifier removal) before discarding the state. Queued jobs are
     * dropped without running.
     */
    public static void forget(java.util.UUID player) {
        var s = STATES.remove(player);
        if (s != null) s.cleanup.forEach(Runnable::run);
    }

    public static void clear() {
        // Runs every player's cleanup before the whole map is emptied.
        for (var s : STATES.values()) s.cleanup.forEach(Runnable::run);
        STATES.clear();
    }

    public static AugmentProfile profile(ItemStack item) {
        // Keeps the family and potency that AugmentProfile.of derives. The other two fields are
        // replaced with the item's activeMask and special values.
        AugmentProfile base = AugmentProfile.of(
                AugmentEnchantments.family(item),
                AugmentEnchantments.runes(item),
                AugmentEnchantments.selected(item));
        return new AugmentProfile(base.family(), AugmentEnchantments.activeMask(item), base.potency(), AugmentEnchantments.special(item));
    }

    public static boolean active(ItemStack item) {
        return AugmentEnchantments.activeMask(item) != 0 || !AugmentEnchantments.special(item).isEmpty();
    }

    private static ServerLevel world(ServerPlayer p) { return p.level(); }
    /**
     * Every condition must hold. This gate blocks abilities and also skips non-cleanup delayed
     * jobs, so an action queued earlier can be lost if the player becomes unable to act before it
     * fires.
     */
    private static boolean capable(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isPassenger()
                && !PlayerControlService.isLocked(p)
                && !CinematicService.isHeld(p)
                && !CinematicService.tableauHeld(p)
                && !ItemRitualService.arriving(p);
    }

    /**
     * Queues the action for game time now + delay. Once 64 jobs are waiting, further actions are
     * silently discarded. A due job runs on the first tick() pass whose time has reached it.
     */
    private static void later(ServerPlayer p, int delay, Runnable action) {
        var s = state(p);
        if (s.jobs.size() < 64) s.jobs.add(new Job(world(p).getGameTime() + delay, action, false));
    }

    public static void tick(ServerPlayer p) {
        var s = state(p);
        long now = world(p).getGameTime();
        // Repeated calls in the same game tick return at once, so jobs and timers advance only
        // once per tick.
        if (s.tick == now) return;
        s.tick = now;

        if (now % 40L == 0L) {
            // Every 40 ticks each of the 36 main inventory slots (0 to 35) is passed to discover.
            for (int slot = 0; slot < 36; slot++) AugmentEnchantments.discover(p, p.getInventory().getItem(slot));
        }

        // A level change or death resets the transient combat state. Cleanup runs first so armor
        // modifiers are removed, and then jobs, charges, brands, lock, tether, primed mode and
        // counter hits are cleared.
        if (s.level != p.level() || !p.isAlive()) {
            s.cleanup.forEach(Runnable::run);
            s.cleanup.clear();
            s.jobs.clear();
            s.guardUntil = 0;
            s.descent = false;

        s.charges.clear();
            s.brands.clear();
            s.brandedAt.clear();
            s.lock = null;
            s.tether = null;
            s.primed = "";
            s.counterHits = 0;
            s.level = p.level();
        }

        // Due jobs run once; non-cleanup jobs are dropped while the player cannot act.
        int n = s.jobs.size();
        // The count is fixed before the loop, so jobs that run and queue more work through later()
        // wait until the next tick. Jobs that are not yet due are rotated to the back and keep
        // their relative order.
        while (n-- > 0) {
            var job = s.jobs.removeFirst();
            if (job.at <= now) { if (job.cleanup || capable(p)) job.action.run(); }
            else s.jobs.addLast(job);
        }

        // Landing ends the descent. The landing blast fires only if the main hand still holds a
        // CinderwakeItem whose profile has bit 7 and the player can act.
        if (s.descent && p.onGround()) {
            s.descent = false;
            var face = p.getMainHandItem();
            if (face.getItem() instanceof CinderwakeItem && profile(face).has(7) && capable(p)) landing(p, face);
        }
        // If the player still has not landed 80 ticks after activeAfter, the descent is abandoned
        // without a landing blast.
        if (s.descent && now > s.activeAfter + 80) s.descent = false;

        // Works over a snapshot of the charges and removes detonated ones after the loop, not
        // while iterating the live map.
        for (var c : new ArrayList<>(s.charges.values())) {
            if (!c.live) continue;
            if (c.attached != null && c.attached.isAlive() && c.attached.level() == p.level()) c.at = c.attached.getBoundingBox().getCenter();
            if (now >= c.deadline) {
                c.live = false;
                // Detonation uses radius 2.5 and damage equal to the stored energy. For example,
                // two share-1.0 impacts give 6 + 6 = 12, which is also the cap.
                burst(p, c.source, c.at, 2.5, (float) c.energy);
                sound(p, "entity.firework_rocket.blast", 0.45f, 0.7f);
            } else if (now % 4 == 0) {
                // Every 4 ticks a marker is drawn whose size shrinks as the deadline nears. With
                // 18 ticks left the size is 0.35 + 18 × 0.008 = 0.494.
                effect(p, 104, c.at, 6, 0.35 + (c.deadline - now) * 0.008,
                        c.source.augmentMask());
            }
        }
        s.charges.values().removeIf(c -> !c.live);

        if (s.tether != null) {
            // The tether ends when it times out, when the main hand no longer holds a
            // HorizonPiercerItem, or when its attached target dies or leaves the level. A tether
            // anchored to a block point only times out.
            if (now > s.tetherUntil || !(p.getMainHandItem().getItem() instanceof HorizonPiercerItem)
                    || (s.tetherTarget != null && (!s.tetherTarget.isAlive() || s.tetherTarget.level() != p.level()))) s.tether = null;
            else {
                // The anchor follows a living target, and releaseTether bursts at this last
                // updated point.
                if (s.tetherTarget != null) s.tetherPoint = s.tetherTarget.getBoundingBox().getCenter();
                if (now % 3 == 0) trace(world(p), p.getEyePosition(), s.tetherPoint, 20, false);
            }
        }


        // Brands expire 100 ticks after their last application, and both brand maps are cleared
        // for that target together.
        s.brandedAt.entrySet().removeIf(entry -> {
            if (now - entry.getValue() > 100) {
                s.brands.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    public static void sound(ServerPlayer player, String id, float volume, float pitch) {
        // Prefixes the id with the minecraft namespace. An id that resolves to no sound is
        // ignored. Passing null as the player makes the sound audible to everyone nearby, the
        // caster included.
        var event = BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse("minecraft:" + id));
        if (event != null) world(player).playSound(null, player.blockPosition(), event,
                SoundSource.PLAYERS, volume, pitch);
    }

    // Allows at most 8 visual effect entities per player in each 10-tick window.
    private static boolean visualPermit(ServerPlayer p) {
        var s = state(p);
        long now = world(p).getGameTime();
        // The window restarts once 10 ticks have passed since it began. Calls at ticks 100 through
        // 109 share one count, and tick 110 starts a new one.
        if (now - s.effectWindow >= 10) {
            s.effectWindow = now;
            s.effects = 0;
        }
        // Post-increment means the first 8 calls in a window return true (counts 0 to 7). Every
        // later call returns false but still raises the counter.
        return s.effects++ < 8;
    }

    /**
     * Limits live entities per player to 16 visuals and 40 arrows. Dead ones are pruned first,
     * then the oldest are discarded until there is room. Only an entity that actually spawned is
     * tracked.
     */
    private static void tracked(ServerPlayer p, HorizonArrowEntity e, boolean visual) {
        var q = visual ? state(p).visuals : state(p).arrows;
        q.removeIf(a -> !a.isAlive());
        while (q.size() >= (visual ? 16 : 40)) q.removeFirst().discard();
        if (world(p).addFreshEntity(e)) q.addLast(e);
    }

    /**
     * Samples the bowed path at 8 points, each shifted sideways by side × sin(step·π), so the
     * bulge is largest halfway. If any segment hits a block, no curve is applied and the arrow
     * keeps its straight flight.
     */
    private static void safeCurve(ServerPlayer p, HorizonArrowEntity e, Vec3 from, Vec3 to,
            Vec3 side, int time) {
        var previous = from;
        for (int i = 1; i <= 8; i++) {
            double step = i / 8.0;
            var next = from.lerp(to, step).add(side.scale(Math.sin(step * Math.PI)));
            var hit = world(p).clip(new ClipContext(previous, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, p));
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) return;
            previous = next;
        }
        e.curve(from, to, side, time);
    }

    private static void effect(ServerPlayer p, int kind, Vec3 at, int life, double size, int mask) {
        // Nothing is spawned in an unloaded chunk or once this window's visual quota is used up.
        if (!world(p).hasChunkAt(BlockPos.containing(at))) return;
        if (!visualPermit(p)) return;
        var fx = new HorizonArrowEntity(EntityRegistry.HORIZON_ARROW.get(), world(p));
        fx.setOwner(p);
        fx.setPos(at);
        fx.setYRot(p.getYRot());
        fx.visual(kind, mask, life, (float) size);
        tracked(p, fx, true);
    }

    private static Vec3 ghostOrigin(ServerPlayer p, Vec3 origin, Vec3 proposed) {
        // When a block lies between origin and proposed, the point is placed 0.25 blocks back from
        // the hit, toward origin, so it does not start inside the block.
        var hit = world(p).clip(new ClipContext(origin, proposed, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, p));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                ? hit.getLocation().subtract(proposed.subtract(origin).normalize().scale(0.25)) : proposed;
    }

    private static void ghostShot(ServerPlayer p, Vec3 from, Vec3 to, int mask, int windup,
            Runnable fire) {
        // Returns without scheduling anything when the start is unloaded or the flight is shorter
        // than 0.01 blocks (0.0001 squared).
        if (!world(p).hasChunkAt(BlockPos.containing(from))) return;
        var flight = to.subtract(from);
        if (flight.lengthSqr() < 0.0001) return;
        if (visualPermit(p)) {
            var fx = new HorizonArrowEntity(EntityRegistry.HORIZON_ARROW.get(), world(p));
            fx.setOwner(p);
            fx.setPos(from);
            fx.setYRot((float) Math.toDegrees(GhostBowMotion.yaw(flight.x, flight.z)));
            fx.setXRot((float) Math.toDegrees(GhostBowMotion.pitch(flight.x, flight.y, flight.z)));
            // The visual lives 8 ticks longer than the windup, so it still shows when the real
            // shot fires.
            fx.visual(103, mask, windup + 8, 0.78f);
            tracked(p, fx, true);
        }
        // The real shot is scheduled even when the visual quota denied the windup effect.
        later(p, windup, fire);
    }

    private static void launchSound(ServerPlayer p, int mask) {
        // Bit 2 takes priority over bit 1 for the base sound and also lowers its pitch to 0.75.
        // Only one accent is added, picked from bits 4, 0x80 and 0x200 in that order.
        sound(p, (mask & 2) != 0
                ? "item.trident.throw" : (mask & 1) != 0
                ? "item.crossbow.shoot" : "entity.arrow.shoot", 0.55f,
                (mask & 2) != 0 ? 0.75f : 1.2f);
        if ((mask & 4) != 0) sound(p, "entity.evoker.cast_spell", 0.28f, 1.25f);
        else if ((mask & 0x80) != 0) sound(p, "entity.blaze.shoot", 0.25f, 0.8f);
        else if ((mask & 0x200) != 0) sound(p, "entity.player.attack.sweep", 0.4f, 1.15f);
    }

    private static LivingEntity automaticTarget(ServerPlayer p) {
        var s = state(p);
        long now = world(p).getGameTime();
        // A lock set less than 6 ticks ago is reused if it is still hostile, visible and within 32
        // blocks (1024 = 32 squared). After that a rescan picks a target again, and it may be the
        // same one.
        if (s.lock != null && now - s.lockSince < 6) {
            var entity = world(p).getEntity(s.lock);
            if (entity instanceof LivingEntity living && hostile(p, living) && p.hasLineOfSight(living)
                    && p.distanceToSqr(living) < 1024) return living;
        }
        LivingEntity best = null;
        double score = Double.MAX_VALUE;
        for (var candidate : world(p).getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(32), v -> hostile(p, v) && p.hasLineOfSight(v))) {
            double range = p.distanceToSqr(candidate);
            double facing = candidate.getBoundingBox().getCenter().subtract(p.getEyePosition())
                    .normalize().dot(p.getLookAngle());
            // Squared distance is weighted by 1.15 - 0.35 × facing: 0.8 dead ahead and 1.5
            // directly behind. For example, a mob 10 blocks ahead scores 100 × 0.8 = 80 and beats
            // one 8 blocks behind at 64 × 1.5 = 96.
            double priority = range * (1.15 - facing * 0.35);
            if (priority < score) {
                score = priority;
                best = candidate;
            }
        }
        // Each rescan records the result, including null, and restarts the 6-tick reuse window.
        s.lock = best == null ? null : best.getUUID();
        s.lockSince = now;
        return best;
    }

    private static boolean hostile(ServerPlayer p, LivingEntity entity) {
        // An entity counts as hostile only if it is alive, not a player and not allied, and is
        // either an Enemy or a Mob whose current target is this player.
        return entity.isAlive() && !(entity instanceof Player) && !p.isAlliedTo(entity)
                && (entity instanceof Enemy || entity instanceof Mob mob && mob.getTarget() == p);
    }

    private static LivingEntity acquire(ServerPlayer p, Vec3 eye, Vec3 direction, double range) {
        LivingEntity best = null;
        double score = -1;
        for (var e : world(p).getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(range), v -> hostile(p, v))) {
            var to = e.getBoundingBox().getCenter().subtract(eye);
            double dot = to.normalize().dot(direction);
            // Only entities inside a cone of about 25.8 degrees (dot > 0.90) with line of sight
            // qualify.
            if (dot > 0.90 && p.hasLineOfSight(e)) {
                // Alignment dominates, and distance breaks near-ties. At dot 0.95, a target 10
                // blocks away scores 0.942 against 0.926 at 30 blocks.
                double value = dot - to.length() * 0.0008;
                if (value > score) {
                    score = value;
                    best = e;
                }
            }
        }
        return best;
    }

    private static Vec3 aim(ServerPlayer p, double range) {
        var eye = p.getEyePosition();
        var entity = acquire(p, eye, p.getLookAngle(), range);
        if (entity != null) return entity.getBoundingBox().getCenter();
        // With no entity in the cone, the result is the first block hit along the look ray, or the
        // ray's end at the given range.
        return world(p).clip(new ClipContext(eye, eye.add(p.getLookAngle().scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p)).getLocation();
    }

    private static void trace(ServerLevel level, Vec3 a, Vec3 b, int count, boolean flame) {
        // Draws n + 1 evenly spaced points from a to b inclusive, with n capped at 32.
        int n = Math.min(32, count);
        for (int i = 0; i <= n; i++) {
            var v = a.lerp(b, (double) i / n);
            // Points within 1.5 blocks (2.25 squared) of any player's eye are skipped so particles
            // do not fill a viewer's face.
            if (!level.players().stream().anyMatch(p -> p.getEyePosition().distanceToSqr(v) < 2.25))
                level.sendParticles(flame ? ParticleTypes.FLAME : ParticleTypes.ELECTRIC_SPARK,
                        v.x, v.y, v.z, 1, 0, 0, 0, 0);
        }
    }

    private static void ring(ServerLevel level, Vec3 c, double r, int count) {
        for (int i = 0; i < count; i++) {
            // Places count flames evenly around a horizontal circle of radius r, 0.12 above c.
            double a = i * Math.PI * 2.0 / count;
            var v = c.add(Math.cos(a) * r, 0.12, Math.sin(a) * r);
            level.sendParticles(ParticleTypes.FLAME, v.x, v.y, v.z, 1, 0, 0.03, 0, 0.01);
        }
    }

    private static void recoil(ServerPlayer p, double amount) {
        // Requires the main-hand profile to have bit 6, whichever item actually fired.
        if (!capable(p) || !profile(p.getMainHandItem()).has(6)) return;
        var push = p.getLookAngle().scale(-1.0).normalize();
        // On the ground a downward push (the player looking up) is flattened to horizontal. If
        // almost nothing is left (horizontal length under 0.2), the push points straight back from
        // the player's yaw.
        if (p.onGround() && push.y < 0) {
            push = push.multiply(1, 0, 1);
            if (push.lengthSqr() < 0.04) push = Vec3.directionFromRotation(0.0f, p.getYRot()).scale(-1.0);
            push = push.normalize();
        }
        var delta = push.scale(Math.min(1.05, amount));
        // The push is capped at 1.05, and the player's box is tested at fractional steps of the
        // offset. Any blocked step cancels the whole push, so the player is never pushed into a
        // block.
        for (double i = 0.2; i <= 1.0; i += 0.2) {
            if (!world(p).noCollision(p, p.getBoundingBox().move(delta.scale(i)))) return;
        }
        p.setDeltaMovement(p.getDeltaMovement().add(delta));
        // Flags the changed velocity so it is sent to the client.
        p.syncVelocity = true;
    }

    private static void dash(ServerPlayer p) {
        if (!capable(p) || !p.onGround() || !profile(p.getMainHandItem()).has(1)) return;
        // The dash runs horizontally along the look direction in 0.25-block steps for up to 10
        // blocks.
        var direction = p.getLookAngle().multiply(1, 0, 1).normalize();
        var destination = p.position();
        for (double i = 0.25; i <= 10.0; i += 0.25) {
            var next = p.position().add(direction.scale(i));
            // Stepping stops at the first offset that leaves the world border, reaches an unloaded
            // chunk, collides with blocks or a living entity, or has no support within 0.65 blocks
            // below, so the dash never ends over a drop.
            if (!world(p).getWorldBorder().isWithinBounds(p.getBoundingBox().move(direction.scale(i)))
                    || !world(p).hasChunkAt(BlockPos.containing(next))
                    || !world(p).noCollision(p, p.getBoundingBox().move(direction.scale(i)))
                    || !world(p).getEntitiesOfClass(LivingEntity.class,
                    p.getBoundingBox().move(direction.scale(i)), e -> e != p && e.isAlive()).isEmpty()
                    || world(p).noCollision(p, p.getBoundingBox().move(direction.scale(i)).move(0.0, -0.65, 0.0))) break;
            destination = next;
        }
        // Dashes shorter than 0.5 blocks (0.25 squared) are cancelled, and nothing is recorded.
        if (destination.distanceToSqr(p.position()) < 0.25) return;
        // The pre-teleport eye position and a 35-tick window let meleeHit fire its follow-up waves
        // and ghost strikes from where the dash began.
        state(p).dashOrigin = p.getEyePosition();
        state(p).dashUntil = world(p).getGameTime() + 35;
        trace(world(p), p.position().add(0.0, 0.8, 0.0), destination.add(0.0, 0.8, 0.0), 12, false);
        p.connection.teleport(destination.x, destination.y, destination.z,
                p.getYRot(), p.getXRot());
        sound(p, "entity.player.attack.sweep", 0.5f, 1.5f);
        sound(p, "entity.phantom.flap", 0.30f, 1.20f);
    }

    private static HorizonArrowEntity source(ServerPlayer p, ItemStack item, double volley,
            int mask) {
        var e = new HorizonArrowEntity(EntityRegistry.HORIZON_ARROW.get(), world(p));
        e.setOwner(p);
        e.applyBowEnchantments(item);
        e.augment(mask, volley, new Volley(volley), null, 0);
        e.setPos(p.getEyePosition());
        return e;
    }

    private static HorizonArrowEntity bolt(ServerPlayer p, ItemStack item, Vec3 from, Vec3 to,
            int mask, double volley, Volley budget, LivingEntity target, int style) {
        var e = new HorizonArrowEntity(EntityRegistry.HORIZON_ARROW.get(), world(p));
        e.setOwner(p);
        e.applyBowEnchantments(item);
        e.setPos(from);

        // For HorizonPiercerItem items the requested mask is narrowed to the bits the item's
        // profile actually has.
        mask = item.getItem() instanceof HorizonPiercerItem ? mask & profile(item).mask() : mask;
        e.augment(mask, volley, budget, target, style);
        // Falls back to the look direction when from and to are closer than 0.2 blocks, so
        // normalize never sees a near-zero vector.
        var direction = to.subtract(from).lengthSqr() < 0.04 ? p.getLookAngle() : to.subtract(from).normalize();
        // Speed is 2.4 with bit 0x200, 2.7 when both 0x80 and 0x100 are set (0x180 = 384), and 4.3
        // otherwise.
        float velocity = (mask & 0x200) != 0 ? 2.4f : (mask & 0x180) == 384 ? 2.7f : 4.3f;
        e.shoot(direction.x, direction.y, direction.z, velocity, 0.0f);
        // Base damage is scaled by share × 6 (9 when awakened) ÷ max(2.4, speed). For example,
        // share 0.5 at speed 4.3 gives base × 3 / 4.3 ≈ base × 0.70, so a faster bolt does not hit
        // harder just because of its speed.
        e.setBaseDamage(e.getBaseDamage() * volley * (AugmentEnchantments.awakened(item) ? 9 : 6)
                / Math.max(2.4, e.getDeltaMovement().length()));
        tracked(p, e, false);
        return e;
    }

    public static int charge(ItemStack item, Player player) {
        // Draw time comes from the profile and depends on whether the player is sneaking.
        return profile(item).drawTicks(player.isShiftKeyDown());
    }

    public static boolean repeating(ItemStack item, Player player) {
        var a = profile(item);
        // Repeating mode needs profile bit 0 and the player not sneaking. Sneaking switches the
        // same bow to a normal charged release.
        return a.has(0) && !player.isShiftKeyDown();
    }

    public static void bowTick(ServerPlayer p, ItemStack item, int age) {
        if (!capable(p)) return;
        var s = state(p);
        long now = world(p).getGameTime();
        // With bit 8 the auto-target lock is refreshed on every draw tick, so shots already have a
        // target when they fire.
        if (profile(item).has(8)) automaticTarget(p);
        // In repeating mode, shots start once the bow has been held 12 ticks and then follow at
        // intervals of max(3, fullDrawTicks(8, SwiftDraw level)) ticks, each costing 1 durability.
        if (repeating(item, p) && age >= 12 && now >= s.drawReady) {
            shoot(p, item, false);
            s.drawReady = now + Math.max(3, SwiftDrawMath.fullDrawTicks(8, SwiftDraw.level(item)));
            wear(p, item, 1);
        }
    }

    public static boolean release(ServerPlayer p, ItemStack item, int age) {
        // Releasing while a tether exists detonates the tether instead of firing.
        if (releaseTether(p)) return true;
        // Returning false here leaves the cooldown untouched. Repeating bows never fire on release
        // because bowTick already fired them.
        if (!capable(p) || repeating(item, p) || age < charge(item, p)
                || world(p).getGameTime() < state(p).drawReady) return false;
        // The draw cooldown starts before the signature check, so a signature release refused by
        // activeAfter still starts this cooldown.
        state(p).drawReady = world(p).getGameTime()
                + Quickening.duration(item, profile(item).cooldown());
        var a = profile(item);
        // A sneaking release on an awakened bow, or one with a signature, triggers the signature.
        // Its 120-tick base cooldown lives in activeAfter, the same field the melee moves use.
        if (p.isShiftKeyDown() && (a.awakened() || !a.signature().isEmpty())) {
            if (world(p).getGameTime() < state(p).activeAfter) return false;
            state(p).activeAfter = world(p).getGameTime() + Quickening.duration(item, 120);
            signatureBow(p, item, a);
            wear(p, item, 4);
        } else {
            shoot(p, item, false);
            wear(p, item, 1);
        }
        return true;
    }

    public static void wear(ServerPlayer p, ItemStack item, int amount) {
        // Compares by reference: durability is charged to the main-hand slot only when this exact
        // stack is held there, and to the offhand otherwise.
        item.hurtAndBreak(amount, p, p.getMainHandItem() == item
                ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    private static void shoot(ServerPlayer p, ItemStack item, boolean spell) {
        var a = profile(item);
        boolean stream = repeating(item, p);
        int mask = a.mask();
        // In stream mode the bolt count is 1, doubled by bit 4 and again by bit 5. Otherwise it
        // comes from projectileCount.
        int bolts = stream ? (a.has(4) ? 2 : 1) * (a.has(5) ? 2 : 1) : a.projectileCount();
        // Shares are split so the first packet gets full weight and the second 0.6. With budget
        // 1.0 and 4 bolts under bit 5, packet = 2 and each = 1/(2 × 1.6) = 0.3125. The second
        // packet gets 0.1875, and the total is exactly 1.0. The divisions are integer, so an odd
        // bolt count rounds packet down.
        double each = a.volleyBudget() / (bolts / (a.has(5) ? 2 : 1) * (a.has(5) ? 1.6 : 1.0));
        var budget = new Volley(a.volleyBudget());
        // Delayed bolts use this copy of the stack, so they keep its enchantments even if the held
        // item changes before they fire.
        var gear = item.copy();
        var eye = p.getEyePosition();
        var first = aim(p, 44.0);
        var side = p.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        var automatic = a.has(8) ? automaticTarget(p) : null;
        var goal = automatic != null ? automatic.getBoundingBox().getCenter() : first;
        var target = automatic;
        int packet = bolts / (a.has(5) ? 2 : 1);
        // With bits 1 and 4 but neither 0 nor 2, the bow fires converging pairs instead of the
        // normal pattern.
        if (a.has(1) && a.has(4) && !a.has(0) && !a.has(2)) {
            // Two curving bolts converge at a join point, where the survivor continues straight.
            int trains = a.has(5) ? 2 : 1;
            // Under bit 5 two trains split the budget 1 : 0.6. With budget 1.0 that is 0.625 and
            // 0.375.
            double trainBase = a.volleyBudget() / (trains == 2 ? 1.6 : 1.0);
            for (int train = 0; train < trains; train++) {
                final int feature = train;
                // The second train starts 8 ticks after the first.
                later(p, train == 0 ? 0 : 8, () -> {
                    var flight = goal.subtract(eye).normalize();
                    // The join point sits 55% of the way to the goal but never more than 6 blocks
                    // out. A goal 8 blocks away puts it at 4.4 blocks, and one 20 blocks away at
                    // 6.
                    var join = eye.add(flight.scale(Math.min(6.0, eye.distanceTo(goal) * 0.55)));
                    // The train is abandoned entirely if a block lies between the eye and the join
                    // point.
                    if (world(p).clip(new ClipContext(eye, join, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, p)).getType()
                            == net.minecraft.world.phys.HitResult.Type.BLOCK) return;
                    Runnable train8 = () -> {
                        var pair = new HorizonArrowEntity[2];
                        double trainShare = trainBase * (feature == 1 ? 0.6 : 1.0);
                        for (int i = 0; i < 2; i++) {
                            // The pair starts 1 block either side of the eye. The second train's
                            // pair is moved 1.8 blocks forward, kept short of walls.
                            var source = eye.add(side.scale(i == 0 ? -1.0 : 1.0));
                            if (feature == 1) source = ghostOrigin(p, eye, source.add(flight.scale(1.8)));
                            // Each half of the pair carries half the train share and bends outward
                            // by 1.6 blocks over 4 ticks into the join point.
                            pair[i] = bolt(p, gear, source, join, mask,
                                    trainShare * 0.5, budget, target, 0);
                            pair[i].curve(source, join, side.scale(i == 0 ? -1.6 : 1.6), 4);
                        }
                        later(p, 5, () -> {
                            // Five ticks later the first surviving half continues and any other
                            // half is discarded. If both are gone, nothing continues.
                            var lead = pair[0].isAlive() ? pair[0] : pair[1].isAlive() ? pair[1] : null;
                            if (lead == null) return;
                            for (var part : pair) if (part != lead) part.discard();
                            lead.clearCurve();
                            lead.setPos(join);
                            // The survivor is re-armed with the full train share, bit 0x10
                            // cleared, and fired straight from the join point at 4.3.
                            lead.augment(mask & ~0x10, trainShare,
                                    budget, target, 0);
                            lead.applyBowEnchantments(gear);

                            lead.shoot(flight.x, flight.y, flight.z, 4.3f, 0.0f);
                            lead.setBaseDamage(lead.getBaseDamage() * trainShare * 6.0 / 4.3);
                            effect(p, 108, join, 6, 0.50, mask);
                            sound(p, "block.amethyst_block.hit", 0.30f, 1.65f);
                        });
                        launchSound(p, mask);
                    };
                    if (feature == 1) {
                        // The second train shows two ghost windups. Only the first launches the
                        // pair after 6 ticks, and the second's callback does nothing.
                        for (int falseTrain = 0; falseTrain < 2; falseTrain++) {
                            var falseOrigin = ghostOrigin(p, eye, eye.add(side.scale(falseTrain == 0 ? -1.0 : 1.0))
                                    .add(flight.scale(1.8)));
                            ghostShot(p, falseOrigin, join, mask, 6, falseTrain == 0 ? train8 : () -> {});
                        }
                    } else train8.run();
                });
            }
            if (a.has(6)) recoil(p, 0.55);
            return;
        }
        if (a.has(2)) {
            // Bit 2 marks the target area with a large ground effect before the bolts drop.
            effect(p, 102, goal.add(0, -0.7, 0), 34, 2.3, mask);
            sound(p, "entity.evoker.prepare_attack", 0.22f, 1.45f);
        }
        for (int i = 0; i < bolts; i++) {
            final int index = i;
            // Bolts from index packet onward belong to the second, weaker packet. group is the
            // position within its packet.
            final int feature = i >= packet ? 1 : 0;
            final int group = i % packet;
            // Bit 2 bolts wait 12 ticks to wind up. Only the first bolt of an awakened bow skips
            // this.
            int windup = a.has(2)
                    && (!a.awakened() || index != 0) ? 12 : 0;
            // Charged bit-0 shots are staggered by 3 ticks per group, with the stagger capped at
            // group 2 under bit 4. Charged bit-2 shots are staggered by 4 ticks per group, and
            // stream shots are not staggered.
            int cadence = !stream && a.has(0)
                    ? (a.has(4) ? Math.min(group, 2) : group) * 3 : !stream && a.has(2) ? group * 4 : 0;
            int delay = windup + cadence + feature * 14;
            // Second-packet bolts are queued 6 ticks early because ghostShot adds a 6-tick windup.
            // For example, group 3 of the second packet with bit 0 only: 0 + 9 + 14 = 23, so it is
            // queued at 17 and fires at 23.
            later(p, Math.max(0, delay - (feature == 1 ? 6 : 0)), () -> {
                // A stream bolt is cancelled if the player has stopped drawing this exact stack or
                // the bow is no longer in repeating mode.
                if (stream && (!p.isUsingItem() || p.getUseItem() != item || !repeating(item, p))) return;
                // With bits 0 and 2 the aim is taken again when the bolt fires. A still-valid
                // visible auto target overrides any aim point.
                var aimed = a.has(0) && a.has(2) ? aim(p, 44.0) : goal;
                if (a.has(8) && target != null && hostile(p, target) && p.hasLineOfSight(target))
                    aimed = target.getBoundingBox().getCenter();
                var source = eye;
                if (a.has(2) && (!a.awakened() || index != 0)) {
                    // Bit 2 bolts drop from a circle of radius 2.4, 10 blocks above the aim point
                    // (plus 0.2 per index), spread evenly by group.
                    double angle = group * Math.PI * 2.0 / Math.max(2, packet);
                    var roof = aimed.add(Math.cos(angle) * 2.4, 10.0 + index * 0.2, Math.sin(angle) * 2.4);
                    var roofHit = world(p).clip(new ClipContext(aimed, roof, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, p));
                    // A ceiling moves the start 0.65 blocks below the block hit. If that leaves it
                    // within 2 blocks of the aim point, the bolt starts beside the eye instead.
                    source = roofHit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                            ? roofHit.getLocation().subtract(roof.subtract(aimed).normalize().scale(0.65))
                            : roof;
                    if (source.distanceToSqr(aimed) < 4.0) source = ghostOrigin(p, eye,
                            eye.add(side.scale(group % 2 == 0 ? -0.3 : 0.3)));

                } else if (a.has(4) && (!a.awakened() || index != 0)) {

                    // Bit 4 bolts start alternately 1 block left and right of the eye.
                    source = eye.add(side.scale(group % 2 == 0 ? -1.0 : 1.0));
                }
                // Second-packet bolts without bits 2 and 9 start 1.8 blocks ahead, toward the aim,
                // and 1.15 to the side unless bit 4 already offsets them.
                if (feature == 1 && !a.has(2) && !a.has(9)) {
                    source = ghostOrigin(p, eye, source.add(aimed.subtract(eye).normalize().scale(1.8))
                            .add(side.scale(a.has(4) ? 0 : 1.15)));
                }
                if (!world(p).hasChunkAt(BlockPos.containing(source))) return;
                // With bit 9, second-packet bolts start 0.6 blocks short of the first block
                // between eye and aim (or at the aim when nothing is hit) and fly back toward the
                // eye.
                if (feature == 1 && a.has(9) && !a.has(2)) {
                    var wall = world(p).clip(new ClipContext(eye, aimed, ClipContext.Block.COLLIDER,
                            ClipContext.Fluid.NONE, p)).getLocation();
                    source = wall.subtract(aimed.subtract(eye).normalize().scale(0.6));
                    aimed = eye;
                }
                var origin = source;
                var hit = aimed;
                Runnable volley = () -> {
                    if (stream && (!p.isUsingItem() || p.getUseItem() != item || !repeating(item, p))) return;
                    // Every bolt of one shot shares the same Volley budget, and second-packet
                    // bolts carry 0.6 of the normal share.
                    var arrow = bolt(p, gear, origin, hit, mask, each * (feature == 1 ? 0.6 : 1.0), budget, target, 0);
                    arrow.origin(eye);
                    // Curving applies to bit-4 bolts except the returning bit-9 ones. The curve
                    // lasts distance / 3.5 ticks but at least 5, so a 35-block shot bends over 10
                    // ticks.
                    if (a.has(4) && (!a.awakened() || index != 0)
                            && (feature != 1 || !a.has(9) || a.has(2))) {
                        safeCurve(p, arrow, origin, hit,
                                side.scale(index % 2 == 0 ? -2.6 : 2.6),
                                Math.max(5, (int) (origin.distanceTo(hit) / 3.5)));
                    }
                    if (feature == 1) sound(p, "entity.arrow.shoot", 0.35f, 1.55f);
                    // Only the first bolt plays the launch sound, so multi-bolt shots do not stack
                    // it.
                    if (index == 0) launchSound(p, mask);
                };
                if (feature == 1) ghostShot(p, origin, hit, mask, 6, volley);
                else volley.run();
            });
        }
        // Recoil and these sounds happen at trigger time, before any of the delayed bolts have
        // fired.
        if (a.has(6)) {
            recoil(p, 0.55);
            sound(p, "entity.phantom.flap", 0.32f, 1.30f);
        }
        if (a.has(9)) sound(p, "entity.player.attack.sweep", 0.5f, 0.7f);
    }

    private static void halo(ServerPlayer p, Vec3 point, int beats, double size) {
        // The effect lives beats × 2 + 10 ticks, capped at 80.
        effect(p, 101, point, Math.min(80, beats * 2 + 10), size, profile(p.getMainHandItem()).mask());
        sound(p, "block.respawn_anchor.charge", 0.4f, 0.55f);
        // Lava puffs come every third beat, 6 ticks apart. With 14 beats they fall at ticks 0, 6,
        // 12, 18 and 24, and the closing sound plays with the last one (12 + 3 ≥ 14).
        for (int i = 0; i < beats; i += 3) {
            int n = i;
            later(p, i * 2, () -> {
                world(p).sendParticles(ParticleTypes.LAVA, point.x, point.y, point.z, 2, 0.2, 0.2, 0.2, 0);
                if (n + 3 >= beats) sound(p, "block.beacon.deactivate", 0.35f, 0.7f);
            });
        }
    }

    private static void signatureBow(ServerPlayer p, ItemStack item, AugmentProfile a) {
        var eye = p.getEyePosition();
        var goal = aim(p, 38.0);
        var side = p.getLookAngle().cross(new Vec3(0, 1, 0)).normalize();
        var facing = p.getLookAngle();
        // An awakened bow always uses eclipse_genesis, whatever signature is stored.
        String line = a.awakened() ? "eclipse_genesis" : a.signature();
        var gear = item.copy();
        // Every bolt of one signature shares this budget, capped at 1.3 per target even though 3.0
        // is requested.
        var budget = new Volley(a.awakened() ? 3.0 : 1.3);
        var lock = acquire(p, eye, facing, 40.0);
        sound(p, "block.respawn_anchor.charge", 0.6f, 0.75f);
        switch (line) {
            case "redshift_engine" -> {
                // Bit 0 gives four volleys 8 ticks apart. Bit 4 gives each volley four ghost bows.
                int volleys = a.has(0) ? 4 : 1;
                for (int volley = 0; volley < volleys; volley++) {
                    final int v=volley; later(p,volley*8,()->{
                    for(int gun=0;gun<(a.has(4)?4:1);gun++){
                        // The ghost bows sit at lateral offsets of -2.1, -0.7, 0.7 and 2.1 blocks,
                        // with odd ones raised 0.6, all 2.5 blocks ahead and kept clear of walls.
                        var source=ghostOrigin(p, eye,eye.add(side.scale((gun-1.5)*1.4)).add(0,gun%2*.6,0).add(facing.scale(2.5)));
                        final Vec3 src=source; boolean report=gun==0;
                        // Bolts use a fixed mask of 112 and share 13/160. Only gun 0 applies
                        // recoil and plays the sound, whose pitch drops 0.12 per volley.
                        ghostShot(p,src,goal,a.mask(),6,()->{bolt(p,gear,src,goal,112,13/160.0,budget,null,0);
                            if(report){recoil(p,.26);sound(p,"entity.arrow.shoot",.65f,1.3f-v*.12f);}});
                    }});
                }
            }
            case "astral_tribunal" -> {
                // With bit 3 the cone-acquired target is marked for 100 ticks before the strikes
                // land.
                if (a.has(3) && lock != null) {
                    state(p).mark = lock.getUUID();
                    state(p).markUntil = world(p).getGameTime() + 100;
                }
                effect(p, 102, goal.add(0, -0.7, 0), 55, 3.0, a.mask());
                for (int i = 0; i < 6; i++) {
                    int n = i;
                    // Six bolts fall from a hexagon of radius 3.5, 10 blocks up, starting at tick
                    // 18 and then every 5 ticks. Each one picks the locked target again if it is
                    // still alive and visible.
                    later(p, 18 + i * 5, () -> {
                        var focus = lock != null && lock.isAlive() && p.hasLineOfSight(lock)
                                ? lock.getBoundingBox().getCenter() : goal;
                        double angle = n * Math.PI / 3.0;

                        var source = focus.add(Math.cos(angle) * 3.5, 10.0, Math.sin(angle) * 3.5);
                        bolt(p, gear, source, focus, 264, 13 / 60.0, budget, lock, 0);
                        sound(p, "entity.blaze.shoot", 0.45f, 0.8f);
                    });
                }
            }
            case "black_sun_crucible" -> {
                var center = goal.add(0, 2.4, 0);
                halo(p, center, 14, 2.3);
                // Eight bolts fire inward from a ring of radius 3, 3.9 blocks above the goal, one
                // per tick from tick 28.
                for (int i = 0; i < 8; i++) {
                    int n = i;
                    later(p, 28 + i, () -> {
                        double angle = n * Math.PI / 4.0;
                        var source = center.add(Math.cos(angle) * 3.0, 1.5, Math.sin(angle) * 3.0);
                        bolt(p, gear, source, goal, 650, 0.125, budget, null, 0);
                        if (n == 7) sound(p, "entity.generic.explode", 0.7f, 0.6f);
                    });
                }
                // At tick 42 an unspawned carrier, switched to the shared budget, bursts 8 damage
                // in a 4-block radius at the goal.
                later(p, 42, () -> {
                    var core = source(p, gear, 0.30, 128);
                    core.augment(128, 0.30, budget, null, 0);
                    burst(p, core, goal, 4.0, 8.0f);
                });
            }
            case "parallax_storm" -> {
                for (int i = 0; i < 4; i++) {
                    // Lateral offsets are -2.55, -0.85, 0.85 and 2.55. Each bolt starts 6 blocks
                    // behind and above the goal and ends 5 blocks past it on the mirrored side, so
                    // the paths cross over the goal.
                    double offset = (i - 1.5) * 1.7;

                    var source = goal.subtract(facing.scale(6)).add(side.scale(offset))
                            .add(0, 8 + offset * 0.4, 0);

                    var hit = goal.add(facing.scale(5)).subtract(side.scale(offset));
                    later(p, 10 + i * 3, () -> bolt(p, gear, source, hit,
                            512, 13 / 64.0, budget, null, 0));
                    // With bit 5 each path is flown back in reverse from tick 34, at a smaller
                    // share.
                    if (a.has(5)) later(p, 34 + i * 3, () -> bolt(p, gear, hit, source,
                            512, 39 / 320.0, budget, null, 0));
                }
                effect(p, 102, goal.add(0, -0.7, 0), 55, 4.0, a.mask());
            }
            case "comet_harpoon" -> {
                // A single style-1 bolt. On impact it becomes the tether that the next release
                // detonates.
                bolt(p, gear, eye, goal, 450, 1.10, budget, lock, 1);
                halo(p, eye.add(facing.scale(1.5)), 4, 0.8);
            }
            case "eclipse_loom" -> {
                for (int i = 0; i < 6; i++) {
                    final int n = i;
                    // Six bolts alternate 2 blocks left and right of the eye, at heights -1.2, 0
                    // and +1.2 in pairs, and bow outward 3 blocks over 12 ticks.
                    var source = eye.add(side.scale(i % 2 == 0 ? -2 : 2))
                            .add(0, (i / 2 - 1) * 1.2, 0);
                    later(p, i * 4, () -> {
                        var volt = bolt(p, gear, source, goal, 768, 13 / 80.0, budget, lock, 0);
                        volt.curve(source, goal, side.scale(n % 2 == 0 ? 3 : -3), 12);
                    });
                }
                for (int i = 0; i < 2; i++) {
                    // At tick 30 two straight bolts converge on the goal from 5 blocks either
                    // side, 2 blocks up.
                    var source = goal.add(side.scale(i == 0 ? -5 : 5)).add(0, 2, 0);
                    later(p, 30, () -> bolt(p, gear, source, goal,
                            512, 13 / 80.0, budget, null, 0));
                }
            }
            case "starforged_heart" -> {
                // Six flame lines gather 10 blocks above the goal. Then a style-2 bolt with share
                // 1.3 drops from there at tick 34 and bursts on impact.
                var center = goal.add(0, 10, 0);
                halo(p, center, 16, 3.0);
                for (int i = 0; i < 6; i++) {
                    double angle = i * Math.PI / 3.0;
                    var source = center.add(Math.cos(angle) * 5, 2, Math.sin(angle) * 5);
                    later(p, i * 4, () -> trace(world(p), source, center, 20, true));
                }
                later(p, 34, () -> {
                    bolt(p, gear, center, goal, 128, 1.30,
                            budget, null, 2);
                    sound(p, "entity.blaze.shoot", 0.8f, 0.55f);
                });
            }
            case "last_light" -> {
                if (a.has(3) && lock != null) {
                    state(p).mark = lock.getUUID();
                    state(p).markUntil = world(p).getGameTime() + 100;
                }
                recoil(p, 0.8);
                for (int i = 0; i < 4; i++) {
                    // Four ghost bows sit 2.1 blocks ahead at lateral offsets -3, -1, 1 and 3.
                    // Their bolts start at ticks 10, 13, 16 and 19, plus the 6-tick windup.
                    var source = ghostOrigin(p, eye, eye.add(side.scale((i - 1.5) * 2.0))
                            .add(facing.scale(2.1)));
                    var mark = goal;
                    later(p, 10 + i * 3, () -> ghostShot(p, source, mark, a.mask(), 6, () -> {
                        bolt(p, gear, source, mark, 10, 0.325,
                                budget, null, 0);
                        sound(p, "entity.arrow.shoot", 0.6f, 0.7f);
                    }));
                }
            }
            case "eclipse_genesis" -> {
                var roof = goal.add(0, 8, 0);
                var hit = world(p).clip(new ClipContext(goal, roof, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, p));
                // The center is 8 blocks above the goal, or 0.65 blocks below a ceiling if one is
                // lower.
                var center = hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                        ? hit.getLocation().add(0, -0.65, 0) : roof;
                halo(p, center, 14, 4.8);
                effect(p, 102, goal.add(0, -0.65, 0), 48, 5.2, a.mask());
                // Bit 4 gives ten bolts from points 36 degrees apart around the center, each start
                // pulled back from walls as seen from the goal. Without it only one fires. Each
                // has its base damage quadrupled.
                for (int i = 0; i < (a.has(4) ? 10 : 1); i++) {
                    final int n = i;
                    double angle = i * Math.PI / 5.0;
                    var source = ghostOrigin(p, goal, center.add(Math.cos(angle) * 5,
                            Math.sin(angle) * 2, Math.sin(angle) * 5));
                    later(p, 6 + n * 2, () -> {
                        var veil = bolt(p, gear, source, goal, 776, 0.12, budget, lock, 0);
                        veil.setBaseDamage(veil.getBaseDamage() * 4.0);
                        if (n % 3 == 0) sound(p, "entity.blaze.shoot", 0.45f, 1.25f - n * 0.035f);
                    });
                }
                // At tick 29 a style-2 star bolt with share 1.8 and doubled damage drops, and a
                // 7-radius, 48-damage burst hits the goal at the same time.
                later(p, 29, () -> {
                    effect(p, 108, center, 9, 4.5, a.mask());
                    var star = bolt(p, gear, center, goal, 640, 1.8, budget, null, 2);
                    star.setBaseDamage(star.getBaseDamage() * 2.0);
                    var flare = source(p, gear, 0.35, 128);
                    flare.augment(128, 0.35, budget, null, 0);
                    burst(p, flare, goal, 7, 48.0f);
                    recoil(p, 0.70);
                    sound(p, "entity.lightning_bolt.thunder", 0.65f, 1.35f);
                    sound(p, "entity.generic.explode", 0.8f, 0.65f);
                });
            }
            // Any other signature string makes a release throw.
            default -> throw new IllegalArgumentException("Unknown Horizon Piercer signature " + line);
        }
    }

    public static void arrowTick(HorizonArrowEntity arrow) {
        // Runs only on the server and only for arrows owned by a player.
        if (!(arrow.getOwner() instanceof ServerPlayer p) || arrow.level().isClientSide()) return;
        int mask = arrow.augmentMask();

        if (arrow.curved()) {

            var next = arrow.curveNext();
            // A curving arrow gets its velocity replaced each tick by the step to its next curve
            // point.
            if (next != null) arrow.setDeltaMovement(next.subtract(arrow.position()));
        }
        // Bit-0x200 arrows sweep everything near this tick's path (inflated by 1.1). If bit 2 is
        // also set, sweeping waits until the crescent has expanded.
        if ((mask & 0x200) != 0 && ((mask & 2) == 0 || arrow.expanded)) {
            var end = arrow.position().add(arrow.getDeltaMovement());
            for (var enemy : world(p).getEntitiesOfClass(LivingEntity.class,
                    new AABB(arrow.position(), end).inflate(1.1),
                    e -> hostile(p, e) && !arrow.struck(e.getUUID()))) {
                var lineOfSight = world(p).clip(new ClipContext(arrow.position(), enemy.getBoundingBox().getCenter(),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                // An enemy behind a block is skipped and not remembered, so it can still be hit on
                // a later tick.
                if (lineOfSight.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) continue;
                arrow.remember(enemy.getUUID());
                // Damage is base damage × current speed × the mark multiplier. Each enemy takes it
                // once per arrow because its UUID is remembered.
                hurt(p, enemy, arrow, (float) (arrow.getBaseDamage() * arrow.getDeltaMovement().length()
                        * markedMultiplier(arrow, enemy)));
                impact(arrow, enemy.getBoundingBox().getCenter(), enemy);
            }
        }
        var target = arrow.augmentTarget();
        // Homing needs bit 0x100 and a visible hostile target, and only runs during the first 55
        // ticks while not curving. Arrows with bit 2 home for only 7 ticks.
        if ((mask & 0x100) != 0 && target != null && hostile(p, target)
                && p.hasLineOfSight(target) && arrow.tickCount < 55 && !arrow.curved()
                && ((mask & 2) == 0 || arrow.tickCount < 7)) {
            var toward = target.getBoundingBox().getCenter().subtract(arrow.position()).normalize();
            var old = arrow.getDeltaMovement();
            double speed = old.length();
            // The velocity is blended 72% current and 28% toward the target, then scaled back to
            // the original speed, so homing bends the path without changing speed.
            arrow.setDeltaMovement(old.normalize().scale(0.72).add(toward.scale(0.28)).normalize().scale(speed));
        }
        // Every 6 ticks three flames mark a shallow chevron across the path.
        if ((mask & 0x200) != 0 && arrow.tickCount % 6 == 0) {
            var forward = arrow.getDeltaMovement().normalize();
            var across = forward.cross(new Vec3(0, 1, 0)).normalize();
            for (int crest = -1; crest <= 1; crest++) {
                var point = arrow.position().add(across.scale(crest * 0.30))
                        .subtract(forward.scale(crest * crest * 0.04));
                world(p).sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z, 1, 0, 0, 0, 0);
            }
        }
        // With both 0x80 and 0x200 set (640), every 6th tick from 6 to 36 leaves a ring, and 12
        // ticks later a 1.3-radius burst of 2 × share at the spot captured now.
        if ((mask & 0x280) == 640 && arrow.tickCount > 0
                && arrow.tickCount % 6 == 0 && arrow.tickCount < 40) {
            var center = arrow.position();
            ring(world(p), center, 0.3, 6);
            later(p, 12, () -> {
                burst(p, arrow, center, 1.3, (float) (2.0 * arrow.augmentShare()));
                sound(p, "block.fire.ambient", 0.15f, 1.2f);
            });
        }
        if (arrow.augmentStyle() == 2 && arrow.tickCount % 2 == 0) {
            world(p).sendParticles(ParticleTypes.FLAME, arrow.getX(), arrow.getY(), arrow.getZ(),
                    12, 0.45, 0.45, 0.45, 0.01);
        }
    }

    /**
     * Arrows whose augment mask is 0 cause no impact effects.
     */
    public static void impact(HorizonArrowEntity arrow, Vec3 at, Entity struck) {
        if (!(arrow.getOwner() instanceof ServerPlayer p) || !activeArrow(arrow)) return;
        int mask = arrow.augmentMask();
        if ((mask & 8) != 0 && struck != null) {
            var s = state(p);
            long now = world(p).getGameTime();
            // A bit-8 hit on the currently marked target consumes the mark. Any charge attached to
            // it detonates next tick, and this arrow's own charge below goes off immediately.
            if (struck.getUUID().equals(s.mark) && now < s.markUntil) {
                effect(p, 108, at, 9, 1.2, mask);
                sound(p, "entity.player.attack.crit", 0.60f, 1.2f);
                var field = s.charges.get(struck.getUUID());
                if (field != null) field.deadline = now;
                arrow.consumedMark = true;
                s.mark = null;
            } else {
                // Any other bit-8 hit moves the mark to the struck entity for 100 ticks, replacing
                // the previous mark.
                s.mark = struck.getUUID();
                s.markUntil = now + 100;
                effect(p, 104, at, 28, 0.50, mask);
                sound(p, "block.amethyst_block.hit", 0.30f, 1.70f);
            }
        }
        if ((mask & 0x80) != 0 && arrow.augmentStyle() != 1) {
            var s = state(p);
            var key = struck == null ? arrow.getUUID() : struck.getUUID();
            var charge = s.charges.get(key);
            // With bit 0x10 an impact that has no charge of its own joins any live charge within 2
            // blocks (4 squared).
            if (charge == null && (mask & 0x10) != 0) {
                for (var v : s.charges.values()) if (v.live && v.at.distanceToSqr(at) < 4) { charge = v; break; }
            }
            if (charge == null) { charge = new Charge(); s.charges.put(key, charge); }
            charge.at = at;
            charge.attached = struck instanceof LivingEntity l ? l : null;
            charge.source = arrow;
            // Each impact adds 6 × share energy, capped at 12, and resets the deadline to 10 ticks
            // with bit 0x20 or 18 ticks otherwise.
            charge.energy = Math.min(12.0, charge.energy + 6.0 * arrow.augmentShare());
            charge.deadline = arrow.consumedMark ? world(p).getGameTime()
                    : world(p).getGameTime() + ((mask & 0x20) != 0 ? 10 : 18);
            charge.live = true;
            // Above 48 charges, one entry is evicted in HashMap iteration order, which is not
            // insertion order.
            if (s.charges.size() > 48) s.charges.remove(s.charges.keySet().iterator().next());
        }
        // With bits 2 and 0x200 (514) the first impact expands the crescent, and it expands only
        // once.
        if ((mask & 0x202) == 514
                && !arrow.expanded) {
            arrow.expanded = true;
            arrow.expandCrescent();
            ring(world(p), at, 0.85, 12);
        }
        // Sword effects carried by waves apply on entity hits: bit 4 sunders by 2, bit 8 gathers,
        // bit 0x20 adds one brand stack.
        if (arrow.swordMask != 0 && struck instanceof LivingEntity living) {
            int m = arrow.swordMask;
            if ((m & 4) != 0 && !(living instanceof ScorchedArchitectEntity))
                sunder(p, living, 2);
            if ((m & 8) != 0) gather(p, at, 2.5);
            if ((m & 0x20) != 0) brand(p, living, arrow.swordGear, 1, false);
        }

        // Only one tether exists at a time. A second style-1 impact is ignored while one is
        // active.
        if (arrow.augmentStyle() == 1 && state(p).tether == null) {
            var s = state(p);
            s.tether = arrow;
            s.tetherPoint = at;
            s.tetherTarget = struck instanceof LivingEntity l ? l : null;
            s.tetherUntil = world(p).getGameTime() + 80;
            sound(p, "block.chain.hit", 0.5f, 0.7f);
        }
        if (arrow.augmentStyle() == 2) {
            // A style-2 impact bursts in a 4-block radius for 12 × share. For example, share 1.3
            // gives 15.6.
            burst(p, arrow, at, 4.0, (float) (12.0 * arrow.augmentShare()));
            sound(p, "entity.generic.explode", 0.7f, 0.65f);
        }
    }

    public static boolean releaseTether(ServerPlayer p) {
        var s = state(p);
        // Returns false when there is nothing to release or the player cannot act, so release
        // falls through to a normal shot.
        if (s.tether == null || !capable(p)) return false;
        var arrow = s.tether;
        var point = s.tetherPoint;
        s.tether = null;
        recoil(p, 0.90);
        // Bursts 7 damage in a 3-block radius at the anchor, which follows a tethered target.
        burst(p, arrow, point, 3.0, 7.0f);
        sound(p, "entity.firework_rocket.blast", 0.6f, 0.7f);
        return true;
    }

    public static float markedMultiplier(HorizonArrowEntity arrow, Entity target) {
        if ((arrow.augmentMask() & 8) == 0 || !(arrow.getOwner() instanceof ServerPlayer p)) return 1;
        var s = state(p);
        // Marked targets take 1.25× damage from bit-8 arrows while the mark lasts.
        return target.getUUID().equals(s.mark) && world(p).getGameTime() < s.markUntil ? 1.25f : 1;
    }

    private static boolean activeArrow(HorizonArrowEntity arrow) {
        return arrow.augmentMask() != 0;
    }

    private static void hurt(ServerPlayer p, LivingEntity target, HorizonArrowEntity arrow, float amount) {
        float before = target.getHealth();
        // Volley bookkeeping runs inside try/finally, so the target's saved cooldown value is
        // restored even if hurtServer throws.
        int restore = arrow.beginVolleyHit(target);
        try {
            target.hurtServer(world(p), world(p).damageSources().arrow(arrow, p), amount);
        } finally {
            arrow.finishVolleyHit(target, before, restore);
        }
    }

    private static void burst(ServerPlayer p, HorizonArrowEntity arrow, Vec3 at, double radius, float damage) {
        effect(p, 108, at, 10, radius, arrow.augmentMask());
        world(p).sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z,
                Math.min(12, (int) (radius * 2)), 0.15, 0.15, 0.15, 0);
        // Targets are hostile entities whose center lies strictly inside the sphere and that the
        // player, not the burst point, can see.
        for (var friend : world(p).getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                e -> hostile(p, e) && e.getBoundingBox().getCenter().distanceToSqr(at) < radius * radius
                        && p.hasLineOfSight(e))) hurt(p, friend, arrow, damage);
    }

    public static boolean classicSword(ItemStack item) {
        return item.getItem() instanceof CinderwakeItem && profile(item).has(6);
    }

    public static void beginMelee(Player player) {
        if (player instanceof ServerPlayer p) {
            var s = state(p);
            // Records whether attack strength was at least 0.90 at this tick. full() trusts this
            // record only during the same game tick and otherwise reads the strength live.
            s.fullSwing = p.getAttackStrengthScale(0.5f) >= 0.90f;
            s.fullSwingTick = world(p).getGameTime();
        }
    }
    private static boolean full(ServerPlayer p) {
        var s = state(p);
        return s.fullSwingTick == world(p).getGameTime() ? s.fullSwing : p.getAttackStrengthScale(0.5f) >= 0.90f;
    }

    public static float meleeMultiplier(ServerPlayer p, ItemStack item) {
        var a = profile(item);
        var s = state(p);
        long now = world(p).getGameTime();
        // Multiplies 1.65 when awakened, potency, 1.30 when a full bit-0 swing lands as the third
        // combo step within 36 ticks, and 1.20 during a counter window. For example, awakened,
        // potency 1, third step and counter: 1.65 × 1.3 × 1.2 ≈ 2.57.
        double scale = (a.awakened() ? 1.65 : 1.0) * a.potency()
                * (full(p) && a.has(0) && now - s.lastHit <= 36 && s.combo % 3 == 2 ? 1.30 : 1)
                * (s.counterUntil >= now ? 1.20 : 1);
        return (float) scale;
    }

    private static void healEmber(ServerPlayer p) {
        if (!profile(p.getMainHandItem()).has(8)) return;
        var s = state(p);
        long now = world(p).getGameTime();
        // Heals 2 health at most once every 60 ticks, and only with main-hand bit 8.
        if (now < s.lastHeal + 60) return;
        s.lastHeal = now;
        p.heal(2.0f);
        world(p).sendParticles(ParticleTypes.END_ROD, p.getX(), p.getY() + 1, p.getZ(),
                8, 0.3, 0.5, 0.3, 0.01);
        sound(p, "block.amethyst_block.resonate", 0.30f, 1.35f);
    }

    private static void gather(ServerPlayer p, Vec3 at, double radius) {
        if (!profile(p.getMainHandItem()).has(3)) return;
        for (var enemy : world(p).getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(radius),
                e -> hostile(p, e) && !(e instanceof ScorchedArchitectEntity) && p.hasLineOfSight(e))) {
            // Enemies are pulled 0.28 toward the point plus a 0.08 lift. Their bounding boxes are
            // not checked against the radius sphere.
            var away = at.subtract(enemy.position()).normalize().scale(0.28);
            enemy.push(away.x, 0.08, away.z);
        }
    }

    private static void wave(ServerPlayer p, ItemStack item, Vec3 from, Vec3 to, double volley, boolean branded) {
        if (!profile(item).has(9)) return;
        // A wave is a bit-0x200 bolt with its own budget. The sword mask and a copy of the gear
        // travel with it, so impact applies sword effects.
        var wave = bolt(p, item, from, to, 512, volley, new Volley(volley), null, 0);
        wave.swordMask = profile(item).mask();
        wave.swordGear = item.copy();
        sound(p, "entity.player.attack.sweep", 0.5f, 0.65f);
    }

    private static boolean brand(ServerPlayer p, LivingEntity target, ItemStack gear, int amount, boolean parry) {
        if (!profile(gear).has(5)) return false;
        var s = state(p);
        var a = profile(gear);
        // Adds stacks and refreshes the expiry time. It returns false until 3 stacks are reached,
        // unless parry forces the trigger.
        int count = s.brands.getOrDefault(target.getUUID(), 0) + amount;
        s.brands.put(target.getUUID(), count);
        s.brandedAt.put(target.getUUID(), world(p).getGameTime());
        effect(p, 104, target.getBoundingBox().getCenter(), 18, 0.25 + Math.min(3, count) * 0.15, a.mask());
        if (count < 3 && !parry) return false;
        s.brands.remove(target.getUUID()); s.brandedAt.remove(target.getUUID());
        // Triggering clears the stacks, sets fire to at least 80 ticks, and schedules a burst 5
        // ticks later with bit 1 or 11 ticks otherwise.
        target.setRemainingFireTicks(Math.max(target.getRemainingFireTicks(), 80));
        var flame = source(p, gear, 0.20, 0);
        later(p, a.has(1) ? 5 : 11, () -> {
            if (target.isAlive() && target.level() == p.level()) {
                // Burst radius is 2.5 with bit 3 or 1.7 otherwise, and damage is 5 with bit 2 or 4
                // otherwise. Nothing happens if the target died or left the level.
                burst(p, flame, target.getBoundingBox().getCenter(), a.has(3) ? 2.5 : 1.7,
                        a.has(2) ? 5 : 4);
                if (a.has(8)) healEmber(p);
                sound(p, "entity.blaze.shoot", 0.45f, 0.75f);
            }
        });
        return true;
    }

    public static void meleeHit(ServerPlayer p, LivingEntity target, ItemStack item) {
        // Only full swings with an active item count, and at most one per game tick.
        if (!active(item) || !capable(p) || !full(p)) return;
        var s = state(p);
        long now = world(p).getGameTime();
        if (now == s.lastHit) return;
        var a = profile(item);
        boolean dash = s.dashUntil >= now;
        boolean parry = s.counterUntil >= now;
        // A hit within 36 ticks of the last continues the combo, and every third hit is a
        // finisher. Hits at ticks 0, 20 and 50 give combo 1, 2 and 3, and a hit at 100 starts
        // again at 1.
        s.combo = now - s.lastHit <= 36 ? s.combo + 1 : 1;
        s.lastHit = now;
        s.hit = target.getUUID();
        boolean finish = s.combo % 3 == 0;
        var center = target.getBoundingBox().getCenter();
        var gear = item.copy();
        effect(p, 100, center, finish ? 9 : 6, finish ? 1.2 : 0.8, a.mask());
        if (a.has(2)) sound(p, "block.anvil.hit", 0.22f, 1.60f);
        if (a.has(5)) sound(p, "block.fire.extinguish", 0.15f, 1.75f);
        sound(p, finish ? "entity.player.attack.crit" : "entity.player.attack.sweep",
                0.50f, finish ? 0.75f : 1.15f);
        if (a.has(2) && !(target instanceof ScorchedArchitectEntity)) {
            // The finisher under bit 0, a parry or a dash sunders by 6, other hits by 4. With bit
            // 3 the hostiles within 2.5 blocks are sundered by 4.
            sunder(p, target, finish && a.has(0) || parry || dash ? 6 : 4);
            if (a.has(3)) for (var nearby : world(p).getEntitiesOfClass(LivingEntity.class,
                    target.getBoundingBox().inflate(2.5),
                    e -> hostile(p, e) && !(e instanceof ScorchedArchitectEntity) && p.hasLineOfSight(e))) {
                sunder(p, nearby, 4);
            }
        }
        if (a.has(3) && (finish || !a.has(0) || parry || dash)) gather(p, center, 3.5);
        // A ghost strike follows 12 ticks later for 4 (finisher) or 2.5 damage, but only if the
        // target is alive, visible and within 16 blocks (256 squared).
        if (a.has(4) && (!a.has(0) || finish || parry)) {
            var ghost = source(p, item, finish ? 0.22 : 0.14, 0);
            var ghostOrigin = dash && s.dashOrigin != null ? s.dashOrigin : p.getEyePosition();
            later(p, 12, () -> {
                if (target.isAlive() && target.level() == p.level() && p.hasLineOfSight(target)
                        && target.distanceToSqr(p) < 256) {
                    effect(p, 107, center, 10, 1.3, a.mask());
                    if (a.has(3)) gather(p, center, 2.8);
                    if (a.has(5) && state(p).brands.containsKey(target.getUUID())) brand(p, target, gear, 1, false);
                    hurt(p, target, ghost, finish ? 4.0f : 2.5f);
                    sound(p, "entity.player.attack.sweep", 0.4f, 1.6f);
                }
            });
        }
        // Dashing hits add 2 brand stacks, and a parry triggers the brand at once.
        if (a.has(5)) brand(p, target, gear, dash ? 2 : 1, parry);
        // Without bit 5 the heal comes from here. With bit 5 it comes from a brand trigger
        // instead.
        if (a.has(8) && !a.has(5) && (finish || dash || parry)) healEmber(p);
        // Finishers, parries and dash hits send a 15-block wave, from the dash start when dashing.
        // Bit 4 adds a weaker echo 13 ticks later.
        if (a.has(9) && (finish || parry || dash)) {
            var eye = dash && s.dashOrigin != null ? s.dashOrigin : p.getEyePosition();
            var far = eye.add(p.getLookAngle().scale(15));
            wave(p, gear, eye, far, finish ? 0.30d : 0.22d, a.has(5));
            if (a.has(4)) later(p, 13, () -> wave(p, gear, eye, far, 0.12d, a.has(5)));
        }
        // A bit-1 finisher shortens the ability cooldown to at most 8 ticks from now, and never
        // extends it.
        if (finish && a.has(1)) s.activeAfter = Math.min(s.activeAfter, now + 8);
        // A parry hit with cinder_tribunal calls down a 6-damage strike 18 ticks later if the
        // target is still visible.
        if (a.signature().equals("cinder_tribunal")&&parry){
            var ash=source(p,gear,.30,0);
            later(p,18,()->{if(target.isAlive()&&p.hasLineOfSight(target)){effect(p,107,center,12,2.2,a.mask());
                trace(world(p),center.add(0,5,0),center,12,true);hurt(p,target,ash,6f);}});
        }
        // A primed dawn_requiem is spent on the next finisher, which sends a 16-block wave, an
        // optional echo and a heal.
        if (s.primed.equals("dawn_requiem") && finish) {
            var eye = p.getEyePosition(); var far = eye.add(p.getLookAngle().scale(16));

            wave(p, gear, eye, far, 0.30d, false); if (a.has(4)) later(p, 14, () -> wave(p, gear, eye, far, 0.18d, false)); healEmber(p); s.primed = "";
        }
        // A dash boosts only the first hit after it. Each hit uses up one counter hit, and the
        // counter window closes when none are left.
        s.dashUntil = 0;
        if (s.counterHits > 0) s.counterHits--;
        if (s.counterHits == 0) s.counterUntil = 0;
    }

    private static void landing(ServerPlayer p, ItemStack item) {
        var a = profile(item);
        var gear = item.copy();
        var center = p.position();
        // The landing blast damages 10 when bit 0 is set and a combo is running, and 8 otherwise,
        // in a 3.5-block radius.
        var blast = source(p, gear, 0.45, 0);
        if (a.has(3)) gather(p, center, 4.5);
        effect(p, 105, center.add(0, 0.08, 0), 15, 3.5, a.mask());
        burst(p, blast, center, 3.5, a.has(0) && state(p).combo > 0 ? 10f : 8f);
        // Fall distance is reset so the player takes no fall damage from the descent.
        p.fallDistance = 0;
        sound(p, "entity.generic.explode", 0.6f, 0.75f);
        // Affected enemies are gathered after the blast, so any it killed are already filtered out
        // as not alive.
        var affected = world(p).getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(3.5),
                e -> hostile(p, e) && p.hasLineOfSight(e));
        if (a.has(2)) for (var enemy : affected) if (!(enemy instanceof ScorchedArchitectEntity)) sunder(p, enemy);
        if (a.has(5)) {
            boolean ignite = false;
            for (var enemy : affected) {
                // Each brand in the area is consumed, the enemy set on fire for at least 100
                // ticks, and one extra burst fires if any brand was consumed.
                if (state(p).brands.remove(enemy.getUUID()) != null) {
                    enemy.setRemainingFireTicks(Math.max(enemy.getRemainingFireTicks(), 100));
                    ignite = true;
                }
            }
            if (ignite) burst(p, source(p, gear, 0.20, 0), center, 3.5, 4f);
        }
        if (a.has(8) && !affected.isEmpty()) healEmber(p);
        if (a.has(4)) later(p, 14, () -> burst(p, source(p, gear, 0.18, 0), center, 3.0, 3f));
        // falling_sovereign landings open a 35-tick counter window worth one hit.
        if (a.signature().equals("falling_sovereign")) { state(p).counterUntil=world(p).getGameTime()+35; state(p).counterHits=1;}
        // Bit 9 sends a 16-block wave from 0.55 above the landing point. faultline_eclipse adds
        // two weaker waves angled 6 blocks to each side.
        if (a.has(9)){var direction=p.getLookAngle().multiply(1,0,1).normalize();var eye=center.add(0,.55,0);wave(p,gear,eye,eye.add(direction.scale(16)),.25,a.has(5));
            if(a.signature().equals("faultline_eclipse")){var side=direction.cross(new Vec3(0,1,0));for(int i: new int[]{-1,1})wave(p,gear,eye,eye.add(direction.scale(12)).add(side.scale(i*6)),.12,false);}}
    }

    private static void sunder(ServerPlayer p, LivingEntity target) { sunder(p, target, 4); }
    // Temporarily lowers armor; the modifier is removed after 80 ticks or on state cleanup.
    private static void sunder(ServerPlayer p, LivingEntity target, int amount) {
        // Gated on the main-hand profile, not on the gear that caused the hit.
        if (!profile(p.getMainHandItem()).has(2)) return;
        var armor = target.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR);
        if (armor == null) return;
        var id = Identifier.fromNamespaceAndPath("scorchedarchitect", "cinderwake_sunder");
        // The previous sunder is removed first, so each target carries only the latest one and
        // sunders never stack.
        armor.removeModifier(id);
        var sundered = new net.minecraft.world.entity.ai.attributes.AttributeModifier(id, -amount,
                net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADD_VALUE);
        armor.addTransientModifier(sundered);
        var s = state(p);
        // Removes the modifier only if it is still this exact instance, so an older timer cannot
        // strip a newer sunder.
        Runnable remove = () -> { if (armor.getModifier(id) == sundered) armor.removeModifier(id); };
        s.cleanup.add(remove);
        // Added straight to the queue, so it ignores later()'s 64-job cap. Flagged as cleanup, it
        // runs even while the player cannot act.
        s.jobs.add(new Job(world(p).getGameTime() + 80, () -> { remove.run(); s.cleanup.remove(remove); }, true));
    }

    public static boolean swordUse(ServerPlayer p, ItemStack item) {
        if (!capable(p)) return false;
        var s = state(p); long now = world(p).getGameTime(); var a = profile(item);
        // With bit 6, using the item without sneaking opens a 9-tick parry window and skips the
        // cooldown check.
        if (a.has(6) && !p.isShiftKeyDown()) {
            s.guardStart = now;
            s.guardUntil = now + 9;
            return true;
        }
        // While on cooldown, bit 1 still allows use during an open counter window.
        if (now < s.activeAfter && (!a.has(1) || s.counterUntil < now)) return false;
        if (p.isShiftKeyDown() && (a.awakened() || !a.signature().isEmpty())) {
            s.activeAfter = now + Quickening.duration(item, 120);
            signatureSword(p, item, a);
            wear(p, item, 3);
            return true;
        }
        // In the air, bit 7 dives: horizontal speed is halved, vertical speed replaced by -0.8,
        // and bit 1 adds a 0.45 forward lunge.
        if (a.has(7) && !p.onGround()) {
            if (a.has(6)) { s.guardStart = now; s.guardUntil = now + 7; }
            s.activeAfter = now + Quickening.duration(item, 24);
            s.descent = true;
            s.fallStart = p.getY();
            p.fallDistance = 0;
            p.setDeltaMovement(p.getDeltaMovement().multiply(0.50, 0, 0.50)
                    .add(a.has(1) ? p.getLookAngle().multiply(0.45, 0, 0.45) : Vec3.ZERO).add(0, -0.80, 0));
            p.syncVelocity = true;
            sound(p, "entity.player.attack.sweep", 0.5f, 0.65f);
            return true;
        }
        // On the ground, bit 1 dashes with a 35-tick base cooldown. Failing that, bit 9 sends an
        // 18-block wave.
        if (a.has(1)) {dash(p);s.activeAfter=now+Quickening.duration(item,35);return true;}
        if (a.has(9)){var eye=p.getEyePosition();var far=eye.add(p.getLookAngle().scale(18));wave(p,item,eye,far,.35,a.has(5));
            if(a.has(4)){var gear=item.copy();later(p,14,()->wave(p,gear,eye,far,.18,a.has(5)));}s.activeAfter=now+Quickening.duration(item,25);
            sound(p,"entity.player.attack.sweep",.65f,.6f);wear(p,item,1);return true;}
        // Returns false when no branch applied, so the use was not handled.
        return false;
    }

    public static float guarded(LivingEntity victim, DamageSource source, float amount) {
        // Returns the damage still to apply. Players without a CinderwakeItem in the main hand,
        // without bit 6, or unable to act take it unchanged.
        if (!(victim instanceof ServerPlayer p) || !(p.getMainHandItem().getItem() instanceof CinderwakeItem)
                || !profile(p.getMainHandItem()).has(6) || !capable(p)) return amount;
        var s = state(p);
        long now = world(p).getGameTime();
        boolean held = p.isUsingItem() && p.getUseItem() == p.getMainHandItem();
        // Only a positive guardUntil counts, so the negative value stored after a parry keeps the
        // window closed.
        boolean window = s.guardUntil > 0 && now <= s.guardUntil;
        if ((!held && !window) || source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_SHIELD)) return amount;
        var origin = source.getSourcePosition();
        if (origin == null) return amount;
        var facing = p.getLookAngle().multiply(1, 0, 1).normalize();
        var incoming = origin.subtract(p.position()).multiply(1, 0, 1).normalize();
        // Only attacks from in front are stopped: the horizontal source direction must be within
        // about 87 degrees of facing (dot ≥ 0.05). Sources with no position always go through.
        if (incoming.dot(facing) < 0.05) return amount;
        // Holding the item blocks the hit completely for 1 durability. A parry happens only inside
        // the timed window.
        if (!window) { sound(p, "item.shield.block", 0.55f, 0.9f); wear(p, p.getMainHandItem(), 1); return 0; }

        // A negative guardUntil closes the timed parry window until it is reopened.
        s.guardUntil = -(now + 35);
        // A kingbreaker parry gives an 80-tick, three-hit counter. Any other parry gives 35 ticks
        // and one hit.
        s.counterUntil = now + (s.primed.equals("kingbreaker") ? 80 : 35);
        s.counterHits = s.primed.equals("kingbreaker") ? 3 : 1;

        // Setting combo to 2 makes the next full hit within 36 ticks of the last one a finisher.
        if (profile(p.getMainHandItem()).has(0) && s.counterHits == 1) s.combo = 2;
        sound(p, "item.shield.block", 0.8f, 0.65f);
        effect(p, 106, p.getEyePosition().add(p.getLookAngle().scale(2.2)), 9, 0.9,
                profile(p.getMainHandItem()).mask());
        sound(p, "block.anvil.land", 0.22f, 1.60f);
        wear(p, p.getMainHandItem(), 1);
        return 0;
    }

    private static void signatureSword(ServerPlayer p, ItemStack item, AugmentProfile a) {
        var line = a.awakened() ? "crownfall" : a.signature();
        var gear = item.copy();
        var s = state(p);
        long now = world(p).getGameTime();
        sound(p, "entity.evoker.prepare_attack", 0.35f, 0.8f);
        // The follow-up chime is a plain job, so it is dropped if the player cannot act 5 ticks
        // later.
        later(p, 5, () -> sound(p, "item.trident.riptide_1", 0.32f, 0.7f));
        switch (line) {
            // Each primer opens a 12-tick parry window and records the line. phoenix_reversal
            // dashes 10 ticks later if a parry has opened a counter window by then.
            case "kingbreaker", "cinder_tribunal", "phoenix_reversal" -> {
                s.guardStart = now;
                s.guardUntil = now + 12;
                s.primed = line;
                if (!line.equals("kingbreaker")) s.combo = 2;
                ring(world(p), p.position(), 1.2, 20);
                if(line.equals("phoenix_reversal"))later(p,10,()->{if(state(p).counterUntil>world(p).getGameTime())dash(p);});
            }
            case "falling_sovereign", "faultline_eclipse", "spectral_cataclysm" -> {
                // In the air with bit 7 these lines dive faster (-1.1), and falling_sovereign also
                // opens a 10-tick parry window. The landing blast happens in tick.
                if (a.has(7) && !p.onGround()) {
                    s.descent = true;
                    s.fallStart = p.getY();
                    p.fallDistance = 0;
                    p.setDeltaMovement(p.getDeltaMovement().multiply(0.60, 0, 0.60).add(0, -1.10, 0));
                    p.syncVelocity = true;
                    if (line.equals("falling_sovereign")) { s.guardStart = now; s.guardUntil = now + 10; }
                    return;
                }
                // On the ground, enemies ahead are gathered and the landing blast runs in place 12
                // ticks later.
                gather(p, p.position().add(p.getLookAngle().multiply(2, 0, 2)), 3);
                later(p, 12, () -> landing(p, gear));
            }
            case "ashen_tempest" -> {
                dash(p);
                for (int i = 0; i < 3; i++) {
                    final int n = i;
                    // Three bursts follow the player 2 blocks ahead at ticks 4, 11 and 18, the
                    // last one stronger. Bit 4 adds an echo 10 ticks after it.
                    later(p, 4 + i * 7, () -> {
                        var center = p.position().add(p.getLookAngle().multiply(2, 0, 2));
                        gather(p, center, 2.8);
                        burst(p, source(p, gear, 0.22, 0), center, 2.6, n == 2 ? 5f : 3f);
                        sound(p, "entity.player.attack.sweep", 0.6f, 1.5f - n * 0.3f);
                        if (n == 2 && a.has(4)) later(p, 10, () -> {
                            effect(p, 107, center.add(0, 0.6, 0), 12, 2.5, a.mask());
                            burst(p, source(p, gear, 0.15, 0), center, 2.6, 3f);
                        });
                    });
                }
            }
            case "dawn_requiem" -> {
                s.primed = line;
                // A zero combo means the primed finisher comes on the third hit.
                s.combo = 0;
                ring(world(p), p.position(), 1.4, 20);
            }
            case "crownfall" -> {
                dash(p);
                s.guardStart = now;
                s.guardUntil = now + 8;
                // All three crownfall bursts draw on one shared 1.3 budget per target, set on each
                // blade carrier through augment.
                var budget = new Volley(1.30);
                for (int i = 0; i < 3; i++) {
                    final int n = i;
                    later(p, 4 + i * 7, () -> {
                        var center = p.position().add(p.getLookAngle().multiply(2.5, 0, 2.5)).add(0, 0.6, 0);
                        gather(p, center, 5);
                        var blade = source(p, gear, 0.30, 0);
                        blade.augment(0, 0.30, budget, null, 0);
                        // Bursts cover 5.5 blocks, 18 damage for the first two and 32 for the
                        // last, and each follows where the player is facing when it fires.
                        burst(p, blade, center, 5.5, n == 2 ? 32f : 18f);
                        sound(p, "entity.player.attack.sweep", 0.85f, 1.4f - n * 0.3f);
                        if (n == 2) {
                            var eye = p.getEyePosition();
                            if (a.has(9)) wave(p, gear, eye, eye.add(p.getLookAngle().scale(18)), 0.25, true);
                            sound(p, "entity.generic.explode", 0.5f, 1.1f);
                        }
                    });
                }
            }
            // Any other signature string makes the melee signature throw.
            default -> throw new IllegalArgumentException("Unknown Cinderwake signature " + line);
        }
    }
}
