/*
 * Runs in-world game tests that check the boss encounter against other mods' items, cinematic
 * flight handling, memorial archives across save and load, book limits, and the field's timing.
 * Each test builds its own boss, field, fake player or archive inside the test world, checks
 * conditions through the helper, and marks success at the end. The three tests that create a boss
 * wrap their checks in try/finally, so modifiers, inventory and entities are cleaned up even when
 * a check throws. The damage test reuses the armour-equipping helper from another test class.
 * Every fake player gets a fresh random profile, so runs don't share one.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.EncounterPresentation;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.VoyageLore;
import com.dorrolia.scorchedarchitect.entity.EncounterFieldEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.world.VoyageArchive;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class ModpackCompatibilityGameTests {

    /**
     * With Avaritia's sword present, an infinite attack bonus combined with a
     * neutral combo multiplier is sanitized to zero by vanilla; a real
     * Player.attack on the hand must still deal damage within the cap.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void infinity_sword_combo_nan_still_reaches_encounter_damage(GameTestHelper h) {
        Item sword = ForgeRegistries.ITEMS.getValue(
                ResourceLocation.parse("avaritia:swordofthe_cosmos"));
        // When the sword id isn't registered, the lookup can give null or the registry's default
        // item. Either way the test passes at once, so a pack without that mod doesn't fail.
        if (sword == null || sword == Items.f_41852_) {
            h.m_177412_();
            return;
        }
        ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        // Centres the boss on relative block (3,2,3) in the test structure.
        boss.m_20219_(Vec3.m_82539_(h.m_177449_(new BlockPos(3, 2, 3))));
        boss.resetForEndgame();
        h.m_177100_().m_7967_(boss);
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "InfinityCombo"));
        // Putting the player exactly on the boss keeps the hand part within attack reach.
        p.m_146884_(boss.m_20182_());
        p.m_143403_(GameType.SURVIVAL);
        AttributeInstance attack = p.m_21051_(Attributes.f_22281_);
        // Both modifiers sit on this player's own attack attribute instance and are removed in the
        // finally block, so nothing outlives the test.
        var item = new AttributeModifier(UUID.randomUUID(), "Infinity item",
                Double.POSITIVE_INFINITY, AttributeModifier.Operation.ADDITION);
        var combo = new AttributeModifier(UUID.randomUUID(), "Neutral combo", 0.0,
                AttributeModifier.Operation.MULTIPLY_BASE);
        try {
            // The equipping helper returns whether the full set could be put on, and that result
            // is checked here.
            h.m_246336_(RealmPolishGameTests.equipInfinity(p), "Real Infinity set available");
            p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(sword));
            attack.m_22118_(item);
            attack.m_22118_(combo);
            h.m_246336_(attack.m_22135_() == 0.0D,
                    "Vanilla sanitizes Infinity times zero to zero damage before the attack");
            // Damage is measured as the drop in limb 0's health across one attack on part index 1,
            // which the test expects to feed that limb.
            double before = boss.encounter().limbHealth(0);
            p.m_5706_(boss.getParts()[1]);
            double dealt = before - boss.encounter().limbHealth(0);
            // The 75,000 upper bound is the cap the attack must stay under.
            h.m_246336_(dealt > 0.0D && dealt <= 75_000.0D,
                    "Actual Player.attack reaches the hand and respects the cap");
            // Checking again after the attack shows that whatever adjusted the damage left the
            // player's attribute value unchanged.
            h.m_246336_(attack.m_22135_() == 0.0D, "The compatibility fix never mutates global attributes");
        } finally {
            attack.m_22130_(item);
            attack.m_22130_(combo);
            // Clears the equipped set and sword so they don't stay on the fake player.
            p.m_150109_().m_6211_();
            boss.adminRemove();
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void first_presenter_tick_keeps_arrival_and_flight(GameTestHelper h) {
        ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        boss.prepareDormant();
        FakePlayer p = FakePlayerFactory.get(h.m_177100_(),
                new GameProfile(UUID.randomUUID(), "ArrivalReader"));
        p.m_143403_(GameType.SURVIVAL);
        // Flight is switched on before the arrival so the last check can tell whether the tableau
        // restored it.
        p.m_150110_().mayfly = true;
        p.m_150110_().flying = true;
        try {
            CinematicService.arriveArena(boss, p);
            h.m_246336_(CinematicService.tableauHeld(p), "Arrival is attached");
            var presenter = new EncounterPresentation(boss);
            // Runs exactly one tick of a newly built presenter, which must not drop the hold the
            // arrival created.
            presenter.tick();
            h.m_246336_(CinematicService.tableauHeld(p),
                    "A fresh presenter does not release its arrival");
            // Releasing inside the try lets the flight check see the state after release. The
            // finally block releases again in case an earlier check threw, so a second release
            // must do no harm.
            CinematicService.releaseTableaus(boss);
            h.m_246336_(p.m_150110_().mayfly && p.m_150110_().flying,
                    "Starting and ending a tableau preserves flight");
        } finally {
            CinematicService.releaseTableaus(boss);
            boss.m_146870_();
        }
        h.m_177412_();
    }

    /**
     * Every visitor, from a solo player to a large party, keeps a distinct
     * memorial, and the archive survives being saved and loaded again.
     */
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void solo_and_large_party_memorials_survive_reload(GameTestHelper h) {
        var archive = new VoyageArchive();
        // Seeds the four sites' principal witnesses before any visitor arrives. The returned tags
        // are not used here.
        for (int i = 0; i < 4; i++) archive.witness(i);
        // The party grows from one to nine visitors. Each pass adds one visitor, then checks every
        // visitor added so far.
        for (int i = 0; i < 9; i++) {
            var profile = new GameProfile(UUID.randomUUID(), "ReturningSoul" + i);
            var p = FakePlayerFactory.get(h.m_177100_(), profile);
            archive.visit(p);
            // Collects names across all four sites. A false return from add marks a name repeated
            // between or within sites.
            HashSet<String> represented = new HashSet<>();
            for (int site = 0; site < 4; site++) {
                h.m_246336_(represented.add(archive.witness(site).m_128461_("Name")),
                        "Principal witnesses are distinct");
                for (var extra : archive.companions(site)) {
                    h.m_246336_(represented.add(extra.m_128461_("Name")), "No repeated extra survivor");
                }
            }
            // On the first pass only ReturningSoul0 is checked (the solo case); on the ninth pass
            // all nine are.
            for (int player = 0; player <= i; player++) {
                h.m_246336_(represented.contains("ReturningSoul" + player),
                        "Every visitor, including a solo player, has a memorial");
            }
            // Saves into a fresh tag and loads a new archive, so the next pass adds its visitor
            // to, and checks, state that survived a reload.
            archive = VoyageArchive
                    .load(archive.m_7176_(new CompoundTag()));
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void crossing_manuscript_is_personal_and_complete(GameTestHelper h) {
        for (String name : List.of("Mara", "Quillwright", "ReturningSoul")) {
            var page = VoyageLore.forReader(20, name);
            var book = VoyageJournal.book(page.title(), page.author(), page.text());
            var n = book.m_41783_();
            // Reads the author straight from the book item's tag, not from the lore page.
            h.m_246336_(n.m_128461_("author").equals(name),
                    "The receiving player's name signs their own account");
            h.m_246336_(page.text().endsWith(name) && !page.text().contains("[player]"),
                    "The written signature matches the author");
            StringBuilder reconstructed = new StringBuilder();
            // 8 is the string tag type
            for (Tag raw : n.m_128437_("pages", 8)) {
                MutableComponent component = Component.Serializer.m_130701_(raw.m_7916_());
                // A component that fails to parse fails this check before its text is appended.
                h.m_246336_(component != null && component.getString().length() <= 210,
                        "Every manuscript page fits the vanilla book");
                reconstructed.append(component.getString()).append(' ');
            }
            // Whitespace is collapsed on both sides because page breaks and the appended spaces
            // change spacing. Equality then means no words were lost or duplicated across pages.
            h.m_246336_(reconstructed.toString().replaceAll("\\s+", " ").trim()
                            .equals(page.text().replaceAll("\\s+", " ").trim()),
                    "No part of the first-person account is lost");
            h.m_246336_(n.m_128437_("pages", 8).size() < 100,
                    "The signed book stays within vanilla limits");
        }
        h.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void field_snapshot_uses_encounter_age_after_cinematic_hold(GameTestHelper h) {
        ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(h.m_177100_());
        EncounterFieldEntity field = EntityRegistry.ENCOUNTER_FIELD.get().m_20615_(h.m_177100_());
        try {
            // The encounter is ticked directly, not through the world, so its phase ticks advance
            // while the world clock stays put.
            boss.adminPhase(Phase.CORE_EXPOSED);
            // The loop stops at the first count of 1,000 or more. The exact check that follows
            // therefore assumes each tick adds one.
            while (boss.encounter().phaseTicks() < 1_000) {
                boss.encounter().tick();
            }
            field.sync(boss);
            // With partial tick 0, the field's phase age must equal the synced 1,000 ticks, not
            // anything taken from world time.
            h.m_246336_(field.phaseAge(0.0F) == 1_000.0,
                    "Visual rings inherit logical encounter age even when world time disagrees");
            h.m_246336_(field.serverTime(0.0F) == h.m_177100_().m_46467_(),
                    "Attack timestamps retain the server world clock");
            // Requires culling to be off on both entities and the boss to accept a distance value
            // of 40,000.
            h.m_246336_(boss.noCulling && field.noCulling && boss.m_6783_(40_000.0),
                    "The complete rig and field remain visible across the cinematic arena");
        } finally {
            boss.m_146870_();
            field.m_146870_();
        }
        h.m_177412_();
    }
}
