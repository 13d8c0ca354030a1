/*
 * Game tests for the vanilla-friendly edition of the boss fight, each built from the same setup
 * helpers: boss spawns the encounter and checks the edition first, player and damageablePlayer
 * make test players, and armor equips a full armor set. Each test sets up entities, checks a chain
 * of outcomes with a message per check, and removes what it spawned in a finally block, so a
 * failed check does not leave a boss, effect or inventory behind. The tests cover damage reaching
 * the boss and sentinels, armor fracture and its cleansing circle, the Fire Storm ending gate,
 * converting saves from the endgame edition, and the entry recipe.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.ArmorFractureEffect;
import com.dorrolia.scorchedarchitect.combat.EncounterCombat;
import com.dorrolia.scorchedarchitect.combat.EncounterDamage;
import com.dorrolia.scorchedarchitect.combat.EquipmentLaw;
import com.dorrolia.scorchedarchitect.combat.FireStormTrial;
import com.dorrolia.scorchedarchitect.combat.FractureCleansing;
import com.dorrolia.scorchedarchitect.combat.ParallelAssault;
import com.dorrolia.scorchedarchitect.core.Attack;
import com.dorrolia.scorchedarchitect.core.NetheriteBalance;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.ReleaseEdition;
import com.dorrolia.scorchedarchitect.entity.CinderSentinelEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("scorchedarchitect_vanilla")
@PrefixGameTestTemplate(false)
public final class VanillaFriendlyGameTests {
    /**
     * Spawns a boss at relative block 5,3,5 of the test area, in the CONSTRUCTION phase. The
     * edition check comes first, so every test that uses this helper fails at once with a clear
     * message when the edition is off.
     */
    private static ScorchedArchitectEntity boss(GameTestHelper h) {
        h.m_246336_(ReleaseEdition.VANILLA_FRIENDLY, "Tests must run with the vanilla-friendly edition enabled");
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        b.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(5, 3, 5))));
        b.adminPhase(Phase.CONSTRUCTION);
        h.m_177100_().m_7967_(b);
        return b;
    }

    /**
     * Each call uses a fresh random UUID, so two calls give two separate fake players rather than
     * one shared one. The player is put in survival with health 20 and an emptied inventory.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "NetheriteQA"));
        p.m_143403_(GameType.SURVIVAL); p.m_21153_(20f); p.m_150109_().m_6211_(); return p;
    }

    /**
     * Equips four armor items, each in the slot its ArmorItem reports. When enchant is true, each
     * piece gets the enchantment at level 4. The stack's slot modifiers are also added to the
     * player's attributes directly, so armor checks see them without waiting for the player to
     * tick.
     */
    private static void armor(ServerPlayer p, boolean enchant) {
        for (Item item : List.of(Items.f_42480_, Items.f_42481_, Items.f_42482_, Items.f_42483_)) {
            ItemStack stack = new ItemStack(item);
            if (enchant) stack.m_41663_(Enchantments.f_44965_, 4);
            EquipmentSlot slot = ((ArmorItem) item).m_40402_();
            p.m_8061_(slot, stack); p.m_21204_().m_22178_(stack.m_41638_(slot));
        }
    }

    /**
     * Builds a real ServerPlayer instead of a FakePlayer, so the fracture tests can compare how
     * real damage hits. It borrows the connection of a new fake player, so code that sends packets
     * to this player has a connection to use.
     */
    private static ServerPlayer damageablePlayer(GameTestHelper h) throws Exception {
        ServerPlayer real = new ServerPlayer(h.m_177100_().m_7654_(), h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "NetheriteArmorQA"));
        real.connection = player(h).connection; real.m_143403_(GameType.SURVIVAL);
        // Drop spawn invulnerability so the first hit lands immediately
        Field grace = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime"); grace.setAccessible(true); grace.setInt(real, 0);
        return real;
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void netherite_hits_with_chestplate_or_elytra(GameTestHelper h) {
        // The player stands 3 blocks from the boss on z and holds an enchanted sword. The sword's
        // main-hand modifiers are added by hand, like the armor ones, so the attack uses them.
        ScorchedArchitectEntity b = boss(h); FakePlayer p = player(h); armor(p, true);
        p.m_146884_(b.m_20182_().m_82520_(0, 0, 3));
        ItemStack sword = new ItemStack(Items.f_42393_); sword.m_41663_(Enchantments.f_44977_, 5);
        p.m_21008_(InteractionHand.MAIN_HAND, sword);
        p.m_21204_().m_22178_(sword.m_41638_(EquipmentSlot.MAINHAND));
        try {
            // A fresh boss must report the full encounter numbers, 1200 max health and 260 per
            // limb, and must not be in its rehearsal profile.
            h.m_246336_(!b.rehearsalProfile() && b.encounter().maxHealth() == 1200.0
                    && b.encounter().rules().limbHealth() == 260.0,
                    "Fresh bosses use the full netherite encounter");
            double before = b.encounter().limbHealth(0);
            // Attacking the part at index 1 is expected to lower limb 0.
            p.m_5706_(b.getParts()[1]);
            h.m_246336_(b.encounter().limbHealth(0) < before, "Actual netherite sword attack reaches a hand");
            h.m_246336_(!EquipmentLaw.active(b, p), "No Infinity equipment requirement");
            p.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42741_));
            // Resets the encounter window between the sword hit and the arrow hit, so the second
            // hit is judged on its own.
            b.encounter().window().clear();
            Arrow arrow = new Arrow(h.m_177100_(), p);
            before = b.encounter().limbHealth(1);
            h.m_246336_(b.hurtPart(Part.RIGHT_UPPER, p.m_269291_().m_269418_(arrow, p), 11)
                            && b.encounter().limbHealth(1) < before,
                    "An elytra does not disqualify damage");
            // After suppression and a strip of 80, the replaced chest item must still be worn. No
            // ArchitectArmorEscrow key may appear in the player's persistent data.
            ArmorEscrowService.suppressModules(b, p); ArmorEscrowService.strip(b, p, 80);
            h.m_246336_(p.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42741_)
                            && !p.getPersistentData().m_128441_("ArchitectArmorEscrow"),
                    "Equipment never becomes a fractured surrogate");
        } finally { b.adminRemove(); p.m_150109_().m_6211_(); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void fracture_increases_damage_but_preserves_netherite_enchantments(GameTestHelper h) throws Exception {
        // Two equally armored real players stand 12 blocks apart on either side of the boss. The
        // control takes the raw mechanic damage directly, and the armored one takes it through the
        // encounter's fracturing hit.
        ScorchedArchitectEntity b = boss(h); ServerPlayer armored = damageablePlayer(h); ServerPlayer control = damageablePlayer(h);
        armor(armored, true); armor(control, true);
        armored.m_146884_(b.m_20182_().m_82520_(12, 0, 0));
        control.m_146884_(b.m_20182_().m_82520_(-12, 0, 0));
        try {
            h.m_246336_(armored.m_21230_() == 20, "Real netherite armor attributes installed");
            // Both losses are measured as 20 minus current health, so this relies on each real
            // player starting at 20 health.
            float raw = NetheriteBalance.mechanicDamage(20, 0.65, 14);
            DamageSource source = new DamageSource(h.m_177100_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(EncounterDamage.IMPACT), b);
            control.m_6469_(source, raw);
            EncounterDamage.hit(b, armored, 0.65, 14, true);
            float fracturedLoss = 20 - armored.m_21223_(); float protectedLoss = 20 - control.m_21223_();
            // The fractured loss must be more than twice the intact loss but still below raw. For
            // example, an intact loss of 2 needs a fractured loss above 4 and under raw.
            // Protection still reduces the fractured hit, and the player must survive.
            h.m_246336_(protectedLoss > 0 && fracturedLoss > protectedLoss * 2
                            && fracturedLoss < raw && armored.m_6084_(),
                    "Fracture makes hits much more dangerous while Protection still works: intact="
                            + protectedLoss + ", fractured=" + fracturedLoss);
            h.m_246336_(armored.m_21023_(ModContent.ARMOR_FRACTURE.get()) && FractureCleansing.bound(armored),
                    "Heavy mechanics apply the real debuff and cleansing requirement");
            h.m_246336_(armored.m_21230_() == 0 && armored.m_21133_(Attributes.f_22285_) == 0, "Both armor and toughness are suppressed");
            h.m_246336_(armored.m_6844_(EquipmentSlot.CHEST).m_150930_(Items.f_42481_)
                            && !armored.getPersistentData().m_128441_("ArchitectArmorEscrow"),
                    "Netherite and its enchantments stay equipped");
            float beforeHeal = armored.m_21223_(); armored.m_5634_(2);
            h.m_246336_(armored.m_21223_() > beforeHeal, "Healing is not capped by Soul Fracture");
            FractureCleansing.clear(armored);
            // With the four enchanted pieces the expected defenses are 20 armor and 12 toughness.
            // Clearing must restore exactly these, not values read while suppressed.
            h.m_246336_(armored.m_21230_() == 20 && armored.m_21133_(Attributes.f_22285_) == 12,
                    "Clearing restores the exact original defenses");

            // Resets health, the stored hit grace and vanilla invulnerability, so the weaker
            // projectile-class hit is tested on its own and not blocked by the earlier heavy hit.
            armored.m_21153_(20f); armored.getPersistentData().m_128473_("ArchitectHitGrace");
            armored.invulnerableTime = 0; EncounterDamage.fracturingHit(b, armored, 0.12, 3);
            h.m_246336_(armored.m_21023_(ModContent.ARMOR_FRACTURE.get()) && armored.m_21230_() == 0
                            && armored.m_21223_() < 20, "Projectile-class hits also fracture and damage netherite");
            // The second hit comes in the same tick with ArchitectHitGrace left in place, so
            // health must stay unchanged.
            float after = armored.m_21223_(); EncounterDamage.fracturingHit(b, armored, 0.12, 3);
            h.m_246336_(armored.m_21223_() == after, "Shared hit grace still prevents same-tick projectile bursts");
        } finally {
            FractureCleansing.clear(armored); b.adminRemove();
            armored.m_150109_().m_6211_(); control.m_150109_().m_6211_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void fracture_persists_until_the_cleansing_circle(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h); FakePlayer p = player(h); armor(p, true);
        p.m_146884_(b.m_20182_().m_82520_(12, 0, 0));
        // One END-phase tick event is reused for every call, standing in for that many player
        // ticks.
        TickEvent.PlayerTickEvent event = new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p);
        try {
            EncounterDamage.fracturingHit(b, p, 0.12, 3);
            h.m_246336_(p.m_21124_(ModContent.ARMOR_FRACTURE.get()) != null
                    && p.m_21124_(ModContent.ARMOR_FRACTURE.get()).m_267577_(), "No natural expiry during combat");
            // The circle position is read from the ArchitectCleansing tag written by the
            // fracturing hit. The player then stands 8 blocks from it on x, so the 80 ticks below
            // pass outside the ward.
            CompoundTag n = p.getPersistentData().m_128469_("ArchitectCleansing");
            Vec3 circle = ParallelAssault.vector(n, "At"); p.m_146884_(circle.m_82520_(8, 0, 0));
            for (int i = 0; i < 80; i++) { ArmorFractureEffect.cleanup(event); FractureCleansing.tick(event); }
            h.m_246336_(FractureCleansing.bound(p) && p.m_21230_() == 0,
                    "Waiting and edition cleanup never erase the fracture");
            // The player is added to the level's player list only while the snapshot is built,
            // since the snapshot is expected to find this player there. It is removed in finally
            // so the list is left as before.
            h.m_177100_().m_6907_().add(p);
            try {
                ListTag snapshot = FractureCleansing.snapshot(b);
                h.m_246336_(snapshot.size() == 1 && snapshot.m_128728_(0).m_128342_("Player").equals(p.m_20148_()),
                        "Client snapshot includes this player's visible cleansing circle");
            } finally { h.m_177100_().m_6907_().remove(p); }
            // Removes the effect directly, as milk would. The next cleansing tick must put it back
            // while the binding is active.
            p.m_21195_(ModContent.ARMOR_FRACTURE.get()); FractureCleansing.tick(event);
            h.m_246336_(p.m_21023_(ModContent.ARMOR_FRACTURE.get()), "Milk cannot bypass the active encounter binding");
            p.m_146884_(circle);
            // Standing on the circle for 24 ticks is expected to be enough channeling to clear the
            // fracture and restore armor 20.
            for (int i = 0; i < 24; i++) FractureCleansing.tick(event);
            h.m_246336_(!FractureCleansing.bound(p) && !p.m_21023_(ModContent.ARMOR_FRACTURE.get())
                    && p.m_21230_() == 20, "Channeling in the ward restores armor and clears the debuff");
            EncounterDamage.fracturingHit(b, p, 0.12, 3);
            h.m_246336_(!p.m_21023_(ModContent.ARMOR_FRACTURE.get()), "Cleansing retains its brief protection window");
            // Dropping both grace keys lets the next hit fracture again, so the check after
            // adminRemove proves that removing the boss clears an active fracture.
            p.getPersistentData().m_128473_("ArchitectCleansedGrace");
            p.getPersistentData().m_128473_("ArchitectHitGrace");
            EncounterDamage.fracturingHit(b, p, 0.12, 3);
            b.adminRemove(); FractureCleansing.tick(event);
            h.m_246336_(!FractureCleansing.bound(p) && p.m_21230_() == 20,
                    "Ending or removing the fight clears its fracture");
        } finally { FractureCleansing.clear(p); p.m_150109_().m_6211_(); b.adminRemove(); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void fire_storm_and_its_final_hit_gate_are_preserved(GameTestHelper h) throws Exception {
        ScorchedArchitectEntity b = boss(h); FakePlayer p = player(h);
        // The player is 24 blocks from the arena anchor. The boss is then moved straight to
        // CORE_EXPOSED.
        p.m_146884_(b.arenaAnchor().m_82520_(24, 0, 0));
        b.adminPhase(Phase.CORE_EXPOSED);
        // Force the combat target lists to contain only this player
        for (String name : List.of("actors", "active")) {
            Field f = EncounterCombat.class.getDeclaredField(name); f.setAccessible(true); f.set(b.combat(), List.of(p));
        }
        try {
            // tickCount is set to 2 before one combat tick, which is expected to pick FIRE_STORM
            // as the attack.
            b.tickCount = 2; b.combat().tick();
            h.m_246336_(b.attack() == Attack.FIRE_STORM,
                    "Netherite edition actually starts the complete Fire Storm");
            h.m_246336_(!b.hurtPart(Part.CORE, p.m_269291_().m_269075_(p), 11.0F),
                    "Reactor cannot be killed before the three seals");
            h.m_246336_(b.encounter().phase() == Phase.CORE_EXPOSED && b.encounter().health() == 1,
                    "No rehearsal shortcut skips the final stand");
            // Stores a Seals count on the player's ArchitectFireMaze tag and moves the player onto
            // the anchor, so the next core hit is judged with the seals done. The tag is removed
            // again in finally.
            p.getPersistentData().m_128469_("ArchitectFireMaze").m_128405_("Seals", 7);
            p.m_146884_(b.arenaAnchor());
            // Restores the encounter to a one-health CORE_EXPOSED state with four zeroed limb
            // values, so the ending hit starts from a known state after the earlier blocked hit.
            b.encounter().restore(1, new double[4], Phase.CORE_EXPOSED, 260);
            h.m_246336_(b.hurtPart(Part.CORE, p.m_269291_().m_269075_(p), 11.0F)
                            && b.encounter().phase() == Phase.CURSE_BROKEN,
                    "Completing the real seals allows the ending with ordinary weapon damage");
        } finally { FireStormTrial.clear(b); p.getPersistentData().m_128473_("ArchitectFireMaze"); b.adminRemove(); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void all_sentinel_roles_take_netherite_damage(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h); FakePlayer p = player(h);
        try {
            // Roles 0 to 3 are each tested on a new sentinel bound to the boss, 7 blocks away on
            // x. Each sentinel is discarded before the next role starts.
            for (int role = 0; role < 4; role++) {
                CinderSentinelEntity npc = EntityRegistry.CINDER_SENTINEL.get().m_20615_(h.m_177100_());
                npc.m_146884_(b.m_20182_().m_82520_(7, 0, 0)); npc.bind(b, role); h.m_177100_().m_7967_(npc);
                try {
                    h.m_246336_(npc.m_21233_() == NetheriteBalance.sentinelHealth(role),
                            "Enemy health is scaled for netherite");
                    // Role 3 is expected to need 5 hits of 15 and the other roles 2. The check on
                    // each hit requires the sentinel to be dead only after the last hit, so it
                    // fails if the sentinel dies early or survives the last hit.
                    int hits = role == 3 ? 5 : 2;
                    for (int i = 1; i <= hits; i++) {
                        // Zeroing invulnerability before each hit lets the hits in a row land in
                        // one tick.
                        npc.invulnerableTime = 0;
                        h.m_246336_(npc.m_6469_(p.m_269291_().m_269075_(p), 15.0F),
                                "Charged critical connects");
                        h.m_246336_(npc.m_21224_() == (i == hits),
                                "Enemy dies after its intended number of heavy hits");
                    }
                } finally { npc.m_146870_(); }
            }
        } finally { b.adminRemove(); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void saved_endgame_boss_converts_without_healing_or_skipping(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h);
        ScorchedArchitectEntity loaded = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        try {
            // Writes a real save of the boss, then edits its ArchitectEncounter tag to look like
            // an endgame-edition save before loading it into a second boss.
            CompoundTag save = new CompoundTag(); b.m_7380_(save);
            CompoundTag n = save.m_128469_("ArchitectEncounter");
            // The saved health is half the max (3,750,000 of 7,500,000), so the converted boss
            // must hold the same half: 1,200 of 2,400. The limb entry of 750,000 of 1,500,000 must
            // convert to about 260, and the broken limb at 0 must stay 0.
            n.m_128359_("Edition", "endgame"); n.m_128347_("MaxHealth", 7_500_000);
            n.m_128347_("LimbMax", 1_500_000); n.m_128347_("Health", 3_750_000);
            n.m_128347_("DamageCap", 75_000); n.m_128405_("PartySize", 2);
            n.m_128405_("Phase", Phase.FRACTURE.ordinal());
            ListTag limbs = new ListTag();
            for (double hp : new double[] {0, 750_000, 1_500_000, 1_500_000}) limbs.add(DoubleTag.m_128500_(hp));
            n.m_128365_("Limbs", limbs);
            loaded.m_7378_(save);
            h.m_246336_(loaded.encounter().partySize() == 2
                            && loaded.encounter().maxHealth() == 2_400
                            && loaded.encounter().health() == 1_200,
                    "Party and remaining health percentage survive changing edition");
            h.m_246336_(loaded.encounter().limbHealth(0) == 0
                            && Math.abs(loaded.encounter().limbHealth(1) - 260) < 1.0e-8
                            && loaded.encounter().phase() == Phase.FRACTURE,
                    "Broken limbs and chapter survive conversion: "
                            + Arrays.toString(loaded.encounter().limbs())
                            + " / " + loaded.encounter().phase());
            // Saving and loading the converted boss again must leave health at 1,200, so
            // conversion runs only on the edition change and not on every load.
            CompoundTag again = new CompoundTag(); loaded.m_7380_(again); loaded.m_7378_(again);
            h.m_246336_(loaded.encounter().health() == 1_200,
                    "Reloading cannot repeatedly rescale or heal");
        } finally { b.adminRemove(); loaded.m_146870_(); }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void entry_recipe_uses_only_vanilla_ingredients(GameTestHelper h) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "handheld_solar_system");
        Recipe<?> recipe = h.m_177100_().m_7465_().m_44043_(id).orElseThrow();
        // Every item that can match any of the recipe's ingredients must be in the minecraft
        // registry namespace.
        for (Ingredient ingredient : recipe.m_7527_()) for (ItemStack stack : ingredient.m_43908_())
            h.m_246336_(ForgeRegistries.ITEMS.getKey(stack.m_41720_()).m_135827_().equals("minecraft"),
                    "Entry needs no Avaritia or other equipment mod");
        // The recipe must produce the mod's HANDHELD_SOLAR_SYSTEM item, not some other item.
        h.m_246336_(recipe.m_8043_(h.m_177100_().m_9598_()).m_150930_(ModContent.HANDHELD_SOLAR_SYSTEM.get()),
                "Recipe supplies the existing cinematic entrance item");
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void wounded_sentinels_keep_progress_across_saves(GameTestHelper h) {
        ScorchedArchitectEntity b = boss(h); FakePlayer p = player(h);
        CinderSentinelEntity npc = EntityRegistry.CINDER_SENTINEL.get().m_20615_(h.m_177100_());
        CinderSentinelEntity loaded = EntityRegistry.CINDER_SENTINEL.get().m_20615_(h.m_177100_());
        try {
            // A role-3 sentinel takes one hit of 15 and is saved. The reloaded copy must show 48
            // remaining of a 60 max.
            npc.bind(b, 3); npc.m_6469_(p.m_269291_().m_269075_(p), 15.0F);
            CompoundTag n = new CompoundTag(); npc.m_7380_(n); loaded.m_7378_(n);
            h.m_246336_(Math.abs(loaded.remainingTankHealth() - 48f) < 1.0e-5f
                            && loaded.m_21233_() == 60.0F,
                    "Reload preserves a wounded netherite bulwark");
            // Mimics an older save by setting TankHealth to 300,000 and removing TankMax. The
            // reload must still give 48, meaning the damage taken is kept as a proportion rather
            // than the raw stored number.
            n.m_128350_("TankHealth", 300_000); n.m_128473_("TankMax");
            loaded.m_7378_(n);
            h.m_246336_(Math.abs(loaded.remainingTankHealth() - 48f) < 1.0e-5f,
                    "An old endgame bulwark retains its damage proportion");
        } finally { npc.m_146870_(); loaded.m_146870_(); b.adminRemove(); }
        h.m_177412_();
    }
}
