package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.ShieldRules;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;

/** Shield handling for encounter damage: blockability, heavy-hit shield breaks and capped, shield-aware sources. */
public final class EncounterShield {
    private EncounterShield() {}

    public static boolean blockable(ShieldRules.Hit arrival) {
        return ShieldRules.blockable(arrival,
                ArchitectConfig.SHIELD_VOLLEYS.get(), ArchitectConfig.SHIELD_THRUSTS.get(),
                ArchitectConfig.SHIELD_SENTINELS.get());
    }

    /** A heavy hit on a blocking player puts the shield on cooldown and stops the block. */
    public static void heavyImpact(LivingEntity boss, ShieldRules.Hit arrival) {
        // Only a heavy hit against a server player who is actively blocking can break through.
        if (arrival != ShieldRules.Hit.HEAVY || !(boss instanceof ServerPlayer player) || !player.isBlocking()) return;
        int disable = ArchitectConfig.SHIELD_DISABLE_TICKS.get();
        // A configured value of zero or less turns shield breaking off completely.
        if (disable <= 0) return;

        // Read the shield before stopUsingItem, which ends the use of this item.
        ItemStack shield = player.getUseItem();
        player.getCooldowns().addCooldown(shield, disable);
        player.stopUsingItem();
        player.level().broadcastEntityEvent(player, (byte) 30);
        player.sendOverlayMessage(Component.literal("SHIELD BROKEN THROUGH — DODGE"));
    }

    /** Encounter-owned damage source that decides its own shield, invulnerability and projectile tags. */
    public static final class Source extends DamageSource {
        private final LivingEntity victim;
        private Runnable fracture;
        private float maximumLoss = Float.POSITIVE_INFINITY;
        private float incoming;
        private LivingShieldBlockEvent receipt;
        /**
         * A negative value means no block amount has been recorded, so blocked() falls back to the
         * block event.
         */
        private float resolvedBlock = -1f;
        private final boolean projectile, shieldable;

        /**
         * Negative amounts are clamped to zero, so any call here overrides the block event result.
         */
        public void resolvedBlock(float blocked) { resolvedBlock = Math.max(0f, blocked); }

        public Source(Holder<DamageType> type, Entity direct, Entity causing,
                      Vec3 position, LivingEntity victim, boolean projectile, boolean shieldable,
                      Runnable fracture) {
            super(type, direct, causing, position);
            this.victim = victim; this.projectile = projectile; this.shieldable = shieldable;
            this.fracture = fracture;
        }

        /** Whether a shield can block this source. */
        public boolean shieldable() { return shieldable; }

        @Override
        public boolean is(TagKey<DamageType> tag) {
            // Shield bypass is decided by this source alone, regardless of the damage type's own
            // tags.
            if (tag.equals(DamageTypeTags.BYPASSES_SHIELD)) return !shieldable;
            // Vanilla Friendly forbids bypassing invulnerability except for Creative/Spectator players.
            if (tag.equals(DamageTypeTags.BYPASSES_INVULNERABILITY)) return !ReleaseEdition.VANILLA_FRIENDLY
                    || victim instanceof Player player && player.getAbilities().invulnerable;
            // The projectile tag is added only when the source was built as a projectile; all
            // other tags come from the damage type.
            return (projectile && tag.equals(DamageTypeTags.IS_PROJECTILE)) || super.is(tag);
        }

        /** Caps the total loss of a hit of the given raw size at the ceiling. */
        public Source limitDamage(float maximumLoss, float incoming) {
            // A negative ceiling becomes zero. Without this call the ceiling stays infinite, so
            // the hit is uncapped.
            this.maximumLoss = Math.max(0f, maximumLoss);
            this.incoming = incoming;
            return this;
        }

        /** The ceiling, scaled down by the share of the hit the shield blocked. */
        public float damageCeiling() {
            // Example: ceiling 10, incoming 20, blocked 5 gives 10 * (1 - 5/20) = 7.5. A
            // non-positive incoming value keeps the full ceiling and avoids dividing by zero.
            return incoming > 0f ? maximumLoss * (1f - blocked(incoming) / incoming) : maximumLoss;
        }

        /** Caps the victim's damage before absorption; other entities are untouched. */
        public float capBeforeAbsorption(LivingEntity hit, float after) {
            return hit == victim ? Math.min(after, damageCeiling()) : after;
        }

        /** Scales equipment wear to what the hit would be against a victim with 20 max health. */
        public float equipmentWear(LivingEntity hit, float dealt) {
            if (hit != victim || !Float.isFinite(dealt)) return dealt;
            // Example: at 100 max health the wear is scaled by 0.2. Below 20 max health the factor
            // stays 1, so wear is never scaled up.
            return dealt * (20f / Math.max(20f, hit.getMaxHealth()));
        }

        public float blocked(float incoming) {
            // An explicitly resolved amount wins over the event and never exceeds the incoming
            // damage.
            if (resolvedBlock >= 0f) return Math.min(incoming, resolvedBlock);
            // The event's blocked damage counts only if the event ended as blocked; otherwise
            // nothing counts as blocked.
            return receipt != null && receipt.getBlocked()
                    ? Math.min(incoming, Math.max(0f, receipt.getDamageContainer().getBlockedDamage()))
                    : 0f;
        }

        public void fracture() {
            // Clearing the field before running the action means it runs at most once, even if
            // run() calls back into this method.
            if (fracture == null) return;
            Runnable action = fracture;
            fracture = null;
            action.run();
        }

        public void finish() {
            // Drops the pending action and the stored event once the hit is over.
            fracture = null; receipt = null;
        }
    }

    /** Records the block event and forces the block outcome to match the source's shieldability. */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void shield(LivingShieldBlockEvent event) {
        // Only encounter sources hitting their own victim are handled.
        if (!(event.getDamageSource() instanceof Source source) || source.victim != event.getEntity()) return;
        // This runs first and also on canceled events, so the stored event is the live object that
        // blocked() reads later.
        source.receipt = event;
        // The block outcome is forced to the source's shieldability; listeners that run later can
        // still change it.
        event.setBlocked(source.shieldable);
    }

    /** Scales shield durability loss for encounter sources. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void shieldWear(LivingShieldBlockEvent event) {
        if (!(event.getDamageSource() instanceof Source source) || source.victim != event.getEntity()) return;
        int wear = event.shieldDamage();
        // Negative shield damage means no explicit amount was set. It is derived from the item's
        // blocking component using scaled blocked damage, and stays negative if the item has no
        // such component.
        if (wear < 0) {
            BlocksAttacks defaults = event.getEntity().getUseItem().get(DataComponents.BLOCKS_ATTACKS);
            if (defaults != null) {
                wear = defaults.itemDamage().apply(source.equipmentWear(event.getEntity(), event.getBlockedDamage()));
            }
        } else {
            wear = Math.round(source.equipmentWear(event.getEntity(), wear));
        }
        event.setShieldDamage(wear);
    }

    /** Caps damage before absorption for encounter sources. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cap(LivingDamageEvent.Pre event) {
        // Lowest priority, so the cap applies after other listeners have changed the damage.
        if (event.getSource() instanceof Source source) event.setNewDamage(source.capBeforeAbsorption(event.getEntity(), event.getNewDamage()));
    }

    /** Runs the source's fracture action once when positive damage reaches armor on its victim. */
    public static void beforeArmor(LivingEntity hit, DamageSource source, float negatedFutureDamage) {
        // Only positive damage that reaches armor on the source's own victim triggers the action.
        if (negatedFutureDamage <= 0f || !(source instanceof Source encounterSource) || encounterSource.victim != hit) return;
        encounterSource.fracture();
    }
}
