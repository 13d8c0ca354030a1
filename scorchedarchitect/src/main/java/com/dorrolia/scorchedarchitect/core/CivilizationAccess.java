/*
 * Holds the walkable routes and door positions of each chapter's monument and stamps them into a
 * MonumentPlan.Builder. The public routes methods delegate to ReferenceRuinArchitecture. plans()
 * builds chapter-indexed route lists from flat coordinate triples, mirroring side wings by
 * multiplying x by -1 and 1. apply walks every consecutive pair of route points except tower
 * stairs, adds tower connections for chapter 0, then places that chapter's doors. Chapter 3 is
 * skipped entirely.
 */
package com.dorrolia.scorchedarchitect.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Walkable routes and doorways for each chapter's monument.
 */
public final class CivilizationAccess {
	private CivilizationAccess() {
	}

	public record Node(int x, int y, int z) {
	}

	/**
	 * half is passed unchanged to the builder's walk for every segment of the route, and points
	 * are walked in list order.
	 */
	public record Route(String name, int half, List<Node> points) {
	}

	/**
	 * Reads xyz as consecutive x, y, z triples, so its length must be a multiple of three: a
	 * length of 4 reads xyz[4] on the second pass and throws ArrayIndexOutOfBoundsException. The
	 * resulting list is immutable.
	 */
	private static Route path(String name, int half, int... xyz) {
		ArrayList<Node> nodes = new ArrayList<>();
		for (int i = 0; i < xyz.length; i += 3) {
			nodes.add(new Node(xyz[i], xyz[i + 1], xyz[i + 2]));
		}
		return new Route(name, half, List.copyOf(nodes));
	}

	/**
	 * Built once at class load by plans(); the outer index is the chapter, 0 to 4.
	 */
	private static final List<List<Route>> ROUTES = plans();

	public static List<Route> routes(int chapter) {
		return ReferenceRuinArchitecture.routes(chapter, true);
	}

	public static List<Route> routes(int chapter, boolean restored) {
		return ReferenceRuinArchitecture.routes(chapter, restored);
	}

	/**
	 * Returns a fixed point per chapter; any chapter other than 0 to 3, negatives included, gets
	 * (0, 17, -210).
	 */
	public static Node approach(int chapter) {
		return switch (chapter) {
			case 0 -> new Node(12, 0, -152);
			case 1 -> new Node(-40, 0, -205);
			case 2 -> new Node(0, 0, -173);
			case 3 -> new Node(-170, -5, -28);
			default -> new Node(0, 17, -210);
		};
	}

