/*
 * Runs server game tests on the boss encounter's shield rules, on how a projectile's shield rule
 * is saved, on ground restraint and on death drops in the arena. Each test spawns a boss through
 * boss, and most build a real ServerPlayer through player. Every config value or gamerule a test
 * changes is read first and restored in a finally block, so settings do not leak between tests.
 * The shield test calls ready before each strike because a strike can leave fracture, escrowed
 * armour, grace tags or a spent shield behind. The drop test runs in the arena dimension and
 * drives deaths through the normal death call, not through inventory methods.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.combat.SoulFractureService;
import com.dorrolia.scorchedarchitect.config.ArchitectConfig;
import com.dorrolia.scorchedarchitect.core.CinematicKind;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.core.ShieldRules;
import com.dorrolia.scorchedarchitect.entity.ArchitectBoltEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.world.RealmSoulDrops;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Groups these tests under the scorchedarchitect_shields namespace. With prefixing off, each
 * test's "empty" template name is used without the class name in front of it.
 */
@GameTestHolder("scorchedarchitect_shields")
@PrefixGameTestTemplate(false)
public final class ShieldAndDropsGameTests {
    /**
     * Builds a server player with a fresh random profile rather than reusing the shared fake
     * player. Each call therefore yields a distinct entity, which the identity checks in the Forge
     * listeners below can tell apart. Only the network connection is borrowed from the fake
     * player, so code that sends to the player has a connection to use.
     */
    private static ServerPlayer player(ServerLevel level) throws Exception {
        ServerPlayer p = new ServerPlayer(level.m_7654_(), level,
                new GameProfile(UUID.randomUUID(), "ShieldDropQA"));
        p.connection = FakePlayerFactory.getMinecraft(level).connection;
        p.m_143403_(GameType.SURVIVAL);
        // The spawn-protection counter is not reachable by normal access, so it is zeroed by
        // reflection. Otherwise a freshly built player could ignore the first hits and break the
        // health comparisons.
        java.lang.reflect.Field invul = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
        invul.setAccessible(true);
        invul.setInt(p, 0);
        // The tests compare m_21223_() against 100.0F after each hit, so this call and the next
        // set the baseline those checks measure from.
        p.m_21051_(Attributes.f_22276_).m_22100_(100.0D);
        p.m_21153_(100.0F);
        return p;
    }

    /**
     * Spawns the boss at the given point already in CONSTRUCTION phase. Tests that need another
     * phase switch it after spawning.
     */
    private static ScorchedArchitectEntity boss(ServerLevel level, Vec3 at) {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(level);
        b.m_20219_(at);
        b.adminPhase(Phase.CONSTRUCTION);
        level.m_7967_(b);
        return b;
    }

