/*
 * Checks the voyage journal and archive: one journal grant however it is requested, migration and
 * cancelling of saved repair jobs, stable chapter witnesses, one-time delivery of recovered pages,
 * the last star and its memorial manuscript, and star recovery from the atlas. Archive tests
 * simulate a restart by loading a VoyageArchive from a tag and writing it back into a fresh tag
 * with m_7176_, sometimes more than once. Player progress lives in the tag returned by
 * VoyageJournal.memory, with bit masks such as Found and Lore read back from it. Tests that use a
 * fake player clear its inventory at the start and again before passing, so items do not carry
 * between tests.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.world.ArenaAftermath;
import com.dorrolia.scorchedarchitect.world.VoyageArchive;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class JournalRevisionGameTests {
    @GameTest(m_177043_ = "journal_revision", m_177046_ = "empty", m_177042_ = 40)
    public static void postboss_journal_is_idempotent_with_written_data_and_offhand(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "OneJournal"));
        player.m_150109_().m_6211_();
        // The first journal is granted, given a Lore value of 127 and a custom name, copied into
        // the offhand, and its main slot emptied; later grants must still recognize that changed
        // offhand copy.
        VoyageJournal.ensureJournal(player);
        ItemStack stack = player.m_150109_().m_8020_(0);
        stack.m_41784_().m_128356_("Lore", 127L);
        stack.m_41714_(Component.m_237113_("My voyage"));
        player.m_21008_(InteractionHand.OFF_HAND, stack.m_41777_());
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);

        VoyageJournal.ensureJournal(player);
        VoyageJournal.ensureJournal(player);
        // The count includes the offhand copy, so a second atlas given by either repeated call
        // would push it to 2.
        helper.m_246336_(player.m_150109_().m_18947_(ItemRegistry.QUIET_STAR_ATLAS.get()) == 1,
                "Command and exploration share one NBT-insensitive grant");
        helper.m_246336_(VoyageJournal.memory(player).m_128471_("Atlas"),
                "Automatic grant flag is set by the command too");
        player.m_150109_().m_6211_();
        helper.m_177412_();
    }

    @GameTest(m_177043_ = "journal_revision", m_177046_ = "empty", m_177042_ = 40)
    public static void interrupted_repair_migrates_and_can_be_canceled(GameTestHelper helper) {
        // The saved job claims version 5 with an out-of-range cursor of 9,999,999, aimed at
        // chapter 3's ruin coordinates.
        CompoundTag saved = new CompoundTag();
        saved.m_128379_("Repairing", true);
        saved.m_128405_("RepairVersion", 5);
        saved.m_128405_("Cursor", 9_999_999);
        VoyageLayout.Ruin ruin = VoyageLayout.chapter(3);
        saved.m_128405_("RepairX", ruin.x());
        saved.m_128405_("RepairZ", ruin.z());
        VoyageArchive archive = VoyageArchive.load(saved);
        CompoundTag migrated = archive.m_7176_(new CompoundTag());
        // After the load and save, the job must still be active but restart from cursor 0, and it
        // must carry a RepairTarget flag.
        helper.m_246336_(migrated.m_128471_("Repairing") && migrated.m_128451_("Cursor") == 0,
                "New template resumes old job from a safe position");
        helper.m_246336_(migrated.m_128471_("RepairTarget"), "Legacy jobs retain restored target");
        // Cancelling only ends the job state; the check afterwards reads the repairing flag and
        // nothing else.
        archive.cancelRepair(helper.m_177100_());
        helper.m_246336_(!archive.repairing(), "Stale job can be explicitly cleared without removing blocks");
        helper.m_177412_();
    }

    @GameTest(m_177043_ = "journal_revision", m_177046_ = "empty", m_177042_ = 40)
    public static void four_witnesses_are_distinct_and_persist_on_revisit(GameTestHelper helper) {
        CompoundTag saved = new CompoundTag();
        ListTag visitors = new ListTag();
        // Only two visitors are saved, yet four chapters need distinct witnesses, so the archive
        // has to supply the other two names.
        for (String name : new String[]{"FirstExplorer", "SecondExplorer"}) {
            CompoundTag visitor = new CompoundTag();
            visitor.m_128362_("Id", UUID.randomUUID());
            visitor.m_128359_("Name", name);
            visitors.add(visitor);
        }
        saved.m_128365_("Visitors", visitors);
        VoyageArchive archive = VoyageArchive.load(saved);
        HashSet<String> names = new HashSet<>();
        for (int chapter = 0; chapter < 4; chapter++) {
            helper.m_246336_(names.add(archive.witness(chapter).m_128461_("Name")),
                    "Four chapter witnesses have unique identities");
        }

        // The reloaded archive must return the same witness tag for every chapter, not just the
        // same name.
        VoyageArchive revisit = VoyageArchive.load(archive.m_7176_(new CompoundTag()));
        for (int chapter = 0; chapter < 4; chapter++) {
            helper.m_246336_(revisit.witness(chapter).equals(archive.witness(chapter)),
                    "Revisiting and restarting preserve each identity");
        }

        // An archive with no visitors at all still has to give four different names.
        VoyageArchive fresh = new VoyageArchive();
        HashSet<String> freshNames = new HashSet<>();
        for (int chapter = 0; chapter < 4; chapter++) {
            helper.m_246336_(freshNames.add(fresh.witness(chapter).m_128461_("Name")),
                    "A solo voyage has four different public travelers");
        }
        helper.m_177412_();
    }

    @GameTest(m_177043_ = "journal_revision", m_177046_ = "empty", m_177042_ = 40)
    public static void pending_repair_books_survive_restart_and_deliver_once(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "RepairReader"));
        player.m_150109_().m_6211_();
        CompoundTag saved = new CompoundTag();
        ListTag pending = new ListTag();
        CompoundTag grant = new CompoundTag();
        grant.m_128362_("Id", player.m_20148_());
        // Mask 0b11000 sets bits 3 and 4, two pending pages for this player's UUID.
        grant.m_128405_("Mask", 0b11000);
        pending.add(grant);
        saved.m_128365_("RecoveredPages", pending);
        VoyageArchive archive = VoyageArchive.load(saved);
        // The pending list goes through one save and load before any delivery, so it has to
        // survive a restart.
        archive = VoyageArchive.load(archive.m_7176_(new CompoundTag()));

        archive.deliverRecoveredPages(player);
        // Lore mask 0x180000 covers bits 19 and 20, and both must be set after one delivery.
        helper.m_246336_((VoyageJournal.memory(player).m_128454_("Lore") & 0x180000L) == 0x180000L,
                "Both colossus and observatory records are recovered without visiting the heart");
        int delivered = player.m_150109_().m_18947_(Items.f_42615_);
        helper.m_246336_(delivered == 2, "Both physical repair books reach the player");
        // A second delivery and a delivery from a freshly reloaded archive must add nothing, so
        // the first delivery has to consume the pending entry before the archive is saved.
        archive.deliverRecoveredPages(player);
        VoyageArchive.load(archive.m_7176_(new CompoundTag())).deliverRecoveredPages(player);
        helper.m_246336_(player.m_150109_().m_18947_(Items.f_42615_) == delivered,
                "Repeated ticks and another restart do not duplicate books");
        player.m_150109_().m_6211_();
        helper.m_177412_();
    }

    @GameTest(m_177043_ = "journal_revision", m_177046_ = "empty", m_177042_ = 40)
    public static void fifth_star_does_not_duplicate_the_memorial_book(GameTestHelper helper) {
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "FinalStarReader"));
        player.m_150109_().m_6211_();
        // Found 15 marks stars 0 to 3, so discovering star 4 should make it 31 and add exactly one
        // star item of index 4.
        VoyageJournal.memory(player).m_128405_("Found", 15);
        VoyageJournal.discover(player, 4);
        helper.m_246336_(VoyageJournal.found(player) == 31 && player.m_150109_().m_18947_(ItemRegistry.dimmedStar(4)) == 1,
                "Last star is awarded normally");
        helper.m_246336_(player.m_150109_().m_18947_(Items.f_42615_) == 0
                        && (VoyageJournal.memory(player).m_128454_("Lore") & 0x10L) == 0L,
                "The final explanation is reserved for Emberline");

        ItemEntity memorial = VoyageJournal.dropMemorialManuscript(player);
        helper.m_246336_(memorial != null, "The memorial provides its one manuscript");
        // The dropped entity is discarded before the second call, so the null result cannot come
        // from the first item still lying in the world.
        memorial.m_146870_();
        helper.m_246336_(VoyageJournal.dropMemorialManuscript(player) == null,
                "The memorial cannot duplicate the manuscript");
        player.m_150109_().m_6211_();
        helper.m_177412_();
    }

    @GameTest(m_177043_ = "journal_revision", m_177046_ = "empty", m_177042_ = 40)
    public static void journal_recovery_handles_missing_named_and_combined_stars(GameTestHelper helper) {
        ServerLevel arena = helper.m_177100_().m_7654_().m_129880_(WorldContent.ARENA);
        // The player is created in the arena level after it is marked liberated, since the atlas
        // actions are run there.
        ArenaAftermath.markLiberated(arena);
        FakePlayer player = FakePlayerFactory.get(arena, new GameProfile(UUID.randomUUID(), "StarRecoveryQA"));
        player.m_21153_(20.0F);
        player.m_150109_().m_6211_();
        player.m_36356_(new ItemStack(ItemRegistry.QUIET_STAR_ATLAS.get()));
        // Found 1 records star 0 as discovered, but the inventory holds only the atlas, so the
        // star counts as missing.
        VoyageJournal.memory(player).m_128405_("Found", 1);
        VoyageJournal.action(player, 1, 0);
        helper.m_246336_(player.m_150109_().m_18947_(ItemRegistry.dimmedStar(0)) == 1,
                "Missing star is recovered");

        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ItemRegistry.dimmedStar(0))) {
                stack.m_41714_(Component.m_237113_("My remembered light"));
            }
        }
        // ActionAt is removed before each repeat so the value left by the previous action does not
        // affect the next call.
        VoyageJournal.memory(player).m_128473_("ActionAt");
        VoyageJournal.action(player, 1, 0);
        helper.m_246336_(player.m_150109_().m_18947_(ItemRegistry.dimmedStar(0)) == 1,
                "A renamed star is recognized, rather than duplicated");

        player.m_150109_().m_6211_();
        player.m_36356_(new ItemStack(ItemRegistry.QUIET_STAR_ATLAS.get()));
        // With the combined galaxy item held, star 0 must not be reissued, and ActionResult must
        // hold a non-empty reason.
        player.m_36356_(new ItemStack(ItemRegistry.FORGOTTEN_GALAXY.get()));
        VoyageJournal.memory(player).m_128473_("ActionAt");
        VoyageJournal.action(player, 1, 0);
        helper.m_246336_(player.m_150109_().m_18947_(ItemRegistry.dimmedStar(0)) == 0,
                "A combined Galaxy prevents replacement copies");
        helper.m_246336_(!VoyageJournal.memory(player).m_128461_("ActionResult").isEmpty(),
                "The player sees why recovery did not give another star");
        player.m_150109_().m_6211_();
        helper.m_177412_();
    }
}
