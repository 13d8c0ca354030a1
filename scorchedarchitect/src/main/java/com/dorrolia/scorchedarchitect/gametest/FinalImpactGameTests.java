/*
 * Game tests for final-encounter mechanics. They cover the horizon_piercer recipe being absent, a
 * captive breaking a ground hand's hold with one strike, the horizon arrow's straight flight at
 * constant speed, the cinder tithe's five phantom pickups, and the eclipse lock accepting only its
 * marked part. Tests that need a boss get one from the boss helper, reset for the endgame and set
 * to CONSTRUCTION. Some tests write private fields of GroundHands or EncounterCombat by reflection
 * to force a state, so they depend on those field names. Cleanup in finally blocks removes the
 * boss, spawned arrows and inventory items.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.combat.EncounterCombat;
import com.dorrolia.scorchedarchitect.combat.GroundHands;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.combat.RangedTrial;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class FinalImpactGameTests {
    @GameTest(m_177043_ = "final_impact", m_177046_ = "empty", m_177042_ = 30)
    public static void horizon_recipe_removed_for_entry_grant(GameTestHelper h) {
        // Passes only when no recipe is registered under this id.
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "horizon_piercer");
        Optional<? extends Recipe<?>> recipe = h.m_177100_().m_7465_().m_44043_(id);
        h.m_246336_(recipe.isEmpty(), "Horizon Piercer is supplied on entry; its crafting recipe is removed");
        h.m_177412_();
    }

    @GameTest(m_177043_ = "final_impact", m_177046_ = "empty", m_177042_ = 30)
    public static void captive_ground_hand_releases_on_one_strike(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h);
        FakePlayer p = player(h);
        FakePlayer other = player(h);
        // The hand is placed 7 blocks along x from the arena anchor. A 5x5 patch of one block type
        // is set with flag 2 around the block below it, so the spawn has a floor.
        Vec3 at = b.arenaAnchor().m_82520_(7.0, 0.0, 0.0);
        BlockPos floor = BlockPos.m_274446_(at).m_7495_();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
            h.m_177100_().m_7731_(floor.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_(), 2);
        }
        try {
            h.m_246336_(b.groundHands().spawn(at), "Fixture creates a real hand and pick target");
            // Put the spawned hand into the "caught" state by writing its private fields.
            Field hands = GroundHands.class
                    .getDeclaredField("hands");
            hands.setAccessible(true);
            Object hand = ((List<?>) hands.get(b.groundHands())).get(0);
            long now = h.m_177100_().m_46467_();
            // Marks the hand as started 30 ticks ago, caught now, holding p's UUID at the spawn
            // point. Field names must match the hand class exactly, or getDeclaredField throws.
            for (Map.Entry<String, Object> entry : Map.of(
                    "start", now - 30, "caught", now, "victim", p.m_20148_(), "heldAt", at).entrySet()) {
                Field field = hand.getClass().getDeclaredField(entry.getKey());
                field.setAccessible(true);
                field.set(hand, entry.getValue());
            }
            // A pitch of 90 points the captive straight down, matching the "aiming into the floor"
            // case in the check below.
            p.m_20219_(at);
            p.m_146926_(90.0F);
            // The second player is 40 blocks away so the strike fails on distance and captivity.
            other.m_20219_(at.m_82520_(40.0, 0.0, 0.0));
            h.m_246336_(PlayerControlService
                    .lockGround(b, p, 60), "Captured player has an active restraint");
            h.m_246336_(!b.groundHands().strikeFrom(other),
                    "Distant non-captive cannot dismiss a hand");
            // The order matters. The captive's first strike succeeds, lifts the lock and records a
            // recent strike, and only after that must a second strike on the same hand fail.
            h.m_246336_(b.groundHands().strikeFrom(p),
                    "Captive can hit its hand even while aiming into the floor");
            h.m_246336_(!PlayerControlService.isLocked(p),
                    "The single strike releases the restraint immediately");
            h.m_246336_(b.groundHands().recentStrike(p),
                    "Companion floor-click packet is exempt from Architect's Law");
            h.m_246336_(!b.groundHands().strikeFrom(p), "The same hand cannot register a second hit");
            h.m_177412_();
        } finally {
            // Hands are reset before the boss is removed so no hand state outlives the test.
            b.groundHands().reset();
            b.adminRemove();
        }
    }

    /**
     * Unlike the entry helper, this one does not clear the inventory; tests that add items clear
     * it themselves.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ImpactQA"));
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Resets the boss for the endgame and then sets CONSTRUCTION so attacks can be started
     * directly.
     */
    private static ScorchedArchitectEntity boss(GameTestHelper h) {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        b.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 3, 5))));
        b.resetForEndgame();
        b.adminPhase(Phase.CONSTRUCTION);
        return b;
    }

    @GameTest(m_177043_ = "final_impact", m_177046_ = "empty", m_177042_ = 30)
    public static void horizon_shot_is_fast_straight_and_aligned(GameTestHelper h) {
        FakePlayer p = player(h);
        p.m_20219_(Vec3.m_82512_(h.m_177449_(new BlockPos(2, 10, 2))));
        p.m_146922_(0.0F);
        p.m_146926_(-12.0F);
        ItemStack bow = new ItemStack(ItemRegistry.HORIZON_PIERCER.get());
        p.m_21008_(InteractionHand.MAIN_HAND, bow);
        // The remaining use time passed in is the full duration minus 40, so the item sees 40
        // ticks of drawing, which the check treats as a full draw.
        bow.m_41720_().m_5551_(bow, h.m_177100_(), p, bow.m_41779_() - 40);
        // Only arrows owned by p within 2 blocks of its bounding box are counted, so other
        // entities can't make the count pass.
        List<HorizonArrowEntity> arrows = h.m_177100_().m_6443_(HorizonArrowEntity.class,
                p.m_20191_().m_82400_(2.0), a -> a.m_19749_() == p);
        try {
            h.m_246336_(arrows.size() == 1, "One full draw creates one arrow");
            HorizonArrowEntity arrow = arrows.get(0);
            Vec3 velocity = arrow.m_20184_();
            Vec3 origin = arrow.m_20182_();
            h.m_246336_(arrow.m_20068_() && Math.abs(velocity.m_82553_() - 6.0) < 1.0e-5,
                    "Arrow travels six blocks per tick without gravity");
            // Both the start point must equal the eye position and the direction must equal the
            // look vector, each within 1e-7.
            h.m_246336_(origin.m_82554_(p.m_146892_()) < 1.0e-7
                    && velocity.m_82541_().m_82554_(p.m_20154_().m_82541_()) < 1.0e-7,
                    "Actual shot originates at the crosshair ray");
            arrow.m_36790_(true);
            // Worked example: at 6 blocks per tick, eight ticks must move the arrow 48 blocks
            // along the original velocity, within 1e-4, with the velocity unchanged.
            for (int i = 0; i < 8; i++) arrow.m_8119_();
            h.m_246336_(arrow.m_20184_().m_82554_(velocity) < 1.0e-5,
                    "Eight flight ticks retain speed and direction");
            h.m_246336_(arrow.m_20182_().m_82554_(origin.m_82549_(velocity.m_82490_(8.0))) < 1.0e-4,
                    "No accumulated ballistic drop");
            h.m_177412_();
        } finally {
            arrows.forEach(Entity::m_146870_);
            p.m_150109_().m_6211_();
        }
    }

    @GameTest(m_177043_ = "final_impact", m_177046_ = "empty", m_177042_ = 30)
    public static void cinder_tithe_collects_five_without_inventory_items(GameTestHelper h) throws Exception {
        FakePlayer p = player(h);
        ScorchedArchitectEntity b = boss(h);
        p.m_20219_(b.arenaAnchor().m_82520_(15.0, 0.0, 0.0));
        // Seven of one item are placed as a copy in slot 0. The original stays as the reference
        // for comparing that slot afterwards.
        ItemStack sentinel = new ItemStack(Items.f_42415_, 7);
        p.m_150109_().m_6836_(0, sentinel.m_41777_());
        // Make the fake player the only active combatant.
        Field field = EncounterCombat.class
                .getDeclaredField("active");
        field.setAccessible(true);
        field.set(b.combat(), List.of(p));
        b.beginAttack(Attack.CINDER_TITHE, new Attack.Timing(0, 240, 60), b.m_20182_(), 0);
        b.combat().tithe().begin();
        try {
            // Reads the first snapshot entry's "Points" list, where tag type 10 is a compound.
            ListTag route = b.combat().tithe().snapshot().m_128728_(0).m_128437_("Points", 10);
            h.m_246336_(route.size() == 5, "Exactly five personal phantom pickups");
            // The player is moved 1.1 below each point before the tick with index i, so each
            // pickup is reached in route order.
            for (int i = 0; i < 5; i++) {
                Vec3 at = ParallelAssault.vector(route.m_128728_(i), "At");
                p.m_20219_(at.m_82520_(0.0, -1.1, 0.0));
                b.combat().tithe().tick(i);
            }
            // 31 is binary 11111, one set bit for each of the five points.
            h.m_246336_(b.combat().tithe().snapshot().m_128728_(0).m_128451_("Mask") == 31,
                    "Each phantom was collected once");
            h.m_246336_(ItemStack.m_150942_(sentinel, p.m_150109_().m_8020_(0)) && p.m_150109_().m_8020_(0).m_41613_() == 7,
                    "Existing inventory stack stays unchanged");
            // Every slot after the sentinel must stay empty, so collecting phantoms never adds
            // real stacks.
            for (int i = 1; i < p.m_150109_().m_6643_(); i++) {
                h.m_246336_(p.m_150109_().m_8020_(i).m_41619_(),
                        "Phantom pickups never become real items");
            }
            // Ticks late in the attack so judgment runs. Because all five phantoms were collected,
            // no armor fracture effect may be applied.
            b.combat().tithe().tick(239);
            h.m_246336_(!p.m_21023_(ModContent.ARMOR_FRACTURE.get()),
                    "Successful collection passes judgment");
            b.combat().cancelAttack(0);
            h.m_246336_(b.combat().tithe().snapshot().isEmpty(), "Cancellation removes every phantom");
            h.m_177412_();
        } finally {
            b.adminRemove();
            p.m_150109_().m_6211_();
        }
    }

    @GameTest(m_177043_ = "final_impact", m_177046_ = "empty", m_177042_ = 30)
    public static void eclipse_only_accepts_the_marked_hand(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h);
        FakePlayer p = player(h);
        // The arrow is owned by p, so the damage source built from it counts as p's shot.
        HorizonArrowEntity arrow = EntityRegistry.HORIZON_ARROW.get().m_20615_(h.m_177100_());
        arrow.m_5602_(p);
        b.beginAttack(Attack.ECLIPSE_LOCK, new Attack.Timing(0, 180, 60), b.m_20182_(), 0);
        try {
            DamageSource source = h.m_177100_().m_269111_().m_269418_(arrow, p);
            // Chooses an upper part that is not the marked one. If the marked part is LEFT_UPPER
            // the shot hits RIGHT_UPPER, and otherwise it hits LEFT_UPPER.
            Part wrong = b.combat().rangedPart() == Part.LEFT_UPPER
                    ? Part.RIGHT_UPPER : Part.LEFT_UPPER;
            RangedTrial.hit(b, wrong, source);
            // Success shows up only as the ArchitectBowTrialOwner key in p's persistent data.
            h.m_246336_(!p.getPersistentData().m_128403_("ArchitectBowTrialOwner"),
                    "Unmarked limbs do not report false success");
            RangedTrial.hit(b, b.combat().rangedPart(), source);
            h.m_246336_(p.getPersistentData().m_128403_("ArchitectBowTrialOwner"),
                    "Marked hand registers the arrow");
            h.m_177412_();
        } finally {
            arrow.m_146870_();
            b.adminRemove();
        }
    }

}
