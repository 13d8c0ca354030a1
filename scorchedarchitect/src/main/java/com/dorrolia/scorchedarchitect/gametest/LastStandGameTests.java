/*
 * Game tests for the boss's final-arena mechanics. Most tests spawn a Scorched Architect, force it
 * into a phase with resetForEndgame and adminPhase, drive one mechanic by direct calls, and assert
 * on the result. Damage, seal and reinforcement tests work on real helper entities bound to that
 * boss. The floor test uses the named arena level and a timed sequence rather than one synchronous
 * body. Cleanup sits in finally blocks, so a failed assertion still removes the boss, discards the
 * helpers or clears the inventory.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.GroundRendMotion;
import com.dorrolia.scorchedarchitect.core.GroundRendShape;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.entity.ArchitectRubbleEntity;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.entity.PyreCountersealEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.MusicDiscs;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;
import com.dorrolia.scorchedarchitect.world.TerrainRestoration;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registered under the mod's namespace, with template names used unprefixed, so every test here
 * loads the shared "last_stand" structure.
 */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class LastStandGameTests {
    /**
     * Times out after 30 ticks, though the body finishes within the first tick.
     */
    @GameTest(m_177043_ = "last_stand", m_177046_ = "empty", m_177042_ = 30)
    public static void ground_rend_late_snapshot_keeps_hands_attached_to_the_mass(GameTestHelper helper) {
        var boss = EntityRegistry.SCORCHED_ARCHITECT.get()
                .m_20615_(helper.m_177100_());
        // The replica is never added to the world; it only receives copied position, yaw and
        // synced data, standing in for a client that saw the attack late.
        var replica = EntityRegistry.SCORCHED_ARCHITECT.get()
                .m_20615_(helper.m_177100_());
        boss.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(8, 4, 8))));
        // Resetting before the phase change gives a known endgame state, so attack timing and part
        // motion are deterministic.
        boss.resetForEndgame();
        boss.adminPhase(Phase.CONSTRUCTION);
        helper.m_177100_()
                .m_7967_(boss);
        // A fixed source offset and a far target make the rock path non-trivial, which keeps any
        // hand that ignores it from matching by chance.
        var timing = Attack.TERRAIN_RUPTURE.timing(1, false);
        var source = boss.authoredWorld(GroundRendMotion.source())
                .m_82520_(0.31, -0.19, 0.24);
        var target = source.m_82520_(-24, 30, 36);
        // The same flight length is passed to the boss and to the reference GroundRendMotion.hand
        // call; the two must agree or the comparison fails.
        int flight = 39;
        try {
            boss.beginAttack(Attack.TERRAIN_RUPTURE, timing, target, 0.0);
            boss.groundRendPath(source, target, flight);
            // The copy happens after groundRendPath has committed the path, so the replica can
            // only know it through the boss's synced data.
            replica.m_20219_(boss.m_20182_());
            replica.m_146922_(boss.m_146908_());
            replica.m_20088_()
                    .m_135356_(boss.m_20088_().m_252804_());
            // Four hands are each sampled at four ages past windup, including a fractional tick
            // (windup + 45.25) to catch interpolation errors.
            for (int hand = 0; hand < 4; hand++) {
                for (double age : new double[] { timing.windup() + 45.25, timing.windup() + 64.5,
                        timing.windup() + 70, timing.windup() + 79.5 }) {
                    // Part index 0 is skipped, so hand 0..3 maps to Part.values()[1..4].
                    var part = Part.values()[hand + 1];
                    var actual = boss.partMotion(part, age);
                    var remote = replica.partMotion(part, age);
                    var expected = GroundRendMotion.hand(hand, age, timing, boss.localTarget(source),
                            boss.localTarget(target), flight);
                    // Closeness is the sum of absolute axis differences; for example, offsets of
                    // 4e-7 on x and 7e-7 on z give 1.1e-6 and fail.
                    helper.m_246336_(
                            Math.abs(actual.x() - expected.x()) + Math.abs(actual.y() - expected.y())
                                    + Math.abs(actual.z() - expected.z()) < 1.0e-6,
                            "Physical hands use the committed sampled rock path");
                    // Replica and boss must agree to the same 1e-6 tolerance, proving palm motion
                    // depends only on replicated state.
                    helper.m_246336_(
                            Math.abs(actual.x() - remote.x()) + Math.abs(actual.y() - remote.y())
                                    + Math.abs(actual.z() - remote.z()) < 1.0e-6,
                            "A late entity snapshot reproduces the same palm motion");
                }
            }
            helper.m_177412_();
        } finally {
            // The replica was never spawned, so discarding it only marks it removed; the boss uses
            // adminRemove for its own teardown.
            replica.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * The longer 180-tick timeout covers waiting for the chunk, the 65-tick idle and the
     * restoration check.
     */
    @GameTest(m_177043_ = "last_stand", m_177046_ = "empty", m_177042_ = 180)
    public static void giant_ground_rend_samples_real_layers_and_restores_the_floor(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_()
                .m_7654_()
                .m_129880_(WorldContent.ARENA);
        // The source lies in chunk (1, 0) and the boss at z = -13 lies in chunk (1, -1); the loops
        // load chunks x 0..2, z -1..0, which covers both.
        var source = new BlockPos(24, 176, 0);
        for (int x = 0; x <= 2; x++) {
            for (int z = -1; z <= 0; z++) {
                level.m_6325_(x, z);
            }
        }
        var boss = EntityRegistry.SCORCHED_ARCHITECT.get()
                .m_20615_(level);
        boss.m_7678_(24.0, 177.0, -13.0, 0.0F, 0.0F);
        boss.resetForEndgame();
        boss.adminPhase(Phase.CONSTRUCTION);
        level.m_7967_(boss);
        // Snapshot of the floor before extraction, keyed by absolute position; the later checks
        // look up every lifted piece here.
        var before = new HashMap<BlockPos, BlockState>();
        // The seed is the boss UUID's low bits XOR attackStart. The rock's block offsets must fall
        // inside this shape, or before.get returns null and the equality check throws.
        for (var cell : GroundRendShape.blocks(
                boss.m_20148_()
                        .getLeastSignificantBits() ^ boss.attackStart())) {
            var at = source.m_7918_(cell.x(), cell.y(), cell.z());
            before.put(at, level.m_8055_(at));
        }
        // Keep the chunk holding the extraction point force-loaded so its entities tick.
        level.m_8602_(1, 0, true);
        // The sequence waits until the source is entity-ticking, launches, idles 65 ticks, then
        // verifies restoration.
        helper.m_177425_().m_177552_(() -> helper.m_246336_(level.m_143319_(new ChunkPos(source).m_45588_()) && level.m_143340_(source), "Extraction chunk has active entity sections")).m_177562_(() -> {
            try {
                // The rock is thrown toward a point 25 blocks along +z from the source block's
                // centre.
                helper.m_246336_(ArchitectRubbleEntity.launchHeld(boss, source, Vec3.m_82512_(source).m_82520_(0, 0, 25)), "A real giant floor mass can be extracted");
                // Only rubble whose data holds an Owner UUID equal to the boss counts, so other
                // entities near the source are ignored.
                var rocks = level.m_6443_(ArchitectRubbleEntity.class, new AABB(source).m_82400_(24), e -> e.data().m_128403_("Owner") && e.data().m_128342_("Owner").equals(boss.m_20148_()));
                helper.m_246336_(rocks.size() == 1, "One coherent mass at its extraction point; found=" + rocks.size() + " boss=" + boss.m_20182_());
                var rock = rocks.get(0);
                // More than 220 pieces rules out a packet trimmed to a token shell.
                helper.m_246336_(rock.blocks().size() > 220, "Rendered packet carries the full giant mass");
                for (int i = 0; i < rock.blocks().size(); i++) {
                    var block = rock.blocks().m_128728_(i);
                    var pieceAt = source.m_7918_(block.m_128451_("X"), block.m_128451_("Y"), block.m_128451_("Z"));
                    // Each piece's stored block-state id must decode to exactly the state recorded
                    // at its offset, not a default substitute.
                    helper.m_246336_(before.get(pieceAt).equals(Block.m_49803_(block.m_128451_("State"))), "Each visible piece uses its actual source material");
                    // The same offset must now be air, tying the visible piece to the hole it
                    // left.
                    helper.m_246336_(level.m_8055_(pieceAt).m_60795_(), "The matching piece was lifted out of the floor");
                }
            } finally {
                // Owned rubble is cleared and the boss removed right after the checks; the later
                // step still passes this boss reference to TerrainRestoration.release.
                ArchitectRubbleEntity.clearOwner(boss);
                boss.adminRemove();
            }
        }).m_177544_(65).m_177562_(() -> {
            // The chunks are fetched again after the idle so restoration writes and the following
            // reads hit loaded chunks.
            for (int x = 0; x <= 2; x++) {
                for (int z = -1; z <= 0; z++) {
                    level.m_6325_(x, z);
                }
            }
            // Release is called twelve times so restoration that proceeds over several calls can
            // finish before the check.
            for (int i = 0; i < 12; i++) {
                TerrainRestoration.release(boss);
            }
            try {
                // Every recorded cell, not just lifted ones, must match its original state, so
                // restoration may not overwrite untouched neighbours.
                for (var entry : before.entrySet()) {
                    helper.m_246336_(level.m_8055_(entry.getKey())
                            .equals(entry.getValue()), "Every removed floor layer is restored exactly at " + entry.getKey() + " expected=" + entry.getValue() + " actual=" + level.m_8055_(entry.getKey()));
                }
            } finally {
                // The force-load is dropped even when an assertion fails.
                level.m_8602_(1, 0, false);
            }
        }).m_177543_();
    }

    /**
     * Uses only a fake player; no boss or arena entity is involved.
     */
    @GameTest(m_177043_ = "last_stand", m_177046_ = "empty", m_177042_ = 30)
    public static void entry_bow_and_twenty_record_package(GameTestHelper helper) {
        var player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "EntryBowQA"));
        // Clearing first makes the bow count below reflect only what grantEntryBow adds.
        player.m_150109_().m_6211_();
        try {
            SolarSystemItem.grantEntryBow(player);
            var bow = player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ItemRegistry.HORIZON_PIERCER.get())).findFirst().orElseThrow();
            // Tagging the bow makes it a customized stack that a second grant must keep, not
            // replace.
            bow.m_41784_().m_128359_("CustomQA", "existing bow");
            // After the second grant the total Horizon Piercer count across all inventory slots
            // must still be 1.
            SolarSystemItem.grantEntryBow(player);
            helper.m_246336_(player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ItemRegistry.HORIZON_PIERCER.get())).mapToInt(ItemStack::m_41613_).sum() == 1, "Entry preserves an existing customized bow without duplicating it");

            var discs = MusicDiscs.items();
            // The set comparison catches a list of 20 that repeats an entry.
            helper.m_246336_(discs.size() == 20 && new HashSet<>(discs).size() == 20, "Vinyl Package contains twenty distinct registered records");
            // Each listed cue must resolve to a registered RecordItem that also appears in
            // MusicDiscs.items().
            for (var cue : new String[] { "ruins_after_battle", "windswept", "transformed_scale", "tipped_scale", "after_the_final_stand" }) {
                var item = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "music_disc_peace_" + cue));
                helper.m_246336_(item instanceof RecordItem && discs.contains(item), "New ambient track has a real record in the package: " + cue);
            }
            helper.m_177412_();
        } finally {
            // The fake player may be reused elsewhere, so its inventory is emptied afterwards.
            player.m_150109_().m_6211_();
        }
    }

    /**
     * Works on one trial state tag and checks, once the third timed shot has landed, that the
     * challenge raises Seals to 7 and removes SkillStart.
     */
    @GameTest(m_177043_ = "last_stand", m_177046_ = "empty", m_177042_ = 30)
    public static void three_timed_arrows_break_the_last_seal_early(GameTestHelper helper) throws Exception {
        var boss = EntityRegistry.SCORCHED_ARCHITECT.get()
                .m_20615_(helper.m_177100_());
        boss.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(5, 4, 5))));
        boss.resetForEndgame();
        boss.adminPhase(Phase.CORE_EXPOSED);
        helper.m_177100_()
                .m_7967_(boss);
        var player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "FinalSealQA"));
        // The player stands 30 blocks east and 10 up from the arena anchor; its 3x3 chunk area is
        // loaded so the player's position is in loaded terrain.
        player.m_146884_(boss.arenaAnchor()
                .m_82520_(30, 10, 0));
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                helper.m_177100_()
                        .m_6325_(player.m_146902_().f_45578_ + x, player.m_146902_().f_45579_ + z);
            }
        }
        var target = EntityRegistry.PYRE_COUNTERSEAL.get()
                .m_20615_(helper.m_177100_());
        target.m_146884_(boss.m_20182_()
                .m_82520_(0, 3, 2));
        // Binding ties the counterseal to both the boss and this player's UUID.
        target.bind(boss, player.m_20148_());
        helper.m_177100_()
                .m_7967_(target);
        // Hand-built trial state; the integer fields are passed unchanged to challenge, and Warden
        // links it to the spawned counterseal.
        var state = new CompoundTag();
        state.m_128405_("SkillKind", 4);
        state.m_128405_("SkillSeal", 4);
        state.m_128405_("Seals", 3);
        state.m_128405_("Tempered", 7);
        state.m_128405_("TrialMask", 59);
        state.m_128362_("Warden", target.m_20148_());
        // SkillStart is set 135 ticks in the past, placing the skill partway through its run.
        state.m_128356_("SkillStart", helper.m_177100_()
                .m_46467_() - 135L);
        ParallelAssault.vector(state, "SkillAt", player.m_20182_());

        // Runs two ticks later so the counterseal is tracked by the level before it is looked up
        // by UUID.
        helper.m_177127_(2L, () -> {
            try {
                helper.m_246336_(helper.m_177100_()
                        .m_8791_(target.m_20148_()) == target, "Counterseal is tracked in the loaded test chunk");
                // The private start field is rewritten per shot so each arrow lands exactly
                // bowOpen(i) ticks after the draw began.
                var start = target.getClass()
                        .getDeclaredField("start");
                start.setAccessible(true);
                var arrow = new Arrow(helper.m_177100_(), player);
                var locations = new ArrayList<Vec3>();
                locations.add(target.m_20182_());
                for (int i = 0; i < 3; i++) {
                    // Shot i sees start = now - bowOpen(i), putting it inside that shot's open
                    // window.
                    start.setLong(target, helper.m_177100_()
                            .m_46467_() - PyrePattern.bowOpen(i));
                    helper.m_246336_(target.m_6469_(helper.m_177100_()
                            .m_269111_()
                            .m_269418_(arrow, player), 1.0F), "Counterseal accepts the timed arrow");
                    if (i < 2) {
                        // Only after the first two shots: the new position must be at least 3
                        // blocks from every earlier one, so no later aiming spot repeats.
                        for (var oldAt : locations) {
                            helper.m_246336_(oldAt.m_82554_(target.m_20182_()) >= 3,
                                    "Each accepted shot reveals a distinct aiming location");
                        }
                        locations.add(target.m_20182_());
                        var stable = target.m_20182_();
                        // One tick between shots must leave the seal exactly where it moved.
                        target.m_8119_();
                        helper.m_246336_(stable.equals(target.m_20182_()), "Seal remains stationary during the next draw");
                    }
                }
                // challenge is private and static, so it is called reflectively with a null
                // receiver and tick 446.
                var challenge = FireStormTrial.class.getDeclaredMethod("challenge", ScorchedArchitectEntity.class, ServerPlayer.class, CompoundTag.class, int.class);
                challenge.setAccessible(true);
                challenge.invoke(null, boss, player, state, 446);
                // Success needs both Seals at 7 and SkillStart removed.
                helper.m_246336_(state.m_128451_("Seals") == 7 && !state.m_128441_("SkillStart"),
                        "The third valid arrow completes the last seal before its deadline");
                helper.m_177412_();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } finally {
                target.m_146870_();
                boss.adminRemove();
            }
        });
    }

    /**
     * Tests a sentinel bound with role 3: five capped hits defeat it, and no kill call in between
     * does.
     */
    @GameTest(m_177043_ = "last_stand", m_177046_ = "empty", m_177042_ = 40)
    public static void bulwark_takes_five_caps_and_rejects_direct_weapon_kills(GameTestHelper helper) {
        var boss = EntityRegistry.SCORCHED_ARCHITECT.get()
                .m_20615_(helper.m_177100_());
        boss.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(5, 4, 5))));
        boss.resetForEndgame();
        boss.adminPhase(Phase.CONSTRUCTION);
        helper.m_177100_()
                .m_7967_(boss);
        var player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "BulwarkQA"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_21153_(20.0F);
        var tank = EntityRegistry.CINDER_SENTINEL.get()
                .m_20615_(helper.m_177100_());
        tank.m_146884_(boss.m_20182_()
                .m_82520_(8, 0, 0));
        tank.bind(boss, 3);
        helper.m_177100_()
                .m_7967_(tank);
        var arrow = EntityRegistry.HORIZON_ARROW.get()
                .m_20615_(helper.m_177100_());
        arrow.m_5602_(player);
        var source = helper.m_177100_()
                .m_269111_()
                .m_269418_(arrow, player);
        // Without avaritia, each hit is a 75,000-damage arrow hit.
        float raw = 75_000.0F;
        // With avaritia loaded, the hits come from the player's melee attack with that mod's sword
        // instead of arrow damage.
        if (ModList.get()
                .isLoaded("avaritia")) {
            var sword = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("avaritia", "swordofthe_cosmos"));
            helper.m_246336_(sword != null && sword != Items.f_41852_, "Real Avaritia sword available");
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(sword));
            source = helper.m_177100_()
                    .m_269111_()
                    .m_269075_(player);
            raw = 1.0F;
        }
        try {
            for (int hit = 1; hit <= 5; hit++) {
                // Clearing the invulnerability timer lets each hit register rather than be
                // absorbed by hurt cooldown.
                tank.invulnerableTime = 0;
                if (ModList.get()
                        .isLoaded("avaritia")) {
                    player.m_5706_(tank);
                } else {
                    helper.m_246336_(tank.m_6469_(source, raw), "Full hit registers " + hit);
                }
                if (hit < 5) {
                    // After each of the first four hits, setting health to 0, dying and killing
                    // must all fail to end the sentinel.
                    tank.m_21153_(0.0F);
                    tank.m_6667_(source);
                    tank.m_6074_();
                    // The remaining budget drops by 75,000 per hit: after hit 1 it is 300,000,
                    // after hit 4 it is 75,000.
                    helper.m_246336_(tank.m_6084_() && tank.remainingTankHealth() == 375_000 - hit * 75_000, "Instant-kill follow-up cannot bypass hit budget " + hit);
                } else {
                    // The fifth hit takes the last 75,000, leaving 0 and the sentinel dead.
                    helper.m_246336_(!tank.m_6084_() && tank.remainingTankHealth() == 0.0F, "Fifth capped hit defeats the bulwark");
                }
            }
            helper.m_177412_();
        } finally {
            tank.m_146870_();
            arrow.m_146870_();
            player.m_150109_()
                    .m_6211_();
            boss.adminRemove();
        }
    }

    /**
     * Spawns one sentinel per role 0..3 in turn against the same boss.
     */
    @GameTest(m_177043_ = "last_stand", m_177046_ = "empty", m_177042_ = 30)
    public static void reinforcements_support_four_roles_and_end_with_the_phase(GameTestHelper helper) {
        var boss = EntityRegistry.SCORCHED_ARCHITECT.get()
                .m_20615_(helper.m_177100_());
        boss.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(5, 4, 5))));
        boss.resetForEndgame();
        boss.adminPhase(Phase.CONSTRUCTION);
        helper.m_177100_()
                .m_7967_(boss);
        try {
            for (int role = 0; role < 4; role++) {
                CinderSentinelEntity npc = EntityRegistry.CINDER_SENTINEL.get()
                        .m_20615_(helper.m_177100_());
                npc.m_146884_(boss.m_20182_()
                        .m_82520_(8, 0, 0));
                npc.bind(boss, role);
                helper.m_177100_()
                        .m_7967_(npc);
                // One tick in Construction applies the role's behaviour before role and flight are
                // checked.
                npc.m_8119_();
                helper.m_246336_(npc.m_6084_() && npc.role() == role, "Role remains active in phase one " + role);
                // Role 2 is the winged one
                helper.m_246336_(npc.m_20068_() == (role == 2), "Only the winged role flies");
                // The phase switch plus one tick must remove the sentinel.
                boss.adminPhase(Phase.DESPERATION_TRANSITION);
                npc.m_8119_();
                helper.m_246336_(npc.m_213877_(), "Reinforcement clears before a cinematic");
                // Restoring Construction lets the next role start from the same phase.
                boss.adminPhase(Phase.CONSTRUCTION);
            }
            helper.m_177412_();
        } finally {
            boss.adminRemove();
        }
    }
}
