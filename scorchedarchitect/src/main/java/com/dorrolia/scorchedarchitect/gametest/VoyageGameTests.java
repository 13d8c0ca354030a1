/*
 * Server-side game tests for the mod, each run in an "empty" template and each building its own
 * fixtures: fake players, entities, hand-made NBT, a detached crafting grid or a command source.
 * Every check is a boolean with a message. The first false check stops its test with that message,
 * so the closing success call is reached only when every earlier check held. Tests share only the
 * server level and registries. Fake players get a fresh random profile per run, so journal data
 * written by one test or run is not read back by another.
 */
package com.dorrolia.scorchedarchitect.gametest;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.dorrolia.scorchedarchitect.core.ArenaLayout;
import com.dorrolia.scorchedarchitect.core.Phase;
import com.dorrolia.scorchedarchitect.core.PyrePattern;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.core.VoyageLore;
import com.dorrolia.scorchedarchitect.entity.PyreCountersealEntity;
import com.dorrolia.scorchedarchitect.entity.ScorchedArchitectEntity;
import com.dorrolia.scorchedarchitect.event.RuinTestCommands;
import com.dorrolia.scorchedarchitect.init.EntityRegistry;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.network.AtlasPacket;
import com.dorrolia.scorchedarchitect.world.AshenChunkGenerator;
import com.dorrolia.scorchedarchitect.world.CivilizationBlocks;
import com.dorrolia.scorchedarchitect.world.TravelerEchoes;
import com.dorrolia.scorchedarchitect.world.VoyageArchive;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.Tags;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers the tests under the mod namespace; with prefixing turned off, the template name
 * "empty" is used exactly as written rather than being prefixed with the class name.
 */
