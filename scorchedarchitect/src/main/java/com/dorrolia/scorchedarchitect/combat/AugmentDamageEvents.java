/*
 * Forge event handlers that adjust combat around the mod's items. Incoming damage may be cancelled
 * for a wall collision. Otherwise it is scaled for melee hits with certain hand-item forms or a
 * Cinderwake weapon, passed through AugmentCombat.guarded and then StarterArts.guard, and
 * cancelled if nothing is left. Entities joining a level go to the boss-item, telekinesis and
 * arrow hooks. Attacks with the hand item are blocked unless its form is 8, 9 or 10, and item-use
 * events keep SwiftDraw reset and its duration adjusted.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.item.ArchitectHandItem;
import com.dorrolia.scorchedarchitect.item.ArchitectHandService;
import com.dorrolia.scorchedarchitect.item.ArchitectHandTelekinesis;
import com.dorrolia.scorchedarchitect.item.CinderwakeItem;
import com.dorrolia.scorchedarchitect.item.HandAscendance;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class AugmentDamageEvents {
    @SubscribeEvent
    public static void incoming(LivingHurtEvent event) {
        // A player with HandAscendance selected and for whom ArchitectHandService.available(flyer,
        // 6) holds takes no wall-collision damage; the return skips every multiplier and guard.
        if (event.getEntity() instanceof ServerPlayer flyer
                && HandAscendance.selected(flyer)
                && ArchitectHandService.available(flyer, 6)
                && event.getSource().is(net.minecraft.world.damagesource.DamageTypes.FLY_INTO_WALL)) {
            event.setCanceled(true);
            return;
        }
        float amount = event.getAmount();
        DamageSource source = event.getSource();
        if (source.m_7639_() instanceof Player miner
                && source.m_7640_() == miner
                && miner.m_21205_().m_41720_() instanceof ArchitectHandItem) {
            int form = ArchitectHandService.model(miner.m_21205_());
            if (form == 8 || form == 9 || form == 10) {
                // Form 10 multiplies by 9 and forms 8 and 9 by 7, so a 4.0 hit becomes 36.0 or
                // 28.0.
                amount *= form == 10 ? 9.0F : 7.0F;
            }
        }
        if (source.m_7639_() instanceof ServerPlayer player
                && source.m_7640_() == player
                && player.m_21205_().m_41720_() instanceof CinderwakeItem) {
            amount *= AugmentCombat.meleeMultiplier(player, player.m_21205_());
        }
        // The guards run after the multipliers, so they see the scaled amount, and AugmentCombat's
        // result is what StarterArts receives.
        amount = AugmentCombat.guarded(event.getEntity(), source, amount);
        amount = StarterArts.guard(event.getEntity(), source, amount);
        // A guard that brings the amount to zero or below cancels the event rather than leaving a
        // non-positive amount set.
        if (amount <= 0.0F) {
            event.setCanceled(true);
        } else {
            event.setAmount(amount);
        }
    }

    @SubscribeEvent
    public static void arrow(EntityJoinLevelEvent event) {
        BossDamageItems.joined(event.getEntity());
        ArchitectHandTelekinesis.recover(event.getEntity());
        if (event.getEntity() instanceof AbstractArrow arrow) {
            StarterArts.arrowJoined(arrow);
        }
    }

    @SubscribeEvent
    public static void noRelicAttacks(AttackEntityEvent event) {
        // Only the three forms that get the melee multiplier may attack; any other form cancels
        // the swing.
        if (event.getEntity().m_21205_().m_41720_() instanceof ArchitectHandItem
                && !Set.of(8, 9, 10).contains(ArchitectHandService.model(event.getEntity().m_21205_()))) {
            event.setCanceled(true);
        }
    }

    /**
     * Start, Stop and Finish all reset SwiftDraw, so each use begins from fresh state.
     */
    @SubscribeEvent
    public static void swiftStart(LivingEntityUseItemEvent.Start event) {
        SwiftDraw.reset(event.getEntity());
    }

    @SubscribeEvent
    public static void swiftStop(LivingEntityUseItemEvent.Stop event) {
        SwiftDraw.reset(event.getEntity());
    }

    @SubscribeEvent
    public static void swiftFinish(LivingEntityUseItemEvent.Finish event) {
        SwiftDraw.reset(event.getEntity());
    }

    @SubscribeEvent
    public static void swiftTick(LivingEntityUseItemEvent.Tick event) {
        // Each tick, SwiftDraw.advance works out the new remaining duration from the entity, the
        // item and the current duration.
        event.setDuration(SwiftDraw.advance(
                event.getEntity(), event.getItem(), event.getDuration()));
    }
}
