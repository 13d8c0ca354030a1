/*
 * Runs server-side game tests for the World Eater item, the Horizon bow and arrow, and the
 * Scorched Architect boss encounter. Two helpers build the actors. One is a fake player whose
 * operator flag decides its permission check. The other is a boss placed in the test area, reset
 * for the endgame and forced into its construction phase. Every test asserts through the helper
 * and marks success only after its checks have passed. Most cleanup of created entities and of
 * channeling sits in finally blocks, so it still runs when an assertion throws.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.EndgameGear;
import com.dorrolia.scorchedarchitect.combat.RangedTrial;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.GroundHandShape;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.GroundHandTargetEntity;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.world.WorldDevouring;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Holds only static test methods. The class annotation registers them under the
 * "scorchedarchitect" namespace, and the prefix setting is off, so template names are used exactly
 * as written.
 */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class WorldEaterGameTests {
    /**
     * Builds a World Eater stack that carries three dimension ids, one vanilla and two from other
     * namespaces. It then checks that the tooltip, read back from a saved copy, shows the count 3
     * and names each id.
     */
    @GameTest(m_177043_ = "world_eater", m_177046_ = "empty", m_177042_ = 30)
    public static void world_eater_tooltip_retains_every_consumed_dimension(GameTestHelper h) {
        ItemStack item = new ItemStack((ItemLike) ItemRegistry.WORLD_EATER.get());
        ListTag dimensions = new ListTag();
        for (String id : new String[]{"minecraft:the_nether", "example:moon", "scorchedarchitect:sovereign_summit"}) {
            dimensions.add(StringTag.m_129297_(id));
        }
        // The list goes under the stack's "DevouredDimensions" key, which the tooltip is expected
        // to count, giving "Dimensions consumed: 3" for these three entries.
        item.m_41784_().m_128365_("DevouredDimensions", dimensions);

        // Round-trip the stack through NBT so the tooltip is built from the persisted representation.
        ItemStack restored = ItemStack.m_41712_(item.m_41739_(new CompoundTag()));
        ArrayList<Component> lines = new ArrayList<>();
        // The item's tooltip method appends its lines into the list. It is called on the restored
        // stack, not the original, with a default tooltip flag.
        restored.m_41720_().m_7373_(restored, h.m_177100_(), lines, TooltipFlag.Default.f_256752_);
        // Flattening components to plain strings lets the checks match substrings regardless of
        // styling.
        List<String> text = lines.stream().map(Component::getString).toList();

        h.m_246336_(
                text.contains("Dimensions consumed: 3"),
                "Tooltip shows the persisted running total");
        // Matching is by substring, so an id only has to appear somewhere inside a line; a line
        // that prefixes the id with a label still passes.
        for (int i = 0; i < dimensions.size(); i++) {
            String id = dimensions.m_128778_(i);
            h.m_246336_(
                    text.stream().anyMatch(line -> line.contains(id)),
                    "Tooltip includes every consumed dimension, including modded dimensions");
        }
        h.m_177412_();
    }

    /**
     * Creates a fake player with a random UUID on the test level. The overridden check returns
     * true only when operator is set and the requested level is at most 2. An operator therefore
     * passes levels up to 2 but fails 3 and 4, and a non-operator fails every level.
     */
    private static FakePlayer player(GameTestHelper h, boolean operator) {
        return new FakePlayer(h.m_177100_(), new GameProfile(UUID.randomUUID(), "WorldEaterQA")) {
            @Override
            public boolean m_20310_(int level) { return operator && level <= 2; }
        };
    }

    /**
     * Creates the boss at block (5, 2, 5) of the test area, then resets it for the endgame and
     * forces the construction phase, so each caller starts from the same encounter state.
     */
    private static ScorchedArchitectEntity boss(GameTestHelper h) {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        b.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 2, 5))));
        b.resetForEndgame(); b.adminPhase(Phase.CONSTRUCTION); return b;
    }

    /**
     * Checks four things: the permission gate on starting a devour, that starting only begins
     * channeling, that the channeling actor is held in place, and that cancelling releases the
     * hold without writing the journal file.
     */
    @GameTest(m_177043_ = "world_eater", m_177046_ = "empty", m_177042_ = 30)
    public static void world_eater_owner_operator_gate_and_cancel(GameTestHelper h) {
        FakePlayer ordinary = player(h, false);
        FakePlayer op = player(h, true);
        // The test records whether the journal already exists and later compares against that,
        // rather than requiring the file to be absent.
        Path file = h.m_177100_().m_7654_().m_129843_(LevelResource.f_78182_).resolve("scorchedarchitect-devoured.properties");
        boolean existed = Files.exists(file);
        // The finally clause cancels again, so a failed assertion cannot leave the operator
        // channeling.
        try {
            h.m_246336_(!WorldDevouring.permitted(ordinary) && !WorldDevouring.begin(ordinary), "Ordinary players cannot begin permanent devouring");
            h.m_246336_(WorldDevouring.permitted(op) && WorldDevouring.begin(op), "Level-two server operators can begin channeling");
            h.m_246336_(WorldDevouring.channeling(op) && !WorldDevouring.devoured(h.m_177100_()), "Starting the cinematic does not commit destruction");
            Vec3 origin = op.m_20182_();
            // Setting a motion vector and then running one travel step would normally move the
            // player. Here both position and velocity must stay unchanged while channeling.
            op.m_20256_(new Vec3(.5,.3,1.0)); op.m_7023_(new Vec3(1,0,1));
            h.m_246336_(op.m_20182_().equals(origin) && op.m_20184_().m_82556_() == 0,
                "Channeling cancels gravity and fluid travel without moving the actor");
            Cow crowd = EntityType.f_20557_.m_20615_(h.m_177100_());
            // The cow is placed 0.2 blocks away on both horizontal axes, and each entity is made
            // to push the other; the player's velocity must still be zero.
            crowd.m_146884_(origin.m_82520_(.2,0,.2)); crowd.m_7334_(op); op.m_7334_(crowd);
            h.m_246336_(op.m_20184_().m_82556_() == 0,
                "Nearby entities cannot dislodge the channeling actor");
            crowd.m_146870_();
            WorldDevouring.cancel(op);
            h.m_246336_(!WorldDevouring.channeling(op) && !WorldDevouring.devoured(h.m_177100_()), "Release cancels without devouring");
            // The same motion-plus-travel step is repeated after cancellation, and this time the
            // position must change.
            op.m_20256_(new Vec3(.2,0,.2)); op.m_7023_(Vec3.f_82478_);
            h.m_246336_(!op.m_20182_().equals(origin),
                "Normal movement resumes immediately after cancellation");
            h.m_246336_(Files.exists(file) == existed, "Canceled use creates no deletion journal");
            h.m_177412_();
        } finally { WorldDevouring.cancel(op); }
    }

    /**
     * Checks that a Horizon arrow deals ordinary damage on its own, and that the 75,000 cap
     * applies only when the boss encounter handles the hit.
     */
    @GameTest(m_177043_ = "world_eater", m_177046_ = "empty", m_177042_ = 30)
    public static void horizon_arrow_cap_is_encounter_local(GameTestHelper h) {
        FakePlayer p = player(h, false);
        ScorchedArchitectEntity b = boss(h);
        p.m_20219_(b.m_20182_().m_82520_(7,0,0));
        HorizonArrowEntity arrow = EntityRegistry.HORIZON_ARROW.get().m_20615_(h.m_177100_());
        arrow.m_5602_(p);
        try {
            DamageSource source = h.m_177100_().m_269111_().m_269418_(arrow, p);
            h.m_246336_(arrow.m_36789_() < 20, "The projectile itself has ordinary arrow damage");
            // For a source built from this arrow, the outgoing calculation must replace the
            // 24-point base damage with the 75,000 cap passed in.
            h.m_246336_(EndgameGear.outgoing(source, 24f, 75_000.0) == 75_000f,
                "Only encounter integration translates the shot to its cap");
            double before = b.encounter().limbHealth(Part.LEFT_UPPER.limbIndex);
            // Without the full Infinity set the hit must be rejected. The test then succeeds on
            // that branch and returns, skipping the damage-amount checks; the finally block still
            // removes the arrow and boss and clears the inventory.
            if (!RealmPolishGameTests.equipInfinity(p)) {
                h.m_246336_(!b.hurtPart(Part.LEFT_UPPER, source, 24f), "Horizon cap requires the full Infinity set");
                h.m_177412_();
                return;
            }
            h.m_246336_(b.hurtPart(Part.LEFT_UPPER, source, 24f), "Open Architect hand accepts Horizon shot");
            h.m_246336_(before - b.encounter().limbHealth(Part.LEFT_UPPER.limbIndex) == 75_000,
                "One exposed hit removes exactly a tenth of the hand");
            h.m_177412_();
        } finally { arrow.m_146870_(); b.adminRemove(); p.m_150109_().m_6211_(); }
    }

    /**
     * Checks that releasing the bow one tick short of full draw fires nothing. Releasing at full
     * draw must spawn exactly one Horizon arrow, even though the fresh player carries no
     * ammunition.
     */
    @GameTest(m_177043_ = "world_eater", m_177046_ = "empty", m_177042_ = 30)
    public static void horizon_bow_requires_full_two_second_draw(GameTestHelper h) {
        FakePlayer p = player(h, false);
        ItemStack bow = new ItemStack((ItemLike) ItemRegistry.HORIZON_PIERCER.get());
        p.m_20219_(Vec3.m_82512_(h.m_177449_(new BlockPos(2, 3, 2))));
        p.m_21008_(InteractionHand.MAIN_HAND, bow);
        AABB region = p.m_20191_().m_82400_(3);
        // Arrows already near the player are counted first, so the assertions compare against that
        // baseline rather than against zero.
        int before = h.m_177100_().m_45976_(HorizonArrowEntity.class, region).size();
        try {
            // The last argument is the time remaining, so duration minus 39 means 39 ticks held.
            // The next call uses minus 40, which is 40 ticks, or two seconds at 20 ticks per
            // second.
            bow.m_41720_().m_5551_(bow, h.m_177100_(), p, bow.m_41779_() - 39);
            h.m_246336_(h.m_177100_().m_45976_(HorizonArrowEntity.class, region).size() == before,
                "Early release does not create a capped shot");
            bow.m_41720_().m_5551_(bow, h.m_177100_(), p, bow.m_41779_() - 40);
            h.m_246336_(h.m_177100_().m_45976_(HorizonArrowEntity.class, region).size() == before + 1,
                "Fully drawn bow fires without ammunition");
            h.m_177412_();
        } finally {
            // Cleanup removes only arrows in the region owned by this player, so baseline arrows
            // from elsewhere are left alone.
            h.m_177100_().m_6443_(HorizonArrowEntity.class, region, a -> a.m_19749_() == p).forEach(Entity::m_146870_);
            p.m_150109_().m_6211_();
        }
    }

    /**
     * Starts an Eclipse Lock cast and aims hits at the ranged target part. A melee hit must record
     * nothing, while an arrow hit must store this boss's UUID and the cast's start time in the
     * player's persistent data.
     */
    @GameTest(m_177043_ = "world_eater", m_177046_ = "empty", m_177042_ = 30)
    public static void ranged_trial_rejects_melee_and_accepts_arrow(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h); FakePlayer p = player(h, false);
        HorizonArrowEntity arrow = EntityRegistry.HORIZON_ARROW.get().m_20615_(h.m_177100_()); arrow.m_5602_(p);
        try {
            Attack.Timing timing = Attack.ECLIPSE_LOCK.timing(1, false);
            // Keeps the active and recovery values computed for argument 1 but replaces the first
            // timing value with 0.
            b.beginAttack(Attack.ECLIPSE_LOCK, new Attack.Timing(0, timing.active(), timing.recovery()), b.m_20182_(), 0.0);
            // This source comes from the player alone with no projectile, so it is a melee hit.
            RangedTrial.hit(b, b.combat().rangedPart(), h.m_177100_().m_269111_().m_269075_(p));
            h.m_246336_(!p.getPersistentData().m_128403_("ArchitectBowTrialOwner"), "Melee cannot satisfy the ranged check");
            RangedTrial.hit(b, b.combat().rangedPart(), h.m_177100_().m_269111_().m_269418_(arrow, p));
            h.m_246336_(p.getPersistentData().m_128342_("ArchitectBowTrialOwner").equals(b.m_20148_()),
                "Arrow records this player's success against this boss");
            // Storing the attack start next to the boss UUID ties the success to one cast, so a
            // later cast by the same boss would not match.
            h.m_246336_(p.getPersistentData().m_128454_("ArchitectBowTrialCast") == b.attackStart(), "Success belongs to this exact cast");
            h.m_177412_();
        } finally { arrow.m_146870_(); b.adminRemove(); }
    }

    /**
     * Forces a Rune Reckoning cast with a villager marked "architect_test_target" nearby. The cast
     * must lay out three marks, each 5 to 7 blocks from the previous one, that stay put when the
     * villager moves.
     */
    @GameTest(m_177043_ = "world_eater", m_177046_ = "empty", m_177042_ = 30)
    public static void rune_sequence_has_three_distinct_committed_wards(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h);
        Villager target = EntityType.f_20492_.m_20615_(h.m_177100_());
        target.m_21557_(true); target.m_20049_("architect_test_target");
        target.m_20219_(b.m_20182_().m_82520_(10,0,10)); h.m_177100_().m_7967_(target);
        try {
            h.m_246336_(b.combat().forceAttack(Attack.RUNE_RECKONING, null), "Rune sequence starts");
            List<Vec3> marks = b.combat().marks();
            h.m_246336_(marks.size() == 3, "One actor gets three numbered wards");
            // Only consecutive pairs are checked, mark 1 against 0 and mark 2 against 1; the
            // distance from mark 2 to mark 0 is unconstrained.
            for (int i = 1; i < 3; i++) h.m_246336_(
                marks.get(i).m_82554_(marks.get(i - 1)) > 5 && marks.get(i).m_82554_(marks.get(i - 1)) < 7,
                "Next seal is distinct and reachable");
            // A separate copy is taken, so the later comparison checks the old values against a
            // fresh call rather than against the same list object.
            List<Vec3> saved = List.copyOf(marks);
            target.m_20219_(target.m_20182_().m_82520_(20,0,20));
            h.m_246336_(saved.equals(b.combat().marks()), "Telegraph positions remain fixed after commitment");
            h.m_177412_();
        } finally { target.m_146870_(); b.adminRemove(); }
    }

    /**
     * Poses a ground hand 30 ticks into its animation and checks that its box matches the shape
     * bounds for (30, 37), offset from y = 4, with a top above 7. Posed 230 ticks in, the box top
     * must drop below 4.
     */
    @GameTest(m_177043_ = "world_eater", m_177046_ = "empty", m_177042_ = 30)
    public static void ground_hand_pick_box_tracks_visible_height(GameTestHelper h) {
        GroundHandTargetEntity hand = EntityRegistry.GROUND_HAND_TARGET.get().m_20615_(h.m_177100_());
        hand.m_6034_(2,4,2);
        try {
            hand.pose(h.m_177100_().m_46467_() - 30, 37, false);
            double[] bounds = GroundHandShape.bounds(30, 37);
            AABB actual = hand.m_20191_();
            // Bounds entries 1 and 4 are compared with the box's bottom and top. Each is shifted
            // by the hand's y of 4 and compared within a 1e-6 tolerance for floating-point error.
            h.m_246336_(Math.abs(actual.f_82289_ - (4 + bounds[1])) < 1.0e-6
                    && Math.abs(actual.f_82292_ - (4 + bounds[4])) < 1.0e-6,
                "Pick box is derived from the rendered cubes");
            h.m_246336_(actual.f_82292_ > 7.0, "Raised fingers can be targeted above the floor");

            // A start 230 ticks back puts the hand late in its animation, where the top of the box
            // must sit below the base y of 4.
            hand.pose(h.m_177100_().m_46467_() - 230, 37, false);
            h.m_246336_(hand.m_20191_().f_82292_ < 4.0,
                "Submerged hand no longer leaves an invisible tall pick box");
            h.m_177412_();
        } finally { hand.m_146870_(); }
    }
}
