/*
 * Tests the boss's trial attacks with fake players, writing the combat state's private participant
 * lists and timing by reflection so that a trial starts with exactly the chosen players. begin()
 * fills those fields, starts the attack at the boss position, then moves each player 10 along X
 * from the arena anchor. Tests then advance the trial by calling tick methods with explicit values
 * and check whether boss.attack() stays on the trial or falls back to NONE once every participant
 * has succeeded. finally blocks restore the temporary flight and remove the boss.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.EncounterCombat;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.combat.RangedTrial;
import com.dorrolia.scorchedarchitect.combat.TrialFlight;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/** Game tests for the trial attacks and their player signals. */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class TrialRefinementGameTests {
    /**
     * Each call uses a new random UUID, so two calls give two distinct fake players that share the
     * same name.
     */
    private static FakePlayer player(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "TrialQA"));
        player.m_143403_(GameType.SURVIVAL);
        return player;
    }

    /**
     * Same set-up as a plain boss at test block (4, 4, 4), reset and set to the construction
     * phase, with tickCount set to 2 before the boss is added to the level.
     */
    private static ScorchedArchitectEntity boss(GameTestHelper helper) {
        ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get()
                .m_20615_(helper.m_177100_());
        boss.m_20219_(Vec3.m_82539_(helper.m_177449_(new BlockPos(4, 4, 4))));
        boss.resetForEndgame();
        boss.adminPhase(Phase.CONSTRUCTION);
        boss.tickCount = 2;
        helper.m_177100_().m_7967_(boss);
        return boss;
    }

    /** Sets a private field of the encounter combat state by reflection. */
    private static void field(Object owner, String name, Object value) throws Exception {
        Field field = EncounterCombat.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    /**
     * The Timing built from 70, the attack's own active value and 60 is the same object stored in
     * the combat state and handed to beginAttack. active and actors receive equal immutable lists
     * of the players, and the players are moved only after the attack has begun.
     */
    private static void begin(ScorchedArchitectEntity boss, Attack attack, ServerPlayer... players) throws Exception {
        Attack.Timing timing = new Attack.Timing(70, attack.active, 60);
        field(boss.combat(), "active", List.of(players));
        field(boss.combat(), "actors", List.of(players));
        field(boss.combat(), "timing", timing);
        boss.beginAttack(attack, timing, boss.m_20182_(), 0.0D);
        for (ServerPlayer player : players)
            player.m_20219_(boss.arenaAnchor().m_82520_(10.0D, 0.0D, 0.0D));
    }

    @GameTest(m_177043_ = "trial_refinement", m_177046_ = "empty", m_177042_ = 30)
    public static void tithe_collects_during_warning_and_finishes_when_everyone_succeeds(GameTestHelper helper)
            throws Exception {
        ScorchedArchitectEntity boss = boss(helper);
        FakePlayer first = player(helper);
        FakePlayer second = player(helper);
        // Only the first player is passed to begin, so the tithe starts with one participant; the
        // second is added to both lists afterward to test a participant who joins during the cast.
        begin(boss, Attack.CINDER_TITHE, first);
        boss.combat().tithe().begin();
        field(boss.combat(), "active", List.of(first, second));
        field(boss.combat(), "actors", List.of(first, second));
        second.m_20219_(boss.arenaAnchor().m_82520_(10.0D, 0.0D, 0.0D));
        // A negative tick value is passed, a point the assertion messages call the warning; by -65
        // the snapshot must hold one entry per participant, two here.
        boss.combat().tithe().tick(-65);
        helper.m_246336_(boss.combat().tithe().snapshot().size() == 2,
                "A participant joining the cast receives their own pickups");

        try {
            // Damage of 75000 from the first player must be refused (hurtPart returns false) on
            // both the core and the left lower part while collection runs.
            helper.m_246336_(!boss.hurtPart(Part.CORE,
                    helper.m_177100_().m_269111_().m_269075_(first), 75000.0F)
                            && !boss.hurtPart(Part.LEFT_LOWER,
                                    helper.m_177100_().m_269111_().m_269075_(first), 75000.0F),
                    "Every boss part is shielded throughout collection");
            // mayfly is cleared first, so the flight tick that follows must be the thing that
            // turns it back on.
            first.m_150110_().mayfly = false;
            TrialFlight.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, first));
            helper.m_246336_(first.m_150110_().mayfly, "Collection grants temporary flight");

            // For each participant in turn, reads five route points from their Points list and
            // moves them one block below each point's At vector while ticking at -60 through -56.
            for (int person = 0; person < 2; person++) {
                FakePlayer actor = person == 0 ? first : second;
                ListTag route = boss.combat().tithe().snapshot().m_128728_(person).m_128437_("Points", 10);
                for (int i = 0; i < 5; i++) {
                    actor.m_20219_(ParallelAssault.vector(route.m_128728_(i), "At").m_82520_(0.0D, -1.0D, 0.0D));
                    boss.combat().tithe().tick(-60 + i);
                }
                // Mask 31 is binary 11111, one bit for each of the five points.
                helper.m_246336_(boss.combat().tithe().snapshot().m_128728_(person).m_128451_("Mask") == 31,
                        "All five collect immediately during the warning");
                boss.combat().tick();
                // After the first participant's combat tick the attack must still be CINDER_TITHE;
                // only after the second does it end as NONE.
                helper.m_246336_(boss.attack() == (person == 0 ? Attack.CINDER_TITHE : Attack.NONE),
                        "Early finish waits for all remaining participants");
            }
            // Once the trial has ended, one more flight tick must take the temporary flight away
            // again.
            TrialFlight.tick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, first));
            helper.m_246336_(!first.m_150110_().mayfly, "Temporary flight is restored after early success");
            helper.m_177412_();
        } finally {
            // Restore runs for both players even when an assertion fails earlier.
            TrialFlight.restore(first);
            TrialFlight.restore(second);
            boss.adminRemove();
        }
    }

    /**
     * Each of the two players in turn scores a hit on the combat's rangedPart with their own new
     * arrow, and one combat tick follows; the attack stays ECLIPSE_LOCK after the first hit and
     * must be NONE after the second, so finishing waits for the whole party.
     */
    @GameTest(m_177043_ = "trial_refinement", m_177046_ = "empty", m_177042_ = 30)
    public static void eclipse_shortens_after_all_players_answer(GameTestHelper helper) throws Exception {
        ScorchedArchitectEntity boss = boss(helper);
        FakePlayer first = player(helper);
        FakePlayer second = player(helper);
        begin(boss, Attack.ECLIPSE_LOCK, first, second);
        try {
            for (int i = 0; i < 2; i++) {
                FakePlayer actor = i == 0 ? first : second;
                HorizonArrowEntity arrow = EntityRegistry.HORIZON_ARROW.get()
                        .m_20615_(helper.m_177100_());
                arrow.m_5602_(actor);
                RangedTrial.hit(boss, boss.combat().rangedPart(),
                        helper.m_177100_().m_269111_().m_269418_(arrow, actor));
                boss.combat().tick();
                helper.m_246336_(boss.attack() == (i == 0 ? Attack.ECLIPSE_LOCK : Attack.NONE),
                        "Bow trial accepts its visible target immediately and finishes only after the party succeeds");
                arrow.m_146870_();
            }
            helper.m_177412_();
        } finally {
            boss.adminRemove();
        }
    }

    /**
     * Arranges a controlled layout eight blocks above the boss so that a ray along Z meets the
     * body before the marked hand, then runs the library's projectile entity search against it.
     * The filter admits only the boss and its own parts that also pass m_6087_, so the test shows
     * that selection returns the hand and not the nearer body box.
     */
    @GameTest(m_177043_ = "trial_refinement", m_177046_ = "empty", m_177042_ = 30)
    public static void bow_ray_passes_through_body_to_marked_hand(GameTestHelper helper) throws Exception {
        ScorchedArchitectEntity boss = boss(helper);
        FakePlayer first = player(helper);
        begin(boss, Attack.ECLIPSE_LOCK, first);
        Vec3 origin = boss.m_20182_().m_82520_(0.0D, 8.0D, 0.0D);
        // The body box spans origin plus or minus 4, so along the ray it covers z -4 to 4, which
        // the ray enters before reaching the hand's box at z 5 to 7.
        boss.m_20011_(new AABB(origin.m_82520_(-4.0D, -4.0D, -4.0D),
                origin.m_82520_(4.0D, 4.0D, 4.0D)));
        // The core part gets the same box as the body, which gives the "both body hitboxes" the
        // hand sits behind.
        boss.corePart.m_20011_(boss.m_20191_());
        ScorchedArchitectPart marked = null;
        for (ScorchedArchitectPart part : boss.getParts()) {
            if (part.part() == boss.combat().rangedPart()) {
                marked = part;
                part.m_146884_(origin.m_82520_(0.0D, -1.0D, 6.0D));
                part.m_20011_(new AABB(origin.m_82520_(-2.0D, -2.0D, 5.0D),
                        origin.m_82520_(2.0D, 2.0D, 7.0D)));
            } else if (part.part() != Part.CORE) {
                // Every other non-core part is moved 20 along X so that no other limb lies on the
                // ray.
                part.m_146884_(origin.m_82520_(20.0D, 0.0D, 0.0D));
            }
        }
        HorizonArrowEntity arrow = EntityRegistry.HORIZON_ARROW.get()
                .m_20615_(helper.m_177100_());
        arrow.m_5602_(first);
        // The ray runs from z -12 to z +12 relative to origin, crossing the body first and then
        // the hand.
        Vec3 start = origin.m_82520_(0.0D, 0.0D, -12.0D);
        Vec3 end = origin.m_82520_(0.0D, 0.0D, 12.0D);
        arrow.m_146884_(start);
        try {
            // The search box is the segment's box grown by 1 on each side, wide enough to include
            // the 4-wide hand box centred on the ray.
            EntityHitResult hit = ProjectileUtil.m_37304_(helper.m_177100_(), arrow, start, end,
                    new AABB(start, end).m_82400_(1.0D),
                    entity -> (entity == boss || entity instanceof ScorchedArchitectPart part
                            && part.getParent() == boss) && entity.m_6087_());
            helper.m_246336_(hit != null && hit.m_82443_() == marked,
                    "Real projectile selection reaches the hand behind both body hitboxes");
            helper.m_177412_();
        } finally {
            arrow.m_146870_();
            boss.adminRemove();
        }
    }
}
