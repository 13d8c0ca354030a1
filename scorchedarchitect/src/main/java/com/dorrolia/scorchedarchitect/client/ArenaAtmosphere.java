/*
 * Stores the latest AftermathPacket for each dimension along with the client clock time it
 * arrived, and answers render-time questions about the current dimension from it. accept drops
 * stale packets and passes day-cycle data to ArenaDayCycle when the packet matches the loaded
 * level. The getters look up the entry for the player's level and return neutral values when there
 * is none. Elapsed times extend the packet's server tick by the client ticks counted since it
 * arrived.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.ArenaSkyClock;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.network.AftermathPacket;
import com.dorrolia.scorchedarchitect.world.ArenaDayCycle;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.Identifier;

/** Client copy of the arena state received from the server, kept per dimension. */
public final class ArenaAtmosphere {
	private record Entry(AftermathPacket packet, long received) {
	}

	private static final Map<Identifier, Entry> STATES = new LinkedHashMap<>();

	private ArenaAtmosphere() {
	}

	public static void accept(AftermathPacket p) {
		Entry old = STATES.get(p.dimension());
		// A packet is stale if its revision is older, or if its revision is equal and its server
		// tick is earlier. A packet with the same revision and tick is accepted again.
		if (old != null && (old.packet.revision() > p.revision()
				|| old.packet.revision() == p.revision() && old.packet.serverTick() > p.serverTick())) return;
		// The first packet for a dimension that is already liberated means the client arrived
		// after the victory.
		if (old == null && p.liberated()) EncounterScore.arriveAfterVictory(p.revision());
		ClientLevel level = Minecraft.getInstance().level;
		if (level != null && level.dimension().identifier().equals(p.dimension()))
			ArenaDayCycle.accept(level, p.state(), p.skyTime(), p.revision(), p.serverTick(), p.dawnAt());
		long now = ClientEncounter.clock();
		STATES.put(p.dimension(), new Entry(p, now));
		// Caps the map at 8 dimensions. LinkedHashMap keeps insertion order, so the first key is
		// the oldest inserted, and re-putting an existing key keeps its original position.
		if (STATES.size() > 8) STATES.remove(STATES.keySet().iterator().next());
	}

	private static Entry here() {
		ClientLevel level = Minecraft.getInstance().level;
		return level == null ? null : STATES.get(level.dimension().identifier());
	}

	public static boolean inArena() {
		ClientLevel l = Minecraft.getInstance().level;
		return l != null && l.dimension().equals(WorldContent.ARENA);
	}

	public static double peace() {
		return peace(0.0);
	}

	/**
	 * Once dawn has started (dawnAt ≥ 0), the clearing curve gets the ticks since dawn plus client
	 * ticks since arrival, clamped at 0, plus partial. Before dawn it returns 1 if liberated and 0
	 * otherwise.
	 */
	public static double peace(double partial) {
		var e = here();
		if (e == null) return 0.0;
		return e.packet.dawnAt() >= 0L
				? ArenaSkyClock.clearing(e.packet.serverTick() - e.packet.dawnAt()
						+ Math.max(0L, ClientEncounter.clock() - e.received) + partial)
				: e.packet.liberated() ? 1.0 : 0.0;
	}

	public static boolean ritual() {
		var e = here();
		return e != null && (e.packet.victories() >= 16 || e.packet.ritualPreview());
	}

	public static int victories() {
		var e = here();
		return e == null ? 0 : e.packet.victories();
	}

	public static boolean hasState() {
		return here() != null;
	}

	public static int litBraziers() {
		var e = here();
		// A ritual preview lights all 16 braziers; otherwise there is one per victory, capped at
		// 16.
		return e == null ? 0 : e.packet.ritualPreview() ? 16 : Math.min(16, e.packet.victories());
	}

	public static double brazierAge(double partial) {
		var e = here();
		// With no brazier time it returns a large age.
		return e == null || e.packet.brazierAt() < 0L ? 100000.0
				: e.packet.serverTick() - e.packet.brazierAt()
				+ Math.max(0L, ClientEncounter.clock() - e.received) + partial;
	}

	public static boolean ritualPreview() {
		var e = here();
		return e != null && e.packet.ritualPreview();
	}

	public static boolean active() {
		var e = here();
		return e != null && e.packet.state() == 1;
	}

	public static boolean chartSkyReady() {
		var entry = here();
		if (entry == null || !entry.packet.liberated()) return false;
		// Ready at once when liberated without a dawn time; otherwise ready 400 server ticks after
		// dawn, counted from the packet alone.
		return entry.packet.dawnAt() < 0L
				|| entry.packet.serverTick() - entry.packet.dawnAt() >= 400L;
	}

	public static boolean defeated() {
		var e = here();
		return e != null && e.packet.liberated();
	}

	public static long victoryRevision() {
		var e = here();
		return e == null ? 0L : e.packet.revision();
	}

	public static double abyss() {
		var e = here();
		// Without arena state, the result depends on whether the primary encounter has left the
		// dormant phase.
		if (e == null) {
			var p = ClientEncounter.primary();
			return p != null && p.packet().phase() != Phase.DORMANT ? 1.0 : 0.0;
		}
		if (e.packet.state() == 0) return 0.0;
		// In state 2, or once dawn has started, the abyss fades as peace rises. Otherwise it eases
		// in over 90 ticks from openedAt, using the live level time when a level is loaded.
		if (e.packet.dawnAt() >= 0L || e.packet.state() == 2) return 1.0 - peace();
		ClientLevel level = Minecraft.getInstance().level;
		long tick = level == null ? e.packet.serverTick() : level.getGameTime();
		return CinematicMath.smooth((tick - e.packet.openedAt()) / 90.0);
	}

	public static void clear() {
		STATES.clear();
		ArenaDayCycle.clearClient();
	}
}