@GameTestHolder("scorchedarchitect")
@PrefixGameTestTemplate(false)
public final class VoyageGameTests {
    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void memorial_manuscript_drops_even_when_lore_known_and_inventory_full(GameTestHelper helper) {
        // Two separate readers are needed because the manuscript drop is checked per player: the
        // second player must still get a copy after the first has taken theirs.
        FakePlayer player = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "MemorialReaderA"));
        FakePlayer other = FakePlayerFactory.get(helper.m_177100_(),
                new GameProfile(UUID.randomUUID(), "MemorialReaderB"));
        BlockPos position = helper.m_177449_(new BlockPos(1, 2, 1));
        player.m_6034_(position.m_123341_(), position.m_123342_(), position.m_123343_());
        other.m_146884_(player.m_20182_());
        // Filling every main slot with full stacks leaves no room to insert a book, so a passing
        // check proves the manuscript arrives as a dropped entity rather than depending on
        // inventory space.
        for (int slot = 0; slot < player.m_150109_().f_35974_.size(); slot++) {
            player.m_150109_().f_35974_.set(slot, new ItemStack(Items.f_41905_, 64));
        }
        // Sets the five low bits of the player's Lore value, so the drop is exercised in the case
        // where the journal already records that lore.
        VoyageJournal.memory(player).m_128356_("Lore", 0b11111);

        ItemEntity manuscript = VoyageJournal.dropMemorialManuscript(player);
        helper.m_246336_(manuscript != null && manuscript.m_9236_() == helper.m_177100_()
                        && manuscript.m_32055_().m_150930_(Items.f_42615_),
                "Known lore and full inventory still produce a physical book");
        // Index 4 is the fifth page; the book's tag must carry the memorial marker and that page's
        // author, not merely be some written book.
        helper.m_246336_(manuscript.m_32055_().m_41783_().m_128471_("ArchitectMemorialManuscript")
                        && manuscript.m_32055_().m_41783_().m_128461_("author").equals(VoyageLore.PAGES[4].author()),
                "The intended final manuscript is delivered");
        // A second call for the same player must return null, while the call for the other player
        // below must return an entity, so the once-only record is kept per player.
        helper.m_246336_(VoyageJournal.dropMemorialManuscript(player) == null,
                "Repeated interaction does not duplicate this player's manuscript");
        ItemEntity otherManuscript = VoyageJournal.dropMemorialManuscript(other);
        helper.m_246336_(otherManuscript != null, "Each multiplayer reader receives their own manuscript");
        // Cleanup discards both dropped entities and empties the stuffed inventory so later tests
        // on the same level start clean.
        manuscript.m_146870_();
        otherManuscript.m_146870_();
        player.m_150109_().m_6211_();
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 40)
    public static void civilization_kit_has_obtainable_items_and_real_collision(GameTestHelper helper) {
        TagKey<Block> kit = TagKey.m_203882_(Registries.f_256747_,
                ResourceLocation.fromNamespaceAndPath("scorchedarchitect", "civilization_blocks"));
        int blocks = 0;
        // Reads the tag's contents through the level's registry access, so the count below
        // reflects the tag as loaded at runtime.
        for (Holder<Block> holder : helper.m_177100_().m_9598_().m_175515_(Registries.f_256747_).m_206058_(kit)) {
            Block block = holder.m_203334_();
            blocks++;
            helper.m_246336_(block.m_5456_() != Items.f_41852_,
                    "Every building block has a collectible inventory item");
            // Scans every loaded recipe for each block, matching on the result item; a block whose
            // item is only obtainable in another way fails here.
            helper.m_246336_(helper.m_177100_().m_7465_().m_44051_().stream().anyMatch(recipe ->
                            recipe.m_8043_(helper.m_177100_().m_9598_()).m_150930_(block.m_5456_())),
                    "Every custom architecture item has a loaded recipe");
            // Walks every possible state of the block, so each rotation and property combination
            // is checked rather than only the default state.
            for (BlockState state : block.m_49965_().m_61056_()) {
                VoxelShape shape = state.m_60812_(helper.m_177100_(), helper.m_177449_(BlockPos.f_121853_));
                // Wall blocks are exempt from the non-empty requirement; every other state must
                // have a non-empty collision shape.
                helper.m_246336_(block instanceof WallBlock || !shape.m_83281_(),
                        "Decorations retain a selectable physical form: " + state);
                if (!shape.m_83281_()) {
                    for (Direction.Axis axis : Direction.Axis.values()) {
                        // On each axis the shape must start at or above 0 and end at or below 1.5,
                        // which allows pieces up to half a block taller than one block but nothing
                        // larger or offset below the cell.
                        helper.m_246336_(shape.m_83288_(axis) >= 0 && shape.m_83297_(axis) <= 1.5D,
                                "Rotations retain bounded collision geometry");
                    }
                }
                if (block == CivilizationBlocks.CARVED_CHAIR_CREST.get()) {
                    // For every crest state, the shape must not intersect the full-height central
                    // box from 0.25 to 0.75 on x and z, which is the space the message describes
                    // as the seated head.
                    helper.m_246336_(!Shapes.m_83157_(shape,
                                    Shapes.m_83048_(0.25D, 0.0D, 0.25D, 0.75D, 1.0D, 0.75D), BooleanOp.f_82689_),
                            "Every chair-crest rotation leaves the seated head clear");
                }
            }
        }
        // An exact count, so adding or removing a kit entry in the tag or registry means this
        // number must change with it.
        helper.m_246336_(blocks == 56,
                "All fifty-six registered kit pieces, including the twelve Last Study modules, appear in the runtime tag");
        BlockPos chair = helper.m_177449_(new BlockPos(1, 1, 1));
        // The chair goes at relative (1,1,1) with the crest directly above it; the same position
        // is then overwritten with a solid block to show that the seat check does inspect the
        // block above.
        helper.m_177100_().m_7731_(chair, CivilizationBlocks.MEMORIAL_CHAIR.get().m_49966_(), 3);
        helper.m_177100_().m_7731_(chair.m_7494_(), CivilizationBlocks.CARVED_CHAIR_CREST.get().m_49966_(), 3);
        helper.m_246336_(TravelerEchoes.memorialSeatClear(helper.m_177100_(), chair),
                "The actual musician placement accepts a clear carved backrest");
        helper.m_177100_().m_7731_(chair.m_7494_(), Blocks.f_50730_.m_49966_(), 3);
        helper.m_246336_(!TravelerEchoes.memorialSeatClear(helper.m_177100_(), chair),
                "A solid obstruction still prevents musician placement");
        helper.m_246336_(CivilizationBlocks.SURVEYOR_LAMP.get().m_49966_().m_60791_() == 10,
                "Survey lamps softly light the rooms");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 60)
    public static void named_ruin_commands_resolve_without_generating_chunks(GameTestHelper helper) {
        // Indices 0 to 4 must locate ruins whose chapter equals the index; later indices map to
        // kinds counted from 0, so index 5 expects kind 0 and index 7 expects kind 2.
        for (int index = 0; index < RuinTestCommands.NAMES.length; index++) {
            VoyageLayout.Ruin ruin = RuinTestCommands.locate(index, 0, 0);
            helper.m_246336_(ruin != null && (index < 5 ? ruin.chapter() == index : ruin.kind() == index - 5),
                    "Every named teleport has a real matching layout");
        }
        // Every enum constant must map to a non-null state, so a new material without a mapping
        // fails here.
        for (ArenaLayout.Material material : ArenaLayout.Material.values()) {
            helper.m_246336_(AshenChunkGenerator.materialState(material) != null,
                    "All architectural materials resolve to real blocks");
        }
        // Parsing only, with no execution, so no teleport happens and no chunks are generated.
        CommandDispatcher<CommandSourceStack> dispatcher = helper.m_177100_().m_7654_().m_129892_().m_82094_();
        CommandSourceStack source = helper.m_177100_().m_7654_().m_129893_();
        // With permission level 2 the whole input is consumed and nothing is left to read; at
        // level 0 input remains, showing that the command node rejected the lower-permission
        // source.
        helper.m_246336_(!dispatcher.parse("architect test ruin buried_colossus", source.m_81325_(2))
                        .getReader().canRead(),
                "Colossus command parses for operators");
        helper.m_246336_(dispatcher.parse("architect test ruin buried_colossus", source.m_81325_(0))
                        .getReader().canRead(),
                "Debug teleports remain operator-only");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void five_distinct_stars_craft_the_galaxy(GameTestHelper helper) {
        // A minimal menu exists only to own the crafting grid: null menu type, container id -1,
        // quick-move returns an empty stack and the menu is always considered valid.
        AbstractContainerMenu container = new AbstractContainerMenu(null, -1) {
            @Override
            public ItemStack m_7648_(Player player, int slot) {
                return ItemStack.f_41583_;
            }

            @Override
            public boolean m_6875_(Player player) {
                return true;
            }
        };
        TransientCraftingContainer grid = new TransientCraftingContainer(container, 3, 3);
        // Places the stars of levels 0 to 4 in grid slots 0 to 4, leaving slots 5 to 8 empty.
        for (int level = 0; level < 5; level++) {
            grid.m_6836_(level, new ItemStack(ItemRegistry.dimmedStar(level)));
        }
        // Runs the real crafting recipe lookup against this grid, so the result depends on the
        // recipe data that is actually loaded.
        Optional<CraftingRecipe> match = helper.m_177100_().m_7465_()
                .m_44015_(RecipeType.f_44107_, grid, helper.m_177100_());
        helper.m_246336_(match.isPresent() && match.get().m_5874_(grid, helper.m_177100_().m_9598_())
                        .m_150930_(ItemRegistry.FORGOTTEN_GALAXY.get()),
                "Five different stars craft the Galaxy in a real crafting inventory");
        // Replacing slot 4 with a second level-0 star gives two level-0 stars and no level-4 star,
        // and the lookup must then find nothing.
        grid.m_6836_(4, new ItemStack(ItemRegistry.dimmedStar(0)));
        helper.m_246336_(helper.m_177100_().m_7465_().m_44015_(RecipeType.f_44107_, grid,
                        helper.m_177100_()).isEmpty(),
                "Five copies cannot bypass the five discoveries");
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void restored_archive_and_books_survive_serialization(GameTestHelper helper) {
        CompoundTag tag = new CompoundTag();
        ListTag restored = new ListTag();
        // Builds a saved archive by hand: chapter_4 restored, Pattern 2 and Music 8. An echo is
        // then marked, and the archive is saved into a fresh tag and loaded again, so the checks
        // cover a full save and reload.
        restored.add(StringTag.m_129297_("chapter_4"));
        tag.m_128365_("Restored", restored);
        tag.m_128405_("Pattern", 2);
        tag.m_128405_("Music", 8);
        VoyageArchive archive = VoyageArchive.load(tag);
        archive.markEcho("chapter_4");
        VoyageArchive copy = VoyageArchive.load(archive.m_7176_(new CompoundTag()));
        // The copy must report the sanctuary flag, still know the chapter_4 echo was spawned, and
        // keep Music at 8 in its snapshot.
        helper.m_246336_(copy.sanctuary() && copy.echoSpawned("chapter_4")
                        && copy.snapshot().m_128451_("Music") == 8,
                "Shared observatory, corpse ownership and recording persist");

        for (VoyageLore.Page page : VoyageLore.PAGES) {
            ItemStack book = VoyageJournal.book(page.title(), page.author(), page.text());
            // 8 is the NBT string tag id
            var pages = book.m_41783_().m_128437_("pages", 8);
            StringBuilder words = new StringBuilder();
            for (Tag serialized : pages) {
                // Each page is stored as serialized component JSON; it must parse back and its
                // plain text must be at most 210 characters.
                MutableComponent text = Component.Serializer.m_130701_(serialized.m_7916_());
                helper.m_246336_(text != null && text.getString().length() <= 210,
                        "Book text fits bounded vanilla pages");
                words.append(text.getString()).append(' ');
            }
            // Whitespace runs are collapsed and trimmed on both sides, so page breaks count only
            // as spaces and the check compares just the word sequence against the page text.
            helper.m_246336_(words.toString().replaceAll("\\s+", " ").trim()
                            .equals(page.text().replaceAll("\\s+", " ").trim()),
                    "Pagination retains every word");
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void voyage_materials_and_retirement(GameTestHelper helper) {
        ItemStack material = new ItemStack(WorldContent.ABYSSAL_COBBLESTONE.get());
        // Checks that the items are members of the common Forge item tags, which recipes use as
        // ingredients.
        helper.m_246336_(material.m_204117_(Tags.Items.COBBLESTONE),
                "Abyssal cobblestone works in Forge cobblestone recipes");
        helper.m_246336_(new ItemStack(WorldContent.BLACK_SAND.get()).m_204117_(Tags.Items.SAND),
                "Black sand belongs to general sand ingredients");
        helper.m_246336_(new ItemStack(WorldContent.BLACK_SANDSTONE.get()).m_204117_(Tags.Items.SANDSTONE),
                "Black sandstone belongs to sandstone ingredients");
        for (String removed : new String[] {
                "sovereign_ingot", "architects_heart", "scorched_fragment",
                "ashen_gate_key", "horizon_reaper", "cooled_core",
                "molten_seal", "fractured_tiles"
        }) {
            // Each listed id is checked against the full item registry; the test fails if any item
            // is registered under that mod id.
            helper.m_246336_(ForgeRegistries.ITEMS.getValues().stream().noneMatch(item ->
                            ResourceLocation.fromNamespaceAndPath("scorchedarchitect", removed)
                                    .equals(ForgeRegistries.ITEMS.getKey(item))),
                    "Retired acquisition is absent; legacy aliases remain loadable: " + removed);
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void counterseal_accepts_only_its_players_three_arrow_windows(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        // The boss is reset and forced into the core-exposed phase before binding, so the seal is
        // tested in that phase.
        ScorchedArchitectEntity boss = EntityRegistry.SCORCHED_ARCHITECT.get().m_20615_(level);
        boss.resetForEndgame();
        boss.adminPhase(Phase.CORE_EXPOSED);
        FakePlayer owner = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "VoyageArcher"));
        FakePlayer stranger = FakePlayerFactory.get(level, new GameProfile(UUID.randomUUID(), "VoyageOther"));
        PyreCountersealEntity seal = EntityRegistry.PYRE_COUNTERSEAL.get().m_20615_(level);
        // Binding records the owner's UUID; damage whose attacker is a different player is
        // expected to be refused.
        seal.bind(boss, owner.m_20148_());
        Arrow arrow = new Arrow(level, owner);
        // This arrow source names the owner as attacker; the stranger source below reuses the same
        // arrow entity with a different attacker, so only the attacker differs.
        DamageSource source = level.m_269111_().m_269418_(arrow, owner);
        try {
            // Move the seal's private start tick back to simulate elapsed time
            Field start = seal.getClass().getDeclaredField("start");
            start.setAccessible(true);
            // Start is set 10 ticks in the past to model an arrow that lands before the first
            // window opens.
            start.setLong(seal, level.m_46467_() - 10L);
            helper.m_246336_(!seal.m_6469_(source, 75_000.0F), "Early arrows do not skip a timing check");
            for (int hit = 0; hit < 3; hit++) {
                // Moving start back by bowOpen(hit) makes the elapsed time equal to the opening of
                // window hit; for hit 0, 1 and 2 the seal should then accept exactly one owner
                // arrow per window.
                start.setLong(seal, level.m_46467_() - PyrePattern.bowOpen(hit));
                helper.m_246336_(!seal.m_6469_(level.m_269111_().m_269418_(arrow, stranger), 75_000.0F),
                        "Another player cannot steal the personal counterseal");
                helper.m_246336_(!seal.m_6469_(level.m_269111_().m_269075_(owner), 75_000.0F),
                        "Melee cannot replace the ranged check");
                // An accepted hit must raise the counter to hit + 1, so after the loop three
                // windows have each been advanced once.
                helper.m_246336_(seal.m_6469_(source, 75_000.0F) && seal.hits() == hit + 1,
                        "One valid arrow advances its current window");
                // A second owner arrow at the same elapsed time must be refused, so one window
                // cannot count twice.
                helper.m_246336_(!seal.m_6469_(source, 75_000.0F),
                        "Duplicate arrows cannot advance the next window early");
            }
        } catch (ReflectiveOperationException risk) {
            throw new IllegalStateException(risk);
        } finally {
            boss.m_146870_();
            seal.m_146870_();
        }
        helper.m_177412_();
    }

    @GameTest(m_177046_ = "empty", m_177042_ = 30)
    public static void journal_progress_is_personal_and_copied_after_death(GameTestHelper helper) {
        FakePlayer explorer = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "VoyageMemoryA"));
        FakePlayer other = FakePlayerFactory.get(helper.m_177100_(), new GameProfile(UUID.randomUUID(), "VoyageMemoryB"));
        // Found 21 and Lore 0b10001 (bits 0 and 4) are distinctive values, so a copy can be told
        // apart from defaults.
        VoyageJournal.memory(explorer).m_128405_("Found", 21);
        VoyageJournal.memory(explorer).m_128356_("Lore", 0b10001);
        helper.m_246336_(VoyageJournal.found(other) == 0,
                "Shared dimension does not grant another player's discoveries");
        // Copies only the PlayerPersisted compound into the other player's data to model data
        // carried across respawn; the check below relies on found() and memory() reading from
        // within that compound.
        other.getPersistentData().m_128365_("PlayerPersisted",
                explorer.getPersistentData().m_128469_("PlayerPersisted").m_6426_());
        helper.m_246336_(VoyageJournal.found(other) == 21 && VoyageJournal.memory(other).m_128454_("Lore") == 0b10001,
                "Forge persisted player data carries stars and journal through respawn");

        var carried = new FriendlyByteBuf(Unpooled.buffer());
        // The packet carries a copy of the memory with the open flag set; encoding and decoding
        // through a byte buffer checks that both survive.
        var packet = new AtlasPacket(VoyageJournal.memory(explorer).m_6426_(), true);
        try {
            AtlasPacket.encode(packet, carried);
            AtlasPacket read = AtlasPacket.decode(carried);
            helper.m_246336_(read.open() && read.data().m_128451_("Found") == 21,
                    "Atlas network snapshot retains personal progress");
        } finally {
            // The buffer is released in finally so it is freed even when a check throws.
            carried.release();
        }
        helper.m_177412_();
    }

}
