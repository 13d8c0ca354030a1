/*
 * Exercises the boss encounter end to end inside the server game-test runner. It covers damage
 * caps and per-tick budgets, phase changes and resets, and save and load of the boss and its
 * helper entities. It also covers player holds, armor escrow, arena generation and weather, and
 * the network codecs for the cinematic, aftermath, control, mark and cue packets. Most tests build
 * a boss with create or budgetFixture, drive it through admin or reset calls, and check results
 * with the helper's boolean check before reporting success. Tests that span several ticks schedule
 * deferred blocks, and each of those blocks has to remove the boss itself, since a finally around
 * the scheduling code would run before them.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.ScorchedArchitectMod;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.EndgameGear;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.InversionMarks;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.AshfallRules;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.CorpseShape;
import com.dorrolia.scorchedarchitect.core.FinaleDelivery;
import com.dorrolia.scorchedarchitect.core.FinaleMath;
import com.dorrolia.scorchedarchitect.core.HandTaskMath;
import com.dorrolia.scorchedarchitect.core.IdleMotion;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.PartPose;
import com.dorrolia.scorchedarchitect.core.PartShape;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.SceneContract;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ArchitectRemnantEntity;
import com.dorrolia.scorchedarchitect.entity.CorpseColliderEntity;
import com.dorrolia.scorchedarchitect.entity.DysonWallEntity;
import com.dorrolia.scorchedarchitect.entity.PlantedBladeEntity;
import com.dorrolia.scorchedarchitect.entity.RecallDisplayEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectPart;
import com.dorrolia.scorchedarchitect.entity.TestFighterEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.EncounterEquipment;
import com.dorrolia.scorchedarchitect.item.ForgottenGalaxyItem;
import com.dorrolia.scorchedarchitect.item.FracturedArmorItem;
import com.dorrolia.scorchedarchitect.network.AftermathPacket;
import com.dorrolia.scorchedarchitect.network.CinematicPacket;
import com.dorrolia.scorchedarchitect.network.ControlPacket;
import com.dorrolia.scorchedarchitect.network.FinaleCuePacket;
import com.dorrolia.scorchedarchitect.network.InversionMarkPacket;
import com.dorrolia.scorchedarchitect.network.SnapshotPacket;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.CoreMemorial;
import com.dorrolia.scorchedarchitect.world.ReactiveFloor;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.RecordItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers every test under the mod's namespace, and turns off prefixing so the "empty" template
 * name is used as written rather than joined to the class name.
 */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class ArchitectGameTests {

    /**
     * When Avaritia is loaded, checks that its real sword is charged exactly the per-hit cap and
     * that zeroing vanilla health leaves the logical core untouched. It then checks that an
     * ordinary weapon is cut to a small share, or to nothing without Infinity armor. The boss is
     * never added to the level, so every hit goes straight to the entity and its parts.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void avaritia_real_sword_hit_uses_cap(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        boss.resetForEndgame();
        FakePlayer player = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ArSwordCap"));
        player.m_143403_(GameType.SURVIVAL);
        // The player stands four blocks along z from the boss.
        player.m_7678_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_() + 4, 0, 0);
        try {
            Item sword = ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("avaritia", "swordofthe_cosmos"));
            // Everything in this block runs only with Avaritia present; without it the test goes
            // straight to the ordinary-weapon check.
            if (ModList.get().isLoaded("avaritia")) {
                h.m_246336_(RealmPolishGameTests.equipInfinity(player), "Real complete Infinity armor is available");
                h.m_246336_(sword != null && sword != Items.f_41852_, "Real Sword of the Cosmos exists");
                player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(sword));
                // Starting FURNACE_PURGE first means the sword hit lands while the boss is
                // mid-attack.
                boss.beginAttack(Attack.FURNACE_PURGE, new Attack.Timing(0, 0, 60), boss.m_20182_(), 0);
                double before = boss.encounter().limbHealth(0);
                // The hit targets getParts()[1] but the spend is read from limb slot 0, so the
                // test relies on that part being charged to the first limb. The expected spend is
                // 75,000.
                player.m_5706_(boss.getParts()[1]);
                close(h, 75_000, before - boss.encounter().limbHealth(0), "Actual player.attack with Infinity sword spends 75,000, not one damage");
                // With vanilla health set to zero, the logical core must still read the endgame
                // total. Here close allows 3.75 of slack, because 3,750,000 × 0.000001 is larger
                // than the 0.02 floor.
                boss.m_21153_(0);
                close(h, 3_750_000, boss.encounter().health(), "Instant-kill procedure cannot bypass the sealed logical core");
            }
            // A second reset gives the ordinary-weapon check a fresh encounter, so damage from the
            // sword step earlier this tick cannot change what is accepted.
            boss.resetForEndgame();
            player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42388_));
            double before = boss.encounter().limbHealth(0);
            // One million is requested from a source tied to the player. The check then accepts a
            // spend above 0 and at most 750, one percent of the 75,000 hit above, when Infinity
            // armor is worn, and exactly 0 otherwise.
            boss.hurtPart(Part.LEFT_UPPER, boss.m_269291_().m_269075_(player), 1_000_000F);
            double ordinary = before - boss.encounter().limbHealth(0);
            h.m_246336_(EndgameGear.infinityArmor(player) ? ordinary > 0 && ordinary <= 750 : ordinary == 0, "Non-Avaritia weapons remain capped at one percent; without Infinity armor no damage is accepted");
            h.m_177412_();
        } finally {
            // Clears the fake player's gear and removes the boss even when a check throws partway
            // through.
            player.m_150109_().m_6211_();
            boss.adminRemove();
        }
    }

    /**
     * Walks the fire-maze trial. A one-HP exposed core first refuses hits. The trial's player tick
     * then removes flight outside the safe circle and keeps it off at the centre until the seals
     * are broken. It grants flight once they are, and it restores the saved flight flags when the
     * phase ends.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void final_maze_finisher_and_flight_restore(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        boss.resetForEndgame();
        boss.adminPhase(Phase.CORE_EXPOSED);
        // The boss joins the level already in CORE_EXPOSED, the phase the trial checks below.
        h.m_177100_().m_7967_(boss);
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ArMazeFlight"));
        p.m_143403_(GameType.SURVIVAL);
        p.m_7678_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_(), 0, 0);
        try {
            DamageSource source = boss.m_269291_().m_269075_(p);
            // During the protected lead-in a 100-point core hit must be refused, even though the
            // core holds one HP.
            h.m_246336_(!boss.hurtPart(Part.CORE, source, 100), "One-HP scene cannot be killed through its protected lead-in");
            // Calling the encounter's tick 240 times moves it past the lead-in without waiting for
            // real game ticks.
            for (int i = 0; i < 240; i++) boss.encounter().tick();
            // Builds the trial's per-player record by hand: the owner boss UUID, the flight flags
            // to put back afterwards, and the entry time set to the current game time.
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Owner", boss.m_20148_());
            tag.m_128379_("MayFly", true);
            tag.m_128379_("Flying", true);
            tag.m_128356_("Entered", h.m_177100_().m_46467_());
            p.getPersistentData().m_128365_("ArchitectFireMaze", tag);
            // The live abilities are switched on as well, so the trial has flight to take away.
            p.m_150110_().mayfly = true;
            p.m_150110_().flying = true;
            // Thirty blocks along x from the arena anchor counts as outside the inner safe circle.
            p.m_146884_(boss.arenaAnchor().m_82520_(30, 0, 0));
            // One event object is reused for every call; only the player's position and saved data
            // change between calls.
            TickEvent.PlayerTickEvent event = new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p);
            FireStormTrial.playerTick(event);
            h.m_246336_(!p.m_150110_().mayfly && !p.m_150110_().flying, "Flight disabled outside inner safe circle");
            // canFinish gets a source tied to this player, so a hit from a distance must not end
            // the maze.
            h.m_246336_(!FireStormTrial.canFinish(boss, source), "Distant arrows cannot skip the maze");
            p.m_146884_(boss.arenaAnchor());
            FireStormTrial.playerTick(event);
            h.m_246336_(!p.m_150110_().mayfly, "Unbroken seals do not grant flight at the core");
            h.m_246336_(!FireStormTrial.canFinish(boss, source), "Running to center cannot skip the three seals");
            // Reads back the record the trial kept, sets Seals to 7, the value this test treats as
            // every seal broken, and stores it again before the next tick.
            CompoundTag seals = p.getPersistentData().m_128469_("ArchitectFireMaze");
            seals.m_128405_("Seals", 7);
            p.getPersistentData().m_128365_("ArchitectFireMaze", seals);
            FireStormTrial.playerTick(event);
            h.m_246336_(p.m_150110_().mayfly, "Flight returns after breaking all seals at the core");
            h.m_246336_(FireStormTrial.canFinish(boss, source), "Center player can finish after scene");
            // Leaving CORE_EXPOSED ends the trial. The next player tick must then drop the record
            // and put back the saved flags, which are both true here.
            boss.adminPhase(Phase.CONSTRUCTION);
            FireStormTrial.playerTick(event);
            h.m_246336_(!p.getPersistentData().m_128441_("ArchitectFireMaze")
                    && p.m_150110_().mayfly && p.m_150110_().flying, "Original flight settings restored when trial ends");
            h.m_177412_();
        } finally {
            // The trial record lives in the fake player's persistent data, so it is removed even
            // when a check fails.
            p.getPersistentData().m_128473_("ArchitectFireMaze");
            boss.adminRemove();
        }
    }

    /**
     * Checks a winged support fighter bound to the boss. It must survive ten heavy encounter hits,
     * kneel instead of dying at zero health, and not be finished by a second zero in the same
     * tick. Its downed state and its binding must both survive save and load.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void support_survives_and_recovers(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        boss.resetForEndgame();
        TestFighterEntity ally = ((EntityType<TestFighterEntity>) EntityRegistry.FLYING_FIGHTER.get())
                .m_20615_(h.m_177100_());
        h.m_246336_(ally != null, "Winged support exists");
        try {
            // Binding passes the boss and a fresh random UUID; the reloaded copy is later checked
            // against the boss's UUID.
            ally.bindSupport(boss, UUID.randomUUID());
            ally.m_20219_(boss.m_20182_());
            for (int i = 0; i < 10; i++) EncounterDamage.hit(boss, ally, 0.56D, 13, true);
            h.m_246336_(ally.m_6084_() && ally.m_21223_() >= 300F, "Support survives ten heavy encounter hits");
            // Setting health to zero is the lethal step; the support must still be alive and
            // report downed.
            ally.m_21153_(0);
            h.m_246336_(ally.downed() && ally.m_6084_(), "Lethal support damage begins a recoverable kneel");
            // A second zero in the same tick must not spend another revival, so the ally is still
            // downed and alive.
            ally.m_21153_(0);
            h.m_246336_(ally.downed() && ally.m_6084_(), "Repeated instant damage cannot consume all revivals in one tick");
            CompoundTag tag = new CompoundTag();
            // Saves the downed ally into a tag and loads it into a separate instance, which its
            // own finally discards so it never lingers.
            ally.m_7380_(tag);
            TestFighterEntity restored = ((EntityType<TestFighterEntity>) EntityRegistry.FLYING_FIGHTER.get())
                    .m_20615_(h.m_177100_());
            try {
                restored.m_7378_(tag);
                h.m_246336_(restored.downed() && restored.supports(boss.m_20148_()), "Support ownership and downed state survive saving");
            } finally { restored.m_146870_(); }
            h.m_177412_();
        } finally {
            ally.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * Rolls the boss's real loot table with the boss as the entity, its position as origin and a
     * damage source made by the boss. The records must arrive inside one sealed package, not as
     * loose discs.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void complete_score_collection_in_real_loot(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            LootTable table = h.m_177100_().m_7654_().m_278653_().m_278676_(
                    ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "entities/scorched_architect"));
            LootParams params = new LootParams.Builder(h.m_177100_())
                    .m_287286_(LootContextParams.f_81455_, boss)
                    .m_287286_(LootContextParams.f_81460_, boss.m_20182_())
                    .m_287286_(LootContextParams.f_81457_, boss.m_269291_().m_269264_())
                    .m_287235_(LootContextParamSets.f_81415_);
            ObjectArrayList<ItemStack> drops = table.m_287195_(params);
            // Counts loose record items. The next check needs zero of them and a summed package
            // count of exactly 1 across all stacks.
            long discs = drops.stream().filter(s -> s.m_41720_() instanceof RecordItem).count();
            h.m_246336_(discs == 0 && drops.stream().filter(s -> s.m_150930_(ItemRegistry.VINYL_PACKAGE.get()))
                .mapToInt(ItemStack::m_41613_).sum() == 1, "Actual loot yields one sealed collection instead of loose records");
            h.m_246336_(drops.stream().anyMatch(s -> s.m_150930_(ItemRegistry.VINYL_PACKAGE.get())), "Current victory loot includes the complete Vinyl Package");
            // Any record stack that does appear must report a length of at least 400 and a
            // non-null sound.
            for (ItemStack stack : drops) if (stack.m_41720_() instanceof RecordItem record) {
                h.m_246336_(record.m_43036_() >= 400 && record.m_43051_() != null, "Jukebox lengths use ticks and registered streamed sounds");
            }
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * Builds a boss from the registered type and places it at the centre of relative block (12, 1,
     * 12), without adding it to the level. Callers that need ticking or level queries add it
     * themselves. It first checks that the legacy retaliation setting is off, so under that
     * setting every test using it fails early.
     */
    private static ScorchedArchitectEntity create(GameTestHelper h) {
        h.m_246336_(!ArchitectConfig.LEGACY_RETALIATION.get(), "Use default legacyRetaliation=false for these tests");
        ScorchedArchitectEntity boss = ((EntityType<ScorchedArchitectEntity>) EntityRegistry.SCORCHED_ARCHITECT.get())
                .m_20615_(h.m_177100_());
        h.m_246336_(boss != null, "Registered entity factory must create a boss");
        BlockPos p = h.m_177449_(new BlockPos(12, 1, 12));
        // Adding .5 to x and z centres the boss on the block; y stays at the block's base.
        boss.m_7678_(p.m_123341_() + .5, p.m_123342_(), p.m_123343_() + .5, 0F, 0F);
        return boss;
    }

    /**
     * Writes a fresh boss to NBT, rewrites its encounter data with fixed numbers, and loads it
     * back. Budget tests then do not depend on configured defaults: a 6,000,000 core, four limbs
     * at 600,000 each, and a 75,000 damage cap. Going through save and load reuses the boss's own
     * reader instead of setting fields directly.
     */
    private static ScorchedArchitectEntity budgetFixture(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        CompoundTag nbt = new CompoundTag();
        boss.m_7380_(nbt);
        // Edits the nested encounter tag in place. This relies on the save having written an
        // ArchitectEncounter entry, so the tag returned is the stored one and the edits reach the
        // load below.
        CompoundTag data = nbt.m_128469_("ArchitectEncounter");
        data.m_128347_("MaxHealth", 6_000_000D);
        data.m_128347_("Health", 6_000_000D);
        data.m_128347_("LimbMax", 600_000D);
        data.m_128347_("DamageCap", 75_000D);
        ListTag limbs = new ListTag();
        // Exactly four limb entries are written, one per arm, all at the new maximum.
        for (int i = 0; i < 4; i++) limbs.add(DoubleTag.m_128500_(600_000D));
        data.m_128365_("Limbs", limbs);
        boss.m_7378_(nbt);
        return boss;
    }

    /**
     * Passes when the gap is within 0.02 or within one millionth of the expected value, whichever
     * is larger. For 100 the limit is 0.02; for 3,750,000 it is 3.75. Large encounter totals can
     * therefore absorb rounding from damage passed as float.
     */
    private static void close(GameTestHelper h, double expected, double actual, String label) {
        h.m_246336_(Math.abs(expected - actual) <= Math.max(0.02D, Math.abs(expected) * 0.000001D), label);
    }

    /**
     * Adds the boss to the level and checks its five child parts two ticks later. Each part must
     * name the boss as parent, have an entity ID that follows on from the boss's, and have a
     * hitbox with height.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void multipart_registration(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        h.m_246336_(h.m_177100_().m_7967_(boss), "Entity must enter the server level");
        h.m_177306_(2, () -> {
            try {
                h.m_246336_(boss.getParts().length == 5, "Exactly five owned parts");
                for (int i = 0; i < 5; i++) {
                    ScorchedArchitectPart part = boss.getParts()[i];
                    h.m_246336_(part.getParent() == boss, "Correct part parent");
                    // Part i must have the boss's ID plus i + 1. For a boss with ID 40, the parts
                    // are 41 to 45.
                    h.m_246336_(part.m_19879_() == boss.m_19879_() + i + 1, "Contiguous network part IDs");
                    h.m_246336_(part.m_20191_().m_82376_() > 0, "Nonempty hitbox height");
                }
                // The core part's live height must match PartShape's height for CORE within
                // close's tolerance.
                close(h, PartShape.height(Part.CORE), boss.corePart.m_20206_(), "Scaled core uses actual production dimensions");
                // Asking with an enormous squared distance, 1e12, must still answer no, so the
                // boss is not removed for being far away.
                h.m_246336_(!boss.m_6785_(1e12), "No distance despawn");
                h.m_177412_();
            } finally {
                // Removal sits inside the deferred block because the boss must still exist when
                // this block runs.
                boss.adminRemove();
            }
        });
    }

    /**
     * Spends the shared per-tick cap across two limbs and then tries a third damage type. With the
     * fixture's 75,000 cap, the first hit asks for 30,000 and the second for 60,000, of which only
     * 45,000 fits. The window then reads exactly 75,000, and a Float.MAX_VALUE core hit is
     * refused.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void adapter_global_budget(GameTestHelper h) {
        ScorchedArchitectEntity boss = budgetFixture(h);
        try {
            boss.adminPhase(Phase.CONSTRUCTION);
            double cap = boss.encounter().rules().damageCap();
            // The cap must not exceed one limb's health; otherwise these hits could break a limb
            // and change the phase mid-test.
            h.m_246336_(boss.encounter().rules().limbHealth() >= cap, "Use default limb health for this fixture");
            // Each hit uses a different damage source, so the same-source rule tested in the next
            // test does not block them.
            h.m_246336_(boss.hurtPart(Part.LEFT_LOWER, boss.m_269291_().m_269264_(), (float) (cap * 0.40D)), "First limb hit accepted");
            h.m_246336_(boss.hurtPart(Part.RIGHT_LOWER, boss.m_269291_().m_269425_(), (float) (cap * 0.80D)), "Second limb spends remaining cap");
            // window().used takes the current game time, so it reports the spend charged to this
            // tick.
            close(h, cap, boss.encounter().window().used(h.m_177100_().m_46467_()), "Shared budget exhausted");
            h.m_246336_(!boss.hurtPart(Part.CORE, boss.m_269291_().m_268989_(), Float.MAX_VALUE), "Third damage type cannot exceed cap");
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * One damage source landing on two arms in the same tick is charged only once. At a quarter of
     * the cap, 18,750 with the fixture, the second arm is refused and the window reads 18,750
     * rather than 37,500.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void same_source_cannot_fan_out(GameTestHelper h) {
        ScorchedArchitectEntity boss = budgetFixture(h);
        try {
            boss.adminPhase(Phase.CONSTRUCTION);
            double request = boss.encounter().rules().damageCap() * 0.25D;
            DamageSource source = boss.m_269291_().m_269264_();
            h.m_246336_(boss.hurtPart(Part.LEFT_LOWER, source, (float) request), "First hit accepted");
            h.m_246336_(!boss.hurtPart(Part.RIGHT_LOWER, source, (float) request), "Same source cannot hit another arm in the same tick");
            close(h, request, boss.encounter().window().used(h.m_177100_().m_46467_()), "Duplicate damage not charged");
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * Damages one limb by 12,345, saves the boss and loads the tag into a second boss. It then
     * compares core health, all four limbs and this tick's budget spend, and expects no strike on
     * the loaded copy.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void save_preserves_limb_and_budget(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        ScorchedArchitectEntity restored = create(h);
        try {
            boss.adminPhase(Phase.CONSTRUCTION);
            boss.hurtPart(Part.LEFT_LOWER, boss.m_269291_().m_269264_(), 12_345F);
            CompoundTag nbt = new CompoundTag();
            boss.m_7380_(nbt);
            restored.m_7378_(nbt);
            close(h, boss.encounter().health(), restored.encounter().health(), "Logical health round-trip");
            for (int i = 0; i < 4; i++) close(h, boss.encounter().limbs()[i], restored.encounter().limbs()[i], "Limb health round-trip");
            close(h, boss.encounter().window().used(h.m_177100_().m_46467_()),
                restored.encounter().window().used(h.m_177100_().m_46467_()), "Budget survives NBT reload");
            h.m_246336_(restored.attack() == Attack.NONE, "Reload does not resume an active strike");
            h.m_177412_();
        } finally {
            boss.adminRemove(); restored.adminRemove();
        }
    }

    /**
     * resetEncounter must undo damage and a running DUAL_SMASH together. The phase returns to
     * INTRO, the attack becomes NONE with a zero total timing, the core is back at its maximum,
     * the budget spend is 0, and every limb is at the rules' limb health.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void reset_clears_attack_and_damage(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            boss.adminPhase(Phase.CONSTRUCTION);
            boss.hurtPart(Part.LEFT_LOWER, boss.m_269291_().m_269264_(), 10_000F);
            // The smash is aimed 15 blocks along z, so there is an attack and a timing for the
            // reset to clear.
            boss.beginAttack(Attack.DUAL_SMASH, Attack.DUAL_SMASH.timing(4, false), boss.m_20182_().m_82520_(0, 0, 15), 0);
            boss.resetEncounter();
            h.m_246336_(boss.encounter().phase() == Phase.INTRO, "Reset returns to full intro");
            h.m_246336_(boss.attack() == Attack.NONE && boss.attackTiming().total() == 0, "Attack and its timing are cleared");
            close(h, boss.encounter().maxHealth(), boss.encounter().health(), "Core fully restored");
            close(h, 0D, boss.encounter().window().used(h.m_177100_().m_46467_()), "Cap history cleared on deliberate reset");
            for (double hp : boss.encounter().limbs()) close(h, boss.encounter().rules().limbHealth(), hp, "Limbs restored");
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * On the vanilla test profile, the logical core, the max-health attribute and the projected
     * health all read 100, and each arm has 10. A windup hides the core, and a guarded arm takes
     * 65 percent, so a 10-point hit leaves 10 − 6.5 = 3.5.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void vanilla_profile_and_exposure(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            boss.resetForVanillaTest();
            boss.adminPhase(Phase.CONSTRUCTION);
            close(h, 100D, boss.encounter().health(), "Vanilla test has 100 logical HP");
            close(h, 100D, boss.m_21233_(), "Vanilla max-health attribute is 100, not 1024");
            close(h, 100D, boss.m_21223_(), "Vanilla projected current HP is 100");
            close(h, 10D, boss.encounter().rules().limbHealth(), "Ten HP per test arm");
            // With no attack running the boss counts as exposed; starting FURNACE_PURGE turns that
            // off.
            h.m_246336_(boss.exposed(), "Idle is a punish window");
            boss.beginAttack(Attack.FURNACE_PURGE, Attack.FURNACE_PURGE.timing(2, false), boss.m_20182_(), 0);
            h.m_246336_(!boss.exposed(), "Windup armors the core");
            // Before Desperation the core stays closed whether or not the boss is exposed, so this
            // 10-point hit is refused and the core stays at 100.
            h.m_246336_(!boss.hurtPart(Part.CORE, boss.m_269291_().m_269264_(), 10F), "Early core rejects damage regardless of exposure");
            close(h, 100D, boss.encounter().health(), "Only limbs take pre-Desperation damage");
            h.m_246336_(boss.hurtPart(Part.LEFT_UPPER, boss.m_269291_().m_269425_(), 10F), "Armored arm accepts reduced damage");
            // limbs()[0] is the arm hit as LEFT_UPPER, so index 0 holds the left upper limb.
            close(h, 3.5D, boss.encounter().limbs()[0], "Guarded arm takes 65 percent damage");
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * Starts DUAL_SMASH with two villagers placed on either side and checks the result in two
     * deferred steps. Halfway through the windup the boss must hold its facing and position. After
     * the windup each victim must be held in a different hand, and removing the boss must free
     * both.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 120)
    public static void two_distinct_hand_victims(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        // Uses the vanilla profile and adds the boss to the level, so the forced attack can find
        // the actors there.
        boss.resetForVanillaTest();
        h.m_246336_(h.m_177100_().m_7967_(boss), "Boss enters level");
        Villager left = EntityType.f_20492_.m_20615_(h.m_177100_());
        Villager right = EntityType.f_20492_.m_20615_(h.m_177100_());
        List<Villager> victims;
        try {
            h.m_246336_(left != null && right != null, "Villager factories available");
            victims = List.of(left, right);
            for (int i = 0; i < 2; i++) {
                Villager actor = victims.get(i);
                actor.m_21557_(true);
                actor.m_20242_(true);
                actor.m_20049_("architect_test_target");
                // Actors stand at x ±6 and z +6 from the boss, one on each side.
                actor.m_7678_(boss.m_20185_() + (i == 0 ? 6 : -6), boss.m_20186_(), boss.m_20189_() + 6, 0F, 0F);
                h.m_177100_().m_46597_(actor.m_20183_().m_7495_(), Blocks.f_152550_.m_49966_());
                h.m_246336_(h.m_177100_().m_7967_(actor), "Test target enters level");
            }
        } catch (RuntimeException | Error e) {
            if (left != null) left.m_146870_();
            if (right != null) right.m_146870_();
            boss.adminRemove();
            throw e;
        }
        // forceAttack is given null as its second argument. A false return removes everything
        // first and then fails the check, so cleanup happens before the throw.
        if (!boss.combat().forceAttack(Attack.DUAL_SMASH, null)) {
            victims.forEach(Entity::m_146870_);
            boss.adminRemove();
            h.m_246336_(false, "Dual smash must start with two test actors");
            return;
        }
        // Facing and position are recorded right after the attack commits, for comparison halfway
        // through the windup.
        float lockedYaw = boss.m_146908_();
        Vec3 lockedOrigin = boss.m_20182_();
        // Math.max keeps the delay at one tick or more when windup() is 0 or 1.
        h.m_177306_(Math.max(1, boss.windup() / 2), () -> {
            try {
                close(h, lockedYaw, boss.m_146908_(), "Committed dual capture frame cannot rotate away from targets");
                close(h, 0, lockedOrigin.m_82554_(boss.m_20182_()), "Committed capture does not reposition");
            } catch (RuntimeException | Error e) {
                victims.forEach(Entity::m_146870_);
                boss.adminRemove();
                throw e;
            }
        });
        // Two ticks past the windup, the capture should have landed.
        h.m_177306_(boss.windup() + 2, () -> {
            try {
                h.m_246336_(CinematicService.isHeld(left), "Left victim has a carry lease");
                h.m_246336_(CinematicService.isHeld(right), "Right victim has a carry lease");
                // Both victims must be riding something, and not the same thing, so each hand
                // anchor carries one body.
                h.m_246336_(left.m_20202_() != null && right.m_20202_() != null && left.m_20202_() != right.m_20202_(), "Distinct bodies occupy distinct hand anchors");
                // The boss is removed before the lease check; finally removes it again in case a
                // check before this point throws.
                boss.adminRemove();
                h.m_246336_(!CinematicService.isHeld(left) && !CinematicService.isHeld(right), "Boss removal clears both leases");
                h.m_177412_();
            } finally {
                victims.forEach(Entity::m_146870_);
                boss.adminRemove();
            }
        });
    }

    /**
     * Forces generation of two arena chunks and checks the generated summit. The floor block must
     * be at (0, 176, 0) with 40 clear blocks above it, and the gate destination at (0, 176, −41)
     * must have a solid top face.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void summit_generated_floor(GameTestHelper h) {
        ServerLevel arena = h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        h.m_246336_(arena != null, "Arena dimension is registered on the server");
        arena.m_6325_(0, 0);
        // Chunk z −3 covers block z −48 to −33, which contains the gate floor at z −41. Chunk (0,
        // 0) holds the origin.
        arena.m_6325_(0, -3);
        BlockPos origin = new BlockPos(0, 176, 0);
        h.m_246336_(arena.m_8055_(origin).m_60713_(Blocks.f_152595_), "Origin floor was produced by chunk generation");
        for (int y = 1; y <= 40; y++)
            h.m_246336_(arena.m_8055_(origin.m_6630_(y)).m_60795_(), "Actual generated boss headroom is clear");
        h.m_246336_(arena.m_8055_(new BlockPos(0, 176, -41)).m_60783_(arena, new BlockPos(0, 176, -41), Direction.UP), "Gate destination has a solid floor");
        h.m_177412_();
    }

    /**
     * On the vanilla profile, resetAfterWipe from INVERSION must land in CONSTRUCTION rather than
     * INTRO, restore 100 health, and leave no attack and no broken limbs.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void quiet_wipe_does_not_reassemble(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            boss.resetForVanillaTest();
            boss.adminPhase(Phase.INVERSION);
            boss.resetAfterWipe();
            h.m_246336_(boss.encounter().phase() == Phase.CONSTRUCTION, "Quiet wipe returns assembled, not INTRO");
            close(h, 100D, boss.encounter().health(), "Quiet wipe restores testing health");
            h.m_246336_(boss.attack() == Attack.NONE && boss.encounter().brokenMask() == 0, "Quiet wipe clears attack and limbs");
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * Builds both fighter roles and the bolt without adding them to the level. Role 1 keeps
     * gravity, role 2 has it turned off, and a new bolt is hostile and cannot block attacks.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void projectile_and_fighter_factories(GameTestHelper h) {
        TestFighterEntity ranged = ((EntityType<TestFighterEntity>) EntityRegistry.RANGED_FIGHTER.get()).m_20615_(h.m_177100_());
        TestFighterEntity flying = ((EntityType<TestFighterEntity>) EntityRegistry.FLYING_FIGHTER.get()).m_20615_(h.m_177100_());
        ArchitectBoltEntity bolt = ((EntityType<ArchitectBoltEntity>) EntityRegistry.ASHEN_BOLT.get()).m_20615_(h.m_177100_());
        h.m_246336_(ranged != null && flying != null && bolt != null, "All three new entity factories exist");
        h.m_246336_(ranged.role() == 1 && !ranged.m_20068_(), "Ground ranged role is grounded");
        h.m_246336_(flying.role() == 2 && flying.m_20068_(), "Flying role has gravity disabled");
        h.m_246336_(bolt.hostile() && !bolt.m_6087_(), "Hostile bolt data starts synchronized and cannot block attacks");
        h.m_177412_();
    }

    /**
     * Strips a marked, damaged helmet into a fracture shell, blocks its slot with another item,
     * and then restores. The original must come back once, somewhere in the inventory, with its
     * custom tag and damage value 31. The blocking item must stay in the slot, and the escrow
     * record must be gone.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void armor_escrow_conserves_equipment(GameTestHelper h) {
        // Fails early unless the physical armor strip setting is on, which this test assumes.
        h.m_246336_(ArchitectConfig.PHYSICAL_ARMOR_STRIP.get(), "Use the default physicalArmorSuppression=true test config");
        ScorchedArchitectEntity boss = create(h);
        FakePlayer player = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ArEscrowTest"));
        EquipmentSlot slot = EquipmentSlot.HEAD;
        ItemStack helmet = new ItemStack(Items.f_42472_);
        helmet.m_41784_().m_128359_("EscrowFixture", "exact-roundtrip");
        // The value 31 written here is read back after the restore to prove damage survived the
        // round trip.
        helmet.m_41721_(31);
        player.m_150109_().m_6211_();
        player.m_21153_(player.m_21233_());
        player.m_8061_(slot, helmet);
        try {
            // After strip, the slot holds a shell carrying the original as OriginalSnapshot, and
            // the player has an ArchitectArmorEscrow record.
            ArmorEscrowService.strip(boss, player, 80);
            h.m_246336_(player.m_6844_(slot).m_41720_() instanceof FracturedArmorItem, "Original armor is replaced by an inert zero-defense shell");
            h.m_246336_(player.m_6844_(slot).m_41638_(slot).isEmpty(), "Fractured shell supplies no active attributes");
            h.m_246336_(player.m_6844_(slot).m_41784_().m_128441_("OriginalSnapshot"), "Full original snapshot is stored as inert nested data");
            h.m_246336_(player.getPersistentData().m_128441_("ArchitectArmorEscrow"), "Durable return ledger exists");
            // Occupying the slot before restoring forces the original to go somewhere other than
            // its own slot.
            player.m_8061_(slot, new ItemStack(Items.f_42480_));
            h.m_246336_(ArmorEscrowService.restore(player), "Original armor returns despite an occupied equipment slot");
            int copies = 0;
            // Scans every inventory slot and sums the helmet count, so both a duplicated helmet
            // and a lost helmet fail the count check.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_150930_(Items.f_42472_)) {
                    copies += stack.m_41613_();
                    h.m_246336_(stack.m_41773_() == 31 && "exact-roundtrip".equals(stack.m_41784_().m_128461_("EscrowFixture")), "Full stack metadata survives");
                }
            }
            h.m_246336_(copies == 1, "Exactly one original helmet exists");
            h.m_246336_(player.m_6844_(slot).m_150930_(Items.f_42480_), "Replacement equipment is not destroyed");
            h.m_246336_(!player.getPersistentData().m_128441_("ArchitectArmorEscrow"), "Successful restoration clears escrow");
            h.m_177412_();
        } finally {
            // restore runs again during cleanup in case a check failed before the earlier call.
            ArmorEscrowService.restore(player);
            player.m_150109_().m_6211_();
            boss.adminRemove();
        }
    }

    /**
     * Snapshots an 11 × 11 × 5 box around the boss on the arena floor, 605 positions. It then runs
     * CoreMemorial.build and checks every state is unchanged. The boss is created in the arena but
     * never added to it.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void victory_does_not_replace_the_floor(GameTestHelper h) {
        ServerLevel arena = h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        h.m_246336_(arena != null, "Arena available");
        // Loads chunks x 1 to 2 and z −1 to 0, which is blocks x 16 to 47 and z −16 to 15. That
        // area contains the whole snapshot box, x 27 to 37 and z −5 to 5.
        for (int x = 1; x <= 2; x++) for (int z = -1; z <= 0; z++) arena.m_6325_(x, z);
        ScorchedArchitectEntity boss = ((EntityType<ScorchedArchitectEntity>) EntityRegistry.SCORCHED_ARCHITECT.get())
            .m_20615_(arena);
        h.m_246336_(boss != null, "Boss factory");
        int floor = 176;
        boss.m_7678_(32.5, floor + 1, 0.5, 0F, 0F);
        Map<BlockPos, BlockState> before = new HashMap<>();
        // y runs from 175 to 179: one block below the floor at 176 up to three above it.
        for (int x = 27; x <= 37; x++) for (int z = -5; z <= 5; z++)
            for (int y = floor - 1; y <= floor + 3; y++)
                before.put(new BlockPos(x, y, z), arena.m_8055_(new BlockPos(x, y, z)));
        try {
            Vec3 focus = CoreMemorial.build(boss);
            h.m_246336_(focus != null, "Loot focus is still available without a physical platform");
            before.forEach((pos, state) -> h.m_246336_(arena.m_8055_(pos).equals(state), "Victory leaves exact floor and air state unchanged at " + pos));
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * For each stage from 0 to 3, a fresh boss is set to the phase for that many broken limbs, and
     * the next limb is hit for 100, far above a vanilla arm's 10. The encounter must then move to
     * the transition for one more broken limb. For example, stage 2 starts with two broken, hits
     * LEFT_LOWER, and expects transitionFor(3) and a broken count of 3.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void every_limb_enters_its_stage(GameTestHelper h) {
        // The order of this array is the order in which limbs break, stage by stage.
        Part[] parts = { Part.LEFT_UPPER, Part.RIGHT_UPPER, Part.LEFT_LOWER, Part.RIGHT_LOWER };
        for (int stage = 0; stage < 4; stage++) {
            ScorchedArchitectEntity boss = create(h);
            try {
                boss.resetForVanillaTest();
                boss.adminPhase(Phase.forBroken(stage));
                h.m_246336_(boss.hurtPart(parts[stage], boss.m_269291_().m_269264_(), 100F), "Adapter accepts intact-limb hit");
                h.m_246336_(boss.encounter().phase() == Phase.transitionFor(stage + 1),
                    "Each destroyed limb enters its own transition");
                h.m_246336_(boss.encounter().brokenCount() == stage + 1, "Broken mask agrees with transition");
            } finally { boss.adminRemove(); }
        }
        h.m_177412_();
    }

    /**
     * Checks that the summit dimension is registered with a height of 384 and that the legacy
     * arena is absent. It also checks that the three sandstone blocks have stair, slab and item
     * forms.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void separate_worlds_and_sandstone_shapes(GameTestHelper h) {
        MinecraftServer server = h.m_177100_().m_7654_();
        ServerLevel summit = server.m_129880_(WorldContent.ARENA);
        ServerLevel old = server.m_129880_(WorldContent.LEGACY_ARENA);
        h.m_246336_(summit != null && old == null, "The summit remains available; the retired colosseum is absent");
        h.m_246336_(summit.m_151558_() == 384, "Summit vertical bounds are preserved");
        h.m_246336_(WorldContent.BLACK_SANDSTONE_STAIRS.get() instanceof StairBlock, "Sandstone stairs have stair behavior");
        h.m_246336_(WorldContent.BLACK_SANDSTONE_SLAB.get() instanceof SlabBlock, "Sandstone slabs have slab behavior");
        h.m_246336_(WorldContent.BLACK_SANDSTONE.get().m_5456_() != Items.f_41852_, "Registered sandstone has inventory form");
        h.m_177412_();
    }

    /**
     * Each of the 15 retired IDs must match no registered item, and each ID scans the whole item
     * registry. The dimmed-star indices 0 to 4 must then give five different items, which the set
     * size shows.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void retired_gear_and_voyage_registration(GameTestHelper h) {
        for (String id : new String[]{"architects_heart", "scorched_fragment", "sovereign_ingot", "ashen_gate_key",
                "edict_of_ruin", "eye_of_oblivion", "horizon_reaper", "sovereign_helmet", "sovereign_chestplate",
                "sovereign_leggings", "sovereign_boots", "cooled_core", "molten_seal", "ember_of_first_dawn", "fractured_tiles"}) {
            h.m_246336_(ForgeRegistries.ITEMS.getValues().stream().noneMatch(item ->
                ResourceLocation.fromNamespaceAndPath("scorchedarchitect", id).equals(ForgeRegistries.ITEMS.getKey(item))),
                "Retired item is not registered (save aliases may remain): " + id);
        }
        Set<Item> stars = new HashSet<>();
        for (int i = 0; i < 5; i++) stars.add(ItemRegistry.dimmedStar(i));
        h.m_246336_(stars.size() == 5, "Five distinct crafting ingredients");
        h.m_246336_(ItemRegistry.FORGOTTEN_GALAXY.get() instanceof ForgottenGalaxyItem, "Restoration relic registered");
        h.m_177412_();
    }

    /**
     * Sends one hand job whose Start is the current game time, so handAge(0, 0) reads 0. After
     * resetForVanillaTest the job is gone and the age becomes negative. HandTaskMath.free then
     * shows DUAL_SMASH leaving hand 0 free and reserving hand 2.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void independent_hand_sync_clears_on_reset(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            CompoundTag tasks = new CompoundTag();
            CompoundTag hand = new CompoundTag();
            hand.m_128356_("Start", h.m_177100_().m_46467_());
            hand.m_128405_("Mode", 2);
            hand.m_128347_("X", 14);
            hand.m_128347_("Y", 4);
            hand.m_128347_("Z", 12);
            // The job is stored under H0, the key this test reads back as hand 0.
            tasks.m_128365_("H0", hand);
            boss.syncHands(tasks);
            h.m_246336_(boss.handAge(0, 0) == 0, "A secondary job has a synchronized start time");
            boss.resetForVanillaTest();
            h.m_246336_(boss.handAge(0, 0) < 0, "A cleared hand stops visual firing");
            h.m_246336_(HandTaskMath.free(0, Attack.DUAL_SMASH, 0), "Dual leaves upper hand free");
            h.m_246336_(!HandTaskMath.free(2, Attack.DUAL_SMASH, 0), "Dual reserves lower hand");
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * prepareDormant must refuse ordinary core hits and must survive save and load into a second
     * boss. awaken succeeds once and starts INTRO; a second awaken with the same player returns
     * false.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void dormant_state_roundtrip_and_awakening(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        ScorchedArchitectEntity restored = create(h);
        try {
            boss.prepareDormant();
            h.m_246336_(boss.dormant(), "Dormant is synchronized, not just a client effect");
            h.m_246336_(!boss.hurtPart(Part.CORE, boss.m_269291_().m_269264_(), 100F), "Dormant body refuses ordinary hits");
            CompoundTag tag = new CompoundTag();
            boss.m_7380_(tag);
            restored.m_7378_(tag);
            h.m_246336_(restored.dormant(), "Dormant identity survives adapter NBT roundtrip");
            FakePlayer player = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ArWakeTest"));
            h.m_246336_(boss.awaken(player), "Dormant body is activated");
            h.m_246336_(boss.encounter().phase() == Phase.INTRO, "Awakening starts the timed eye descent");
            h.m_246336_(!boss.awaken(player), "A second item cannot restart assembly");
            h.m_177412_();
        } finally { boss.adminRemove(); restored.adminRemove(); }
    }

    /**
     * For n from 2 to 5, previewStage(n) must enter transitionFor(n − 1) with exactly n − 1 broken
     * limbs, and the client chapter for that phase must be number n. When n is 3, two limbs are
     * broken, yet both upper limbs must stay intact.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void numbered_phase_tableaus_preserve_limb_masks(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            for (int n = 2; n <= 5; n++) {
                boss.previewStage(n);
                h.m_246336_(boss.encounter().phase() == Phase.transitionFor(n - 1), "Preview enters matching transition");
                h.m_246336_(boss.encounter().brokenCount() == n - 1, "Preview does not fabricate extra limb health");
                h.m_246336_(CinematicKind.forPhase(boss.encounter().phase()).phaseNumber() == n, "The matching client chapter is selected");
                if (n == 3) h.m_246336_(!boss.isPartBroken(Part.LEFT_UPPER) && !boss.isPartBroken(Part.RIGHT_UPPER),
                    "Sword-throw rehearsal retains both sword hands");
            }
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * Places a known block at (8, 176, −8) in the arena and heats the floor there. It expects the
     * block to change, a saved Scars journal, and the known block back after clear. Chunk (0, −1)
     * is loaded first because it covers blocks x 0 to 15 and z −16 to −1.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 100)
    public static void reactive_floor_journal_restores_blocks(GameTestHelper h) {
        ServerLevel arena = h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        h.m_246336_(arena != null, "Summit dimension exists");
        arena.m_6325_(0, -1);
        BlockPos at = new BlockPos(8, 176, -8);
        BlockState before = arena.m_8055_(at);
        ScorchedArchitectEntity boss = ((EntityType<ScorchedArchitectEntity>) EntityRegistry.SCORCHED_ARCHITECT.get())
                .m_20615_(arena);
        h.m_246336_(boss != null, "Boss factory exists");
        try {
            arena.m_7731_(at, Blocks.f_152559_.m_49966_(), 3);
            ReactiveFloor.heat(boss, 8D, -8D, 60);
            // The label notes that the mobGriefing rule must be on for the floor to change.
            h.m_246336_(arena.m_8055_(at).m_60713_(Blocks.f_50450_), "Actual floor mutation happened (mobGriefing must be true)");
            CompoundTag saved = ReactiveFloor.get(arena).m_7176_(new CompoundTag());
            // Scars is read as a list of compound tags, NBT type 10; an empty list means nothing
            // was journaled.
            h.m_246336_(!saved.m_128437_("Scars", 10).isEmpty(), "Restoration journal was saved");
            ReactiveFloor.clear(boss);
            h.m_246336_(arena.m_8055_(at).m_60713_(Blocks.f_152559_), "Owner cleanup restores original floor");
            h.m_177412_();
        } finally {
            // finally clears the journal again and puts back whatever block stood there before the
            // test, so a failed run does not leave the arena changed.
            ReactiveFloor.clear(boss);
            arena.m_7731_(at, before, 3);
            boss.adminRemove();
        }
    }

    /**
     * After reward, a fake player holding an ordinary item must have 0 charges, and guard must
     * return the 20 it was given, unchanged.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void retired_resonance_never_empowers_ordinary_items(GameTestHelper h) {
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ArRetiredGearTest"));
        p.m_150109_().m_6211_();
        p.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42393_));
        try {
            EncounterEquipment.reward(p);
            h.m_246336_(EncounterEquipment.charges(p) == 0, "Retired equipment grants no ordinary sword charges");
            close(h, 20, EncounterEquipment.guard(p, 20F), "Ordinary gear gains no removed guard");
            h.m_177412_();
        } finally { p.m_150109_().m_6211_(); }
    }

    /**
     * Checks that ArenaAftermath.load followed by a save keeps State 1, OpenedAt 1234 and Revision
     * 9 with no boss tracked. A tag holding only Liberated = true must load as State 2.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void accretion_factories_and_saved_atmosphere(GameTestHelper h) {
        h.m_246336_(EntityRegistry.RUBBLE.get().m_20615_(h.m_177100_()) != null, "Real block-assembly projectile factory registered");
        CompoundTag state = new CompoundTag();
        state.m_128405_("State", 1);
        state.m_128356_("OpenedAt", 1234L);
        state.m_128356_("Revision", 9L);
        CompoundTag restored = ArenaAftermath.load(state).m_7176_(new CompoundTag());
        h.m_246336_(restored.m_128451_("State") == 1 && restored.m_128454_("OpenedAt") == 1234L
            && restored.m_128454_("Revision") == 9L, "Active sky state survives SavedData round trip without a tracked boss");
        CompoundTag legacy = new CompoundTag();
        legacy.m_128379_("Liberated", true);
        h.m_246336_(ArenaAftermath.load(legacy).m_7176_(new CompoundTag()).m_128451_("State") == 2,
            "Old legitimate victories migrate");
        h.m_177412_();
    }

    /**
     * Encodes a REQUIEM cinematic packet and decodes it from the same buffer. The copy must pass
     * sane(), equal the original, and still pass sane() in its stopped(3,000) form. finally
     * releases the buffer.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void finale_packet_roundtrip_accepts_actual_scene(GameTestHelper h) {
        FriendlyByteBuf b = new FriendlyByteBuf(Unpooled.buffer());
        try {
            CinematicPacket packet = new CinematicPacket(UUID.randomUUID(), UUID.randomUUID(),
                h.m_177100_().m_46472_().m_135782_(), 1, UUID.randomUUID(), CinematicKind.REQUIEM,
                new Vec3(0, 177, 0), new Vec3(0, 177, -20), 180F, 1_000L, 1_350L, 640, 0, false, false);
            CinematicPacket.encode(packet, b);
            CinematicPacket read = CinematicPacket.decode(b);
            h.m_246336_(read.sane(), "The actual extended finale survives the real packet codec");
            h.m_246336_(read.equals(packet), "Codec preserves timeline, actor, owner and scene token");
            h.m_246336_(read.stopped(3_000L).sane(), "Delayed stop is safe to accept");
            h.m_177412_();
        } finally { b.release(); }
    }

    /**
     * Sets the boss invulnerable, resets it for the endgame, and checks the flag is cleared, the
     * phase is CONSTRUCTION and the core is 3,750,000. Two equal hits from one source in one tick
     * are both accepted because a second reset comes between them, unlike the refusal in
     * same_source_cannot_fan_out.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void endgame_reset_is_ready_and_damageable(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            boss.m_20331_(true);
            boss.resetForEndgame();
            h.m_246336_(!boss.m_20147_(), "Reset clears inherited vanilla invulnerability");
            h.m_246336_(boss.encounter().phase() == Phase.CONSTRUCTION, "Endgame does not replay awakening");
            close(h, 3_750_000D, boss.encounter().health(), "Endgame logical health applied");
            h.m_246336_(boss.hurtPart(Part.LEFT_LOWER, boss.m_269291_().m_269264_(), 10F),
                "Fresh encounter accepts intact hand damage");
            boss.resetForEndgame();
            h.m_246336_(boss.hurtPart(Part.LEFT_LOWER, boss.m_269291_().m_269264_(), 10F),
                "Same tick/source accepted after complete encounter reset");
            close(h, 0, boss.encounter().brokenMask(), "No old destroyed limbs survive");
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * Stores a named stack of 17 items in one remnant, saves it, loads it into another and ticks
     * the copy directly. After 600 ticks with items it is still present and witherTicks is
     * negative. Once emptied, 242 more ticks must remove it.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void remnant_inventory_survives_nbt_and_waits(GameTestHelper h) {
        ArchitectRemnantEntity a = ((EntityType<ArchitectRemnantEntity>) EntityRegistry.REMNANT.get())
                .m_20615_(h.m_177100_());
        ArchitectRemnantEntity b = ((EntityType<ArchitectRemnantEntity>) EntityRegistry.REMNANT.get())
                .m_20615_(h.m_177100_());
        h.m_246336_(a != null && b != null, "Registered remnant factories");
        try {
            ItemStack stack = new ItemStack(Items.f_42415_, 17);
            stack.m_41714_(Component.m_237113_("Lament persistence fixture"));
            // store returns what it could not hold, so an empty stack means all 17 were accepted.
            h.m_246336_(a.store(stack).m_41619_(), "All actual stacks accepted");
            CompoundTag tag = new CompoundTag();
            a.m_20240_(tag);
            b.m_20258_(tag);
            h.m_246336_(b.inventory().m_8020_(0).m_41613_() == 17, "Exact stack count saved");
            h.m_246336_(b.inventory().m_8020_(0).m_41788_(), "Full item data retained");
            for (int i = 0; i < 600; i++) b.m_8119_();
            h.m_246336_(!b.m_213877_() && b.witherTicks() < 0, "Loot never expires while uncollected");
            b.inventory().m_6211_();
            for (int i = 0; i < 242; i++) b.m_8119_();
            h.m_246336_(b.m_213877_(), "Empty remnant completes the dissolve");
            h.m_177412_();
        } finally {
            a.inventory().m_6211_();
            b.inventory().m_6211_();
            a.m_146870_();
            b.m_146870_();
        }
    }

    /**
     * Binds a planted blade to the boss, saves it and loads it into a copy. The copy must still
     * name the boss as owner, be a physical obstacle, and be taller than 18.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void planted_blade_factory_and_owner_roundtrip(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        PlantedBladeEntity blade = ((EntityType<PlantedBladeEntity>) EntityRegistry.PLANTED_BLADE.get())
                .m_20615_(h.m_177100_());
        PlantedBladeEntity copy = ((EntityType<PlantedBladeEntity>) EntityRegistry.PLANTED_BLADE.get())
                .m_20615_(h.m_177100_());
        h.m_246336_(blade != null && copy != null, "Registered obstacle factories");
        try {
            blade.bind(boss);
            CompoundTag tag = new CompoundTag();
            blade.m_20240_(tag);
            copy.m_20258_(tag);
            h.m_246336_(copy.ownedBy(boss.m_20148_()), "Obstacle owner persists");
            h.m_246336_(copy.m_5829_() && !copy.m_6094_(), "Persistent physical obstacle, not only a drawing");
            h.m_246336_(copy.m_20206_() > 18, "The physical obstacle covers the planted blade");
            h.m_177412_();
        } finally {
            blade.m_146870_();
            copy.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * Puts the boss into its finale preview and sends a snapshot through the real codec. The
     * decoded snapshot must keep phaseStart and CURSE_BROKEN. A scene token built from the decoded
     * fields must equal one built from the live boss, so both paths give the same skip token.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void finale_snapshot_carries_fixed_scene_epoch(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            boss.previewFinale();
            SnapshotPacket before = SnapshotPacket.of(boss);
            SnapshotPacket.encode(before, buffer);
            SnapshotPacket after = SnapshotPacket.decode(buffer);
            h.m_246336_(after.sane(), "Natural-finale snapshot is accepted");
            h.m_246336_(after.phaseStartTick() == boss.phaseStart(),
                "Fixed scene start is transmitted, not inferred from mutable age");
            h.m_246336_(after.phase() == Phase.CURSE_BROKEN, "Full finale state retained");
            UUID actor = UUID.randomUUID();
            h.m_246336_(SceneContract.token(boss.m_20148_(), actor, CinematicKind.REQUIEM, boss.phaseStart())
                .equals(SceneContract.token(after.entityUuid(), actor, CinematicKind.REQUIEM, after.phaseStartTick())),
                "Reliable scene packet and fallback have identical skip token");
            h.m_177412_();
        } finally {
            buffer.release();
            boss.adminRemove();
        }
    }

    /**
     * Fails the inversion check at epochs 100, 100, 200 and 300. The repeat at 100 adds nothing,
     * the failure at 200 leaves the actor alive with 2 marks, and the one at 300 drops its health
     * to 0. A vanilla reset then makes the old marks count 0 against this boss.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void inversion_marks_third_failure_and_reset(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        TestFighterEntity actor = ((EntityType<TestFighterEntity>) EntityRegistry.TEST_FIGHTER.get())
                .m_20615_(h.m_177100_());
        h.m_246336_(actor != null, "Test actor factory exists");
        try {
            boss.adminPhase(Phase.INVERSION);
            InversionMarks.fail(boss, actor, 100L);
            h.m_246336_(actor.m_6084_() && InversionMarks.count(actor, boss) == 1, "First failed check marks, not kills");
            InversionMarks.fail(boss, actor, 100L);
            h.m_246336_(InversionMarks.count(actor, boss) == 1, "Duplicate cast cannot add marks");
            InversionMarks.fail(boss, actor, 200L);
            h.m_246336_(actor.m_6084_() && InversionMarks.count(actor, boss) == 2, "Second failure remains survivable");
            InversionMarks.fail(boss, actor, 300L);
            h.m_246336_(actor.m_21223_() <= 0F, "Third failed check executes an ordinary test actor");
            boss.resetForVanillaTest();
            h.m_246336_(InversionMarks.count(actor, boss) == 0, "New encounter ignores old actor marks");
            h.m_177412_();
        } finally {
            actor.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * Round-trips a mark packet holding an owner, this dimension, epoch 100 and a count of 2; the
     * decoded copy must pass sane() and equal the original.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void inversion_mark_packet_codec(GameTestHelper h) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            InversionMarkPacket packet = new InversionMarkPacket(UUID.randomUUID(),
                h.m_177100_().m_46472_().m_135782_(), 100L, 2);
            InversionMarkPacket.encode(packet, buffer);
            InversionMarkPacket read = InversionMarkPacket.decode(buffer);
            h.m_246336_(read.sane() && read.equals(packet),
                "Owner, dimension, epoch and two-mark UI state round trip");
            h.m_177412_();
        } finally {
            buffer.release();
        }
    }

    /**
     * The arrival packet uses equal start and focus points and a length of 28. It must round-trip,
     * pass sane(), and report its kind as a tableau.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void portal_arrival_scene_codec(GameTestHelper h) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            CinematicPacket packet = new CinematicPacket(UUID.randomUUID(), UUID.randomUUID(),
                h.m_177100_().m_46472_().m_135782_(), 1, UUID.randomUUID(),
                CinematicKind.PORTAL_ARRIVAL, new Vec3(0, 177, 0), new Vec3(0, 177, 0), 180F,
                1_000L, 1_004L, 28, 0, false, false);
            CinematicPacket.encode(packet, buffer);
            CinematicPacket read = CinematicPacket.decode(buffer);
            h.m_246336_(read.equals(packet) && read.sane() && read.kind().tableau(),
                "Arrival is a valid independent, noncapture scene");
            h.m_177412_();
        } finally {
            buffer.release();
        }
    }

    /**
     * The core refuses a 50-point hit in CONSTRUCTION. In CORE_EXPOSED the parent stays
     * selectable, the core holds exactly 1, and the parent's box equals the compact core box. A
     * 0.001 hit on the parent itself must then start CURSE_BROKEN while vanilla health stays at 1
     * or more and the entity is not removed.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void exposed_reactor_requires_separate_part_hit(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            boss.resetForVanillaTest();
            boss.adminPhase(Phase.CONSTRUCTION);
            h.m_246336_(!boss.hurtPart(Part.CORE, boss.m_269291_().m_269425_(), 50F),
                "Core protected before Phase V");
            boss.adminPhase(Phase.CORE_EXPOSED);
            h.m_246336_(boss.coreIsOpen() && boss.m_6087_(),
                "Living parent remains selectable by standard weapon hit tests");
            close(h, 1D, boss.encounter().health(), "Exposed state holds at exactly one HP");
            EntityDimensions dims = boss.corePart.m_6972_(Pose.STANDING);
            // The core part's standing dimension must measure 4.6.
            close(h, 4.6D, dims.f_20377_, "Final reactor target is compact");
            h.m_246336_(boss.m_20191_().equals(boss.corePart.m_20191_()),
                "Parent pick volume equals compact reactor, not outer body");
            h.m_246336_(boss.m_6469_(boss.m_269291_().m_269425_(), 0.001F),
                "Standard positive hit on compact living parent starts finale");
            h.m_246336_(boss.m_21223_() >= 1F && !boss.m_213877_(),
                "Vanilla entity survives to present the complete ending");
            h.m_246336_(boss.encounter().phase() == Phase.CURSE_BROKEN,
                "Finale is entered, not immediate discarded death");
            h.m_177412_();
        } finally {
            boss.adminRemove();
        }
    }

    /**
     * Copies an encounter frame into a remnant corpse, stores two items, and round-trips it
     * through save and load. It then binds a collider to the corpse at index 7 with an explicit
     * box and checks the box's size, ownership and solidity, along with the corpse shape count.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void corpse_frame_and_colliders_factory(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        ArchitectRemnantEntity body = ((EntityType<ArchitectRemnantEntity>) EntityRegistry.REMNANT.get())
                .m_20615_(h.m_177100_());
        ArchitectRemnantEntity copy = ((EntityType<ArchitectRemnantEntity>) EntityRegistry.REMNANT.get())
                .m_20615_(h.m_177100_());
        CorpseColliderEntity proxy = ((EntityType<CorpseColliderEntity>) EntityRegistry.CORPSE_COLLIDER.get())
                .m_20615_(h.m_177100_());
        h.m_246336_(body != null && copy != null && proxy != null, "Remnant and collider factories exist");
        try {
            body.m_6034_(boss.m_20185_(), boss.m_20186_(), boss.m_20189_());
            body.initializeFrom(boss);
            body.store(new ItemStack(Items.f_42686_, 2));
            CompoundTag n = new CompoundTag();
            body.m_20240_(n);
            copy.m_20258_(n);
            h.m_246336_(copy.ownedBy(boss.m_20148_()), "Encounter frame persists on full corpse");
            h.m_246336_(copy.inventory().m_8020_(0).m_41613_() == 2, "Exactly one persisted loot inventory");
            AABB box = new AABB(0, 1, 0, 2, 3, 4);
            proxy.bind(body, 7, box);
            // The box spans x 0 to 2, y 1 to 3 and z 0 to 4, so the collider must be 2 wide and 4
            // deep; a square fit would make both sides equal.
            close(h, 2D, proxy.m_20191_().m_82362_(), "Collider width matches supplied visible segment");
            close(h, 4D, proxy.m_20191_().m_82385_(), "Collider depth is not expanded to a square");
            h.m_246336_(proxy.ownedBy(body.m_20148_()) && proxy.index() == 7 && proxy.m_5829_(),
                "Owned indexed solid collision");
            // The count must be the body entries plus 49: forty-eight fragments and one chest
            // collider, as the label states.
            h.m_246336_(CorpseShape.count() == CorpseShape.BODY.length + 49,
                "Full body, forty-eight fragments and chest collision");
            h.m_177412_();
        } finally {
            body.inventory().m_6211_();
            copy.inventory().m_6211_();
            body.m_146870_();
            copy.m_146870_();
            proxy.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * An aftermath packet with state 2 must decode as liberated and keep its victory count of 16.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void victory_ring_packet_roundtrip(GameTestHelper h) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            AftermathPacket packet = new AftermathPacket(h.m_177100_().m_46472_().m_135782_(),
                2, 100L, 800L, 9L, 16);
            AftermathPacket.encode(packet, buffer);
            AftermathPacket read = AftermathPacket.decode(buffer);
            h.m_246336_(read.equals(packet) && read.liberated() && read.victories() == 16,
                "Persisted victory count reaches clients with liberated state");
            h.m_177412_();
        } finally {
            buffer.release();
        }
    }

    /**
     * Builds a chest shell from an enchanted, named and tagged original. The shell carries Binding
     * Curse at level 1 and no Protection, and it has no attribute modifiers. Its OriginalSnapshot
     * equals the original's serialized form, and the original itself is unchanged afterwards.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void fracture_binding_keeps_original_data_inert(GameTestHelper h) {
        ItemStack original = new ItemStack(Items.f_42481_);
        original.m_41663_(Enchantments.f_44965_, 4);
        original.m_41714_(Component.m_237113_("Perihelion original"));
        original.m_41784_().m_128359_("FixtureOwner", "preserve me");
        // Serializing before the shell is made gives a fixed reference to compare both the
        // snapshot and the original against.
        CompoundTag before = original.m_41739_(new CompoundTag());
        UUID id = UUID.randomUUID();
        ItemStack shell = FracturedArmorItem.shell(original, EquipmentSlot.CHEST, id, h.m_177100_().registryAccess());
        h.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44975_, shell) == 1, "Surrogate carries Binding Curse");
        h.m_246336_(EnchantmentHelper.m_44843_(Enchantments.f_44965_, shell) == 0, "Protection is not activated on the shell");
        h.m_246336_(shell.m_41638_(EquipmentSlot.CHEST).isEmpty(), "No armor/toughness attributes");
        h.m_246336_(shell.m_41783_().m_128469_("OriginalSnapshot").equals(before), "Full original serialized data unchanged");
        h.m_246336_(original.m_41739_(new CompoundTag()).equals(before), "Visual snapshot creation does not mutate real armor");
        h.m_177412_();
    }

    /**
     * The packet's two epochs are 1,000 and 1,192, which are 192 ticks apart, and
     * FinaleMath.whitePlateau must count offset 192 as inside the full white. The test also checks
     * a property of the contained lava block's default fluid state.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void finale_has_whiteout_regroup_and_bounded_codec(GameTestHelper h) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            CinematicPacket packet = new CinematicPacket(UUID.randomUUID(), UUID.randomUUID(),
                h.m_177100_().m_46472_().m_135782_(), 1, UUID.randomUUID(), CinematicKind.REQUIEM,
                Vec3.f_82478_, Vec3.f_82478_, 0F, 1_000L, 1_192L, 640, 0, false, false);
            CinematicPacket.encode(packet, buffer);
            CinematicPacket decoded = CinematicPacket.decode(buffer);
            h.m_246336_(decoded.sane() && decoded.equals(packet), "640-tick scene and whiteout epoch survive actual codec");
            h.m_246336_(FinaleMath.whitePlateau(192D), "Server regroup tick is hidden under full white");
            h.m_246336_(WorldContent.CONTAINED_LAVA.get().m_49966_().m_60819_().m_76178_(),
                "Sword vents cannot spread unjournaled flowing fluid");
            h.m_177412_();
        } finally {
            buffer.release();
        }
    }

    /**
     * Uses the seven-argument packet form; the 23,100 sky time must decode unchanged, separate
     * from the game-time fields.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void arena_clock_packet_roundtrip(GameTestHelper h) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            AftermathPacket p = new AftermathPacket(h.m_177100_().m_46472_().m_135782_(),
                2, 0L, 40_000L, 3L, 2, 23_100L);
            AftermathPacket.encode(p, buffer);
            AftermathPacket q = AftermathPacket.decode(buffer);
            h.m_246336_(q.equals(p) && q.skyTime() == 23_100L,
                "Arena-local sky clock is carried independently from game time");
            h.m_177412_();
        } finally { buffer.release(); }
    }

    /**
     * A direct 0.001 hit on the core part in CORE_EXPOSED must enter CURSE_BROKEN with logical
     * health 0. Vanilla health must stay at 1 or more, the entity must not be removed, and the
     * finale must not be marked as a rehearsal.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void direct_reactor_part_hit_keeps_finale_alive(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            boss.resetForVanillaTest();
            boss.adminPhase(Phase.CORE_EXPOSED);
            h.m_246336_(boss.corePart.m_6469_(boss.m_269291_().m_269425_(), 0.001F),
                "Actual multipart finishing hit accepted");
            h.m_246336_(boss.encounter().phase() == Phase.CURSE_BROKEN && boss.encounter().health() == 0D,
                "Part hit starts zero-logical-HP ending");
            h.m_246336_(boss.m_21223_() >= 1F && !boss.m_213877_() && !boss.finaleRehearsal(),
                "Natural ending is not a preview and is not discarded early");
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * A freshly made wall does not block movement, and a recall display is not an attack target.
     * VICTORY_XP must equal 255,532.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void ashfall_factory_contract(GameTestHelper h) {
        DysonWallEntity wall = ((EntityType<DysonWallEntity>) EntityRegistry.DYSON_WALL.get()).m_20615_(h.m_177100_());
        RecallDisplayEntity recall = ((EntityType<RecallDisplayEntity>) EntityRegistry.RECALL_DISPLAY.get()).m_20615_(h.m_177100_());
        h.m_246336_(wall != null && recall != null, "Both new registered entity factories exist");
        h.m_246336_(!wall.m_5829_(), "An unbound wall must not block a player");
        h.m_246336_(!recall.m_6087_(), "Recall visuals have no attack target");
        h.m_246336_(AshfallRules.VICTORY_XP == 255_532, "Fixed XP point total, not levels per player");
        h.m_177412_();
    }

    /**
     * Starts STARFALL with a hand job on hand 0. At tick 12 the left upper hand must be away from
     * rest, and clearing the jobs and the attack must not move it on that same tick. At tick 23,
     * eleven ticks later, it must match IdleMotion's idle pose for the current time and stage.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void v018_interrupted_hand_stays_continuous(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        boss.adminPhase(Phase.CONSTRUCTION);
        CompoundTag job = new CompoundTag();
        CompoundTag task = new CompoundTag();
        task.m_128356_("Start", h.m_177100_().m_46467_());
        task.m_128405_("Mode", 0);
        job.m_128365_("H0", task);
        boss.beginAttack(Attack.STARFALL, new Attack.Timing(34, 50, 0), boss.m_20182_().m_82520_(0, 0, 20), 0);
        boss.syncHands(job);
        h.m_177306_(12L, () -> {
            PartPose.Offset at = boss.partMotion(Part.LEFT_UPPER, 0);
            h.m_246336_(Math.abs(at.y()) > .1, "The interrupted hand was actually away from rest");
            boss.independentHands().clear();
            boss.clearAttack();
            PartPose.Offset after = boss.partMotion(Part.LEFT_UPPER, 0);
            // The summed x, y and z gap must be below 1.0e-5, so any jump on cancel fails.
            h.m_246336_(Math.abs(at.x() - after.x()) + Math.abs(at.y() - after.y()) + Math.abs(at.z() - after.z()) < 1.0e-5,
                "Interrupted hand retains its position on the authoritative entity");
        });
        h.m_177306_(23L, () -> {
            try {
                PartPose.Offset end = boss.partMotion(Part.LEFT_UPPER, 0);
                PartPose.Offset rest = IdleMotion.hand(0, h.m_177100_().m_46467_(), boss.visualPhase().stage());
                h.m_246336_(Math.abs(end.x() - rest.x()) + Math.abs(end.y() - rest.y()) + Math.abs(end.z() - rest.z()) < 1.0e-5,
                    "Cancelled hand settles completely into its idle drift after ten ticks");
                h.m_177412_();
            } finally { boss.adminRemove(); }
        });
    }

    /**
     * Forces both weather levels on the arena to 1 and expects all weather reads to stay at 0. The
     * black_dunes biome must report no precipitation. finally sets both levels back to 0.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void v018_arena_has_no_rain(GameTestHelper h) {
        ServerLevel arena = h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        h.m_246336_(arena != null, "Arena dimension exists");
        arena.m_46734_(1F);
        arena.m_46707_(1F);
        try {
            h.m_246336_(arena.m_46722_(1F) == 0F && !arena.m_46471_() && arena.m_46661_(1F) == 0F,
                "Arena suppresses all actual weather signals");
            Biome biome = arena.m_9598_().m_175515_(Registries.f_256952_)
                .m_7745_(ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "black_dunes"));
            h.m_246336_(biome != null && !biome.m_264473_(), "Arena biome cannot generate precipitation");
            h.m_177412_();
        } finally { arena.m_46734_(0); arena.m_46707_(0); }
    }

    /**
     * Holds a survival fake player on the ground for 60 ticks, three seconds at 20 ticks a second.
     * A second lock is refused, movement is zeroed while held, and the hold ends on its own by
     * tick 61. Game mode and health are unchanged, a new lock works, and a phase change releases
     * it at once.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 90)
    public static void v018_ground_hold_expiry(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        boss.adminPhase(Phase.DESPERATION);
        h.m_246336_(h.m_177100_().m_7967_(boss), "Hold owner enters the level");
        FakePlayer player = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ArGroundTest"));
        // The player stands 6 up and 8 along z from the boss. A 3 × 3 column four blocks tall is
        // cleared at that spot so no block interferes.
        Vec3 at = boss.m_20182_().m_82520_(0, 6, 8);
        player.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0F, 0F);
        player.m_143403_(GameType.SURVIVAL);
        BlockPos base = BlockPos.m_274446_(at);
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) for (int y = 0; y < 4; y++)
            h.m_177100_().m_46597_(base.m_7918_(x, y, z), Blocks.f_50016_.m_49966_());
        try {
            h.m_246336_(PlayerControlService.lockGround(boss, player, 60), "Valid survival player can be caught");
            h.m_246336_(!PlayerControlService.lockGround(boss, player, 60), "A hold cannot be stacked or extended by another hand");
        } catch (RuntimeException | Error e) {
            boss.adminRemove();
            throw e;
        }
        h.m_177306_(59L, () -> {
            try {
                // Sets a velocity of (1, 0, 1) and then runs the player tick; the hold must bring
                // it back to zero.
                player.m_20334_(1, 0, 1);
                PlayerControlService.playerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                h.m_246336_(PlayerControlService.isLocked(player), "Hold still active before three seconds");
                h.m_246336_(player.m_20184_().m_82556_() == 0D, "Server prevents movement during the hold");
            } catch (RuntimeException | Error e) {
                boss.adminRemove();
                throw e;
            }
        });
        h.m_177306_(61L, () -> {
            try {
                PlayerControlService.playerTick(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
                h.m_246336_(!PlayerControlService.isLocked(player), "Hold expires without client input");
                h.m_246336_(!player.m_7500_() && player.m_21223_() == player.m_21233_(), "Hold preserves game mode and causes no release damage");
                h.m_246336_(PlayerControlService.lockGround(boss, player, 60), "Lease is reusable after expiry");
                boss.adminPhase(Phase.CONSTRUCTION);
                h.m_246336_(!PlayerControlService.isLocked(player), "Phase change releases holds immediately");
                h.m_177412_();
            } finally { boss.adminRemove(); }
        });
    }

    /**
     * In DESPERATION, a ground hand spawns over a 5 × 5 floor with five clear blocks above it, a
     * second one at the same point is refused, and exactly one trap is in the snapshot. Leaving
     * DESPERATION empties the snapshot, and a control packet with a 60-tick hold round-trips
     * unchanged.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void v018_ground_hands_and_control(GameTestHelper h) {
        ScorchedArchitectEntity boss = create(h);
        try {
            boss.adminPhase(Phase.DESPERATION);
            Vec3 at = boss.m_20182_().m_82520_(0, 0, 8);
            BlockPos floor = BlockPos.m_274446_(at).m_7495_();
            for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) {
                h.m_177100_().m_46597_(floor.m_7918_(x, 0, z), Blocks.f_50069_.m_49966_());
                for (int y = 1; y <= 5; y++) h.m_177100_().m_46597_(floor.m_7918_(x, y, z), Blocks.f_50016_.m_49966_());
            }
            h.m_246336_(boss.groundHands().spawn(at), "Ground hand spawns over a real supported floor");
            h.m_246336_(!boss.groundHands().spawn(at), "Duplicate ground traps cannot stack");
            h.m_246336_(boss.groundHands().snapshot().size() == 1, "One trap is synchronized to clients");
            boss.adminPhase(Phase.CONSTRUCTION);
            h.m_246336_(boss.groundHands().snapshot().isEmpty(), "Leaving desperation clears every trap");
            ControlPacket original = new ControlPacket(boss.m_20148_(), h.m_177100_().m_46472_().m_135782_(), at, 60, 5, 0F);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                ControlPacket.encode(original, buffer);
                h.m_246336_(original.equals(ControlPacket.decode(buffer)), "Three-second ground hold survives network roundtrip");
            } finally { buffer.release(); }
            h.m_177412_();
        } finally { boss.adminRemove(); }
    }

    /**
     * Places two villagers in front of the boss, one at anchor height and one 1.2 higher, and
     * forces FRACTURE_TRIAL. It calls boss.ascendant().active(0) straight away. The lower villager
     * must then have Armor Fracture and less health, and the raised one must have neither.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void failed_jump_check_applies_fracture(GameTestHelper h) {
        ScorchedArchitectEntity boss = budgetFixture(h);
        boss.adminPhase(Phase.DESPERATION);
        Villager grounded = EntityType.f_20492_.m_20615_(h.m_177100_());
        Villager airborne = EntityType.f_20492_.m_20615_(h.m_177100_());
        h.m_246336_(grounded != null && airborne != null, "Jump-check actors exist");
        try {
            for (Villager actor : List.of(grounded, airborne)) {
                actor.m_21557_(true);
                actor.m_20242_(true);
                actor.m_20049_("architect_test_target");
                actor.m_7678_(boss.m_20185_(), boss.arenaAnchor().f_82480_ + (actor == airborne ? 1.2D : 0D), boss.m_20189_() + 3D, 0F, 0F);
                h.m_246336_(h.m_177100_().m_7967_(actor), "Jump-check actor enters the level");
            }
            h.m_246336_(boss.combat().forceAttack(Attack.FRACTURE_TRIAL, null), "Real jump trial starts");
            boss.ascendant().active(0);
            h.m_246336_(grounded.m_21023_(ModContent.ARMOR_FRACTURE.get()), "Failing the actual ground-ridge check applies Armor Fracture");
            h.m_246336_(grounded.m_21223_() < grounded.m_21233_(), "Failed check also deals damage");
            h.m_246336_(!airborne.m_21023_(ModContent.ARMOR_FRACTURE.get()) && airborne.m_21223_() == airborne.m_21233_(),
                "A successful jump avoids both damage and fracture");
            h.m_177412_();
        } finally {
            grounded.m_146870_();
            airborne.m_146870_();
            boss.adminRemove();
        }
    }

    /**
     * Fills all four armor slots with Infinity pieces when Avaritia is loaded, or otherwise with
     * one vanilla item, each tagged with its own marker. One fracturing hit must apply Armor
     * Fracture, lower health, and turn every slot into a shell. restore must then return each
     * slot's exact serialized stack.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void fracture_hit_suppresses_and_restores_avaritia(GameTestHelper h) {
        ScorchedArchitectEntity boss = budgetFixture(h);
        FakePlayer player = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "ArFractureTest"));
        player.m_143403_(GameType.SURVIVAL);
        player.m_150109_().m_6211_();
        player.m_21153_(player.m_21233_());
        boolean avaritia = ModList.get().isLoaded("avaritia");
        String[] names = {"boots", "leggings", "chestplate", "helmet"};
        EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        ArrayList<CompoundTag> originals = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            Item item = avaritia
                ? ForgeRegistries.ITEMS.getValue(ResourceLocation.fromNamespaceAndPath("avaritia", "infinity_armor_" + names[i]))
                : Items.f_42472_;
            h.m_246336_(item != null && item != Items.f_41852_, "Actual Infinity equipment is registered when Avaritia is loaded");
            ItemStack stack = new ItemStack(item);
            stack.m_41784_().m_128359_("FractureFixture", "preserve-" + i);
            // The serialized form is taken before equipping, so the comparison after restore
            // covers item, count and every tag.
            originals.add(stack.m_41739_(new CompoundTag()));
            player.m_8061_(slots[i], stack);
        }
        try {
            float health = player.m_21223_();
            EncounterDamage.fracturingHit(boss, player, 0.26D, 7F);
            h.m_246336_(player.m_21023_(ModContent.ARMOR_FRACTURE.get()), "An ordinary projectile-class hit applies Armor Fracture");
            h.m_246336_(player.m_21223_() < health, "The same hit damages the Infinity-armored player after suppression");
            for (EquipmentSlot slot : slots) h.m_246336_(player.m_6844_(slot).m_41720_() instanceof FracturedArmorItem,
                "All four active armor items are temporarily inert");
            h.m_246336_(ArmorEscrowService.restore(player), "Equipment can be restored");
            for (int i = 0; i < slots.length; i++) h.m_246336_(originals.get(i).equals(player.m_6844_(slots[i]).m_41739_(new CompoundTag())),
                "Exact Infinity item and metadata return");
            ScorchedArchitectMod.LOGGER.info("Fracture compatibility fixture: {}",
                avaritia ? "Avaritia Lite 1.10.2 Infinity armor" : "vanilla fixture (Avaritia absent)");
            h.m_177412_();
        } finally {
            // Cleanup restores armor again, clears effects and the inventory, and removes the boss
            // even if a check failed.
            ArmorEscrowService.restore(player);
            player.m_21219_();
            player.m_150109_().m_6211_();
            boss.adminRemove();
        }
    }

    /**
     * Uses the eight-argument packet form; the trailing 900 epoch must survive encoding.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void gradual_dawn_packet_preserves_epoch(GameTestHelper h) {
        AftermathPacket packet = new AftermathPacket(h.m_177100_().m_46472_().m_135782_(),
            1, 400L, 1_000L, 8L, 2, 21_000L, 900L);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            AftermathPacket.encode(packet, buffer);
            h.m_246336_(packet.equals(AftermathPacket.decode(buffer)), "Clearing epoch survives a late-viewer network snapshot");
            h.m_177412_();
        } finally { buffer.release(); }
    }

    /**
     * Every cue index below FinaleDelivery.cueCount() must round-trip and pass sane(), while cue 3
     * must fail sane(). Together these checks pass only if cueCount() is at most 3.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 20)
    public static void ashfall_cue_codec(GameTestHelper h) {
        for (int cue = 0; cue < FinaleDelivery.cueCount(); cue++) {
            FinaleCuePacket original = new FinaleCuePacket(UUID.randomUUID(), 100L, cue);
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                FinaleCuePacket.encode(original, buffer);
                FinaleCuePacket decoded = FinaleCuePacket.decode(buffer);
                h.m_246336_(decoded.equals(original) && decoded.sane(), "Roar/drop/explosion cue roundtrip");
            } finally { buffer.release(); }
        }
        h.m_246336_(!new FinaleCuePacket(UUID.randomUUID(), 100L, 3).sane(),
            "Out-of-range legacy sound cue rejected");
        h.m_177412_();
    }
}
