/*
 * Game tests for ArchitectGaze target selection. Each test spawns the boss at x=0, y=180 and
 * places fake players on the same line along the x axis, so distance comes down to the x offset.
 * nearestPlayer is called with lists in deliberately varied orders, and the expected winner is
 * checked by reference. The first test covers which players count as scene actors and how ties are
 * handled. The second covers partial-tick interpolation and fresh selection after positions jump.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.client.ArchitectGaze;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Gaze tracks the closest valid participant, independent of player-list order,
 * including after replay seeks.
 */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class ReplayGazeGameTests {

	@GameTest(m_177046_ = "empty", m_177042_ = 30)
	public static void gaze_follows_nearest_living_scene_player(GameTestHelper h) {
		ScorchedArchitectEntity boss = (ScorchedArchitectEntity) ((EntityType) EntityRegistry.SCORCHED_ARCHITECT.get())
				.m_20615_(h.m_177100_());
		boss.m_7678_(0.0, 180.0, 0.0, 0.0F, 0.0F);

		// Fixed profile UUIDs mean FakePlayerFactory hands back the same cached player for this
		// level on later runs, so any state changed here must be reset in finally.
		FakePlayer near = FakePlayerFactory.get(h.m_177100_(),
				new GameProfile(new UUID(0L, 101L), "GazeNear"));
		FakePlayer far = FakePlayerFactory.get(h.m_177100_(),
				new GameProfile(new UUID(0L, 102L), "GazeFar"));
		FakePlayer observer = FakePlayerFactory.get(h.m_177100_(),
				new GameProfile(new UUID(0L, 103L), "GazeObserver"));
		FakePlayer dead = FakePlayerFactory.get(h.m_177100_(),
				new GameProfile(new UUID(0L, 104L), "GazeDead"));

		try {
			near.m_143403_(GameType.SURVIVAL);
			far.m_143403_(GameType.CREATIVE);
			observer.m_143403_(GameType.SPECTATOR);
			dead.m_143403_(GameType.SURVIVAL);
			near.m_21153_(20.0F);
			far.m_21153_(20.0F);
			observer.m_21153_(20.0F);
			// Zero health makes this player dead even though it stands at x=2, closer than near.
			dead.m_21153_(0.0F);
			near.m_7678_(10.0, 180.0, 0.0, 0.0F, 0.0F);
			far.m_7678_(30.0, 180.0, 0.0, 0.0F, 0.0F);
			// The observer at x=1 is the closest of all, so near can only win if spectators are
			// excluded. The list also puts near last, so list order cannot explain the result.
			observer.m_7678_(1.0, 180.0, 0.0, 0.0F, 0.0F);
			dead.m_7678_(2.0, 180.0, 0.0, 0.0F, 0.0F);

			h.m_246336_(ArchitectGaze.nearestPlayer(boss, List.of(far, observer, dead, near), 1.0F)
							== near,
					"Nearest real participant wins, not list order or a spectator");

			// far moves to x=5, now 5 blocks away against near's 10, so creative mode must not
			// disqualify it.
			far.m_7678_(5.0, 180.0, 0.0, 0.0F, 0.0F);
			h.m_246336_(ArchitectGaze.nearestPlayer(boss, List.of(near, far), 1.0F) == far,
					"A closer creative player is a valid scene actor");

			// At x=-10 far is exactly as far as near and is listed first, so near still winning
			// shows the tie is not broken by list position.
			far.m_7678_(-10.0, 180.0, 0.0, 0.0F, 0.0F);
			h.m_246336_(ArchitectGaze.nearestPlayer(boss, List.of(far, near), 1.0F) == near,
					"Equal-distance selection is stable across replay player ordering");

			// Only a spectator and a dead player remain, so no candidate qualifies and the result
			// must be null.
			h.m_246336_(ArchitectGaze.nearestPlayer(boss, List.of(observer, dead), 1.0F) == null
							&& ArchitectGaze.bodyPoint(null, 1.0F) == null,
					"No actors means neutral gaze, with no camera fallback");
			h.m_246336_(!ArchitectGaze.isScenePlayer(null),
					"Missing cinematic actor falls back safely");
		} finally {
			// Restores health because the cached fake player would otherwise start a later run
			// already dead.
			dead.m_21153_(20.0F);
			boss.m_146870_();
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 30)
	public static void gaze_interpolates_and_reselects_after_a_seek(GameTestHelper h) {
		ScorchedArchitectEntity boss = (ScorchedArchitectEntity) ((EntityType) EntityRegistry.SCORCHED_ARCHITECT.get())
				.m_20615_(h.m_177100_());
		boss.m_7678_(0.0, 180.0, 0.0, 0.0F, 0.0F);
		FakePlayer moving = FakePlayerFactory.get(h.m_177100_(),
				new GameProfile(new UUID(0L, 105L), "GazeMoving"));
		FakePlayer other = FakePlayerFactory.get(h.m_177100_(),
				new GameProfile(new UUID(0L, 106L), "GazeOther"));

		try {
			moving.m_143403_(GameType.SURVIVAL);
			other.m_143403_(GameType.SURVIVAL);
			moving.m_21153_(20.0F);
			other.m_21153_(20.0F);
			// Moving the entity also resets its previous-tick position, so xo is overwritten
			// afterwards to create a 0-to-20 motion.
			moving.m_7678_(20.0, 180.0, 0.0, 0.0F, 0.0F);
			// Moving stands at x=20 with xo at 0. At partial tick 0.5 it is expected at
			// x=10, closer than other at 14.
			moving.xo = 0.0D;
			other.m_7678_(14.0, 180.0, 0.0, 0.0F, 0.0F);
			h.m_246336_(ArchitectGaze.nearestPlayer(boss, List.of(other, moving), 0.5F)
							== moving,
					"Nearest selection follows interpolated playback positions");

			// bodyPoint interpolates with the same partial tick: x from 0 to 20 at 0.5 gives 10,
			// and y is the feet plus 65 percent of the bounding-box height.
			Vec3 middle = ArchitectGaze.bodyPoint(moving, 0.5F);
			h.m_246336_(Math.abs(middle.f_82479_ - 10.0D) < 1.0E-6D
							&& Math.abs(middle.f_82480_ - (180.0D + moving.m_20206_() * 0.65D))
									< 1.0E-6D,
					"Gaze tracks the smoothly interpolated chest");
			// At partial tick 1.0, moving is at x=20, six blocks farther than other at 14.
			h.m_246336_(ArchitectGaze.nearestPlayer(boss, List.of(moving, other), 1.0F) == other,
					"Advancing the replay updates the closest actor");

			// The move sets both the current and the previous x to 3, so moving is nearest at any
			// partial tick; a selection cached from the previous call would still return other.
			moving.m_7678_(3.0, 180.0, 0.0, 0.0F, 0.0F);
			h.m_246336_(ArchitectGaze.nearestPlayer(boss, List.of(other, moving), 1.0F) == moving,
					"Seeking back cannot retain a stale cached target");
		} finally {
			boss.m_146870_();
		}
		h.m_177412_();
	}
}
