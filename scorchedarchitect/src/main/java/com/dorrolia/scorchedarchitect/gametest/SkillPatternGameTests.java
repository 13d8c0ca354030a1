/*
 * Exercises the boss's reward, brazier preview and judged attack features by calling their logic
 * directly inside one test call rather than waiting for real ticks. Two shared helpers build the
 * pieces: boss() gives a boss reset for the endgame and set to the construction phase, and actor()
 * places villager targets in front of it. The attack tests force one attack and then drive its
 * judgment by hand through ascendant().active with chosen tick values. Every test that spawns
 * entities removes them in a finally block, so a failed check does not leave a boss or actors
 * behind.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicMath;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.VictoryRing;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.MusicDiscs;
import com.dorrolia.scorchedarchitect.world.BrazierPreview;
import com.dorrolia.scorchedarchitect.world.VictoryLedger;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the reward, planning, and learnable combat-pattern features. */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class SkillPatternGameTests {
    /**
     * Builds a boss in the helper's level, positioned from the test-relative block (12, 2, 12),
     * then runs resetForEndgame before forcing Phase.CONSTRUCTION so the phase is the last state
     * applied; callers must remove it through adminRemove.
     */
    private static ScorchedArchitectEntity boss(GameTestHelper helper) {
        ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get()
                .m_20615_(helper.m_177100_());
        boss.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(12, 2, 12))));
        boss.resetForEndgame();
        boss.adminPhase(Phase.CONSTRUCTION);
        return boss;
    }

    /**
     * Spawns a villager into the boss's level at the boss position shifted by side on X and by 8
     * on Z, so side values of -8 and 8 give two targets 16 blocks apart on one row; the fixed
     * custom name marks it as a test target, and the caller removes it.
     */
    private static Villager actor(ScorchedArchitectEntity boss, double side) {
        Villager actor = EntityType.f_20492_.m_20615_(boss.m_9236_());
        actor.m_21557_(true);
        actor.m_20242_(true);
        actor.m_20049_("architect_test_target");
        actor.m_20219_(boss.m_20182_().m_82520_(side, 0.0D, 8.0D));
        boss.m_9236_().m_7967_(actor);
        return actor;
    }

    /**
     * Starts from a two-item package stack in a cleared inventory, so each disc count begins at
     * zero and the stack count shows exactly how many uses were consumed.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void vinyl_package_consumed_and_complete(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "VinylTest"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_150109_().m_6211_();
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ItemRegistry.VINYL_PACKAGE.get(), 2));
        try {
            ItemRegistry.VINYL_PACKAGE.get().m_7203_(helper.m_177100_(), player, InteractionHand.MAIN_HAND);
            helper.m_246336_(player.m_21205_().m_41613_() == 1,
                    "Opening consumes exactly one package");
            // Each disc from MusicDiscs.items() must appear exactly once, so both a missing grant
            // and a duplicate fail here.
            for (Item disc : MusicDiscs.items())
                helper.m_246336_(player.m_150109_().m_18947_(disc) == 1,
                        "Every current record is granted exactly once");
            // Used again right away; the stack must still hold one, so the cooldown blocks the
            // second opening instead of granting the set again.
            ItemRegistry.VINYL_PACKAGE.get().m_7203_(helper.m_177100_(), player, InteractionHand.MAIN_HAND);
            helper.m_246336_(player.m_21205_().m_41613_() == 1,
                    "Cooldown cannot duplicate the collection");
            helper.m_177412_();
        } finally {
            player.m_150109_().m_6211_();
        }
    }

    /**
     * Works in the arena dimension named by WorldContent.ARENA, not the test level, so it reads
     * the existing victory count and clears any earlier preview before computing the expected
     * number of added braziers.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 80)
    public static void brazier_preview_preserves_progress_and_edits(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        int before = VictoryLedger.count(level);
        BrazierPreview.clear(level);
        // Ring slot 15 supplies a block two below its point, where a later player edit is
        // imitated; the original state there is saved so the finally block can put it back.
        CinematicMath.Point point = VictoryRing.point(15);
        BlockPos edit = BlockPos.m_274561_(point.x(), point.y() - 2.0D, point.z());
        BlockState old = level.m_8055_(edit);
        try {
            int added = BrazierPreview.show(level);
            // The preview fills only the slots that victories have not: with 3 victories, 13 must
            // be added, and with 16 or more the min caps before at 16, so 0 must be added.
            helper.m_246336_(added == 16 - Math.min(16, before), "Complete sixteen-brazier ring created without victories");
            helper.m_246336_(VictoryLedger.count(level) == before, "Preview never changes progression");

            // A block is placed at the saved spot after the preview exists; clear must still
            // report removals while leaving this block in place.
            level.m_7731_(edit, Blocks.f_50090_.m_49966_(), 3);
            helper.m_246336_(BrazierPreview.clear(level) > 0, "Preview is reversible");
            helper.m_246336_(level.m_8055_(edit).m_60713_(Blocks.f_50090_), "Later player edits survive cleanup");
            helper.m_177412_();
        } finally {
            // Clears again in case an assertion stopped the test before the earlier clear, then
            // restores the saved block state.
            BrazierPreview.clear(level);
            level.m_7731_(edit, old, 3);
        }
    }

    /**
     * Forces Rune Reckoning, lifts the actor seven blocks above the first mark and runs the active
     * step at tick 0; the actor must keep full health and have no armor fracture effect.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void rune_column_protects_flying_actor(GameTestHelper helper) {
        ScorchedArchitectEntity boss = boss(helper);
        Villager actor = actor(boss, 8.0D);
        try {
            helper.m_246336_(boss.combat().forceAttack(Attack.RUNE_RECKONING, null), "Rune attack starts");
            Vec3 mark = boss.combat().marks().get(0);
            actor.m_6034_(mark.f_82479_, mark.f_82480_ + 7.0D, mark.f_82481_);
            boss.ascendant().active(0);
            helper.m_246336_(actor.m_21223_() == actor.m_21233_()
                    && !actor.m_21023_(ModContent.ARMOR_FRACTURE.get()), "Flying within visible column avoids damage and fracture");
            helper.m_177412_();
        } finally {
            actor.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * Both actors are in place when Ember Edict is forced; only the one at +8 is then moved a
     * further 8 on Z before the active step at tick 0, so the actor left at -8 must be fractured
     * and the moved one unharmed.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void ember_edict_judges_locked_ground(GameTestHelper helper) {
        ScorchedArchitectEntity boss = boss(helper);
        Villager failed = actor(boss, -8.0D);
        Villager escaped = actor(boss, 8.0D);
        try {
            helper.m_246336_(boss.combat().forceAttack(Attack.EMBER_EDICT, null), "Departure attack starts");
            escaped.m_146884_(escaped.m_20182_().m_82520_(0.0D, 0.0D, 8.0D));
            boss.ascendant().active(0);
            helper.m_246336_(failed.m_21023_(ModContent.ARMOR_FRACTURE.get()), "Staying on marked ground fractures armor");
            helper.m_246336_(escaped.m_21223_() == escaped.m_21233_(), "Leaving committed marks succeeds");
            helper.m_177412_();
        } finally {
            failed.m_146870_();
            escaped.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * Runs the active step for ticks 0 through 32 inclusive, 33 calls, nudging the moving actor
     * 0.08 on X before each, about 2.64 blocks in all; the actor that never moves must keep full
     * health and the moving one must carry armor fracture.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void stillness_edict_judges_movement(GameTestHelper helper) {
        ScorchedArchitectEntity boss = boss(helper);
        Villager still = actor(boss, -8.0D);
        Villager moving = actor(boss, 8.0D);
        try {
            helper.m_246336_(boss.combat().forceAttack(Attack.STILLNESS_EDICT, null), "Stillness attack starts");
            for (int tick = 0; tick <= 32; tick++) {
                moving.m_146884_(moving.m_20182_().m_82520_(0.08D, 0.0D, 0.0D));
                boss.ascendant().active(tick);
            }
            helper.m_246336_(still.m_21223_() == still.m_21233_(), "Holding still succeeds");
            helper.m_246336_(moving.m_21023_(ModContent.ARMOR_FRACTURE.get()), "Movement during judgment fails");
            helper.m_177412_();
        } finally {
            still.m_146870_();
            moving.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * For roles 0, 1 and 2, binds a sentinel to the boss, fills a tag from it and loads that tag
     * into a second sentinel, which must report the same role and the boss's UUID as its owner.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void maze_variants_survive_save(GameTestHelper helper) {
        ScorchedArchitectEntity boss = boss(helper);
        try {
            for (int role = 0; role < 3; role++) {
                CinderSentinelEntity enemy = EntityRegistry.CINDER_SENTINEL.get()
                        .m_20615_(helper.m_177100_());
                CinderSentinelEntity copy = EntityRegistry.CINDER_SENTINEL.get()
                        .m_20615_(helper.m_177100_());
                try {
                    // The sentinel is placed 20 blocks from the boss on X before it is bound.
                    enemy.m_146884_(boss.m_20182_().m_82520_(20.0D, 0.0D, 0.0D));
                    enemy.bind(boss, role);
                    CompoundTag tag = new CompoundTag();
                    enemy.m_7380_(tag);
                    copy.m_7378_(tag);
                    helper.m_246336_(copy.role() == role && copy.ownedBy(boss.m_20148_()),
                            "Distinct maze role and owner persist");
                } finally {
                    // Both sentinels are removed at the end of each pass, so every role is checked
                    // with new entities.
                    enemy.m_146870_();
                    copy.m_146870_();
                }
            }
            helper.m_177412_();
        } finally {
            boss.adminRemove();
        }
    }
}
