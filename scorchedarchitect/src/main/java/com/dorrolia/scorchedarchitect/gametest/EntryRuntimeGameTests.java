/*
 * Game tests for the entry flow. They cover five areas: rejecting gate and seal use in the wrong
 * state, granting the starter kit once per player, not duplicating equipment a player already
 * holds, the token handshake that turns a pending arrival into an emergence scene, and loading and
 * crafting the dimension-material recipes. Most tests build their own fake players through the
 * player helper and undo their own state in finally blocks. The arrival test reads the private
 * static ARRIVALS map of ItemRitualService by reflection, so it depends on that field's name and
 * on its entries exposing a request accessor.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.ModContent;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.item.SolarSystemItem;
import com.dorrolia.scorchedarchitect.item.Summoning;
import com.dorrolia.scorchedarchitect.network.ArrivalReadyPacket;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("scorchedarchitect_entry")
@PrefixGameTestTemplate(false)
public final class EntryRuntimeGameTests {
    /**
     * Each call makes a distinct fake player from a random UUID, so its persistent data starts
     * separate from the others. The inventory is cleared and the mode set to survival so the kit
     * logic starts from an empty survival player.
     */
    private static FakePlayer player(GameTestHelper h) {
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(), new GameProfile(UUID.randomUUID(), "EntryQA"));
        p.m_150109_().m_6211_();
        p.m_143403_(GameType.SURVIVAL);
        return p;
    }

    /**
     * Only sums stacks in the main inventory list, not the offhand. That is why the equipment test
     * expects a seal count of 0 even though a seal sits in the offhand.
     */
    private static int count(Player p, Item item) {
        return p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(item)).mapToInt(ItemStack::m_41613_).sum();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void arena_items_reject_duplicate_invocations(GameTestHelper h) {
        // The items are used inside the arena dimension, which is the one the gate leads to, so
        // both uses must be refused there.
        ServerLevel level = h.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        FakePlayer p = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "UseGuardQA"));
        ItemStack solar = new ItemStack(ModContent.SCORCHED_SOLAR_SYSTEM.get());
        p.m_21008_(InteractionHand.MAIN_HAND, solar);
        h.m_246336_(solar.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND).m_19089_()
                == InteractionResult.FAIL, "Gate cannot start from inside its own dimension");
        h.m_246336_(!p.m_6117_() && !ItemRitualService.active(p), "No camera or pose starts for a rejected gate");
        h.m_246336_(!Summoning.fromSolarSystem(p), "Completion/direct entry path also rejects reentry");

        // The architect is spawned and made dormant before the first seal use, so that use reaches
        // a dormant throne and may return CONSUME.
        ScorchedArchitectEntity b = ModContent.ARCHITECT.get().m_20615_(level);
        b.m_6027_(0.0, 177.0, 0.0);
        b.prepareDormant();
        level.m_7967_(b);
        ItemStack seal = new ItemStack(ItemRegistry.SOVEREIGN_SEAL.get());
        p.m_21008_(InteractionHand.MAIN_HAND, seal);
        try {
            h.m_246336_(seal.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND).m_19089_()
                    == InteractionResult.CONSUME, "Dormant throne still accepts the seal");
            // Between the two seal uses, the item use and the ritual are both ended. The boss is
            // then moved through INTRO to CONSTRUCTION, so the second attempt meets an awake
            // Architect.
            p.m_21253_();
            ItemRitualService.stop(p);
            b.adminPhase(Phase.INTRO);
            b.adminPhase(Phase.CONSTRUCTION);
            h.m_246336_(seal.m_41720_().m_7203_(level, p, InteractionHand.MAIN_HAND).m_19089_()
                    == InteractionResult.FAIL, "Awake Architect rejects a second ritual");
            // A count of 1 on each stack shows that neither the accepted use nor the refused uses
            // used up the reusable items.
            h.m_246336_(!ItemRitualService.active(p) && seal.m_41613_() == 1 && solar.m_41613_() == 1,
                    "Both reusable items stay intact without another camera");
        } finally {
            ItemRitualService.stop(p);
            b.adminRemove();
            p.m_150109_().m_6211_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void starter_kit_survives_loss_respawn_and_legacy_upgrade(GameTestHelper h) {
        FakePlayer p = player(h);
        FakePlayer respawn = player(h);
        FakePlayer legacy = player(h);
        try {
            h.m_246336_(SolarSystemItem.grantEntryKit(p), "New player receives starter kit");
            h.m_246336_(count(p, ItemRegistry.HORIZON_PIERCER.get()) == 1
                    && count(p, ItemRegistry.SOVEREIGN_SEAL.get()) == 1, "Exactly one bow and seal");
            // Clearing the inventory stands in for losing the items. The second grant must still
            // refuse, so the decision has to come from a stored record and not from what the
            // player holds.
            p.m_150109_().m_6211_();
            h.m_246336_(!SolarSystemItem.grantEntryKit(p) && p.m_150109_().m_7983_(),
                    "Lost equipment does not get reissued");
            // Only the "PlayerPersisted" compound is copied to the second player. The check passes
            // only if grantEntryKit keeps its first-use record inside that compound.
            respawn.getPersistentData().m_128365_("PlayerPersisted",
                    p.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
            h.m_246336_(!SolarSystemItem.grantEntryKit(respawn) && respawn.m_150109_().m_7983_(),
                    "Forge's persisted respawn copy retains first-use record");
            // A save that carries only the ArchitectGraveArrivalSeen flag must count as already
            // having had the kit.
            CompoundTag n = new CompoundTag();
            n.m_128379_("ArchitectGraveArrivalSeen", true);
            legacy.getPersistentData().m_128365_("PlayerPersisted", n);
            h.m_246336_(!SolarSystemItem.grantEntryKit(legacy),
                    "Existing-world entry flag migrates without a duplicate kit");
        } finally {
            p.m_150109_().m_6211_();
            respawn.m_150109_().m_6211_();
            legacy.m_150109_().m_6211_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void existing_custom_equipment_is_not_duplicated(GameTestHelper h) {
        FakePlayer p = player(h);
        // The bow carries a custom tag so it differs from a fresh stack. It goes in the main
        // inventory while the seal goes in the offhand, testing both places.
        ItemStack bow = new ItemStack(ItemRegistry.HORIZON_PIERCER.get());
        bow.m_41784_().m_128359_("CustomQA", "kept");
        p.m_150109_().m_36054_(bow);
        p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(ItemRegistry.SOVEREIGN_SEAL.get()));
        try {
            // The return value is ignored; the result is judged only by the item counts
            // afterwards.
            SolarSystemItem.grantEntryKit(p);
            h.m_246336_(count(p, ItemRegistry.HORIZON_PIERCER.get()) == 1
                    && count(p, ItemRegistry.SOVEREIGN_SEAL.get()) == 0,
                    "Inventory and offhand equipment are retained without extras");
        } finally {
            p.m_150109_().m_6211_();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void release_still_cancels_incomplete_item_rituals(GameTestHelper h) {
        RitualGameTests.releasing_ritual_preserves_items_and_abilities(h);
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void arrival_repeats_after_release_and_does_not_trust_unsolicited_ready(GameTestHelper h)
            throws Exception {
        FakePlayer p = player(h);
        // Flight is switched on before any scene. The check after the loop confirms the arrival
        // scenes left both flags as they were.
        p.m_150110_().mayfly = true;
        p.m_150110_().flying = true;
        try {
            // A ready packet arrives before any arrive call. With no pending arrival to match it,
            // nothing may start.
            ItemRitualService.ready(p, new ArrivalReadyPacket(UUID.randomUUID(),
                    h.m_177100_().m_46472_().m_135782_()));
            h.m_246336_(!ItemRitualService.active(p), "Unsolicited client cannot start a scene");
            Field field = ItemRitualService.class.getDeclaredField("ARRIVALS");
            field.setAccessible(true);
            UUID previous = null;
            // Two rounds show that a new arrival works after a release and that it gets a fresh
            // token. previous starts as null, so the first round's token comparison always passes.
            for (int i = 0; i < 2; i++) {
                ItemRitualService.arrive(p);
                // The pending entry is keyed by the player's UUID. Its token and dimension come
                // from the private request accessor.
                Object pending = ((Map<?, ?>) field.get(null)).get(p.m_20148_());
                Method accessor = pending.getClass().getDeclaredMethod("request");
                accessor.setAccessible(true);
                ArrivalReadyPacket request = (ArrivalReadyPacket) accessor.invoke(pending);
                h.m_246336_(!request.token().equals(previous), "Each entry gets a new token");
                previous = request.token();
                // The check after the wrong-token ready also shows that releasing the item before
                // ready did not drop the pending arrival.
                ItemRitualService.stopUsingRitual(p);
                // A mismatched token must leave the pending arrival in place.
                ItemRitualService.ready(p, new ArrivalReadyPacket(UUID.randomUUID(), request.dimension()));
                h.m_246336_(((Map<?, ?>) field.get(null)).containsKey(p.m_20148_()),
                        "Wrong token cannot acknowledge arrival");
                // The matching request starts the scene and removes the pending entry. This is why
                // a later replay of the same request finds nothing to acknowledge.
                ItemRitualService.ready(p, request);
                h.m_246336_(ItemRitualService.arriving(p)
                        && !((Map<?, ?>) field.get(null)).containsKey(p.m_20148_()),
                        "Ready starts an independent emergence scene");
                ItemRitualService.stopUsingRitual(p);
                h.m_246336_(ItemRitualService.arriving(p), "Releasing completed gate never cancels emergence");
                ItemRitualService.stop(p);
                ItemRitualService.ready(p, request);
                h.m_246336_(!ItemRitualService.active(p), "Old ready cannot replay a completed scene");
            }
            h.m_246336_(p.m_150110_().mayfly && p.m_150110_().flying,
                    "Travel scene does not take ownership of flight abilities");
        } finally {
            ItemRitualService.stop(p);
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void dimension_material_recipes_are_loaded_and_craftable(GameTestHelper h) {
        // The same load, craft and ingredient checks run for both recipe ids.
        for (String name : new String[]{"horizon_piercer", "sovereign_seal"}) {
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath("scorchedarchitect", name);
            Recipe<?> recipe = h.m_177100_().m_7465_().m_44043_(id).orElseThrow();
            h.m_246336_(recipe instanceof ShapedRecipe,
                    "Loaded shaped recipe " + name);
            ShapedRecipe shaped = (ShapedRecipe) recipe;
            // The crafting container needs a menu, so a minimal stub is used with its two abstract
            // methods filled in.
            AbstractContainerMenu menu = new AbstractContainerMenu(null, -1) {
                @Override public ItemStack m_7648_(Player p, int i) { return ItemStack.f_41583_; }
                @Override public boolean m_6875_(Player p) { return true; }
            };
            TransientCraftingContainer grid =
                    new TransientCraftingContainer(menu, 3, 3);
            // Slot i of the 3x3 grid gets a copy of the first stack that ingredient i accepts.
            // Empty ingredients leave their slot empty, and copying leaves the ingredient's own
            // stacks untouched.
            for (int i = 0; i < shaped.m_7527_().size(); i++) {
                ItemStack[] options = shaped.m_7527_().get(i).m_43908_();
                if (options.length > 0) grid.m_6836_(i, options[0].m_41777_());
            }
            h.m_246336_(shaped.m_5818_(grid, h.m_177100_()), "Dimension materials craft " + name);
            h.m_246336_(shaped.m_5874_(grid, h.m_177100_().m_9598_()).m_41613_() == 1,
                    "Recipe produces exactly one item");
            // This is a separate check that some ingredient accepts abyssal cobblestone and some
            // ingredient accepts black sandstone.
            boolean cobble = shaped.m_7527_().stream().anyMatch(ingredient ->
                    ingredient.test(new ItemStack(WorldContent.ABYSSAL_COBBLESTONE.get())));
            boolean sand = shaped.m_7527_().stream().anyMatch(ingredient ->
                    ingredient.test(new ItemStack(WorldContent.BLACK_SANDSTONE.get())));
            h.m_246336_(cobble && sand, "Both native dune materials are required");
        }
        h.m_177412_();
    }
}