    /**
     * Resets the player between strikes: it releases soul fracture, clears fracture effects,
     * restores escrowed armour and removes both grace tags. A later check such as "no
     * ArchitectHitGrace" then reflects only the next strike.
     */
    private static void ready(ServerPlayer p) throws Exception {
        SoulFractureService.release(p);
        FractureCleansing.clear(p);
        ArmorEscrowService.restore(p);
        p.getPersistentData().m_128473_("ArchitectHitGrace");
        p.getPersistentData().m_128473_("ArchitectCleansedGrace");
        // invulnerableTime is zeroed so that back-to-back strikes are not swallowed by the
        // cooldown after the previous hit.
        p.invulnerableTime = 0;
        p.m_21153_(100.0F);
        // Outside the vanilla-friendly edition, equip any installed Avaritia infinity armour.
        if (!ReleaseEdition.VANILLA_FRIENDLY)
            for (net.minecraft.world.item.Item item : net.minecraftforge.registries.ForgeRegistries.ITEMS
                    .getValues()) {
                net.minecraft.resources.ResourceLocation id =
                        net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(item);
                // Matches armour by the namespace and by a path containing "infinity". A missing
                // registry key is skipped, and a matching id on a non-armour item is ignored.
                if (id != null && id.m_135827_().equals("avaritia") && id.m_135815_().contains("infinity")
                        && item instanceof net.minecraft.world.item.ArmorItem armor) {
                    ItemStack stack = new ItemStack(item);
                    // Each stack goes into its armour's own slot and then gets one armour tick, so
                    // anything that item applies on tick is in place before the strike.
                    p.m_8061_(armor.m_40402_(), stack);
                    item.onArmorTick(stack, p.m_9236_(), p);
                }
            }
        // The strike assertions still expect health to fall on unblocked and heavy hits while this
        // flag is set.
        p.m_150110_().invulnerable = true;
        // Acts on the same cooldown tracker the heavy-hit assertion checks. The later DODGE and
        // zero-cooldown assertions need no cooldown carried over from the heavy case.
        p.m_36335_().m_41527_(Items.f_42740_);
        // Ends any use left over from the previous strike before a new shield stack is placed. The
        // unblocked reference strike makes the same call on its own to leave the shield lowered.
        p.m_5810_();
        // A new shield stack each time means the durability check in the next strike sees only
        // that strike's wear.
        p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(Items.f_42740_));
        // Both facing angles are fixed at 0.0F, so every strike sees the same orientation that the
        // front and back points are measured against.
        p.m_146922_(0.0F);
        p.m_146926_(0.0F);
        p.m_6672_(InteractionHand.OFF_HAND);
        // useItemRemaining is set to the item's use duration minus 10, so the use looks 10 ticks
        // old. With a duration D the stored value is D - 10, and the raised-shield check passes at
        // once without server ticks.
        java.lang.reflect.Field use = LivingEntity.class.getDeclaredField("useItemRemaining");
        use.setAccessible(true);
        // The remaining-duration field actually drives active use.
        use.setInt(p, p.m_21211_().m_41779_() - 10);
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void shields_respect_facing_partial_blocks_and_heavy_bypass(GameTestHelper h)
            throws Exception {
        // Each setting changed below is read first, so the outer finally can put the server's
        // values back even when an assertion throws.
        boolean require = ArchitectConfig.REQUIRE_INFINITY.get();
        boolean fracture = ArchitectConfig.ARMOR_FRACTURE.get();
        boolean debt = ArchitectConfig.HEALTH_DEBT.get();
        boolean volleys = ArchitectConfig.SHIELD_VOLLEYS.get();
        boolean thrusts = ArchitectConfig.SHIELD_THRUSTS.get();
        boolean sentinels = ArchitectConfig.SHIELD_SENTINELS.get();
        int cooldown = ArchitectConfig.SHIELD_DISABLE_TICKS.get();
        // The boss stands at block (5, 2, 5) of the test area and the player 8 blocks further
        // along +Z, so the boss is on the player's -Z side.
        ScorchedArchitectEntity b = boss(h.m_177100_(),
                Vec3.m_82539_(h.m_177449_(new BlockPos(5, 2, 5))));
        ServerPlayer p = player(h.m_177100_());
        p.m_146884_(b.m_20182_().m_82520_(0.0D, 0.0D, 8.0D));
        // Forces the rule set under test: fracture and health debt on, all three shield categories
        // blockable, and a 50-tick disable so that a heavy hit leaves a visible cooldown.
        ArchitectConfig.REQUIRE_INFINITY.set(false);
        ArchitectConfig.ARMOR_FRACTURE.set(true);
        ArchitectConfig.HEALTH_DEBT.set(true);
        ArchitectConfig.SHIELD_VOLLEYS.set(true);
        ArchitectConfig.SHIELD_THRUSTS.set(true);
        ArchitectConfig.SHIELD_SENTINELS.set(true);
        ArchitectConfig.SHIELD_DISABLE_TICKS.set(50);
        try {
            // Vanilla validates blocking against the player’s own facing. The attacker is behind,
            // so this also catches any accidental attacker/player direction inversion.
            Vec3 front = p.m_20182_().m_82520_(0.0D, 1.0D, 4.0D);
            // front lies 4 blocks along +Z, away from the boss, and back lies 4 blocks along -Z,
            // toward it. Strikes pass one of these as the source point.
            Vec3 back = p.m_20182_().m_82520_(0.0D, 1.0D, -4.0D);
            // Checks each of the three guardable hit kinds. ready runs per iteration so that
            // durability or tags from one kind cannot satisfy the next kind's checks.
            for (ShieldRules.Hit rule : List.of(ShieldRules.Hit.LIGHT_VOLLEY, ShieldRules.Hit.THRUST,
                    ShieldRules.Hit.SENTINEL_MELEE)) {
                ready(p);
                h.m_246336_(p.m_21254_(), "Real shield raised");
                boolean blocked = EncounterDamage.strike(b, p, 0.10D, 4.0F, true, rule, b, front);
                // A guarded hit must leave health at exactly 100.0F. On failure the message dumps
                // the block flag, validity, blocking state, durability, view vector and persistent
                // data, since any of them can explain a missed guard.
                h.m_246336_(blocked && p.m_21223_() == 100.0F,
                        "Facing incoming " + rule + " blocks despite boss standing behind player; blocked="
                                + blocked + ", hp=" + p.m_21223_() + ", valid=" + EncounterDamage.valid(p)
                                + ", blocking=" + p.m_21254_() + ", durability="
                                + p.m_21206_().m_41773_() + ", view=" + String.valueOf(p.m_20252_(1.0F))
                                + ", persistent=" + String.valueOf(p.getPersistentData()));
                h.m_246336_(p.m_21206_().m_41773_() > 0, "Native shield durability spent");
                h.m_246336_(!p.m_21023_(ModContent.ARMOR_FRACTURE.get())
                        && !p.getPersistentData().m_128441_("ArchitectHitGrace"),
                        "Blocked hit causes no fracture or free invulnerability");
            }
            // Sends the same volley from the back point, on the boss side. The strike must report
            // not blocked and health must drop.
            ready(p);
            h.m_246336_(!EncounterDamage.strike(b, p, 0.10D, 4.0F, false,
                    ShieldRules.Hit.LIGHT_VOLLEY, b, back) && p.m_21223_() < 100.0F,
                    "Facing away cannot block volley");

            // HEAVY with a raised shield must damage the player, apply fracture, put the shield on
            // cooldown and end the shield use instead of being guarded.
            ready(p);
            float before = p.m_21223_();
            EncounterDamage.strike(b, p, 0.10D, 4.0F, true, ShieldRules.Hit.HEAVY, b, front);
            h.m_246336_(p.m_21223_() < before && p.m_21023_(ModContent.ARMOR_FRACTURE.get())
                    && p.m_36335_().m_41519_(Items.f_42740_) && !p.m_6117_(),
                    "Heavy impact damages, fractures and disables raised shield");

            // DODGE, which the message calls the ground/beam rule, passes the shield but must not
            // trigger the heavy cooldown.
            ready(p);
            EncounterDamage.strike(b, p, 0.10D, 4.0F, false, ShieldRules.Hit.DODGE, b, front);
            h.m_246336_(p.m_21223_() < 100.0F && !p.m_36335_().m_41519_(Items.f_42740_),
                    "Ground/beam rule bypasses without heavy disable");

            // With SHIELD_VOLLEYS off, a LIGHT_VOLLEY from the front must hurt. The setting goes
            // back on right after, so later steps keep the starting rule set.
            ready(p);
            ArchitectConfig.SHIELD_VOLLEYS.set(false);
            EncounterDamage.strike(b, p, 0.10D, 4.0F, false, ShieldRules.Hit.LIGHT_VOLLEY, b, front);
            h.m_246336_(p.m_21223_() < 100.0F, "Server may disable volley blocking");
            ArchitectConfig.SHIELD_VOLLEYS.set(true);

            // SHIELD_DISABLE_TICKS stays 0 for the rest of the test. Heavy damage must still land
            // with no cooldown set, so zero only removes the cooldown, not the heavy rule.
            ready(p);
            ArchitectConfig.SHIELD_DISABLE_TICKS.set(0);
            EncounterDamage.strike(b, p, 0.10D, 4.0F, true, ShieldRules.Hit.HEAVY, b, front);
            h.m_246336_(p.m_21223_() < 100.0F && !p.m_36335_().m_41519_(Items.f_42740_),
                    "Zero cooldown never makes heavy impact blockable");

            // Another mod may partially block the hit, or cancel the block entirely.
            // Health debt follows the event's actual blocked amount, not the requested damage.
            Object partial = new Object() {
                // Halves the blocked amount only for this test's player, leaving other entities on
                // the shared bus untouched.
                @net.minecraftforge.eventbus.api.SubscribeEvent
                public void partialBlock(net.minecraftforge.event.entity.living.ShieldBlockEvent e) {
                    if (e.getEntity() == p)
                        e.setBlockedDamage(e.getBlockedDamage() * 0.5F);
                }
            };
            // The listener is registered only around one strike and unregistered in finally, so a
            // failed assertion cannot leave it on the global bus for later tests.
            ready(p);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(partial);
            float partialLoss;
            try {
                // A half block is not a full guard, so strike must return false. The health lost
                // here is kept for the comparison below.
                h.m_246336_(!EncounterDamage.strike(b, p, 0.10D, 4.0F, true, ShieldRules.Hit.THRUST, b,
                        front), "Partial Forge block is not a full guard");
                partialLoss = 100.0F - p.m_21223_();
            } finally {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(partial);
            }
            // Reference strike with the same THRUST, but the shield is lowered again after ready,
            // so nothing is blocked. If the unblocked loss is 8.0, the half-blocked strike should
            // have lost 4.0; the check allows 0.1 of drift.
            ready(p);
            p.m_5810_();
            EncounterDamage.strike(b, p, 0.10D, 4.0F, true, ShieldRules.Hit.THRUST, b, front);
            float unblockedLoss = 100.0F - p.m_21223_();
            h.m_246336_(Math.abs(partialLoss * 2.0F - unblockedLoss) < 0.1,
                    "Health debt respects actual partial shield amount: " + partialLoss + " vs "
                            + unblockedLoss);
            // Cancels the ShieldBlockEvent for this player only. strike must then report no block
            // and damage must land, so the cancel is not read as a full guard.
            Object canceled = new Object() {
                @net.minecraftforge.eventbus.api.SubscribeEvent
                public void canceledBlock(net.minecraftforge.event.entity.living.ShieldBlockEvent e) {
                    if (e.getEntity() == p)
                        e.setCanceled(true);
                }
            };
            ready(p);
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(canceled);
            try {
                h.m_246336_(!EncounterDamage.strike(b, p, 0.10D, 4.0F, true, ShieldRules.Hit.THRUST, b,
                        front) && p.m_21223_() < 100.0F, "Canceled block is not mistaken for protection");
            } finally {
                net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(canceled);
            }
        } finally {
            // Cleanup and config restore run whether or not an assertion threw. Fracture and
            // escrow are cleared because the heavy and health-debt cases can leave them on the
            // player.
            FractureCleansing.clear(p);
            ArmorEscrowService.restore(p);
            b.adminRemove();
            ArchitectConfig.REQUIRE_INFINITY.set(require);
            ArchitectConfig.ARMOR_FRACTURE.set(fracture);
            ArchitectConfig.HEALTH_DEBT.set(debt);
            ArchitectConfig.SHIELD_VOLLEYS.set(volleys);
            ArchitectConfig.SHIELD_THRUSTS.set(thrusts);
            ArchitectConfig.SHIELD_SENTINELS.set(sentinels);
            ArchitectConfig.SHIELD_DISABLE_TICKS.set(cooldown);
        }
        // This final helper call runs only if no assertion above threw.
        h.m_177412_();
    }

