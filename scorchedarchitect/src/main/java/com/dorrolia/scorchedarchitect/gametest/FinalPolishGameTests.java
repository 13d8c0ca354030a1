/*
 * Drives the boss's per-player trial step directly, calling FireStormTrial's non-public static
 * challenge method through reflection with a hand-built boss state tag and an interval number. The
 * first test walks three cycles of a fixed phrase, checks which skill each interval picks and that
 * a committed skill position ignores player movement, then checks that interval 620 drops pending
 * checks. The second test backdates a skill start to its impact tick and checks that armor
 * fracture lands only on a player standing in the unsafe spot. Both tests remove the architect and
 * clear player data in finally blocks, so a failed check still cleans up.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for visible lanes, personal Pyre Marks, the World Breaker
 * precision phase, and fractured armor.
 */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class FinalPolishGameTests {
    /**
     * The method is looked up again on every call and invoked with a null receiver because it is
     * static; any exception it throws arrives wrapped in an InvocationTargetException.
     */
    private static void challenge(ScorchedArchitectEntity architect, ServerPlayer player, CompoundTag boss, int interval) throws Exception {
        Method method = FireStormTrial.class.getDeclaredMethod("challenge", ScorchedArchitectEntity.class,
                ServerPlayer.class, CompoundTag.class, int.class);
        method.setAccessible(true);
        method.invoke(null, architect, player, boss, interval);
    }

    @GameTest(m_177043_ = "final_polish", m_177046_ = "empty", m_177042_ = 30)
    public static void maze_checks_commit_geometry_and_follow_the_phrase(GameTestHelper helper) throws Exception {
        ScorchedArchitectEntity architect = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(helper.m_177100_());
        architect.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(4, 4, 4))));
        architect.resetForEndgame();
        architect.adminPhase(Phase.CORE_EXPOSED);
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "PyreMarksQA"));
        player.m_143403_(GameType.SURVIVAL);
        // The player stands 30 blocks along x from the arena anchor, far enough from the boss that
        // the result depends on the tag state, not on contact.
        player.m_20219_(architect.arenaAnchor().m_82520_(30.0, 0.0, 0.0));

        // One tag is shared by all nine challenge calls, so each call sees whatever the previous
        // one left behind.
        CompoundTag boss = new CompoundTag();
        try {
            for (int cycle = 0; cycle < 3; cycle++) {
                for (int interval : new int[]{20, 158, 311}) {
                    // Cycles are 940 apart, so the calls use 20, 158, 311, then 960, 1098, 1251,
                    // then 1900, 2038, 2191; the same offset must give the same skill in every
                    // cycle.
                    challenge(architect, player, boss, cycle * 940 + interval);
                    // Offset 20 expects skill 1, 158 expects 3 and 311 expects 4, and each warning
                    // must name this player's entity id.
                    int expected = interval == 20 ? 1 : interval == 158 ? 3 : 4;
                    helper.m_246336_(boss.m_128451_("SkillKind") == expected
                            && boss.m_128451_("PlayerId") == player.m_19879_(),
                            "Correct personal warning and deterministic phrase");

                    // The aim point is captured, the player shifts one block along z, and a call
                    // one tick later must report the identical vector.
                    Vec3 committed = ParallelAssault.vector(boss, "SkillAt");
                    player.m_146884_(player.m_20182_().m_82520_(0.0, 0.0, 1.0));
                    challenge(architect, player, boss, cycle * 940 + interval + 1);
                    helper.m_246336_(committed.equals(ParallelAssault.vector(boss, "SkillAt")),
                            "Committed lane and ember marks cannot teleport with the target");
                }
            }

            // World Breaker must drop the pending local check and volley warnings.
            boss.m_128356_("SkillStart", helper.m_177100_().m_46467_());
            // SkillStart is set to the current game time just before this call, so there is a
            // pending check for interval 620 to clear.
            challenge(architect, player, boss, 620);
            helper.m_246336_(!boss.m_128441_("SkillStart") && !boss.m_128441_("BoltAt"),
                    "World Breaker clears local checks and volley warnings before its precision jumps");

            helper.m_177412_();
        } finally {
            architect.adminRemove();
            // The fire maze key is removed from the player's persistent data so it does not
            // outlive this test.
            player.getPersistentData().m_128473_("ArchitectFireMaze");
        }
    }

    @GameTest(m_177043_ = "final_polish", m_177046_ = "empty", m_177042_ = 30)
    public static void pyre_judgment_matches_visible_lanes_and_jump_height(GameTestHelper helper) throws Exception {
        ScorchedArchitectEntity architect = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(helper.m_177100_());
        architect.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(4, 4, 4))));
        architect.resetForEndgame();
        architect.adminPhase(Phase.CORE_EXPOSED);
        helper.m_177100_().m_7967_(architect);
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "PyreHitQA"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_21153_(20.0F);
        try {
            // Kinds 3 and 0 are each tried with a safe and an unsafe position, four cases in all.
            for (int kind : new int[]{3, 0}) {
                for (boolean safe : new boolean[]{true, false}) {
                    // Effects, health, invulnerability ticks and both grace keys are reset each
                    // case, so an earlier hit cannot shield or pre-fracture the next one.
                    player.m_21219_();
                    player.m_21153_(20.0F);
                    player.invulnerableTime = 0;
                    player.getPersistentData().m_128473_("ArchitectHitGrace");
                    player.getPersistentData().m_128473_("ArchitectCleansedGrace");

                    Vec3 anchor = architect.arenaAnchor().m_82520_(30.0, 0.0, 0.0);
                    // A safe kind 0 case lifts the player 0.6 blocks, a safe kind 3 case sits at
                    // the ward offset along z, and every unsafe case stands 8 blocks along z at
                    // ground height.
                    player.m_146884_(anchor.m_82520_(0.0, safe && kind == 0 ? 0.6 : 0.0,
                            safe && kind == 3 ? PyrePattern.wardOffset(0) : 8.0));
                    // This flag is false only in the safe kind 0 case, which matches the raised
                    // jump position.
                    player.m_6853_(!safe || kind != 0);

                    CompoundTag boss = new CompoundTag();
                    boss.m_128405_("SkillKind", kind);
                    // Kind 0 is judged at its jump close tick and other kinds at their impact
                    // tick; subtracting that from the game time makes the judgment due on this
                    // call.
                    long impact = kind == 0 ? PyrePattern.jumpClose(0)
                            : PyrePattern.impact(kind, 0);
                    boss.m_128356_("SkillStart", helper.m_177100_().m_46467_() - impact);
                    ParallelAssault.vector(boss, "SkillAt", anchor);
                    boss.m_128347_("SkillAngle", 0.0);
                    challenge(architect, player, boss, 110);

                    // Fracture must be present exactly when the case is unsafe.
                    helper.m_246336_(player.m_21023_(ModContent.ARMOR_FRACTURE.get()) != safe,
                            "Only failed " + kind + " check fractures armor; a late visible-cue jump passes");
                }
            }
            helper.m_177412_();
        } finally {
            player.m_21219_();
            player.getPersistentData().m_128473_("ArchitectHitGrace");
            architect.adminRemove();
        }
    }
}
