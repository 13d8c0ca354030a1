/*
 * Adds active weapon arts to bows and vanilla swords that carry one of three starter enchants.
 * Sword arts run entirely inside useSword. Bow arts take two steps: prepareBow records a sneaking,
 * fully held draw, then arrowJoined consumes that record only in the same game tick, marks the
 * arrow and applies the art. After that, hit and guard react to the arrow marker and to the
 * Sentinel window. Every art shares one READY clock per player, and clear or forget drop all
 * per-player maps.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.item.AugmentEnchantments;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/**
 * Vanilla weapon arts for the three starter enchants, sharing one ready
 * cooldown that is also shown as an item cooldown. Arrows fired with an art
 * carry the {@code ArchitectStarterArt} marker.
 */
public final class StarterArts {
    /**
     * The order sets both the art number (index plus one) and priority: art returns the first
     * listed enchant with a level above zero, so an item with both ember and gale arts counts as
     * Ember (1).
     */
    public static final String[] IDS =
            {"ember_arts", "gale_arts", "sentinel_arts"};

    /**
     * A pending bow draw holds the art and the game tick in which prepareBow recorded it.
     */
    private record Draw(int art, long tick) {}
    private static final Map<UUID, Draw> DRAWS = new HashMap<>();
    /**
     * Holds the game tick from which each player may use an art again; a player with no entry is
     * ready at once, because ready reads a default of 0.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    /**
     * Holds the last game tick of each player's open Sentinel guard window, which one blocked hit
     * consumes.
     */
    private static final Map<UUID, Long> GUARD = new HashMap<>();

    private StarterArts() {}

    public static boolean sword(ItemStack item) {
        return Set.of(Items.WOODEN_SWORD, Items.STONE_SWORD, Items.IRON_SWORD,
                Items.GOLDEN_SWORD, Items.DIAMOND_SWORD, Items.NETHERITE_SWORD,
                Items.COPPER_SWORD).contains(item.getItem());
    }

    public static boolean eligible(ItemStack item) {
        return item.is(Items.BOW) || sword(item);
    }

    /** 1 Ember, 2 Gale, 3 Sentinel */
    public static int art(ItemStack item) {
        if (!eligible(item)) return 0;
        Map<String, Integer> data = AugmentEnchantments.levels(item);
        for (int i = 0; i < IDS.length; i++)
            if (data.getOrDefault("scorchedarchitect:" + IDS[i], 0) > 0)
                return i + 1;
        return 0;
    }

    /**
     * Refuses arts while the player is dead, spectating or riding, or is held by the control,
     * cinematic or ritual services.
     */
    private static boolean capable(ServerPlayer p) {
        return p.isAlive() && !p.isSpectator() && !p.isPassenger()
                && !PlayerControlService.isLocked(p) && !CinematicService.isHeld(p)
                && !CinematicService.tableauHeld(p)
                && !ItemRitualService.arriving(p);
    }

    private static boolean ready(ServerPlayer p) {
        return capable(p) && p.level().getGameTime()
                >= READY.getOrDefault(p.getUUID(), 0L);
    }

    /**
     * The art clock uses the Quickening-adjusted length of a 120-tick base, while the item
     * cooldown shown to the client is always 120.
     */
    private static void spend(ServerPlayer p, ItemStack item) {
        READY.put(p.getUUID(), p.level().getGameTime()
                + Quickening.duration(item, 120));
        p.getCooldowns().addCooldown(item, 120);
    }

    public static boolean useSword(Player actor, ItemStack item) {
        int art = art(item);
        if (!sword(item) || art == 0) return false;
        // On the client only the displayed item cooldown is checked, so the use is predicted
        // without the READY map.
        if (!(actor instanceof ServerPlayer p))
            return !actor.getCooldowns().isOnCooldown(item);
        if (!ready(p)) return false;
        ServerLevel w = p.level();
        // The cooldown is spent before the art resolves, so a blocked dash or an arc that hits
        // nothing still costs a full cooldown.
        spend(p, item);
        if (art == 2) { // Gale dash
            // Gale dashes only from the ground; in the air the call still returns true, with the
            // cooldown spent and no sound.
            if (p.onGround()) {
                Vec3 delta = p.getLookAngle().multiply(1, 0, 1)
                        .normalize().scale(0.62);
                // The box is swept three times the step ahead; if anything blocks it, no push is
                // given but the sound still plays.
                if (w.noCollision(p, p.getBoundingBox()
                        .expandTowards(delta.scale(3)))) {
                    p.setDeltaMovement(p.getDeltaMovement().add(delta));
                    p.syncVelocity = true;
                }
                AugmentCombat.sound(p, "entity.player.attack.sweep", .5f, 1.6f);
            }
            return true;
        }
        if (art == 3) { // Sentinel guard
            // Opens an 8-tick window in which guard can reduce one frontal hit.
            GUARD.put(p.getUUID(), w.getGameTime() + 8);
            AugmentCombat.sound(p, "item.shield.block", .4f, 1.3f);
            return true;
        }
        // Ember arc
        Vec3 look = p.getLookAngle().multiply(1, 0, 1).normalize();
        Vec3 eye = p.getEyePosition();
        w.sendParticles(ParticleTypes.SWEEP_ATTACK,
                eye.x + look.x * 1.4, eye.y - .4, eye.z + look.z * 1.4,
                1, 0, 0, 0, 0);
        // Candidates lie within 3 blocks of the player's box; players, allies and dead entities
        // are excluded.
        for (LivingEntity target : w.getEntitiesOfClass(LivingEntity.class,
                p.getBoundingBox().inflate(3), e -> e != p && !(e instanceof Player)
                        && !p.isAlliedTo(e) && e.isAlive())) {
            Vec3 delta = target.getBoundingBox().getCenter().subtract(eye);
            // Keeps only targets whose centre is at most about 3.16 blocks (the square root of 10)
            // from the eye, within roughly 57 degrees of the look direction (dot 0.55), and in
            // line of sight.
            if (delta.lengthSqr() > 10 ||
                    delta.normalize().dot(p.getLookAngle()) < .55
                    || !p.hasLineOfSight(target)) continue;
            // Damage is 45% of attack damage, capped at 4: an attack of 7 gives 3.15, and an
            // attack of 10 gives 4.
            float damage = (float) Math.min(4.0,
                    p.getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.45);
            if (target.hurtServer(w, w.damageSources().playerAttack(p), damage)) {
                // Sets at least 40 fire ticks without shortening a longer burn.
                target.setRemainingFireTicks(Math.max(40,
                        target.getRemainingFireTicks()));
                // The boss takes the arc's damage and fire but no knockback.
                if (!(target instanceof ScorchedArchitectEntity))
                    target.knockback(.35, -look.x, -look.z,
                            w.damageSources().playerAttack(p), damage);
                w.sendParticles(ParticleTypes.FLAME, target.getX(),
                        target.getY() + .7, target.getZ(), 5, .25, .3, .25, .01);
            }
        }
        // Wear is one durability point per use, however many targets were hit.
        AugmentCombat.wear(p, item, 1);
        AugmentCombat.sound(p, "entity.blaze.shoot", .45f, 1.3f);
        return true;
    }

