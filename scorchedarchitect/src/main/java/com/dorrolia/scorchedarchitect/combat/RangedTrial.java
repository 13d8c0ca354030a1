/*
 * Decides who passes the bow trial during an Eclipse Lock attack and punishes those who fail. Each
 * qualifying arrow hit records, in that player's persistent data, the boss UUID and the attack
 * start tick of the current cast. judge and complete later read these markers back through passed,
 * so a marker left over from a different boss or an earlier cast never counts. judge clears the
 * markers for every active player once it has ruled.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.item.EncounterEquipment;
import com.dorrolia.scorchedarchitect.network.TrialProgressPacket;

import java.util.List;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

/** Server owner of the bow trial during Eclipse Lock. */
public final class RangedTrial {
    private RangedTrial() {
    }

    /**
     * True for any AbstractArrow as the direct entity, and also for entity types from two named
     * namespaces whose registry path contains "arrow". A null direct entity gives false.
     */
    public static boolean arrow(DamageSource source) {
        if (source.getDirectEntity() instanceof AbstractArrow) return true;
        Entity direct = source.getDirectEntity();
        Identifier id = direct == null ? null : BuiltInRegistries.ENTITY_TYPE.getKey(direct.getType());
        return id != null && id.getPath().contains("arrow")
                && (id.getNamespace().equals("avaritia") || id.getNamespace().equals("avaritia_reborn"));
    }

    /**
     * Counts only an arrow fired by a server player at the boss's ranged part during Eclipse Lock;
     * any other hit returns without effect.
     */
    public static void hit(ScorchedArchitectEntity boss, Part part, DamageSource source) {
        if (boss.attack() != Attack.ECLIPSE_LOCK || part != boss.combat().rangedPart()
                || !arrow(source) || !(source.getEntity() instanceof ServerPlayer player)) return;
        double age = boss.attackAge(0.0);
        // Hits are accepted only before windup plus active ticks have passed. For example, with
        // windup 20 and active 40, an arrow landing at attack age 60 is ignored.
        if (age >= boss.attackTiming().windup() + boss.attackTiming().active()) return;
        CompoundTag tag = player.getPersistentData();
        // Storing both the boss UUID and the cast start lets passed reject a marker left by
        // another boss or by an earlier cast of this attack.
        tag.store("ArchitectBowTrialOwner", UUIDUtil.CODEC, boss.getUUID());
        tag.putLong("ArchitectBowTrialCast", boss.attackStart());
        player.sendOverlayMessage(Component.literal("SEAL SHATTERED — your arrow has answered."));
        TrialProgressPacket.send(boss, player, 1, 1);
        EncounterEquipment.reward(player);
    }

    /**
     * The rule here matches complete: a broken ranged part plus at least one passing player lets
     * the whole group pass.
     */
    public static void judge(ScorchedArchitectEntity boss) {
        boolean shattered = boss.isPartBroken(boss.combat().rangedPart())
                && boss.combat().activePlayers().stream().anyMatch(p -> passed(boss, p));
        for (ServerPlayer player : boss.combat().activePlayers()) {
            CompoundTag tag = player.getPersistentData();
            boolean pass = shattered || passed(boss, player);
            // Every player who fails takes the fracturing hit; passing players take nothing.
            if (!pass) EncounterDamage.fracturingHit(boss, player, 0.32, 7.0F);
            // Markers are removed for every active player, pass or fail, so the next cast starts
            // with none.
            tag.remove("ArchitectBowTrialOwner");
            tag.remove("ArchitectBowTrialCast");
        }
    }

    public static boolean complete(ScorchedArchitectEntity boss) {
        List<ServerPlayer> players = boss.combat().activePlayers();
        // An empty roster never completes, although allMatch on an empty stream would otherwise
        // return true.
        if (players.isEmpty()) return false;
        // Complete when every active player passed, or when the ranged part
        // is broken and at least one active player passed.
        return players.stream().allMatch(p -> passed(boss, p))
                || boss.isPartBroken(boss.combat().rangedPart())
                && players.stream().anyMatch(p -> passed(boss, p));
    }

    /**
     * A player passes only when the stored owner equals this boss and the stored cast equals the
     * current attackStart. A missing cast reads as 0.
     */
    private static boolean passed(ScorchedArchitectEntity boss, ServerPlayer p) {
        CompoundTag tag = p.getPersistentData();
        return tag.read("ArchitectBowTrialOwner", UUIDUtil.CODEC).isPresent()
                && tag.read("ArchitectBowTrialOwner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())
                && tag.getLongOr("ArchitectBowTrialCast", 0L) == boss.attackStart();
    }

}