	private static List<List<Route>> plans() {
		ArrayList<List<Route>> result = new ArrayList<>();

		ArrayList<Route> gate = new ArrayList<>();
		gate.add(path("Procession and maker's light", 5,
				0, 0, -190, 0, 0, -70, 0, 0, 0, 0, 0, 125));
		// s is -1 for the west copy and 1 for the east: every x is multiplied by s and the name
		// ends in " -1" or " 1", so each pass adds a mirrored pair of routes.
		for (int s : new int[] {-1, 1}) {
			gate.add(path("Arrival court, watch office and lodging " + s, 3,
					0, 0, -112, s * 118, 0, -112, s * 121, 5, -86, s * 121, 5, -53,
					s * 121, 5, -20, s * 118, 0, -6, s * 118, 0, 24,
					s * 118, 0, 46, s * 149, -5, 62, s * 149, -5, 83, s * 149, -5, 114,
					s * 82, -5, 125, 0, 0, 125));
			gate.add(path("Counterweight inspection " + s, 3,
					0, 0, -60, s * 68, 0, -60, s * 68, 0, -23, s * 80, 0, -17));
		}
		gate.add(CivilizationTower.route(-68, 0, 0, 29, 159));
		gate.add(CivilizationTower.route(68, 0, 0, 29, 151));
		result.add(List.copyOf(gate));

		ArrayList<Route> basilica = new ArrayList<>();
		basilica.add(path("Procession around the fallen eastern vault", 4,
				0, 0, -206, 0, 0, -110, -16, 0, -72, -25, 0, -37,
				-25, 0, 35, 0, 0, 74, 0, 0, 96, 0, 8, 112, 0, 8, 124));
		basilica.add(path("Star at the crossing", 3,
				-25, 0, 0, 0, 0, 0));
		for (int s : new int[] {-1, 1}) {
			basilica.add(path("Cloister and votive chamber " + s, 3,
					0, 0, -180, s * 106, 0, -180, s * 106, 0, -94,
					s * 106, 0, -48, s * 106, 0, -6, s * 112, 8, 27,
					s * 112, 8, 55, s * 112, 8, 87, s * 75, 8, 112, 0, 8, 124));
			basilica.add(path("Choir stair " + s, 3,
					s * 106, 0, -106, s * 54, 0, -106, s * 54, 39, -28, s * 54, 39, 113,
					s * 29, 39, 134, s * 29, 8, 72, 0, 8, 124));
			basilica.add(path("Recording undercroft " + s, 3,
					s * 112, 8, 87, s * 53, 8, 94, s * 29, -9, 128,
					s * 29, -9, 135, s * 8, -9, 135));
		}
		basilica.add(CivilizationTower.route(-62, 0, -145, 24, 186));
		basilica.add(CivilizationTower.route(65, 0, -145, 22, 152));
		result.add(List.copyOf(basilica));

		ArrayList<Route> citadel = new ArrayList<>();
		citadel.add(path("Foundry arrivals and assembly aisle", 4,
				0, -8, -186, 0, -8, -98, 0, -8, -63, 0, -8, -29,
				0, -8, -22, -44, 0, -2, -44, 0, 52, 0, 0, 52));
		citadel.add(path("Cradle service trench and core light", 3,
				-44, 0, 52, -8, 0, 52, -8, 0, 0, 0, 0, 0));
		for (int s : new int[] {-1, 1}) {
			citadel.add(path("Workers' changing rooms " + s, 3,
					0, -8, -110, s * 157, 0, -110, s * 157, 0, -66,
					s * 157, 0, -36, s * 157, 0, -6, s * 151, 4, 11,
					s * 151, 4, 27, s * 151, 4, 51));
			citadel.add(path("Crane service and pressure controls " + s, 3,
					s * 157, 0, -84, s * 122, 0, -96, s * 91, 17, -62,
					s * 91, 17, -32, s * 75, 17, 5, s * 75, 42, 55, s * 116, 42, 55));
		}
		citadel.add(path("Metrology room stair", 3,
				-157, 0, -110, -68, 0, -151, -68, 27, -205,
				0, 27, -205, 0, 27, -148, 0, 27, -119));
		citadel.add(path("Emergency refuge", 3,
				0, -8, -148, -49, -24, -148, -49, -24, -128, -22, -24, -128));
		citadel.add(path("Furnace inspection gallery", 3,
				-116, 42, 55, -82, 42, 55, -47, 56, 27, -47, 56, 54,
				8, 56, 65, 36, 56, 65));
		result.add(List.copyOf(citadel));

		// Chapter 3 has just these three routes, with no mirrored pairs and none from
		// CivilizationTower.
		result.add(List.of(
				path("Shoulder and service shelter", 3,
						0, 0, -175, 18, -8, -135, 18, -8, -91, 0, 0, -64,
						0, 0, -48, 0, 0, 0, -10, -4, 22),
				path("Arm inspection and river crossing", 3,
						0, 0, 0, 24, -3, 14, 72, -3, 28, 132, -3, 16,
						174, -3, 17, 222, -3, 17),
				path("Broken neck and head chamber", 3,
						-10, -4, 22, -54, 6, 20, -80, 19, -21, -83, 19, -57)));

		ArrayList<Route> obs = new ArrayList<>();
		obs.add(path("Arrival alignment hall and star", 4,
				0, 0, -137, 0, 0, -79, 0, 0, -43, 0, 0, 0));
		obs.add(path("Western lens gallery", 3,
				0, 0, -88, -63, 0, -88, -63, 18, -52, -63, 18, -19, -63, 18, 14, -63, 18, 52));
		obs.add(path("Eastern archive", 3,
				0, 0, -88, 61, 0, -88, 61, 21, -46, 61, 21, -16, 61, 21, 20, 61, 21, 60));
		obs.add(path("Observatory ascent and listening balcony", 3,
				-63, 18, 52, -93, 18, 52, -93, 24, 67, -93, 47, 113, -96, 47, 84,
				-96, 47, 65, -117, 47, 65, -129, 47, 65));
		obs.add(path("Western tracking tower", 3,
				-63, 0, -88, -121, 0, -88, -121, 0, -24, -126, 0, -12));
		obs.add(path("Eastern tracking tower", 3,
				61, 0, -88, 121, 15, -88, 121, 15, -24, 116, 15, -12));
		obs.add(path("Upper map vault", 3,
				-96, 47, 84, -49, 47, 91, -49, 47, 48, 0, 47, 48, 0, 47, 71));
		obs.add(path("Armillary service stair", 3,
				0, 47, 71, 62, 47, 90, 62, 92, 0, 79, 92, 0, 79, 92, 102, 0, 92, 102));
		for (int side : new int[] {-1, 1}) {
			obs.add(path("Hillside reading arcades " + side, 3,
					0, 0, -137, side * 132, 0, -137, side * 132, 0, -101,
					side * 132, 18, -63, side * 154, 18, -63, side * 154, 18, -39,
					side * 154, 36, -1, side * 176, 36, -1, side * 176, 36, 23,
					side * 102, 36, 23, side * 93, 47, 57));
		}
		obs.add(CivilizationTower.route(-121, 0, -7, 17, 166));
		obs.add(CivilizationTower.route(121, 15, -7, 17, 181));
		result.add(List.copyOf(obs));

		// The order of the add calls fixes the chapter index: gate 0, basilica 1, citadel 2, the
		// three routes above 3, obs 4.
		return List.copyOf(result);
	}

