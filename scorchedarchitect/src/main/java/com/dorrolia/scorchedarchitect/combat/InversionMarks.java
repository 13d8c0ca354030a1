/*
 * Keeps one tag per player in persistent data naming the boss, encounter epoch, last cast, mark
 * count and dimension. fail() asks InversionJudgment whether a cast adds a mark, rewrites the tag
 * and tells the player, and on execution zeroes health and hands the death to SoulFractureService.
 * Every 40 ticks the player tick handler resends the tag or resets it. Resets send a zero-mark
 * packet before removing the tag so the client view clears too.
 */
package com.dorrolia.scorchedarchitect.combat;

import com.dorrolia.scorchedarchitect.core.InversionJudgment;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.InversionMarkPacket;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Persistent three-mark inversion judgment stored on each player; the third mark is fatal. */
public final class InversionMarks {
    private static final String KEY = "ArchitectInversionJudgment";
    private static final ResourceKey<DamageType> TYPE = ResourceKey.create(Registries.DAMAGE_TYPE,
            Identifier.fromNamespaceAndPath("scorchedarchitect", "inversion_judgment"));

    private InversionMarks() {}

    /**
     * A tag counts only for this boss and its current encounter epoch; a missing epoch reads as 0.
     */
    private static boolean matches(CompoundTag t, ScorchedArchitectEntity b) {
        return t.read("Owner", UUIDUtil.CODEC).isPresent()
                && t.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(b.getUUID())
                && t.getLong("Epoch").orElse(0L) == b.encounterEpoch();
    }

    public static int count(LivingEntity a, ScorchedArchitectEntity b) {
        CompoundTag t = a.getPersistentData().getCompoundOrEmpty(KEY);
        // Clamped to 0 to 3, and 0 for a tag from another boss or an older epoch.
        return matches(t, b) ? Math.max(0, Math.min(3, t.getInt("Marks").orElse(0))) : 0;
    }

    public static void fail(ScorchedArchitectEntity boss, LivingEntity actor, long cast) {
        if (!EncounterDamage.valid(actor) || actor.level() != boss.level()) return;
        CompoundTag old = actor.getPersistentData().getCompoundOrEmpty(KEY);
        boolean same = matches(old, boss);
        // Marks and last cast carry over only from a matching tag; otherwise counting restarts at
        // 0 with Long.MIN_VALUE as the last cast.
        InversionJudgment.Result r = InversionJudgment.apply(same ? old.getInt("Marks").orElse(0) : 0,
                same && old.contains("LastCast") ? old.getLong("LastCast").orElse(0L) : Long.MIN_VALUE,
                cast, false);
        if (!r.newMark()) return;
        // A fresh tag replaces the old one, discarding any tag from another boss or epoch.
        CompoundTag t = new CompoundTag();
        t.store("Owner", UUIDUtil.CODEC, boss.getUUID());
        t.putLong("Epoch", boss.encounterEpoch());
        t.putLong("LastCast", r.lastCast());
        t.putInt("Marks", r.count());
        t.putString("Dimension", boss.level().dimension().identifier().toString());
        actor.getPersistentData().put(KEY, t);
        if (actor instanceof ServerPlayer p) {
            send(p, t);
            p.sendOverlayMessage(Component.literal(r.execute()
                    ? "JUDGMENT COMPLETE — THREE MARKS"
                    : "INVERSION MARK " + r.count() + " / 3 — THE THIRD IS FATAL"));
        }
        // The fatal source uses the boss as attacker; health is set to 0 directly rather than
        // through damage.
        if (r.execute()) {
            DamageSource source = new DamageSource(actor.level().registryAccess()
                    .lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(TYPE), boss);
            actor.setHealth(0f);
            SoulFractureService.death(boss, actor, source);
        }
    }

    private static void send(ServerPlayer p, CompoundTag t) {
        if (!t.read("Owner", UUIDUtil.CODEC).isPresent()) return;
        try {
            ArchitectNetwork.send(p, new InversionMarkPacket(
                    t.read("Owner", UUIDUtil.CODEC).orElseThrow(),
                    Identifier.parse(t.getString("Dimension").orElse("")),
                    t.getLong("Epoch").orElse(0L),
                    Math.max(0, Math.min(3, t.getInt("Marks").orElse(0)))));
        } catch (RuntimeException invalid) { p.getPersistentData().remove(KEY); }
    }

    /**
     * Covers only online players, and matches by owner alone, whatever the epoch.
     */
    public static void clear(ScorchedArchitectEntity boss) {
        if (boss.level().getServer() == null) return;
        for (ServerPlayer p : boss.level().getServer().getPlayerList().getPlayers()) {
            CompoundTag t = p.getPersistentData().getCompoundOrEmpty(KEY);
            if (t.read("Owner", UUIDUtil.CODEC).isPresent()
                    && t.read("Owner", UUIDUtil.CODEC).orElseThrow().equals(boss.getUUID())) {
                t.putInt("Marks", 0); send(p, t); p.getPersistentData().remove(KEY);
            }
        }
    }

    @SubscribeEvent
    public static void tickPre(PlayerTickEvent.Pre e) { tick(e); }

    @SubscribeEvent
    public static void tickPost(PlayerTickEvent.Post e) { tick(e); }

    public static void tick(PlayerTickEvent e) {
        Player tickPlayer = e instanceof PlayerTickEvent.Pre pre
                ? pre.getEntity() : ((PlayerTickEvent.Post) e).getEntity();
        // Both events reach here, but only the Post event passes, and only for server players on
        // every 40th tick.
        if ((e instanceof net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre
                ? com.dorrolia.scorchedarchitect.port.TickPhase.START
                : com.dorrolia.scorchedarchitect.port.TickPhase.END)
                != com.dorrolia.scorchedarchitect.port.TickPhase.END
                || !(tickPlayer instanceof ServerPlayer p) || p.tickCount % 40 != 0) return;
        CompoundTag t = p.getPersistentData().getCompoundOrEmpty(KEY);
        if (!t.read("Owner", UUIDUtil.CODEC).isPresent()) return;
        if (!p.isAlive()) { t.putInt("Marks", 0); send(p, t); p.getPersistentData().remove(KEY); return; }
        try {
            // If the boss can't be found, the tag is kept and resent; it resets only for a found
            // boss with a stale tag or in its finale phase.
            ServerLevel level = p.level().getServer().getLevel(ResourceKey.create(
                    Registries.DIMENSION, Identifier.parse(t.getString("Dimension").orElse(""))));
            Entity owner = level == null ? null : level.getEntity(t.read("Owner", UUIDUtil.CODEC).orElseThrow());
            if (owner instanceof ScorchedArchitectEntity b && (!matches(t, b)
                    || b.encounter().phase().finale())) {
                t.putInt("Marks", 0); send(p, t); p.getPersistentData().remove(KEY); return;
            }
        } catch (RuntimeException invalid) { p.getPersistentData().remove(KEY); return; }
        send(p, t);
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone e) {
        // The new player starts clean; the tag is copied only when the clone is not from a death,
        // so dying clears marks.
        e.getEntity().getPersistentData().remove(KEY);
        if (!e.isWasDeath() && e.getOriginal().getPersistentData().contains(KEY)) {
            e.getEntity().getPersistentData().put(KEY,
                    e.getOriginal().getPersistentData().getCompoundOrEmpty(KEY).copy());
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p)
            send(p, p.getPersistentData().getCompoundOrEmpty(KEY));
    }
}