    public static void prepareBow(ItemStack item, LivingEntity actor,
            int heldTicks) {
        // Records a draw only for a sneaking player who has held the bow for at least 20 ticks,
        // whose bow has an art, and who is ready.
        if (!(actor instanceof ServerPlayer p) || !item.is(Items.BOW)
                || !p.isShiftKeyDown() || heldTicks < 20 || art(item) <= 0
                || !ready(p))
            return;
        DRAWS.put(p.getUUID(), new Draw(art(item), p.level().getGameTime()));
    }

    public static void endBow(LivingEntity actor) {
        DRAWS.remove(actor.getUUID());
    }

    public static void arrowJoined(AbstractArrow arrow) {
        if (!(arrow.getOwner() instanceof ServerPlayer p)) return;
        // The draw is removed whatever follows, so one draw can mark at most one arrow.
        Draw draw = DRAWS.remove(p.getUUID());
        // The arrow must join in the very tick the draw was recorded, and readiness is checked
        // again because it may have changed since.
        if (draw == null || draw.tick != p.level().getGameTime() || !ready(p))
            return;
        ItemStack bow = p.getUseItem();
        if (!bow.is(Items.BOW)) return;
        arrow.getPersistentData().putInt("ArchitectStarterArt", draw.art);
        // Spending happens here rather than in prepareBow, so a draw that produces no arrow costs
        // nothing.
        spend(p, bow);
        if (draw.art == 1) {
            arrow.setRemainingFireTicks(100);
            AugmentCombat.sound(p, "entity.blaze.shoot", .4f, 1.4f);
        } else if (draw.art == 2) {
            // Gale on a bow pushes the shooter backward, opposite the horizontal look, by 0.4.
            Vec3 delta = p.getLookAngle().multiply(-1, 0, -1).normalize().scale(0.4);
            if (p.level().noCollision(p,
                    p.getBoundingBox().expandTowards(delta.scale(3)))) {
                p.setDeltaMovement(p.getDeltaMovement().add(delta));
                p.syncVelocity = true;
            }
            AugmentCombat.sound(p, "entity.player.attack.sweep", .4f, 1.6f);
        } else if (draw.art == 3) {
            AugmentCombat.sound(p, "block.amethyst_block.hit", .4f, 1.4f);
        }
    }

    public static int arrowArt(AbstractArrow arrow) {
        return arrow.getPersistentData().getIntOr("ArchitectStarterArt", 0);
    }

    public static void hit(AbstractArrow arrow, Entity target) {
        // Sentinel arrows apply 60 ticks of Glowing on hit; the other arts act on their arrows in
        // arrowJoined.
        if (target instanceof LivingEntity living && arrowArt(arrow) == 3)
            living.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60));
    }

    public static float guard(LivingEntity actor, DamageSource source,
            float amount) {
        // art also accepts bows, so the sword check keeps a Sentinel bow from guarding; damage
        // tagged to bypass shields is never reduced.
        if (!(actor instanceof ServerPlayer p) || !capable(p)
                || art(p.getMainHandItem()) != 3
                || !sword(p.getMainHandItem())
                || source.is(DamageTypeTags.BYPASSES_SHIELD)) return amount;
        Long until = GUARD.get(p.getUUID());
        Vec3 from = source.getSourcePosition();
        // Needs an open window, a known source position, and a source within about 75 degrees of
        // where the player looks (dot 0.25).
        if (until == null || until < p.level().getGameTime() || from == null
                || from.subtract(p.position()).normalize()
                        .dot(p.getLookAngle()) < .25) return amount;
        // One successful block closes the window; a 10-damage hit becomes 6.5.
        GUARD.remove(p.getUUID());
        AugmentCombat.sound(p, "item.shield.block", .65f, 1.2f);
        return amount * 0.65f;
    }

    public static void clear() {
        DRAWS.clear(); READY.clear(); GUARD.clear();
    }

    /**
     * Drops all art state for one player id.
     */
    public static void forget(UUID id) {
        DRAWS.remove(id); READY.remove(id); GUARD.remove(id);
    }
}
