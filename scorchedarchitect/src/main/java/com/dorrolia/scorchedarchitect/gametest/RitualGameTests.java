/*
 * Game tests for item rituals handled by ItemRitualService. A helper makes a fresh survival fake
 * player with an empty inventory. The tests then hold ritual items, start and release or finish
 * use, and check ritual state, stack identity, counts and flight flags. One test checks that
 * arrival handshakes survive a gate release and are re-armed for a player copied as on respawn.
 * Another invokes the sovereign seal in the arena and checks that the boss wakes. Every test stops
 * rituals in finally.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.world.ThroneSanctum;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Coverage for item rituals that must preserve the exact equipment and player abilities
 * they found when a ritual begins or ends.
 */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class RitualGameTests {
	/**
	 * A random UUID gives a distinct fake player per call, so two calls in one test yield two
	 * separate players.
	 */
	private static FakePlayer player(GameTestHelper h) {
		FakePlayer p = FakePlayerFactory.get(h.m_177100_(),
				new GameProfile(UUID.randomUUID(), "RitualQA"));
		p.m_143403_(GameType.SURVIVAL);
		// Starts empty so every stack the test checks is one it placed itself.
		p.m_150109_().m_6211_();
		return p;
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 30)
	public static void releasing_ritual_preserves_items_and_abilities(GameTestHelper h) {
		FakePlayer p = player(h);
		// Flight is enabled beforehand so the final check can show that neither ritual altered
		// these flags.
		p.m_150110_().mayfly = true;
		p.m_150110_().flying = true;
		try {
			for (Item item : List.of(ItemRegistry.HANDHELD_SOLAR_SYSTEM.get(),
					ItemRegistry.SCORCHED_SOLAR_SYSTEM.get())) {
				ItemStack stack = new ItemStack(item);
				p.m_21008_(InteractionHand.MAIN_HAND, stack);
				// The offhand item is there so its damage can be checked to stay at zero, showing
				// the ritual did not use or change it.
				p.m_21008_(InteractionHand.OFF_HAND,
						new ItemStack(Items.f_42409_));

				item.m_7203_(h.m_177100_(), p, InteractionHand.MAIN_HAND);
				h.m_246336_(ItemRitualService.active(p) && p.m_6117_(),
						"A valid ritual starts its bounded scene");
				// Releasing use ends the ritual early, before it completes.
				p.m_21253_();
				h.m_246336_(!ItemRitualService.active(p) && !p.m_6117_(),
						"Release immediately clears the server scene");
				// Reference comparison proves the very same stack object is still in hand, not a
				// copy.
				h.m_246336_(p.m_21205_() == stack && stack.m_41613_() == 1
								&& p.m_21206_().m_41773_() == 0,
						"Cancellation does not consume or transform either item");
			}
			h.m_246336_(p.m_150110_().mayfly && p.m_150110_().flying,
					"Rituals never change flight ownership");
		} finally {
			// Stopping again in finally clears any ritual left running after a failed assertion.
			ItemRitualService.stop(p);
			p.m_150109_().m_6211_();
		}
		h.m_177412_();
	}

	@GameTest(m_177046_ = "empty", m_177042_ = 30)
	public static void repeat_arrival_is_independent_of_item_release(GameTestHelper h) {
		FakePlayer p = player(h);
		FakePlayer replacement = player(h);
		try {
			ItemRitualService.arrive(p);
			h.m_246336_(ItemRitualService.arriving(p),
					"Arrival queues a fresh destination handshake");
			// Stopping only the item-use part must leave the pending arrival in place.
			ItemRitualService.stopUsingRitual(p);
			h.m_246336_(ItemRitualService.arriving(p),
					"A late gate release does not cancel arrival");
			// stop runs twice to check that a second call on an already stopped player is
			// tolerated.
			ItemRitualService.stop(p);
			ItemRitualService.stop(p);

			// Copies the PlayerPersisted compound, the tag Forge carries across respawn, so the
			// replacement looks like the same player after respawning.
			replacement.getPersistentData()
					.m_128365_("PlayerPersisted", p.getPersistentData().m_128469_("PlayerPersisted")
							.m_6426_());
			// Arriving again after stop must queue a new handshake for both the original and the
			// copy.
			ItemRitualService.arrive(p);
			ItemRitualService.arrive(replacement);
			h.m_246336_(ItemRitualService.arriving(p) && ItemRitualService.arriving(replacement),
					"Both repeat entry and respawn permit a new emergence");
		} finally {
			ItemRitualService.stop(p);
			ItemRitualService.stop(replacement);
		}
		h.m_177412_();
	}

	/**
	 * An accepted invocation retains the identical stack and awakens the boss.
	 */
	@GameTest(m_177043_ = "ritual_seal", m_177046_ = "empty", m_177042_ = 30)
	public static void successful_seal_invocation_retains_the_stack(GameTestHelper h) {
		ServerLevel arena =
				h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
		FakePlayer p = FakePlayerFactory.get(arena, new GameProfile(UUID.randomUUID(), "SealQA"));
		p.m_6034_(0.5, 177.0, -30.5);
		p.m_143403_(GameType.SURVIVAL);
		ItemStack stack = new ItemStack((ItemLike) ItemRegistry.SOVEREIGN_SEAL.get());
		p.m_21008_(InteractionHand.MAIN_HAND, stack);
		// ensure supplies the arena's boss, whose phase is later checked to have left DORMANT.
		ScorchedArchitectEntity boss = ThroneSanctum.ensure(arena);
		try {
			stack.m_41720_().m_7203_(arena, p, InteractionHand.MAIN_HAND);
			// Finishing use is called directly rather than waiting for use to run out, and its
			// returned stack is checked to be the original.
			ItemStack result = stack.m_41720_().m_5922_(stack, arena, p);
			h.m_246336_(result == stack && stack.m_41613_() == 1 && p.m_21205_() == stack,
					"The successful ritual retains the same seal");
			h.m_246336_(boss.encounter().phase() != Phase.DORMANT,
					"Invocation awakens the dormant boss");
			h.m_246336_(!ItemRitualService.active(p),
					"Item ritual releases before the boss intro");
		} finally {
			ItemRitualService.stop(p);
			// Removes the boss from the arena so later tests do not start with it present.
			boss.adminRemove();
			p.m_150109_().m_6211_();
		}
		h.m_177412_();
	}
}
