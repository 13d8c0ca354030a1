/*
 * Builds resource identifiers for the boss textures in the mod's textures/entity folder. The
 * transition list has nine frames: frame 0 is the base texture, frame 8 the blue one, and frames
 * 1–7 their own files. bossMaterials joins the dormant texture, the transition frames and four
 * cooling frames into one immutable list.
 */
package com.dorrolia.scorchedarchitect.client;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.resources.Identifier;

public final class ArchitectTextures {
	public static final Identifier BASE = entity("scorched_architect");
	public static final Identifier BLUE = entity("scorched_architect_blue");
	public static final Identifier DORMANT = entity("scorched_architect_dormant");
	public static final Identifier CORPSE = entity("remnant_erosion_atlas");
	private static final List<Identifier> TRANSITION = IntStream.range(0, 9)
			.mapToObj(i -> i == 0 ? BASE : i == 8 ? BLUE : entity("scorched_architect_transition_" + i))
			.toList();
	private static final List<Identifier> COOLING = IntStream.range(0, 4)
			.mapToObj(i -> entity("scorched_architect_blue_cooling_" + i))
			.toList();

	private ArchitectTextures() {
	}

	private static Identifier entity(String name) {
		return Identifier.fromNamespaceAndPath("scorchedarchitect", "textures/entity/" + name + ".png");
	}

	/**
	 * frame must be 0–8; other values throw from List.get.
	 */
	public static Identifier transition(int frame) {
		return TRANSITION.get(frame);
	}

	/**
	 * frame must be 0–3.
	 */
	public static Identifier cooling(int frame) {
		return COOLING.get(frame);
	}

	/**
	 * Adds _glowmask before .png, so textures/entity/scorched_architect.png becomes
	 * textures/entity/scorched_architect_glowmask.png.
	 */
	public static Identifier glow(Identifier base) {
		return Identifier.fromNamespaceAndPath(base.getNamespace(), base.getPath().replace(".png", "_glowmask.png"));
	}

	public static List<Identifier> bossMaterials() {
		ArrayList<Identifier> all = new ArrayList<>();
		all.add(DORMANT);
		all.addAll(TRANSITION);
		all.addAll(COOLING);
		return List.copyOf(all);
	}
}