    /**
     * Checks that a bolt's shield rule is stored on the bolt and read back from NBT, and that a
     * missing or unknown stored rule reads as not guardable.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void projectile_shield_rule_survives_saves_and_attack_changes(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h.m_177100_(),
                Vec3.m_82539_(h.m_177449_(new BlockPos(5, 2, 5))));
        boolean prior = ArchitectConfig.SHIELD_VOLLEYS.get();
        // Volleys are made blockable so that the LIGHT_VOLLEY bolt is expected to be guardable.
        ArchitectConfig.SHIELD_VOLLEYS.set(true);
        // Every bolt made here, spawned or only loaded, goes into created so the finally block can
        // discard all of them.
        ArrayList<ArchitectBoltEntity> created = new ArrayList<>();
        try {
            h.m_246336_(ArchitectBoltEntity.launch(b, b.m_20182_().m_82520_(0.0D, 2.0D, 2.0D),
                    new Vec3(0.0D, 0.0D, 1.0D), 1.0D, ShieldRules.Hit.LIGHT_VOLLEY), "Volley launched");
            // Finds the bolt by searching 10 blocks around the boss. Exactly one is expected, so
            // any extra bolt near the boss fails the count.
            created.addAll(h.m_177100_().m_45976_(ArchitectBoltEntity.class,
                    b.m_20191_().m_82400_(10.0D)));
            h.m_246336_(created.size() == 1, "One test bolt");
            ArchitectBoltEntity bolt = created.get(0);
            h.m_246336_(bolt.guardable(), "Guardable shot carries client cue");

            // Round trip: the bolt writes its data into a new tag and a fresh, unspawned bolt
            // reads it back. guardable must survive with no boss attack state involved.
            net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
            bolt.m_20240_(tag);
            ArchitectBoltEntity loaded = EntityRegistry.ASHEN_BOLT.get()
                    .m_20615_(h.m_177100_());
            created.add(loaded);
            loaded.m_20258_(tag);
            h.m_246336_(loaded.guardable(),
                    "Saved volley retains authored rule independent of next boss attack");

            // Shield support remains backward compatible without becoming invulnerable by accident.
            tag.m_128473_("ShieldRule");
            // The same tag is loaded again without the ShieldRule key, and the bolt must be
            // non-guardable. A bolt with no stored rule is therefore treated as dodge-only.
            loaded.m_20258_(tag);
            h.m_246336_(!loaded.guardable(), "Old unlabelled bolts default to dodge");
            // An unrecognised value must also fall back to non-guardable rather than grant a
            // guard.
            tag.m_128359_("ShieldRule", "bad");
            loaded.m_20258_(tag);
            h.m_246336_(!loaded.guardable(), "Malformed rule cannot grant shield immunity");
        } finally {
            // Discards every tracked bolt, the loaded one included, then the boss, then restores
            // the config.
            created.forEach(net.minecraft.world.entity.Entity::m_146870_);
            b.adminRemove();
            ArchitectConfig.SHIELD_VOLLEYS.set(prior);
        }
        h.m_177412_();
    }

    // A ground hold must neither shield the player from damage nor prevent a later capture.
    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void ground_restraint_never_grants_damage_or_grab_immunity(GameTestHelper h)
            throws Exception {
        // Puts the boss at (5, 3, 5) and switches it to DESPERATION. The player goes 7 blocks from
        // the arena anchor along +X, and REQUIRE_INFINITY is off until the finally block.
        ScorchedArchitectEntity b = boss(h.m_177100_(),
                Vec3.m_82539_(h.m_177449_(new BlockPos(5, 3, 5))));
        b.adminPhase(Phase.DESPERATION);
        ServerPlayer p = player(h.m_177100_());
        p.m_20219_(b.arenaAnchor().m_82520_(7.0D, 0.0D, 0.0D));
        boolean require = ArchitectConfig.REQUIRE_INFINITY.get();
        ArchitectConfig.REQUIRE_INFINITY.set(false);
        try {
            // Every block in the player's box grown by 1 is replaced with the same default block
            // state, so the surroundings at the spawn point are the same for each run of
            // lockGround.
            AABB box = p.m_20191_().m_82400_(1.0D);
            for (BlockPos at : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_),
                    BlockPos.m_274561_(box.f_82291_, box.f_82292_, box.f_82293_)))
                h.m_177100_().m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
            // lockGround for 60 must succeed, and the held player must still be a capture
            // candidate.
            h.m_246336_(PlayerControlService.lockGround(b, p, 60), "Ground restraint established");
            h.m_246336_(PlayerControlService.groundHeld(p) && CinematicService.canCapture(p),
                    "Ground-held player remains a valid capture target");
            // First an ordinary attack source built from the boss, then the encounter's own
            // fracturing hit. invulnerableTime is zeroed between them so the second hit is not
            // swallowed by the first one's cooldown.
            float before = p.m_21223_();
            p.m_6469_(p.m_269291_().m_269333_(b), 4.0F);
            h.m_246336_(p.m_21223_() < before, "Ordinary attack damage reaches restrained player");
            p.invulnerableTime = 0;
            before = p.m_21223_();
            EncounterDamage.fracturingHit(b, p, 0.10D, 4.0F);
            h.m_246336_(p.m_21223_() < before, "Encounter attack damage reaches restrained player");
            h.m_246336_(PlayerControlService.groundHeld(p),
                    "Damage does not incorrectly release restraint");
            // A HORIZON_SNARE capture must start on the ground-held player. Afterwards the
            // cinematic hold owns the player and the ground lock is gone, so only one restraint
            // holds them.
            h.m_246336_(CinematicService.begin(b, p, CinematicKind.HORIZON_SNARE, 0, false),
                    "Boss can snare a player previously held by a ground hand");
            h.m_246336_(CinematicService.isHeld(p) && !PlayerControlService.isLocked(p),
                    "Exactly one restraint owns the player after capture");
        } finally {
            // Both restraints are released in finally, the cinematic one by the player's UUID, so
            // a failure mid-test does not leave the player held.
            CinematicService.releaseForTransfer(p.m_20148_());
            PlayerControlService.releaseGroundForCapture(b, p);
            FractureCleansing.clear(p);
            ArmorEscrowService.restore(p);
            b.adminRemove();
            ArchitectConfig.REQUIRE_INFINITY.set(require);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 300)
    public static void keep_inventory_is_overridden_only_in_active_arena(GameTestHelper h) {
        // Runs in the arena dimension, not in the test structure. The forced state of chunk (0, 0)
        // is recorded so the test unforces it only if the test itself forced it.
        ServerLevel level = h.m_177100_().m_7654_()
                .m_129880_(com.dorrolia.scorchedarchitect.world.WorldContent.ARENA);
        BlockPos at = new BlockPos(4, 177, 4);
        boolean forced = level.m_8902_().contains(ChunkPos.m_45589_(0, 0));
        level.m_8602_(0, 0, true);
        level.m_46865_(at);
        // Waits until the block at (4, 177, 4) is loaded, then runs the whole body once. Every
        // check lives inside this lambda.
        h.m_177425_().m_177552_(() -> h.m_246336_(level.m_143340_(at), "Arena loaded"))
                .m_177562_(() -> {
                    // keepInventory and SOULBOUND_DROPS are read first and put back in finally.
                    // The token is unique per run, so the drop searches below see only this run's
                    // stacks.
                    boolean keep = level.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_);
                    boolean enabled = ArchitectConfig.SOULBOUND_DROPS.get();
                    ScorchedArchitectEntity b = boss(level, new Vec3(-4.0D, 177.0D, -4.0D));
                    ArrayList<ServerPlayer> players = new ArrayList<>();
                    String token = "drop-qa-" + UUID.randomUUID();
                    ((net.minecraft.world.level.GameRules.BooleanValue) level.m_46469_()
                            .m_46170_(net.minecraft.world.level.GameRules.f_46133_)).m_46246_(true,
                                    level.m_7654_());
                    ArchitectConfig.SOULBOUND_DROPS.set(true);
                    try {
                        ServerPlayer p = player(level);
                        players.add(p);
                        p.m_146884_(Vec3.m_82539_(at));
                        // Fills the main hand, off hand and chest with tokened stacks: 7 items in
                        // the main hand and 1 in each of the others. A correct death therefore
                        // yields 3 drop entities totalling 7 + 1 + 1 = 9 items.
                        for (EquipmentSlot slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND,
                                EquipmentSlot.CHEST)) {
                            ItemStack stack = new ItemStack(
                                    slot == EquipmentSlot.CHEST ? Items.f_42481_
                                            : slot == EquipmentSlot.MAINHAND ? Items.f_42415_
                                                    : Items.f_42740_, slot == EquipmentSlot.MAINHAND ? 7 : 1);
                            stack.m_41784_().m_128359_("Soulbound", token);
                            p.m_8061_(slot, stack);
                        }
                        h.m_246336_(RealmSoulDrops.activeArena(p), "Active boss arena is in scope");
                        // Actual damage+death pipeline, not a direct inventory call. Any other mod may
                        // consume this death, so the phase-aware snapshot/duplication barrier is
                        // independently verified below too.
                        p.m_21153_(0.0F);
                        p.m_6667_(level.m_269111_().m_269264_());
                        // Drops are found by the Soulbound token within 8 blocks of the death
                        // point. A count of 3 summing to 9 rules out both missing and duplicated
                        // stacks, even with keepInventory on.
                        List<net.minecraft.world.entity.item.ItemEntity> drops = level.m_6443_(
                                net.minecraft.world.entity.item.ItemEntity.class,
                                new AABB(at).m_82400_(8.0D), e -> token
                                        .equals(e.m_32055_().m_41784_().m_128461_("Soulbound")));
                        h.m_246336_(drops.size() == 3 && drops.stream()
                                .mapToInt(e -> e.m_32055_().m_41613_()).sum() == 9,
                                "Actual death with keepInventory spawns all stacks exactly once");
                        // The dead player's inventory must also be empty, otherwise the items
                        // would exist twice once respawn copies it.
                        h.m_246336_(p.m_150109_().m_7983_(), "Inventory no longer retains dropped items");

                        // Simulates respawn: a new player already holds a copy of one drop, then
                        // Clone and PlayerRespawnEvent are posted from the dead player. The copy
                        // must be gone afterwards, so a tokened item that already dropped cannot
                        // return through respawn.
                        ServerPlayer fresh = player(level);
                        players.add(fresh);
                        fresh.m_150109_().m_36054_(drops.get(0).m_32055_().m_41777_());
                        net.minecraftforge.common.MinecraftForge.EVENT_BUS
                                .post(new PlayerEvent.Clone(fresh, p, true));
                        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                                new PlayerEvent.PlayerRespawnEvent(fresh, false));
                        h.m_246336_(fresh.m_150109_().m_7983_(),
                                "Other mods cannot duplicate a retained drop on respawn");

                        // Four cases in which keepInventory must not be overridden. Case 0 stands
                        // 1000 blocks from the arena anchor, case 1 is in the test's own level,
                        // case 2 has the boss DORMANT and case 3 has it CURSE_BROKEN. Each case
                        // uses a new player holding 3 items, and all 3 must still be held after
                        // death.
                        for (int scenario = 0; scenario < 4; scenario++) {
                            ServerPlayer safe = player(scenario == 1 ? h.m_177100_() : level);
                            players.add(safe);
                            safe.m_146884_(scenario == 0 ? b.arenaAnchor().m_82520_(1000.0D, 0.0D, 0.0D)
                                    : Vec3.m_82539_(at));
                            if (scenario == 2) b.adminPhase(Phase.DORMANT);
                            if (scenario == 3) b.adminPhase(Phase.CURSE_BROKEN);
                            safe.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42616_, 3));
                            h.m_246336_(!RealmSoulDrops.activeArena(safe),
                                    "No override for outside/Overworld/dormant/defeated: " + scenario);
                            safe.m_21153_(0.0F);
                            safe.m_6667_(safe.m_269291_().m_269264_());
                            h.m_246336_(safe.m_21205_().m_41613_() == 3,
                                    "KeepInventory respected outside active arena: " + scenario);
                        }

                        // Case 3 left the boss CURSE_BROKEN, so it goes back to CONSTRUCTION
                        // before the canceled-death case, which needs an active arena.
                        b.adminPhase(Phase.CONSTRUCTION);
                        ServerPlayer spared = player(level);
                        players.add(spared);
                        spared.m_146884_(Vec3.m_82539_(at));
                        spared.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42417_, 5));
                        // Cancels the death only for this player. With the death canceled, all 5
                        // items must stay and no drop snapshot may remain pending.
                        Object cancel = new Object() {
                            @net.minecraftforge.eventbus.api.SubscribeEvent
                            public void death(net.minecraftforge.event.entity.living.LivingDeathEvent e) {
                                if (e.getEntity() == spared)
                                    e.setCanceled(true);
                            }
                        };
                        net.minecraftforge.common.MinecraftForge.EVENT_BUS.register(cancel);
                        try {
                            spared.m_6667_(spared.m_269291_().m_269264_());
                        } finally {
                            net.minecraftforge.common.MinecraftForge.EVENT_BUS.unregister(cancel);
                        }
                        h.m_246336_(spared.m_21205_().m_41613_() == 5 && !RealmSoulDrops.pending(spared),
                                "Canceled death keeps inventory and clears snapshot");
                        // keepInventory, set to true above, must still be true after every death,
                        // so the override acts per death rather than by changing the gamerule.
                        h.m_246336_(level.m_46469_().m_46207_(
                                net.minecraft.world.level.GameRules.f_46133_),
                                "Global gamerule never toggled by override");
                    } catch (Exception ex) {
                        // player() declares a checked exception that the lambda cannot throw, so
                        // it is wrapped unchecked.
                        throw new RuntimeException(ex);
                    } finally {
                        // Cleanup runs even on failure. Tokened drops near the death point are
                        // discarded, and each player made here has its inventory cleared and any
                        // pending snapshot canceled. The boss, config and gamerule are then
                        // restored, and chunk (0, 0) is unforced only if it was not forced before.
                        for (net.minecraft.world.entity.item.ItemEntity drop : level.m_6443_(
                                net.minecraft.world.entity.item.ItemEntity.class, new AABB(at).m_82400_(8.0D),
                                e -> token.equals(e.m_32055_().m_41784_().m_128461_("Soulbound"))))
                            drop.m_146870_();
                        players.forEach(p -> {
                            p.m_150109_().m_6211_();
                            RealmSoulDrops.cancel(p);
                        });
                        b.adminRemove();
                        ArchitectConfig.SOULBOUND_DROPS.set(enabled);
                        ((net.minecraft.world.level.GameRules.BooleanValue) level.m_46469_()
                                .m_46170_(net.minecraft.world.level.GameRules.f_46133_))
                                        .m_46246_(keep, level.m_7654_());
                        if (!forced) level.m_8602_(0, 0, false);
                    }
                })
                .m_177543_();
    }
}
