/*
 * Game tests that player attacks reach the boss's summoned targets the way real combat does.
 * Shared helpers spawn a freshly reset boss at a fixed spot in the test structure, create a
 * survival fake player, and look up a sword that may be missing from the item registry. Two tests
 * reach private state by reflection: the hands list and its start and target fields in
 * GroundHands, and FireStormTrial's private challenge method. Renaming those members breaks the
 * tests only at run time. Each test removes the boss and strips the modifiers and inventory it
 * added in finally blocks, so a failed assertion does not leave them behind.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.GroundHands;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.GroundHandTargetEntity;
import com.dorrolia.scorchedarchitect.entity.PyreCountersealEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class BetterCombatTargetsGameTests {

    /**
     * Places the boss at relative block 5,3,5 of the test structure and calls resetForEndgame
     * before adding it to the level, so it enters the world already reset.
     */
    private static ScorchedArchitectEntity boss(GameTestHelper h) {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        b.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 3, 5))));
        b.resetForEndgame();
        h.m_177100_().m_7967_(b);
        return b;
    }

    /**
     * Each call builds a profile with a random UUID, so every call yields a separate fake player
     * identity; survival mode is set explicitly rather than left to the factory default.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "SweepQA"));
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Callers treat both a null result and the air item as the sword being absent.
     */
    private static Item sword() {
        return ForgeRegistries.ITEMS.getValue(ResourceLocation.parse("avaritia:swordofthe_cosmos"));
    }
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void infinity_combo_can_hit_all_four_sentinel_roles(GameTestHelper h) {
        Item sword = sword();
        // Without the sword the test passes at once instead of failing, so it only exercises
        // anything when that item is registered.
        if (sword == null || sword == Items.f_41852_) { h.m_177412_(); return; }
        ScorchedArchitectEntity b = boss(h); b.adminPhase(Phase.CORE_EXPOSED);
        FakePlayer p = player(h); p.m_146884_(b.m_20182_().m_82520_(0, 0, 3));
        p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(sword));
        AttributeInstance attr = p.m_21051_(Attributes.f_22281_);
        // Adding an infinite flat bonus together with a zero multiply-base modifier is the
        // combination under test; the next assertion requires the resulting attack damage to be
        // exactly zero.
        AttributeModifier infinity = new AttributeModifier(UUID.randomUUID(), "Infinity combo fixture", Double.POSITIVE_INFINITY, AttributeModifier.Operation.ADDITION);
        AttributeModifier combo = new AttributeModifier(UUID.randomUUID(), "Neutral combo fixture", 0d, AttributeModifier.Operation.MULTIPLY_BASE);
        try {
            attr.m_22118_(infinity); attr.m_22118_(combo);
            h.m_246336_(attr.m_22135_() == 0d, "Fixture reproduces the real zero-damage combo regression");
            for (int role = 0; role < 4; role++) {
                CinderSentinelEntity npc = EntityRegistry.CINDER_SENTINEL.get().m_20615_(h.m_177100_());
                npc.m_146884_(p.m_20182_().m_82520_(0, 0, 1)); npc.bind(b, role); h.m_177100_().m_7967_(npc);
                try {
                    // Roles 0 to 2 must die on the first swing, while role 3 needs five. Its tank
                    // health starts at 375000 and drops 75000 per swing, so it is 225000 after hit
                    // 2 and 0 after hit 5, when the sentinel must be dead.
                    int hits = role == 3 ? 5 : 1;
                    // invulnerableTime is zeroed before each swing because every hit-count assertion
                    // depends on that swing landing.
                    for (int hit = 1; hit <= hits; hit++) { npc.invulnerableTime = 0; p.m_5706_(npc);
                        // Comparing with hit == hits also asserts that the sentinel is still alive
                        // after every earlier hit.
                        h.m_246336_(npc.m_21224_() == (hit == hits), "Role " + role + " dies on its intended hit count, hit " + hit);
                        if (role == 3) h.m_246336_(npc.remainingTankHealth() == 375000 - hit * 75000, "Tank accepts exactly one capped hit per swing"); }
                    // Checked once per role, so a repair path that changes the attacker's
                    // attributes is caught at the role that triggers it.
                    h.m_246336_(attr.m_22135_() == 0d, "Repair never rewrites the player's attributes");
                } finally { npc.m_146870_(); }
            }
        } finally { attr.m_22130_(infinity); attr.m_22130_(combo); p.m_150109_().m_6211_(); b.adminRemove(); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void ground_hand_accepts_sweep_but_rejects_remote_intent(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h); FakePlayer p = player(h);
        // The hand site is 7 blocks east of the arena anchor. The 5x5 stone pad goes one block
        // below it so the hand has ground to spawn on.
        Vec3 at = b.arenaAnchor().m_82520_(7, 0, 0);
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) h.m_177100_().m_7731_(BlockPos.m_274446_(at).m_7495_().m_7918_(x, 0, z), Blocks.f_50069_.m_49966_(), 2);
        try {
            h.m_246336_(b.groundHands().spawn(at), "Real hand spawns");
            Field field = GroundHands.class.getDeclaredField("hands"); field.setAccessible(true);
            Object hand = ((List<?>)field.get(b.groundHands())).get(0);
            // Backdating the hand's start time and the target's pose by 40 ticks puts them in the
            // state they would have 40 ticks after spawning, without waiting that long in the
            // test.
            Field start = hand.getClass().getDeclaredField("start"); start.setAccessible(true); start.setLong(hand, h.m_177100_().m_46467_() - 40L);
            Field targetField = hand.getClass().getDeclaredField("target"); targetField.setAccessible(true);
            GroundHandTargetEntity target = (GroundHandTargetEntity)targetField.get(hand);
            target.pose(h.m_177100_().m_46467_() - 40L, 0f, false); target.m_6842_(false);
            // Hits the target through its damage method while the player stands 40 blocks away;
            // the call must return false and leave the hand in place.
            p.m_146884_(at.m_82520_(40, 0, 0)); h.m_246336_(!target.m_6469_(p.m_269291_().m_269075_(p), 1f), "A forged remote hit cannot dismiss a hand");
            // From this position, 2 blocks from the hand, and with this rotation, strikeFrom must
            // still return false, so nearness alone cannot count as a strike.
            p.m_146884_(at.m_82520_(0, 0, -2)); p.m_146922_(90f); p.m_146926_(0f);
            h.m_246336_(!b.groundHands().strikeFrom(p), "Unselected fallback packet still requires an actual crosshair contact");
            Item sword = sword(); AttributeInstance attr = p.m_21051_(Attributes.f_22281_);
            var infinity = new AttributeModifier(UUID.randomUUID(), "Infinity ground fixture", Double.POSITIVE_INFINITY, AttributeModifier.Operation.ADDITION);
            var combo = new AttributeModifier(UUID.randomUUID(), "Neutral ground fixture", 0d, AttributeModifier.Operation.MULTIPLY_BASE);
            // When the sword is present, the swing also carries the zero-damage combo, so breaking
            // the hand must not depend on computed damage.
            try { if (sword != null && sword != Items.f_41852_) { p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(sword)); attr.m_22118_(infinity); attr.m_22118_(combo); }
                // To pass, the target must be removed and the boss must have recorded a recent
                // strike by this same player.
                p.m_5706_(target); h.m_246336_(target.m_213877_() && b.groundHands().recentStrike(p), "An actual entity swing breaks the hand even off the center ray"); }
            finally { attr.m_22130_(infinity); attr.m_22130_(combo); p.m_150109_().m_6211_(); }
        } finally { b.groundHands().reset(); b.adminRemove(); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void counterspell_varies_between_checks_and_stays_locked_during_draws(GameTestHelper h) throws Exception {
        // The boss is moved 48 blocks below the level's maximum build height before the phase
        // change and before the player is placed relative to the arena anchor.
        ScorchedArchitectEntity b = boss(h); b.m_6034_(b.m_20185_(), h.m_177100_().m_151558_() - 48, b.m_20189_());
        b.adminPhase(Phase.CORE_EXPOSED); FakePlayer p = player(h);
        p.m_146884_(b.arenaAnchor().m_82520_(25, 0, 0)); p.m_146922_(0f); p.m_146926_(0f);
        // Loads the 3x3 block of chunks around the player; shifting a block coordinate right by 4
        // gives its chunk, for example block 37 is in chunk 2.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) h.m_177100_().m_6325_((p.m_20183_().m_123341_() >> 4) + x, (p.m_20183_().m_123343_() >> 4) + z);
        // The same tag is reused across all twelve casts and the follow-up calls, and the
        // counterseal UUID and TargetAt point are read back from it each time.
        Method challenge = FireStormTrial.class.getDeclaredMethod("challenge", ScorchedArchitectEntity.class, ServerPlayer.class, CompoundTag.class, int.class);
        challenge.setAccessible(true); CompoundTag n = new CompoundTag(); Set<Vec3> positions = new HashSet<>();
        try { for (int cast = 0; cast < 12; cast++) {
            // Called with 311 and then with 312 after the player turns to yaw 90; the second call
            // must leave the announced point and the counterseal where they were.
            challenge.invoke(null, b, p, n, 311);
            h.m_246336_(n.m_128403_("Warden"), "Open aiming fixture must create a counterseal; cast=" + cast + " actor=" + p.m_20182_() + " boss=" + b.m_20182_() + " arena=" + b.arenaAnchor() + " radius=" + b.arenaRadius());
            PyreCountersealEntity target = (PyreCountersealEntity)h.m_177100_().m_8791_(n.m_128342_("Warden"));
            Vec3 announced = ParallelAssault.vector(n, "TargetAt"); positions.add(announced);
            // The announced point must equal the counterseal's position raised by exactly 1.4 on
            // y.
            h.m_246336_(announced.equals(target.m_20182_().m_82520_(0, 1.4, 0)), "Announcement and arrow hit target agree");
            p.m_146922_(90f); challenge.invoke(null, b, p, n, 312);
            h.m_246336_(announced.equals(ParallelAssault.vector(n, "TargetAt")) && announced.equals(target.m_20182_().m_82520_(0, 1.4, 0)), "Looking away does not move an announced target");
            // The counterseal is discarded and the yaw restored, so every cast starts from the
            // same aim.
            target.m_146870_(); p.m_146922_(0f); }
            // The HashSet relies on Vec3 equality, so twelve casts must produce twelve unequal
            // announced points.
            h.m_246336_(positions.size() == 12, "Repeated checks choose distinct nearby positions"); }
        finally { b.adminRemove(); } h.m_177412_();
    }
}
