/*
 * Runtime tests for ruin restoration driven by VoyageArchive. The main test cuts view distance to
 * two chunks and starts a repair from a point inside chapter 0's ruin. It then polls each tick,
 * reading the saved Cursor to check that progress only grows and checking that a distant chunk
 * stays loaded while repairing. Once repairing stops, it verifies the ruin, the block at the
 * distant point and the journal reward. Two further tests rerun JournalRevisionGameTests bodies
 * under this holder's ruin_runtime batch.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.QuietStars;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.AshenChunkGenerator;
import com.dorrolia.scorchedarchitect.world.VoyageArchive;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Runtime tests for persistent voyage restoration.
 */
@GameTestHolder("scorchedarchitect_restoration")
@PrefixGameTestTemplate(false)
public final class RestorationRuntimeGameTests {

	/**
	 * With a view distance of 2, restoration started away from the ruin's heart
	 * still completes, keeping remote building chunks loaded while it runs.
	 */
	@GameTest(m_177043_ = "ruin_runtime", m_177046_ = "empty", m_177042_ = 3600)
	public static void restoration_completes_beyond_player_view_distance(GameTestHelper h) {
		MinecraftServer server = h.m_177100_().m_7654_();
		ServerLevel level = server.m_129880_(WorldContent.ARENA);
		ArenaAftermath.markLiberated(level);
		// Keeps the current view distance so the completion path can put it back.
		int viewDistance = server.m_6846_().m_11312_();
		server.m_6846_().m_11217_(2);
		FakePlayer player =
				FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "RuinRestorerQA"));
		// No gravity and invulnerability keep the fake player in place and alive through the long
		// run.
		player.m_20242_(true);
		player.m_150110_().invulnerable = true;
		VoyageJournal.memory(player).m_128405_("Found", 31);
		// Start inside the ruin, away from the star site itself.
		VoyageLayout.Ruin ruin = VoyageLayout.chapter(0);
		CinematicMath.Point star = QuietStars.site(0);
		player.m_7678_(star.x() + 4.0D, star.y() + 1.0D, star.z() - 38.0D, 0.0F, 0.0F);
		level.m_8834_(player);

		VoyageArchive archive = VoyageArchive.get(level);
		// Cancels any repair left in the archive from an earlier run, so begin starts this run's
		// own repair.
		archive.cancelRepair(level);
		h.m_246336_(
				archive.begin(player),
				"Galaxy restoration can start anywhere inside the ruin, away from its heart");
		// One-element arrays give the lambda mutable state, since captured locals must be
		// effectively final.
		int[] previous = {0};
		boolean[] tested = {false};
		boolean[] remoteHeld = {false};
		// A fixed offset from the ruin origin, lying far from the player, so view distance alone
		// would not keep its chunk loaded.
		BlockPos far = new BlockPos(ruin.x() - 118, ruin.floor() + 35, ruin.z() + 71);
		// The helper polls this check every tick until it finishes without a failed assertion or
		// the 3600-tick timeout runs out.
		h.m_177423_(() -> {
			// Once the final checks have run, later polls return without repeating them.
			if (tested[0]) {
				return;
			}
			// Saving into a fresh tag exposes the archive's Cursor value, which serves as the
			// construction progress counter.
			CompoundTag saved = archive.m_7176_(new CompoundTag());
			int cursor = saved.m_128451_("Cursor");
			h.m_246336_(cursor >= previous[0],
					"Construction progress never rewinds");
			previous[0] = cursor;
			// cursor > 0 limits the loaded-chunk check to the time after building has actually
			// started.
			if (archive.repairing() && cursor > 0) {
				// Shifting block x and z right by 4 gives chunk coordinates, and the chunk source
				// returns null for a chunk that is not loaded.
				h.m_246336_(level.m_7726_().m_7131_(far.m_123341_() >> 4, far.m_123343_() >> 4)
						!= null, "Remote building chunks stay loaded throughout construction");
				remoteHeld[0] = true;
			}
			// While the repair is still running, this poll ends and the next tick checks again.
			if (archive.repairing()) {
				return;
			}
			tested[0] = true;
			try {
				h.m_246336_(archive.restored(ruin),
						"Restoration completes and persists instead of remaining stuck");
				// 25600 is 160 squared, so the point is more than 160 blocks away, five times the
				// 32 blocks that two chunks cover.
				h.m_246336_(player.m_20275_(far.m_123341_(), far.m_123342_(), far.m_123343_()) > 25600.0D,
						"Verification point lies far outside two-chunk view distance");
				h.m_246336_(remoteHeld[0],
						"Remote chunks were verified during construction; tickets may release on completion");
				VoyageLayout.Column column =
						VoyageLayout.column(far.m_123341_(), far.m_123343_());
				// Compares the placed block with the state the chunk generator derives for this
				// column and height in the restored layout.
				h.m_246336_(level.m_8055_(far)
						.equals(AshenChunkGenerator.materialState(VoyageLayout.at(column, far.m_123342_(),
								true), column, far.m_123342_(), true)),
						"Actual remote floor matches restored plan");
				h.m_246336_(
						(VoyageJournal.memory(player).m_128454_("Lore")
								& 0x10000L) != 0L,
						"Completion delivers the recovered book");
			} finally {
				player.m_146870_();
				// Restores the view distance saved before the test started.
				server.m_6846_().m_11217_(viewDistance);
			}
			h.m_177412_();
		});
	}

	@GameTest(m_177043_ = "ruin_runtime", m_177046_ = "empty", m_177042_ = 40)
	public static void journal_grant_and_stale_save_recovery(GameTestHelper h) {
		// Reruns the shared journal test body with this holder's template and batch.
		JournalRevisionGameTests
				.postboss_journal_is_idempotent_with_written_data_and_offhand(h);
	}

	@GameTest(m_177043_ = "ruin_runtime", m_177046_ = "empty", m_177042_ = 40)
	public static void migrate_interrupted_restoration(GameTestHelper h) {
		// Same reuse for the interrupted-repair migration body, so it runs against the
		// ruin_runtime structure.
		JournalRevisionGameTests.interrupted_repair_migrates_and_can_be_canceled(h);
	}
}
