/*
 * Decides whether a player may be inside the arena or join it when the config requires attunement,
 * and keeps two boolean flags in the player's persistent data. Passing needs all four armour slots
 * to hold attuned items, or a pending recovery pass. entered sets the admitted flag and uses up
 * the recovery pass, left clears admitted, and cloned carries both flags over to the new player
 * object. burn punishes a player who fails mayEnter with a warning and 1.0 damage, at most once
 * per 20 game ticks.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.item.FracturedArmorItem;
import com.dorrolia.scorchedarchitect.item.SovereignAttunement;
import com.dorrolia.scorchedarchitect.legacy.LegacyExposure;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public final class AttunementAccess {
    private static final String RECOVERY = "ArchitectAttunementRecovery";
    private static final String ADMITTED = "ArchitectAttunementAdmitted";

    private AttunementAccess() {
    }

    public static boolean required() {
        return ArchitectConfig.REQUIRE_ATTUNEMENT.get();
    }

    /**
     * Checks the head, chest, legs and feet stacks in turn and returns false at the first one
     * SovereignAttunement.has rejects, so true means every one of the four passed.
     */
    public static boolean equipped(ServerPlayer player) {
        for (EquipmentSlot slot : new EquipmentSlot[]{
                EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.m_6844_(slot);
            if (stack.m_41720_() instanceof FracturedArmorItem) {
                // Fractured armour is judged by the original item stored in its snapshot.
                try {
                    stack = stack.m_41782_() ? ItemStack.m_41712_(stack.m_41783_().m_128469_("OriginalSnapshot")) : ItemStack.f_41583_;
                } catch (RuntimeException ignored) {
                    return false; // a malformed snapshot fails the check
                }
            }
            if (!SovereignAttunement.has(stack)) {
                return false;
            }
        }
        return true;
    }

    public static boolean recoveryAvailable(ServerPlayer player) {
        return player.getPersistentData().m_128471_(RECOVERY);
    }

    /**
     * Unlike mayJoin, a pending recovery pass also lets the player in, so a player who died inside
     * can get back in once without attunement.
     */
    public static boolean mayEnter(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_()
                && (!required() || equipped(player) || recoveryAvailable(player));
    }

    public static boolean mayJoin(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && (!required() || equipped(player));
    }

    public static void entered(ServerPlayer player) {
        player.getPersistentData().m_128379_(ADMITTED, true);
        player.getPersistentData().m_128473_(RECOVERY);
    }

    public static void left(ServerPlayer player) {
        player.getPersistentData().m_128473_(ADMITTED);
    }

    /**
     * Without a death, both flags are copied unchanged. On death, recovery is worked out again: a
     * player who dies in the arena while admitted gets it even if their armour no longer
     * qualifies, subject to the two further player checks. Admitted is always cleared, so they
     * must enter again.
     */
    public static void cloned(ServerPlayer previous, ServerPlayer player, boolean died) {
        boolean recovery = previous.getPersistentData().m_128471_(RECOVERY);
        boolean admitted = previous.getPersistentData().m_128471_(ADMITTED);
        if (died) {
            recovery = previous.m_9236_().m_46472_().equals(WorldContent.ARENA)
                    && !previous.m_7500_() && !previous.m_5833_()
                    && (admitted || equipped(previous));
            admitted = false;
        }
        player.getPersistentData().m_128379_(RECOVERY, recovery);
        player.getPersistentData().m_128379_(ADMITTED, admitted);
    }

    public static void warn(ServerPlayer player) {
        player.m_5661_(Component.m_237113_("It singes your skin"), true);
    }

    /**
     * Weak keys let an entry drop once its player object is no longer referenced elsewhere; each
     * value is the level game time of that player's last burn.
     */
    private static final Map<ServerPlayer, Long> LAST_BURN = new WeakHashMap<>();

    public static void burn(ServerPlayer player) {
        if (mayEnter(player)) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        Long last = LAST_BURN.get(player);
        // Allows one burn per 20 ticks: after a burn at 100, a call at 115 returns early and a
        // call at 120 burns again. If the clock reads earlier than the stored time, the burn is
        // not held back.
        if (last != null && now >= last && now - last < 20L) {
            return;
        }
        LAST_BURN.put(player, now);
        warn(player);
        LegacyExposure.damage(player, 1.0F);
    }
}
