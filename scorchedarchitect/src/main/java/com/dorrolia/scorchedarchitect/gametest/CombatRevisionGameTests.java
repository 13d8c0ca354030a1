/*
 * Game tests on Scorched Architect behaviour: core damage during the opening Extinction Spiral,
 * Cinder Sentinel casts and bolts, fire-storm trial crediting, and removal of downed support
 * fighters. boss() spawns the boss in CORE_EXPOSED with a restored encounter. player() makes a
 * survival fake player 35 blocks from the arena anchor. It then sets that player as the sole entry
 * in the combat's private actors and active lists by reflection. Each test removes the boss with
 * adminRemove in a finally block.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.EncounterCombat;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.core.SentinelMotion;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("scorchedarchitect_entry")
@PrefixGameTestTemplate(false)
public final class CombatRevisionGameTests {
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void opening_spiral_accepts_real_core_damage(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h);
        // After boss() has set CORE_EXPOSED, the boss is reset and moved into DESPERATION, and the
        // spiral is started against the player's position.
        b.resetForVanillaTest();
        b.adminPhase(Phase.DESPERATION);
        ServerPlayer p = player(h, b);
        b.beginAttack(Attack.EXTINCTION_SPIRAL, Attack.EXTINCTION_SPIRAL.timing(1, true), p.m_20182_(), 0);
        Field opening = EncounterCombat.class.getDeclaredField("desperationOpening");
        opening.setAccessible(true);
        // Forcing the private desperationOpening flag makes this spiral count as the first one of
        // the phase.
        opening.setBoolean(b.combat(), true);
        // Health is read before the strike, so the second assertion can show that the 3-point core
        // hit lowered it.
        double health = b.encounter().health();
        try {
            h.m_246336_(b.hurtPart(Part.CORE, h.m_177100_().m_269111_().m_269075_(p), 3), "First Extinction Spiral accepts a valid core strike");
            h.m_246336_(b.encounter().health() < health, "The hit changes server health during the opening spiral");
        } finally {
            b.adminRemove();
        }
        h.m_177412_();
    }

    private static ScorchedArchitectEntity boss(GameTestHelper h) {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        b.m_146884_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 8, 5))));
        b.resetForEndgame();
        b.adminPhase(Phase.CORE_EXPOSED);
        h.m_177100_().m_7967_(b);
        // The encounter is restored into CORE_EXPOSED with a zeroed four-element array.
        b.encounter().restore(1, new double[4], Phase.CORE_EXPOSED, 290);
        return b;
    }

    private static ServerPlayer player(GameTestHelper h, ScorchedArchitectEntity b) throws Exception {
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "PyreRevisionQA"));
        p.m_143403_(GameType.SURVIVAL);
        p.m_21153_(20);
        p.m_146884_(b.arenaAnchor().m_82520_(35, 0, 0));
        // Both private lists are set to the same one-player list, so combat code sees the fake
        // player as the only participant.
        for (String name : new String[] {"actors", "active"}) {
            Field f = EncounterCombat.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(b.combat(), List.of(p));
        }
        return p;
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void maze_cantor_engages_across_corridors_and_bolts_survive(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h);
        ServerPlayer p = player(h, b);
        CinderSentinelEntity npc = EntityRegistry.CINDER_SENTINEL.get().m_20615_(h.m_177100_());
        // Load the chunks spanning the arena around the boss.
        for (int cx = -1; cx <= 3; cx++) for (int cz = -1; cz <= 1; cz++) h.m_177100_().m_6325_(b.m_146902_().f_45578_ + cx, b.m_146902_().f_45579_ + cz);
        npc.m_146884_(b.arenaAnchor().m_82520_(16, 0, 0));
        npc.bind(b, 1);
        h.m_177100_().m_7967_(npc);
        try {
            Field cooldown = CinderSentinelEntity.class.getDeclaredField("cooldown");
            cooldown.setAccessible(true);
            // With the cooldown zeroed, one tick must start a cast, shown by slashAge reaching 1.
            cooldown.setInt(npc, 0);
            npc.m_8119_();
            h.m_246336_(npc.slashAge() == 1, "Cantor commits a cast at a player beyond its original radial lane");
            // Ticking SentinelMotion.strike(1) more times carries the cast through to its release
            // before bolts are searched for within 90 blocks of the boss.
            for (int i = 0; i < SentinelMotion.strike(1); i++) npc.m_8119_();
            List<ArchitectBoltEntity> bolts = h.m_177100_().m_6443_(ArchitectBoltEntity.class, b.m_20191_().m_82400_(90), ArchitectBoltEntity::hostile);
            h.m_246336_(bolts.size() >= 2, "Real cast releases the telegraphed pair of projectiles");
            for (ArchitectBoltEntity bolt : bolts) {
                Vec3 old = bolt.m_20182_();
                // After one tick, each bolt must still exist and have moved more than 0.3 blocks;
                // it is then removed so it cannot affect later checks.
                bolt.m_8119_();
                h.m_246336_(!bolt.m_213877_() && bolt.m_20182_().m_82554_(old) > 0.3, "Core-exposed projectiles continue flying instead of being immediately deleted");
                bolt.m_146870_();
            }

            // Put the player into an active fire-maze skill check; the sentinel
            // must then hold its attack.
            CompoundTag n = new CompoundTag();
            n.m_128356_("SkillStart", h.m_177100_().m_46467_());
            n.m_128405_("SkillKind", 3);
            p.getPersistentData().m_128365_("ArchitectFireMaze", n);
            npc.m_8119_();
            h.m_246336_(npc.slashAge() == 0, "Personal precision checks still suspend enemy attacks");
        } finally {
            npc.m_146870_();
            // The fire-maze marker is removed from persistent data so it does not stay on the fake
            // player after the test.
            p.getPersistentData().m_128473_("ArchitectFireMaze");
            b.adminRemove();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void repeating_one_trial_cannot_complete_other_seals(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h);
        ServerPlayer p = player(h, b);
        CompoundTag n = new CompoundTag();
        // The private challenge method is called directly with the trial state held in tag n.
        Method challenge = FireStormTrial.class.getDeclaredMethod("challenge", ScorchedArchitectEntity.class, ServerPlayer.class, CompoundTag.class, int.class);
        challenge.setAccessible(true);
        try {
            for (int i = 0; i < 2; i++) {
                n.m_128405_("SkillKind", 3);
                n.m_128405_("SkillSeal", 2);
                n.m_128405_("Passed", 7);
                n.m_128405_("Failed", 0);
                // The start is back-dated by duration(3)+1 ticks so the trial counts as already
                // over. A finished challenge removes SkillStart, so each pass sets it again.
                n.m_128356_("SkillStart", h.m_177100_().m_46467_() - PyrePattern.duration(3) - 1);
                ParallelAssault.vector(n, "SkillAt", p.m_20182_());
                challenge.invoke(null, b, p, n, 158 + PyrePattern.duration(3) + 1);
                // The second pass replays the same trial on the same tag. TrialMask must stay 2
                // and Seals 0, so a repeat earns no further credit.
                h.m_246336_(n.m_128451_("TrialMask") == 2 && n.m_128451_("Seals") == 0, "Only the completed unique trial is credited, even on replay");
                h.m_246336_(!n.m_128441_("SkillStart"), "Finished challenge releases the player between phrases");
            }
        } finally {
            b.adminRemove();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void downed_old_support_is_removed_in_the_fire_storm(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h);
        TestFighterEntity ally = EntityRegistry.TEST_FIGHTER.get().m_20615_(h.m_177100_());
        ally.m_146884_(b.m_20182_().m_82520_(8, 0, 0));
        // The ally loads as a Support bound to this boss, tied to a random player UUID, with Down
        // at 120 and 1 health.
        CompoundTag d = new CompoundTag();
        d.m_128379_("Support", true);
        d.m_128362_("SupportBoss", b.m_20148_());
        d.m_128362_("SupportPlayer", UUID.randomUUID());
        d.m_128405_("Down", 120);
        d.m_128350_("Health", 1);
        ally.m_7378_(d);
        h.m_177100_().m_7967_(ally);
        try {
            // A single tick must remove the ally, since the boss is in its final stand.
            ally.m_8119_();
            h.m_246336_(ally.m_213877_(), "Even a loaded downed ally leaves immediately when the final stand is active");
        } finally {
            ally.m_146870_();
            b.adminRemove();
        }
        h.m_177412_();
    }
}
