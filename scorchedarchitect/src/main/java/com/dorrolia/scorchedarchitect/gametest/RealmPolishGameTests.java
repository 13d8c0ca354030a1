/*
 * Game tests for the boss encounter's equipment and drop rules, each run against a freshly spawned
 * Scorched Architect and a fake survival player. Each test builds its actors through boss() and
 * player(), puts items into armor, hand or Curios slots, and then calls the escrow, seal, restore,
 * encounter or soul-drop services in a fixed order, asserting after each step. Cleanup sits in
 * finally blocks so that a failed assertion still restores equipment, clears inventories and
 * removes the boss. curios() adds a real Curios slot when that mod is loaded. Otherwise the
 * accessory checks are skipped and the expected drop counts fall to the armor-only case.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.AccessoryEquipment;
import com.dorrolia.scorchedarchitect.combat.ArmorEscrowService;
import com.dorrolia.scorchedarchitect.combat.EndgameGear;
import com.dorrolia.scorchedarchitect.combat.EquipmentLaw;
import com.dorrolia.scorchedarchitect.core.Part;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.HorizonArrowEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.item.FracturedArmorItem;
import com.dorrolia.scorchedarchitect.world.ArenaItemGlow;
import com.dorrolia.scorchedarchitect.world.RealmSoulDrops;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class RealmPolishGameTests {
    /**
     * Returns an empty list when Curios is not loaded, so callers treat accessories as absent.
     * Otherwise it builds, through reflection only, a single-slot "body" stack handler with the
     * ALWAYS_KEEP drop rule and installs it as the player's Curios map. It then returns that slot
     * through AccessoryEquipment.slots. Any reflection failure becomes an IllegalStateException,
     * which fails the test.
     */
    private static List<AccessoryEquipment.Slot> curios(ServerPlayer p) {
        if (!ModList.get().isLoaded("curios")) return List.of();
        try {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            // orElseThrow fails the test if the Curios capability is not present on the player.
            Object inventory = ((LazyOptional<?>) api.getMethod("getCuriosInventory", LivingEntity.class).invoke(null, p))
                    .resolve().orElseThrow();
            Class<?> inventoryType = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Class<?> rule = Class.forName("top.theillusivec4.curios.api.type.capability.ICurio$DropRule");
            Object handler = Class.forName("top.theillusivec4.curios.common.inventory.CurioStacksHandler")
                    .getConstructor(inventoryType, String.class, int.class, boolean.class, boolean.class, boolean.class, rule)
                    .newInstance(inventory, "body", 1, true, true, true, rule.getField("ALWAYS_KEEP").get(null));
            // The map passed here holds only the "body" handler, so slot index 0 in the callers
            // refers to this ALWAYS_KEEP slot.
            inventoryType.getMethod("setCurios", Map.class).invoke(inventory, Map.of("body", handler));
            return AccessoryEquipment.slots(p);
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Real Curios fixture could not be initialized", ex);
        }
    }

    /**
     * Checks that real module-host chestpieces from other mods are swapped out of the armor slot
     * and the Curios slot while sealed, and come back with identical saved data. Ids that are not
     * registered resolve to null or to the air default and are skipped, so the test still passes
     * when those mods are not installed.
     */
    @GameTest(m_177043_ = "realm_polish", m_177046_ = "empty", m_177042_ = 30)
    public static void real_module_hosts_and_curios_are_inert(GameTestHelper h) {
        var b = boss(h.m_177100_(), Vec3.m_82539_(h.m_177449_(new BlockPos(4, 4, 4))));
        ServerPlayer p = player(h.m_177100_(), "ActualModuleQA");
        p.m_146884_(b.m_20182_());
        var slots = curios(p);
        try {
            for (String id : List.of("mekanism:mekasuit_bodyarmor", "draconicevolution:draconic_chestpiece", "draconicevolution:chaotic_chestpiece")) {
                Item item = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(id));
                if (item == null || item == Items.f_41852_) continue;
                ItemStack original = new ItemStack(item);
                // A distinctive long value in the tag makes the full-tag comparison below fail if
                // restore loses or rewrites any custom data.
                original.m_41784_().m_128356_("RealmStoredEnergyQA", 987654321L);
                // A copy is equipped, so that original stays untouched as the reference for the
                // later equality checks.
                p.m_8061_(EquipmentSlot.CHEST, original.m_41777_());
                ArmorEscrowService.suppressModules(b, p);
                h.m_246336_(p.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof FracturedArmorItem, "Real module host is absent from executable armor slots: " + id);
                ArmorEscrowService.restore(p);
                // The comparison uses the full saved form, which covers item id, count and tag,
                // not just the item type.
                CompoundTag expected = original.m_41739_(new CompoundTag());
                CompoundTag actual = p.m_6844_(EquipmentSlot.CHEST).m_41739_(new CompoundTag());
                h.m_246336_(expected.equals(actual), "Real module host returns unchanged: " + id + " expected=" + expected + " actual=" + actual);
                // The chest slot is emptied so that the Curios pass checks the accessory path by
                // itself.
                p.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
                if (!slots.isEmpty()) {
                    var slot = slots.get(0);
                    slot.set(original.m_41777_());
                    // After seal the accessory slot must read as empty, and restore must put back
                    // a stack whose saved form matches the original.
                    AccessoryEquipment.seal(p, b);
                    h.m_246336_(slot.get().m_41619_(), "Curios cannot execute the real module host: " + id);
                    AccessoryEquipment.restore(p);
                    h.m_246336_(original.m_41739_(new CompoundTag()).equals(slot.get().m_41739_(new CompoundTag())), "Accessory data and slot restored exactly: " + id);
                    slot.set(ItemStack.f_41583_);
                }
            }
            h.m_177412_();
        } finally {
            // These calls run even if an assertion throws mid-loop, so no sealed item, accessory
            // or boss carries over into other tests.
            AccessoryEquipment.restore(p);
            ArmorEscrowService.restore(p);
            slots.forEach(s -> s.set(ItemStack.f_41583_));
            p.m_150109_().m_6211_();
            b.adminRemove();
        }
    }

    /**
     * For each of the four armor types, this takes the first registered ArmorItem of that type
     * whose namespace is avaritia or avaritia_reborn and whose path contains "infinity", and
     * equips it. It returns false as soon as any type has no match. Otherwise it returns
     * EndgameGear's own verdict on the equipped set.
     */
    public static boolean equipInfinity(ServerPlayer p) {
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            Optional<Item> armor = ForgeRegistries.ITEMS.getEntries().stream()
                    .filter(e -> (e.getKey().m_135782_().m_135827_().equals("avaritia") || e.getKey().m_135782_().m_135827_().equals("avaritia_reborn"))
                            && e.getKey().m_135782_().m_135815_().contains("infinity")
                            && e.getValue() instanceof ArmorItem a && a.m_266204_() == type)
                    .map(Map.Entry::getValue).findFirst();
            if (armor.isEmpty()) return false;
            // The switch lists all four ArmorItem.Type constants, so it needs no default branch.
            EquipmentSlot slot = switch (type) {
                case HELMET -> EquipmentSlot.HEAD;
                case CHESTPLATE -> EquipmentSlot.CHEST;
                case LEGGINGS -> EquipmentSlot.LEGS;
                case BOOTS -> EquipmentSlot.FEET;
            };
            p.m_8061_(slot, new ItemStack(armor.get()));
        }
        return EndgameGear.infinityArmor(p);
    }

    /**
     * A random UUID gives each call its own fake player instead of a shared cached one. Survival
     * mode, full health and an empty inventory make every test start from the same baseline.
     */
    private static ServerPlayer player(ServerLevel level, String name) {
        FakePlayer p = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), name));
        p.m_143403_(GameType.SURVIVAL);
        p.m_21153_(20);
        p.m_150109_().m_6211_();
        return p;
    }

    /**
     * The boss is positioned, reset and put into the CONSTRUCTION phase before it is added to the
     * level, so it enters the world already in that state.
     */
    private static ScorchedArchitectEntity boss(ServerLevel level, Vec3 at) {
        ScorchedArchitectEntity b = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(level);
        b.m_20219_(at);
        b.resetForEndgame();
        b.adminPhase(Phase.CONSTRUCTION);
        level.m_7967_(b);
        return b;
    }

    @GameTest(m_177043_ = "realm_polish", m_177046_ = "empty", m_177042_ = 30)
    public static void sealed_equipment_is_inert_and_restores_exactly(GameTestHelper h) {
        var b = boss(h.m_177100_(), Vec3.m_82539_(h.m_177449_(new BlockPos(4, 4, 4))));
        ServerPlayer p = player(h.m_177100_(), "ModuleSealQA");
        p.m_146884_(b.m_20182_());
        ItemStack original = new ItemStack(Items.f_42481_);
        original.m_41784_().m_128356_("StoredEnergy", 123456789L);
        original.m_41784_().m_128359_("Modules", "flight/speed/jump/shield/undying");
        original.m_41663_(Enchantments.f_44965_, 4);
        p.m_8061_(EquipmentSlot.CHEST, original.m_41777_());
        // Flight is granted up front, so the settle step below has a stale grant to take away.
        p.m_150110_().mayfly = true;
        p.m_150110_().flying = true;
        try {
            ArmorEscrowService.suppressModules(b, p);
            ItemStack worn = p.m_6844_(EquipmentSlot.CHEST);
            h.m_246336_(worn.m_41720_() instanceof FracturedArmorItem, "Original module host removed from equipment");
            h.m_246336_(worn.m_41638_(EquipmentSlot.CHEST).isEmpty(), "Sealed equipment has no armor or mobility attributes");
            h.m_246336_(ItemStack.m_41728_(original, ItemStack.m_41712_(worn.m_41783_().m_128469_("OriginalSnapshot"))), "Serialized original preserves energy, modules and enchantments");
            // Settle is driven by a hand-built END-phase tick event instead of waiting for a
            // server tick.
            EquipmentLaw.settle(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            h.m_246336_(!p.m_150110_().mayfly && !p.m_150110_().flying, "Stale flight grant is removed");
            // restore must report true and put back a stack matching original in item, count and
            // tag.
            h.m_246336_(ArmorEscrowService.restore(p) && ItemStack.m_41728_(original, p.m_6844_(EquipmentSlot.CHEST)), "Exact original returned once");
            // Restore brings back permission to fly (mayfly) but leaves the player not flying.
            h.m_246336_(p.m_150110_().mayfly && !p.m_150110_().flying, "Previous flight eligibility is restored safely");
            h.m_177412_();
        } finally {
            ArmorEscrowService.restore(p);
            p.m_150109_().m_6211_();
            b.adminRemove();
        }
    }

    /**
     * A player without the Infinity set, holding a Horizon arrow whose owner is set to that
     * player, hits a boss part for 75000. The test expects hurtPart to return false and limb 0's
     * health to stay the same.
     */
    @GameTest(m_177043_ = "realm_polish", m_177046_ = "empty", m_177042_ = 30)
    public static void non_infinity_loadout_cannot_damage_boss(GameTestHelper h) {
        var b = boss(h.m_177100_(), Vec3.m_82539_(h.m_177449_(new BlockPos(4, 4, 4))));
        ServerPlayer p = player(h.m_177100_(), "InfinityGateQA");
        p.m_146884_(b.m_20182_().m_82520_(8, 0, 0));
        p.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42481_));
        HorizonArrowEntity arrow = EntityRegistry.HORIZON_ARROW.get().m_20615_(h.m_177100_());
        arrow.m_5602_(p);
        try {
            // Limb 0's health is recorded before the hit so the test can confirm afterwards that
            // it did not change.
            double before = b.encounter().limbHealth(0);
            h.m_246336_(!b.hurtPart(Part.values()[1], h.m_177100_().m_269111_().m_269418_(arrow, p), 75000f)
                            && b.encounter().limbHealth(0) == before,
                    "A cap weapon cannot bypass the required Infinity set");
            h.m_177412_();
        } finally {
            p.m_150109_().m_6211_();
            b.adminRemove();
        }
    }

    /**
     * Grows the party to 3 and lands a 75000 hit. It then saves the boss and loads the save into
     * an unspawned replica. The expected values are 11,250,000 max health (3 × 3,750,000) and
     * 2,250,000 − 75,000 = 2,175,000 on the hit limb.
     */
    @GameTest(m_177043_ = "realm_polish", m_177046_ = "empty", m_177042_ = 30)
    public static void party_size_and_damage_survive_serialization(GameTestHelper h) {
        var b = boss(h.m_177100_(), Vec3.m_82539_(h.m_177449_(new BlockPos(4, 4, 4))));
        var replica = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        try {
            b.encounter().growParty(3);
            b.encounter().hit(Part.LEFT_LOWER, 75000.0, h.m_177100_().m_46467_());
            CompoundTag saved = new CompoundTag();
            // Writes the boss's save data into a tag and reads it into the replica, the same round
            // trip a chunk reload performs.
            b.m_7380_(saved);
            replica.m_7378_(saved);
            h.m_246336_(replica.encounter().partySize() == 3 && replica.encounter().maxHealth() == 11_250_000.0,
                    "Party size and scaled health persist");
            h.m_246336_(replica.encounter().limbHealth(Part.LEFT_LOWER.limbIndex) == 2_175_000.0,
                    "Dealt damage survives reload");
            // Growing the reloaded encounter to 4 must give 4 × 3,750,000 = 15,000,000. That shows
            // scaling starts from the per-member base and does not compound on the stored
            // 11,250,000 total.
            replica.encounter().growParty(4);
            h.m_246336_(replica.encounter().maxHealth() == 15_000_000.0,
                    "Reload does not multiply an already scaled base");
            h.m_177412_();
        } finally {
            b.adminRemove();
            replica.adminRemove();
        }
    }

    /**
     * Runs in the arena dimension rather than the test structure's level, so it forces and loads
     * the arena chunk itself and allows 240 ticks.
     */
    @GameTest(m_177043_ = "realm_soul_drops", m_177046_ = "empty", m_177042_ = 240)
    public static void soulbound_drop_rejects_retained_respawn_copy(GameTestHelper h) {
        ServerLevel level = h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        BlockPos at = new BlockPos(4, 177, 4);
        // Records whether chunk 0,0 was already forced, so cleanup only unforces a chunk this test
        // forced.
        boolean forced = level.m_8902_().contains(ChunkPos.m_45589_(0, 0));
        level.m_8602_(0, 0, true);
        level.m_46865_(at);
        // The sequence waits until the target block is in a ticking chunk, runs the body once,
        // then marks the test as passed if nothing threw.
        h.m_177425_().m_177552_(() -> h.m_246336_(level.m_143340_(at), "Arena chunk ticking"))
                .m_177562_(() -> {
                    ScorchedArchitectEntity b = boss(level, new Vec3(-4, 177, -4));
                    ServerPlayer p = player(level, "RealmSoulQA");
                    p.m_146884_(Vec3.m_82539_(at));
                    ItemStack soul = new ItemStack(Items.f_42388_);
                    // The per-player Soulbound value lets the item filter below match only this
                    // test's stacks.
                    soul.m_41784_().m_128359_("Soulbound",
                            "unique-realm-qa-" + p.m_20148_());
                    p.m_8061_(EquipmentSlot.MAINHAND, soul.m_41777_());
                    var accessories = curios(p);
                    if (!accessories.isEmpty()) accessories.get(0).set(soul.m_41777_());
                    AABB area = new AABB(at).m_82400_(3);
                    // Starts empty and collects every spawned drop, so the finally block can
                    // discard whatever was created, even after an early failure.
                    List<ItemEntity> made = List.of();
                    try {
                        h.m_246336_(ArenaItemGlow.encounterActive(level), "Boss is loaded in the same forced arena chunk");
                        // prepare followed by cancel stands for a death that was called off; the
                        // held soul item must still be in hand afterwards.
                        RealmSoulDrops.prepare(p);
                        RealmSoulDrops.cancel(p);
                        h.m_246336_(ItemStack.m_41728_(soul, p.m_21205_()), "Canceled death keeps soulbound inventory");
                        // The hand is emptied between prepare and commit, so any matching drops
                        // found afterwards come from what prepare captured.
                        RealmSoulDrops.prepare(p);
                        p.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
                        RealmSoulDrops.commit(p);
                        made = level.m_6443_(ItemEntity.class, area, e -> ItemStack.m_150942_(e.m_32055_(), soul));
                        // One drop is expected for the hand item, plus one when the ALWAYS_KEEP
                        // Curios slot exists, each with a count of 1.
                        h.m_246336_(made.size() == (accessories.isEmpty() ? 1 : 2) && made.get(0).m_32055_().m_41613_() == 1,
                                "Exactly one drop per ordinary/Curios item, even with ALWAYS_KEEP retention; actual=" + made.size());
                        // A copy is put back in hand to stand for a retained respawn copy; respawn
                        // must remove it, along with anything left in the accessory slots.
                        p.m_8061_(EquipmentSlot.MAINHAND, soul.m_41777_());
                        RealmSoulDrops.respawn(new PlayerEvent.PlayerRespawnEvent(p, false));
                        h.m_246336_(p.m_21205_().m_41619_(), "Restored soulbound copy cannot duplicate the real drop");
                        h.m_246336_(accessories.stream().allMatch(s -> s.get().m_41619_()), "Curios retained slots are empty after real drops");

                        // A real ServerPlayer, borrowing the fake player's connection, is used so
                        // the normal death and drop pipeline runs instead of the soul-drop calls
                        // being invoked directly.
                        ServerPlayer real = new ServerPlayer(level.m_7654_(), level, new GameProfile(UUID.randomUUID(), "RealRealmDeathQA"));
                        real.connection = p.connection;
                        real.m_143403_(GameType.SURVIVAL);
                        real.m_146884_(p.m_20182_());
                        Item gear = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse("draconicevolution:draconic_chestpiece"));
                        // Uses the module-host chestpiece when it is registered; otherwise a
                        // vanilla chestpiece takes its place.
                        ItemStack keepsake = new ItemStack(gear != null && gear != Items.f_41852_ ? gear : Items.f_42481_);
                        keepsake.m_41784_().m_128359_("Soulbound",
                                "death-pipeline-" + real.m_20148_());
                        real.m_8061_(EquipmentSlot.CHEST, keepsake.m_41777_());
                        ArmorEscrowService.suppressModules(b, real);
                        var realSlots = curios(real);
                        if (!realSlots.isEmpty()) realSlots.get(0).set(keepsake.m_41777_());
                        AccessoryEquipment.seal(real, b);
                        // The keepsake's full saved form is what the death drops are matched
                        // against, so a drop only counts if its data came back unchanged.
                        CompoundTag encoded = keepsake.m_41739_(new CompoundTag());
                        Object observer = new Object() {
                            @SubscribeEvent(priority = EventPriority.LOWEST)
                            public void death(LivingDeathEvent event) {
                                if (event.getEntity() == real) {
                                    h.m_246336_(real.m_6844_(EquipmentSlot.CHEST).m_41720_() instanceof FracturedArmorItem,
                                            "Undying modules stay sealed until death is accepted");
                                }
                            }
                        };
                        // The listener is registered only around the die call and removed in
                        // finally, so it cannot react to other entities' deaths later on.
                        MinecraftForge.EVENT_BUS.register(observer);
                        try {
                            real.m_21153_(0);
                            real.m_6667_(level.m_269111_().m_287172_());
                        } finally {
                            MinecraftForge.EVENT_BUS.unregister(observer);
                        }
                        // Collects the drops whose saved form equals the original keepsake,
                        // meaning the armor was restored before it dropped.
                        var deathDrops = level.m_6443_(ItemEntity.class, area,
                                e -> encoded.equals(e.m_32055_().m_41739_(new CompoundTag())));
                        // made is copied into an ArrayList so the death drops can be added to it
                        // for cleanup.
                        made = new ArrayList<>(made);
                        made.addAll(deathDrops);
                        h.m_246336_(deathDrops.size() == (realSlots.isEmpty() ? 1 : 2),
                                "Real death drops ordinary and ALWAYS_KEEP Curios items exactly once, preserving module capabilities");
                        h.m_246336_(real.m_150109_().m_7983_() && realSlots.stream().allMatch(s -> s.get().m_41619_()),
                                "Real death cannot retain dropped equipment");

                        // A fresh player holding a keepsake copy receives real Forge Clone and
                        // respawn events marked as a death. Afterwards its inventory must be
                        // empty.
                        ServerPlayer fresh = player(level, "RealRealmRespawnQA");
                        fresh.m_150109_().m_36054_(keepsake.m_41777_());
                        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, real, true));
                        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
                        h.m_246336_(fresh.m_150109_().m_7983_(), "Actual Forge clone and respawn events reject retained capability copies");
                    } finally {
                        // Discards every collected drop, clears the fake player's slots and
                        // inventory, removes the boss, and unforces the chunk only if this test
                        // forced it.
                        made.forEach(Entity::m_146870_);
                        accessories.forEach(s -> s.set(ItemStack.f_41583_));
                        p.m_150109_().m_6211_();
                        b.adminRemove();
                        if (!forced) level.m_8602_(0, 0, false);
                    }
                }).m_177543_();
    }
}
