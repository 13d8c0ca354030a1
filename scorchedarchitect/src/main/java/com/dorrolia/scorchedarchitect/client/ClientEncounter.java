/*
 * Keeps the client-side view of nearby Architect encounters from server packets. accept handles
 * each packet type: snapshot updates the encounter and boss-bar entries and can start the finale
 * cinematic, control sets camera focus and shake, thermal starts the inversion effect, and
 * inversion marks are stored. tick advances a private clock, and every timer and staleness check
 * is measured in those ticks. It also drops expired or orphaned state, wipes everything on player
 * or dimension change, and feeds the chosen entry to EncounterScore. clear resets this class and
 * several dependent HUD and effect systems.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.SceneContract;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.ControlPacket;
import com.dorrolia.scorchedarchitect.network.InversionMarkPacket;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;
import com.dorrolia.scorchedarchitect.network.ThermalInversionPacket;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class ClientEncounter {
    public record Entry(SnapshotPacket packet, long receivedAt) {
        /**
         * Estimates the current server tick by adding the client ticks elapsed since receipt,
         * capped at 20. For serverTick 500 received at clock 90, clock 95 gives 505 plus partial,
         * and clock 130 gives 520 plus partial.
         */
        public double serverTime(double partial) { return packet.serverTick() + Math.min(20, clock - receivedAt) + partial; }
        public double attackAge(double partial) { return Math.max(0.0, serverTime(partial) - packet.attackStart()); }
    }

    public record Focus(ControlPacket packet, long start, long expires) {
        /**
         * Modes 1 and 4 drive the camera, and modes 2, 4 and 5 lock movement, so mode 4 does both.
         */
        public boolean camera() { return packet.mode() == 1 || packet.mode() == 4; }
        public boolean locksMovement() {
            return packet.mode() == 2 || packet.mode() == 4
                || packet.mode() == 5;
        }
        /**
         * Fades in over 8 ticks and out over the last 10. For start 100 and expires 160, clock 104
         * gives min(0.5, 5.6) = 0.5.
         */
        public float envelope() { return Mth.clamp(Math.min((clock - start) / 8f, (expires - clock) / 10f), 0f, 1f); }
    }

    /**
     * Both maps hold at most 8 keys. Re-putting an existing key keeps its insertion position, so
     * eviction removes the key that was first inserted longest ago.
     */
    private static final Map<UUID, Entry> ENCOUNTERS = new LinkedHashMap<>();
    private static final Map<UUID, Entry> BAR_ENTRIES = new LinkedHashMap<>();
    private static long clock, shakeUntil, thermalUntil;
    private static float shakeStrength;
    private static Identifier dimension;
    private static LocalPlayer observedPlayer;
    private static Focus focus;
    private static UUID thermalOwner;
    private static InversionMarkPacket inversionMarks;

    private ClientEncounter() {}

    public static void accept(InversionMarkPacket packet) { if (packet.sane()) inversionMarks = packet; }
    public static int inversionMarks() { Minecraft mc = Minecraft.getInstance();
        // Shows the marks only while their owner is tracked, the local player is alive, and the
        // current dimension matches the packet's.
        return inversionMarks != null && ENCOUNTERS.containsKey(inversionMarks.owner()) && mc.player != null && mc.player.isAlive() && mc.level != null && mc.level.dimension().identifier().equals(inversionMarks.dimension()) ? inversionMarks.marks() : 0; }

    public static void accept(SnapshotPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().identifier().equals(packet.dimension()) || !packet.sane()) return;
        Entry previous = ENCOUNTERS.get(packet.entityUuid());
        // A snapshot older than the stored one is dropped; one with an equal tick still replaces
        // it.
        if (previous != null && previous.packet.serverTick() > packet.serverTick()) return;
        if (previous == null && ENCOUNTERS.size() >= 8) ENCOUNTERS.remove(ENCOUNTERS.keySet().iterator().next());
        // Entering INTRO from another phase, or INTRO's tick going backwards, means the fight
        // restarted. That clears this owner's focus and thermal effect and restarts scoring.
        if (previous != null && packet.phase() == Phase.INTRO
            && (previous.packet.phase() != Phase.INTRO || packet.phaseTick() < previous.packet.phaseTick())) {
            if (focus != null && focus.packet.owner().equals(packet.entityUuid())) focus = null;
            if (packet.entityUuid().equals(thermalOwner)) { thermalUntil = 0; thermalOwner = null; }
            EncounterScore.restart();
        }
        ENCOUNTERS.put(packet.entityUuid(), new Entry(packet, clock));
        if (!BAR_ENTRIES.containsKey(packet.barUuid()) && BAR_ENTRIES.size() >= 8)
            BAR_ENTRIES.remove(BAR_ENTRIES.keySet().iterator().next());
        BAR_ENTRIES.put(packet.barUuid(), new Entry(packet, clock));
        // The finale cinematic starts client-side only with at least 12 phase ticks left, for a
        // living non-spectator within radius+24 horizontally of the arena centre (64 blocks for
        // radius 40) and from 8 below to 120 above it.
        if (packet.phase() == Phase.CURSE_BROKEN && packet.finaleCamera()
            && packet.phaseTick() < packet.phase().duration - 12 && mc.player != null && mc.player.isAlive()
            && !mc.player.isSpectator() && mc.player.position().subtract(packet.arenaCenter())
                .horizontalDistanceSqr() < Math.pow(packet.radius() + 24.0, 2)
            && mc.player.getY() > packet.arenaCenter().y - 8 && mc.player.getY() < packet.arenaCenter().y + 120) {
            long start = packet.phaseStartTick();
            UUID token = SceneContract.token(packet.entityUuid(), mc.player.getUUID(), CinematicKind.REQUIEM, start);
            CinematicCamera.accept(new CinematicPacket(token, packet.entityUuid(), packet.dimension(), mc.player.getId(),
                mc.player.getUUID(), CinematicKind.REQUIEM, packet.anchor(), mc.player.position(), packet.bodyYaw(),
                start, packet.serverTick(), packet.phase().duration, mc.player.getId() & 1, false, false));
        }
    }

    public static void accept(ControlPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().identifier().equals(packet.dimension())) return;
        // Mode 0 clears focus only when the same owner set it.
        if (packet.mode() == 0) {
            if (focus != null && focus.packet.owner().equals(packet.owner())) focus = null;
            return;
        }
        if (packet.mode() < 1 || packet.mode() > 5 || packet.ticks() <= 0 || !Double.isFinite(packet.focus().x)
            || !Double.isFinite(packet.focus().y) || !Double.isFinite(packet.focus().z)) return;
        // Mode 3 never sets focus, and mode 1 cannot replace a focus that locks movement. Focus
        // lasts at most 200 ticks.
        if (packet.mode() != 3
            && !(packet.mode() == 1 && focus != null && focus.locksMovement()))
            focus = new Focus(packet, clock, clock + Math.min(200, packet.ticks()));
        // Shake applies for any valid mode, including 3, and lasts at most 40 ticks.
        if (Float.isFinite(packet.shake())) {
            shakeUntil = clock + Math.min(40, packet.ticks());
            shakeStrength = Mth.clamp(packet.shake(), 0f, 1f);
        }
    }

    public static void accept(ThermalInversionPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || !mc.level.dimension().identifier().equals(packet.dimension())
            || !ENCOUNTERS.containsKey(packet.owner())) return;
        Entry entry = ENCOUNTERS.get(packet.owner());
        // Ignored unless the local player is within radius+12 of the encounter's anchor.
        if (mc.player == null || mc.player.position().distanceToSqr(entry.packet.anchor())
            > Math.pow(entry.packet.radius() + 12.0, 2)) return;
        thermalOwner = packet.owner();
        // The client timer is clamped to 0 through 200 ticks, but the post effect gets the
        // packet's raw duration.
        thermalUntil = clock + Math.max(0, Math.min(200, packet.duration()));
        EncounterPostEffects.requestThermal(packet.duration());
    }

    public static long clock() { return clock; }
    public static Focus focus() { return focus; }
    /**
     * Shake fades over its last 8 ticks: strength 0.8 with 4 ticks left gives 0.4. The thermal
     * strength below fades likewise over its last 20.
     */
    public static float shake() { return clock < shakeUntil ? shakeStrength * Math.min(1f, (shakeUntil - clock) / 8f) : 0f; }
    public static float thermal() { return clock < thermalUntil ? Math.min(1f, (thermalUntil - clock) / 20f) : 0f; }
    public static Entry forBar(UUID id) { return BAR_ENTRIES.get(id); }
    public static Collection<Entry> visible() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return List.of();
        return ENCOUNTERS.values().stream().filter(e -> {
            var entity = mc.level.getEntity(e.packet.entityId());
            // The UUID check stops a reused entity id from matching a different entity.
            return entity instanceof ScorchedArchitectEntity && !entity.isRemoved()
                && entity.getUUID().equals(e.packet.entityUuid());
        }).toList();
    }

    public static Entry primary() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        return ENCOUNTERS.values().stream().filter(e -> {
            Minecraft mc = Minecraft.getInstance();
            Entity owner = mc.level == null ? null : mc.level.getEntity(e.packet.entityId());
            // Non-finale entries need a live matching Architect entity. A finale entry whose owner
            // is the running cinematic passes at any distance; other entries need radius+12
            // horizontally and from 8 below to 96 above the arena centre. The nearest anchor wins.
            if (e.packet.phase() != Phase.CURSE_BROKEN && (!(owner instanceof ScorchedArchitectEntity)
                || owner.isRemoved() || !owner.getUUID().equals(e.packet.entityUuid()))) return false;
            Vec3 delta = player.position().subtract(e.packet.arenaCenter());
            if (e.packet.phase() == Phase.CURSE_BROKEN && e.packet.entityUuid().equals(CinematicCamera.owner()))
                return true;
            return delta.horizontalDistanceSqr() <= Math.pow(e.packet.radius() + 12.0, 2)
                && delta.y >= -8 && delta.y <= 96;
        }).min(Comparator.comparingDouble(e -> player.position().distanceToSqr(e.packet.anchor()))).orElse(null);
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) { clear(); return; }
        if (observedPlayer != null && observedPlayer != mc.player) clear();
        observedPlayer = mc.player;
        Identifier nowDimension = mc.level.dimension().identifier();
        if (dimension != null && !dimension.equals(nowDimension)) clear();
        dimension = nowDimension;
        // Returning before the increment freezes every timer while paused.
        if (mc.isPaused()) return;
        clock++;
        // Encounters with no snapshot for over 60 ticks are dropped; boss-bar entries are not
        // pruned here.
        ENCOUNTERS.values().removeIf(e -> clock - e.receivedAt > 60);
        if (focus != null && (clock >= focus.expires || !mc.player.isAlive())) focus = null;
        if (thermalOwner != null) {
            Entry thermalEntry = ENCOUNTERS.get(thermalOwner);
            Entity owner = thermalEntry == null ? null : mc.level.getEntity(thermalEntry.packet.entityId());
            if (owner == null || owner.isRemoved() || !owner.getUUID().equals(thermalOwner)) {
                thermalUntil = 0;
                thermalOwner = null;
            }
        }
        if (!mc.player.isAlive()) { focus = null; thermalUntil = shakeUntil = 0; }
        EncounterScore.tick(scoreEntry());
    }

    public static Entry scoreEntry() {
        // Inside the arena, any non-DORMANT entry beats dormant ones, and ties go to the most
        // recently received.
        if (!ArenaAtmosphere.inArena()) return primary();
        return ENCOUNTERS.values().stream()
            .max(Comparator.comparingInt((Entry e) -> e.packet().phase() == Phase.DORMANT ? 0 : 1)
                .thenComparingLong(Entry::receivedAt))
            .orElse(null);
    }

    /**
     * The clock is not reset. Zeroed timers read as expired because the clock only grows.
     */
    public static void clear() {
        observedPlayer = null; thermalOwner = null;
        Minecraft.getInstance();
        inversionMarks = null;
        ENCOUNTERS.clear();
        BAR_ENTRIES.clear();
        ArchitectHud.clear();
        focus = null;
        dimension = null;
        thermalUntil = shakeUntil = 0;
        EncounterScore.clear();
        EncounterPostEffects.clear();
        RecallEffects.clear();
    }
}