	/**
	 * Routes come from routes(chapter), which is the restored form whatever restored is; inside
	 * apply the flag only decides which chapter-0 tower connections are made. Chapter 3 returns
	 * before anything is added, so it gets neither walks nor doors.
	 */
	static void apply(MonumentPlan.Builder b, int chapter, boolean restored) {
		if (chapter == 3) {
			return;
		}
		for (Route route : routes(chapter)) {
			// Routes whose names start with "Tower stair" are not walked; in chapter 0 the towers
			// at x = ±68 are linked by the connect calls below instead.
			if (route.name.startsWith("Tower stair")) {
				continue;
			}
			// Starting at 1 pairs each point with its predecessor, so n points give n - 1 walks
			// and a single-point route gives none.
			for (int i = 1; i < route.points.size(); i++) {
				Node a = route.points.get(i - 1);
				Node z = route.points.get(i);
				b.walk(a.x, a.y, a.z, z.x, z.y, z.z, route.half);
			}
		}
		if (chapter == 0) {
			for (int side : new int[] {-1, 1}) {
				// The west tower (side -1) always gets the connection at height argument 111; the
				// east one gets it only when restored.
				if (restored || side < 0) {
					CivilizationTower.connect(b, side * 68, 0, 0, 29, 111, side * 40, -10);
				}
				// h runs 24, 48, 72, 96, passing 25, 49, 73 and 97. When not restored, the west
				// tower keeps all four connections but the east keeps only h = 24, because h < 44
				// fails from 48 on.
				for (int h = 24; h <= 112; h += 24) {
					if (restored || side < 0 || h < 44) {
						CivilizationTower.connect(b, side * 68, 0, 0, 29, h + 1, side * 97, 18);
					}
				}
			}
		}

		// Several door coordinates coincide with route points, e.g. chapter 0's (±121, 5, -86) is
		// the third point of each arrival court route.
		switch (chapter) {
			case 0 -> {
				for (int s : new int[] {-1, 1}) {
					b.door(s * 121, 5, -86, 4, true)
							.door(s * 121, 5, -20, 4, true)
							.door(s * 118, 0, 4, 4, true)
							.door(s * 118, 0, 44, 4, true)
							.door(s * 149, -5, 56, 4, true)
							.door(s * 149, -5, 110, 4, true);
				}
			}
			case 1 -> {
				for (int s : new int[] {-1, 1}) {
					b.door(s * 106, 0, -87, 4, true)
							.door(s * 106, 0, -9, 4, true)
							.door(s * 112, 8, 26, 4, true)
							.door(s * 112, 8, 84, 4, true)
							.door(s * 29, -9, 102, 4, true);
				}
			}
			case 2 -> {
				b.door(0, -8, -97, 5, true)
						.door(0, -8, -29, 5, true)
						.door(0, 27, -141, 4, true)
						.door(-44, -24, -128, 4, false);
				for (int s : new int[] {-1, 1}) {
					b.door(s * 157, 0, -63, 4, true)
							.door(s * 157, 0, -9, 4, true)
							.door(s * 151, 4, 7, 4, true)
							.door(s * 151, 4, 47, 4, true)
							.door(s * 91, 17, -62, 4, true)
							.door(s * 116, 42, 55, 4, false);
				}
			}
			case 4 -> {
				b.door(0, 0, -76, 5, true)
						.door(0, 0, -10, 5, true)
						.door(-63, 18, -22, 4, true)
						.door(61, 21, -19, 4, true)
						.door(-96, 47, 82, 4, true)
						.door(-119, 47, 65, 4, false)
						.door(-48, 47, 48, 4, false);
			}
			default -> {
			}
		}
	}
}
