/*
 * Keeps the latest floor-hazard packet per owner, stamped with the client clock on arrival, and
 * answers position queries against the stored points. A point counts as live while the time since
 * arrival is at most its until minus the packet's sent value, so server times become a local
 * lifetime. tick drops entries older than 160 clock units or from another dimension, and clears
 * everything when there is no level or player.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.network.FloorHazardPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/** Client-side cache of server floor-hazard marks, queried for stress and hot lanes. */
public final class TelegraphRenderer {
	private TelegraphRenderer() {}

	private record Hazards(FloorHazardPacket packet, long arrived) {}
	private static final Map<UUID, Hazards> FLOOR = new HashMap<>();

	public static void accept(FloorHazardPacket packet) {
		// An empty point list removes that owner; new owners are accepted only while fewer than 16
		// are stored, but known owners always update.
		if (packet.points().isEmpty()) FLOOR.remove(packet.owner());
		else if (FLOOR.size() < 16 || FLOOR.containsKey(packet.owner())) FLOOR.put(packet.owner(), new Hazards(packet, ClientEncounter.clock()));
	}

	public static double floorStress(Vec3 at) {
		double power = 0;
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return 0;
		for (Hazards h : FLOOR.values()) {
			if (!mc.level.dimension().identifier().equals(h.packet.dimension())) continue;
			for (FloorHazardPacket.Point state : h.packet.points()) {
				if (ClientEncounter.clock() - h.arrived > state.until() - h.packet.sent()) continue;
				// A point hits when it lies within 2.8 vertically and within 3.2 horizontally for
				// trails or 2.8 otherwise; the strongest hit wins, 0.95 for trails and 0.72 for
				// other points.
				if (Math.abs(at.y - state.at().y) < 2.8
				        && Math.hypot(at.x - state.at().x, at.z - state.at().z) < (state.trail() ? 3.2 : 2.8))
					power = Math.max(power, state.trail() ? .95 : .72);
			}
		}
		return power;
	}
	public static List<Vec3> hotLanes() {
		Minecraft mc = Minecraft.getInstance(); ArrayList<Vec3> result = new ArrayList<>();
		if (mc.level == null) return result;
		for (Hazards h : FLOOR.values()) {
			if (!mc.level.dimension().identifier().equals(h.packet.dimension())) continue;
			for (var state : h.packet.points())
				if (state.trail() && ClientEncounter.clock() - h.arrived <= state.until() - h.packet.sent() && result.size() < 48) result.add(state.at());
		}
		return result;
	}

	public static boolean floorDanger(Vec3 at) {
		return floorStress(at) > 0;
	}

	public static void render(PortWorldFrame event) {
	}

	public static void tick() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null || mc.player == null) { FLOOR.clear(); return; }
		FLOOR.values().removeIf(h -> ClientEncounter.clock() - h.arrived > 160 || !mc.level.dimension().identifier().equals(h.packet.dimension()));
	}
}
