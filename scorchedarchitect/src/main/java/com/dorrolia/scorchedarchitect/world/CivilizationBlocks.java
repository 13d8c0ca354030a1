/*
 * Declares this package's blocks as static DeferredHolder fields. These are starwire light pieces
 * in six inks, in a false-flag set and an _off set; four stone families with stairs, slabs and
 * walls; and decor blocks whose shapes are given as inline tables of six-number rows. Each field
 * initializer passes a block supplier to WorldContent.BLOCKS and, for most entries, also passes an
 * item supplier to ItemRegistry.ITEMS through block(). The suppliers run later, when the
 * registries build their entries, so declaration order is also registration order. Stairs and
 * assemblies read holders declared above them. Nothing is registered until something forces this
 * class to initialize, which is what bootstrap() is for.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.port.PortItems;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Holds only static state. Each public field is assigned once during class initialization and
 * stores a handle, not a Block. Read the block through get() once registration has bound it; do
 * not cache an object from any earlier point.
 */
public final class CivilizationBlocks {
    /**
     * Private and empty so the class is never instantiated; every member is static.
     */
    private CivilizationBlocks() {}

    /**
     * Has no body. Calling it forces the class to initialize, and initialization is what runs
     * every register call in the field initializers below, top to bottom. Until this is called, or
     * a field is touched, no block or item from here is added to WorldContent.BLOCKS or
     * ItemRegistry.ITEMS.
     */
    public static void bootstrap() {}

    /**
     * Builds the shared base for every block here: black map color, hardness 3.5 with blast
     * resistance 12.0, drops only when mined with the correct tool, deepslate sounds, and a light
     * level of light in every state. For example, props("starlight", 15) glows at 15 whatever its
     * state, and props("sintered_stone", 0) gives no light. The name goes to
     * PortItems.blockProperties and must match the id the entry is registered under.
     */
    private static BlockBehaviour.Properties props(String name, int light) {
        // The light lambda captures light and ignores the state passed in. The builder keeps a
        // single light function and a single sound, so an entry that chains its own lightLevel or
        // sound after this call replaces the value set here; the last call wins.
        return PortItems.blockProperties(name)
                .mapColor(MapColor.COLOR_BLACK)
                .strength(3.5F, 12.0F)
                .requiresCorrectToolForDrops()
                .sound(SoundType.DEEPSLATE)
                .lightLevel(s -> light);
    }

    // Registers the block together with its block item.
    private static DeferredHolder<Block, Block> block(String name,
            Supplier<Block> factory) {
        // Registration only stores the factory; no Block is built yet. b is a handle that resolves
        // to the block once the registry runs the factory.
        DeferredHolder<Block, Block> b = WorldContent.BLOCKS.register(name, factory);
        // The item reuses the block's id, so every block id made through this method is also an
        // item id. b.get() sits inside the item supplier so it runs only when the item is built,
        // after the block registry has created the block. useBlockDescriptionPrefix makes the item
        // take the block's translation key, and fireResistant keeps the dropped item from burning.
        ItemRegistry.ITEMS.register(name,
                () -> StarwirePartItem.create(b.get(), PortItems.properties(name)
                        .useBlockDescriptionPrefix().fireResistant()));
        // Only the block handle is returned. The item holder is not kept anywhere in this class,
        // so code reaches the item through the item registry by the same id.
        return b;
    }


    /**
     * A plain Block with the unmodified base properties, so it emits 15 in every state; nothing
     * overrides props' constant here.
     */
    public static final DeferredHolder<Block, Block> STARLIGHT =
            block("starlight", () -> new Block(
                    props("starlight", 15)));
    /**
     * StarwireFilter uses light 0, so it emits nothing in any state.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_FILTER =
            block("starwire_filter", () -> new StarwireFilter(
                    props("starwire_filter", 0)));
    /**
     * noOcclusion stops this block from hiding the faces of neighbors beside it. The later
     * sound(GLASS) replaces the deepslate sound chosen in props, since the builder keeps only the
     * last sound set.
     */
    public static final DeferredHolder<Block, Block> SUSPENDED_STARLIGHT =
            block("suspended_starlight", () -> new SuspendedStarlightBlock(
                    props("suspended_starlight", 15)
                            .noOcclusion().sound(SoundType.GLASS)));
    /**
     * Same constant light 15 as STARLIGHT, but with noOcclusion, so adjoining faces stay drawn.
     */
    public static final DeferredHolder<Block, Block> STARLIGHT_PRISM =
            block("starlight_prism", () -> new Block(
                    props("starlight_prism", 15).noOcclusion()));

    /**
     * The 15 passed to props is discarded. The chained lightLevel reads LIT and returns 15 when it
     * is true and 0 when it is false. getValue throws for a property a state lacks, so
     * StarwireCube must define LIT in its states, or this lambda fails whenever light is computed.
     * The trailing false is the flag that is true exactly on the _off ids in this class.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER =
            block("starwire_ember", () -> new StarwireCube(
                    props("starwire_ember", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, false));
    /**
     * dynamicShape keeps the game from caching one collision shape for all the inlay's states, and
     * noOcclusion keeps neighbor faces visible. Light follows LIT as on the cube.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_INLAY =
            block("starwire_ember_inlay", () -> new StellarInlay(
                    props("starwire_ember_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, false));
    /**
     * Configured like the inlay: noOcclusion, dynamicShape and LIT-driven light, but built as a
     * StarwirePanel. Ink.EMBER and the false flag match STARWIRE_EMBER_ASSEMBLY, which lists this
     * panel as its fifth part.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_PANEL =
            block("starwire_ember_panel", () -> new StarwirePanel(
                    props("starwire_ember_panel", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, false));
    /**
     * The trailing true selects the longer constructor overload. It appears on each smooth_ id in
     * this class, whether inlay or edge strip, while the plain pieces use the shorter call.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_SMOOTH_INLAY =
            block("starwire_ember_smooth_inlay", () -> new StellarInlay(
                    props("starwire_ember_smooth_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, false, true));
    /**
     * Gold repeats the ember quartet with Ink.GOLD: cube, inlay, panel and smooth inlay, all
     * LIT-lit and all with the false flag. Jade, glacier, cobalt and orchid follow the same four
     * lines. Following the pattern for a new ink means adding these four, the matching _off four,
     * four edge strips and two assemblies further down.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD =
            block("starwire_gold", () -> new StarwireCube(
                    props("starwire_gold", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, false));
    /**
     * The ink is a constructor argument, so each ink is its own block id rather than a state of
     * one shared block.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_INLAY =
            block("starwire_gold_inlay", () -> new StellarInlay(
                    props("starwire_gold_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, false));
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_PANEL =
            block("starwire_gold_panel", () -> new StarwirePanel(
                    props("starwire_gold_panel", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, false));
    /**
     * Pairs with starwire_gold_smooth_inlay_off further down. Both use the longer StellarInlay
     * call and differ only in the id and the flag.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_SMOOTH_INLAY =
            block("starwire_gold_smooth_inlay", () -> new StellarInlay(
                    props("starwire_gold_smooth_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, false, true));
    /**
     * Like every cube, the jade cube chains only lightLevel onto props. It keeps full occlusion
     * and a fixed shape, unlike the inlays and panels.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_JADE =
            block("starwire_jade", () -> new StarwireCube(
                    props("starwire_jade", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, false));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_INLAY =
            block("starwire_jade_inlay", () -> new StellarInlay(
                    props("starwire_jade_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, false));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_PANEL =
            block("starwire_jade_panel", () -> new StarwirePanel(
                    props("starwire_jade_panel", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, false));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_SMOOTH_INLAY =
            block("starwire_jade_smooth_inlay", () -> new StellarInlay(
                    props("starwire_jade_smooth_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, false, true));
    /**
     * Glacier pieces differ from the gold and jade lines only in the ink constant and the id. For
     * example, a glacier cube with LIT true emits 15, and with LIT false it emits 0.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER =
            block("starwire_glacier", () -> new StarwireCube(
                    props("starwire_glacier", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, false));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_INLAY =
            block("starwire_glacier_inlay", () -> new StellarInlay(
                    props("starwire_glacier_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, false));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_PANEL =
            block("starwire_glacier_panel", () -> new StarwirePanel(
                    props("starwire_glacier_panel", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, false));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_SMOOTH_INLAY =
            block("starwire_glacier_smooth_inlay", () -> new StellarInlay(
                    props("starwire_glacier_smooth_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, false, true));
    /**
     * Each entry writes its id twice: once for block() and once for props(). The two strings match
     * on every entry, so a rename has to change both, or the properties lookup will use a
     * different id from the registry entry.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT =
            block("starwire_cobalt", () -> new StarwireCube(
                    props("starwire_cobalt", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, false));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_INLAY =
            block("starwire_cobalt_inlay", () -> new StellarInlay(
                    props("starwire_cobalt_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, false));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_PANEL =
            block("starwire_cobalt_panel", () -> new StarwirePanel(
                    props("starwire_cobalt_panel", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, false));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_SMOOTH_INLAY =
            block("starwire_cobalt_smooth_inlay", () -> new StellarInlay(
                    props("starwire_cobalt_smooth_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, false, true));
    /**
     * Orchid is the last of the six inks. This closes the 24 false-flag pieces, six inks times
     * cube, inlay, panel and smooth inlay, that run from STARWIRE_EMBER to here.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID =
            block("starwire_orchid", () -> new StarwireCube(
                    props("starwire_orchid", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, false));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_INLAY =
            block("starwire_orchid_inlay", () -> new StellarInlay(
                    props("starwire_orchid_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, false));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_PANEL =
            block("starwire_orchid_panel", () -> new StarwirePanel(
                    props("starwire_orchid_panel", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, false));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_SMOOTH_INLAY =
            block("starwire_orchid_smooth_inlay", () -> new StellarInlay(
                    props("starwire_orchid_smooth_inlay", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, false, true));


    /**
     * Base block of the sintered stone family, with light 0. It is declared before its stairs so
     * it is registered before them; the stairs supplier reads its default state.
     */
    public static final DeferredHolder<Block, Block> SINTERED_STONE =
            block("sintered_stone", () -> new Block(
                    props("sintered_stone", 0)));
    /**
     * StairBlock takes the base block's default state and keeps it as its base state.
     * SINTERED_STONE.get() runs inside the supplier, when the stairs are built. That is after the
     * base block exists, because the register calls run in declaration order.
     */
    public static final DeferredHolder<Block, Block> SINTERED_STONE_STAIRS =
            block("sintered_stone_stairs", () -> new StairBlock(
                    SINTERED_STONE.get().defaultBlockState(),
                    props("sintered_stone_stairs", 0)));
    /**
     * SlabBlock takes no base block, only properties, so the slab matches the stone only through
     * props: the same hardness, sound and tool rule.
     */
    public static final DeferredHolder<Block, Block> SINTERED_STONE_SLAB =
            block("sintered_stone_slab", () -> new SlabBlock(
                    props("sintered_stone_slab", 0)));
    /**
     * Walls also take properties only. Because props gives every family member the same strength,
     * the stone, stairs, slab and wall all break alike.
     */
    public static final DeferredHolder<Block, Block> SINTERED_STONE_WALL =
            block("sintered_stone_wall", () -> new WallBlock(
                    props("sintered_stone_wall", 0)));
    /**
     * Sintered ashlar repeats the four-member family layout: base, stairs built from the base's
     * default state, slab and wall.
     */
    public static final DeferredHolder<Block, Block> SINTERED_ASHLAR =
            block("sintered_ashlar", () -> new Block(
                    props("sintered_ashlar", 0)));
    /**
     * Refers to SINTERED_ASHLAR, not SINTERED_STONE. When copying a stairs line from another
     * family, this reference must change too, or the stairs take the wrong base state.
     */
    public static final DeferredHolder<Block, Block> SINTERED_ASHLAR_STAIRS =
            block("sintered_ashlar_stairs", () -> new StairBlock(
                    SINTERED_ASHLAR.get().defaultBlockState(),
                    props("sintered_ashlar_stairs", 0)));
    public static final DeferredHolder<Block, Block> SINTERED_ASHLAR_SLAB =
            block("sintered_ashlar_slab", () -> new SlabBlock(
                    props("sintered_ashlar_slab", 0)));
    public static final DeferredHolder<Block, Block> SINTERED_ASHLAR_WALL =
            block("sintered_ashlar_wall", () -> new WallBlock(
                    props("sintered_ashlar_wall", 0)));
    /**
     * Fused ashlar family: the same four members, all with light 0.
     */
    public static final DeferredHolder<Block, Block> FUSED_ASHLAR =
            block("fused_ashlar", () -> new Block(
                    props("fused_ashlar", 0)));
    public static final DeferredHolder<Block, Block> FUSED_ASHLAR_STAIRS =
            block("fused_ashlar_stairs", () -> new StairBlock(
                    FUSED_ASHLAR.get().defaultBlockState(),
                    props("fused_ashlar_stairs", 0)));
    public static final DeferredHolder<Block, Block> FUSED_ASHLAR_SLAB =
            block("fused_ashlar_slab", () -> new SlabBlock(
                    props("fused_ashlar_slab", 0)));
    public static final DeferredHolder<Block, Block> FUSED_ASHLAR_WALL =
            block("fused_ashlar_wall", () -> new WallBlock(
                    props("fused_ashlar_wall", 0)));
    /**
     * Colossus plating is the fourth and last base, stairs, slab and wall set, giving 16 entries
     * from SINTERED_STONE to the end of this family.
     */
    public static final DeferredHolder<Block, Block> COLOSSUS_PLATING =
            block("colossus_plating", () -> new Block(
                    props("colossus_plating", 0)));
    public static final DeferredHolder<Block, Block> COLOSSUS_PLATING_STAIRS =
            block("colossus_plating_stairs", () -> new StairBlock(
                    COLOSSUS_PLATING.get().defaultBlockState(),
                    props("colossus_plating_stairs", 0)));
    public static final DeferredHolder<Block, Block> COLOSSUS_PLATING_SLAB =
            block("colossus_plating_slab", () -> new SlabBlock(
                    props("colossus_plating_slab", 0)));
    public static final DeferredHolder<Block, Block> COLOSSUS_PLATING_WALL =
            block("colossus_plating_wall", () -> new WallBlock(
                    props("colossus_plating_wall", 0)));

    /**
     * Six single blocks follow with no stairs, slab or wall, from warm ashlar through aged bronze.
     * Each is a plain Block on the base properties with light 0.
     */
    public static final DeferredHolder<Block, Block> WARM_ASHLAR =
            block("warm_ashlar", () -> new Block(
                    props("warm_ashlar", 0)));
    public static final DeferredHolder<Block, Block> DRESSED_BASALT =
            block("dressed_basalt", () -> new Block(
                    props("dressed_basalt", 0)));
    public static final DeferredHolder<Block, Block> ROOF_SLATE =
            block("roof_slate", () -> new Block(
                    props("roof_slate", 0)));
    /**
     * Only props is applied, so this block has the same deepslate sound and stone strength as the
     * rest of the group.
     */
    public static final DeferredHolder<Block, Block> BLACKENED_IRON =
            block("blackened_iron", () -> new Block(
                    props("blackened_iron", 0)));
    public static final DeferredHolder<Block, Block> FURNACE_FIREBRICK =
            block("furnace_firebrick", () -> new Block(
                    props("furnace_firebrick", 0)));
    public static final DeferredHolder<Block, Block> AGED_BRONZE =
            block("aged_bronze", () -> new Block(
                    props("aged_bronze", 0)));


    /**
     * StellarJunction takes a Kind. FLUTED here, BEAM for STRUCTURAL_BEAM and RAIL for
     * CARVED_BALUSTRADE are the three uses in this class, each with noOcclusion chained on.
     */
    public static final DeferredHolder<Block, Block> FLUTED_ASHLAR =
            block("fluted_ashlar", () -> new StellarJunction(props("fluted_ashlar", 0).noOcclusion(), StellarJunction.Kind.FLUTED));
    /**
     * ArchitecturalBlock.Mounted receives its id again as a constructor string. The Mounted
     * entries here are this one, SURVEYORS_MARK, BEARING_HOUSING, VENT_GRILLE and SURVEYOR_LAMP.
     */
    public static final DeferredHolder<Block, Block> ASHLAR_CAPITAL =
            block("ashlar_capital", () -> new ArchitecturalBlock.Mounted(props("ashlar_capital", 0), "ashlar_capital"));
    /**
     * Cornice is a separate ArchitecturalBlock subtype but is built the same way, from properties
     * plus the id string. None of the ArchitecturalBlock entries chain noOcclusion, unlike the
     * junctions.
     */
    public static final DeferredHolder<Block, Block> ASHLAR_CORNICE =
            block("ashlar_cornice", () -> new ArchitecturalBlock.Cornice(props("ashlar_cornice", 0), "ashlar_cornice"));
    public static final DeferredHolder<Block, Block> SURVEYORS_MARK =
            block("surveyors_mark", () -> new ArchitecturalBlock.Mounted(props("surveyors_mark", 0), "surveyors_mark"));
    /**
     * CivilizationDecorBlock takes properties and a table of rows, each with six numbers; this
     * table has eight rows. The first row reaches 0 and 16 in its first, second, fourth and fifth
     * values. Rows two to eight all end at 14, the value where the first row's third entry starts.
     */
    public static final DeferredHolder<Block, Block> OPEN_HAND_RELIEF =
            block("open_hand_relief", () -> new CivilizationDecorBlock(props("open_hand_relief", 0), new double[][]{
                    {0, 0, 14, 16, 16, 16},
                    {5, 3, 11, 11, 9, 14}, {5, 1, 12, 11, 4, 14},
                    {2, 6, 12, 5, 10, 14}, {4, 8, 11, 5.5, 12, 14},
                    {6, 8, 11, 7.5, 15, 14}, {8, 8, 11, 9.5, 16, 14},
                    {10, 8, 11, 11.5, 14, 14}}));
    public static final DeferredHolder<Block, Block> BEARING_HOUSING =
            block("bearing_housing", () -> new ArchitecturalBlock.Mounted(props("bearing_housing", 0), "bearing_housing"));
    /**
     * A Kind.BEAM junction. With noOcclusion it does not hide the faces of the blocks beside it.
     */
    public static final DeferredHolder<Block, Block> STRUCTURAL_BEAM =
            block("structural_beam", () -> new StellarJunction(props("structural_beam", 0).noOcclusion(), StellarJunction.Kind.BEAM));
    public static final DeferredHolder<Block, Block> VENT_GRILLE =
            block("vent_grille", () -> new ArchitecturalBlock.Mounted(props("vent_grille", 0), "vent_grille"));
    /**
     * Eleven rows: a wide first row with second values 0 to 3, then ten narrower rows. Several of
     * them mirror each other about 8 in their first and fourth values: 3 to 5 against 11 to 13,
     * and 4 to 6 against 10 to 12.
     */
    public static final DeferredHolder<Block, Block> ARMILLARY_BEARING =
            block("armillary_bearing", () -> new CivilizationDecorBlock(props("armillary_bearing", 0), new double[][]{
                    {1, 0, 1, 15, 3, 15},
                    {3, 3, 6, 13, 6, 11}, {5, 5, 6, 11, 7, 8}, {5, 13, 6, 11, 15, 8},
                    {3, 7, 6, 5, 13, 8}, {11, 7, 6, 13, 13, 8},
                    {4, 6, 6, 6, 8, 8}, {4, 12, 6, 6, 14, 8},
                    {10, 6, 6, 12, 8, 8}, {10, 12, 6, 12, 14, 8},
                    {7, 8, 4, 9, 12, 12}}));
    /**
     * ObservationInstrument takes the same kind of table as CivilizationDecorBlock. These twelve
     * rows follow the armillary bearing's ring rows but are shifted down by one in the third and
     * sixth values, for example 6 to 8 there becomes 5 to 7 here.
     */
    public static final DeferredHolder<Block, Block> OBSERVATION_LENS =
            block("observation_lens", () -> new ObservationInstrument(props("observation_lens", 0), new double[][]{
                    {2, 0, 3, 14, 2, 14},
                    {6, 2, 7, 10, 6, 11}, {5, 5, 5, 11, 7, 7}, {5, 13, 5, 11, 15, 7},
                    {3, 7, 5, 5, 13, 7}, {11, 7, 5, 13, 13, 7},
                    {4, 6, 5, 6, 8, 7}, {4, 12, 5, 6, 14, 7},
                    {10, 6, 5, 12, 8, 7}, {10, 12, 5, 12, 14, 7},
                    {5, 7, 7, 11, 13, 10},
                    {3, 6, 11, 13, 14, 14}}));
    /**
     * Pipe and Console are two more ArchitecturalBlock subtypes. Each gets its id as a string,
     * like the Mounted entries.
     */
    public static final DeferredHolder<Block, Block> ORGAN_PIPE =
            block("organ_pipe", () -> new ArchitecturalBlock.Pipe(props("organ_pipe", 0), "organ_pipe"));
    public static final DeferredHolder<Block, Block> ORGAN_CONSOLE =
            block("organ_console", () -> new ArchitecturalBlock.Console(props("organ_console", 0), "organ_console"));
    /**
     * The only entry whose light is neither 0 nor 15: props gives a constant 10 in every state,
     * with no LIT switch like the starwire pieces.
     */
    public static final DeferredHolder<Block, Block> SURVEYOR_LAMP =
            block("surveyor_lamp", () -> new ArchitecturalBlock.Mounted(props("surveyor_lamp", 10), "surveyor_lamp"));
    /**
     * ArchiveShelf gets a sixteen-row table: six frame rows, then two tiers of five rows, one tier
     * with second values starting at 2 and the other at 9.
     */
    public static final DeferredHolder<Block, Block> ARCHIVE_SHELF = block("archive_shelf",
            () -> new ArchiveShelf(props("archive_shelf", 0), new double[][]{
                    {0, 0, 2, 16, 2, 16}, {0, 8, 2, 16, 9, 16}, {0, 15, 2, 16, 16, 16},
                    {0, 2, 14, 16, 15, 16}, {0, 2, 2, 1, 15, 14}, {15, 2, 2, 16, 15, 14},
                    {2, 2, 5, 4, 7, 13}, {4, 2, 5, 5.5, 8, 13}, {6, 2, 5, 8, 6.5, 13},
                    {9, 2, 5, 10, 8, 13}, {11, 2, 5, 13.5, 7, 13},
                    {2, 9, 5, 4, 14, 13}, {4, 9, 5, 5.5, 15, 13}, {6, 9, 5, 8, 13.5, 13},
                    {9, 9, 5, 10, 15, 13}, {11, 9, 5, 13.5, 14, 13}}));
    /**
     * Nine rows: a top row with second values 11 to 13, then four rows from 0 to 11 at the corners
     * (first values 2 to 4 and 12 to 14; third values 3 to 5 and 12 to 14). The last four rows all
     * start at second value 13 or above.
     */
    public static final DeferredHolder<Block, Block> DRAFTING_TABLE =
            block("drafting_table", () -> new CivilizationDecorBlock(props("drafting_table", 0), new double[][]{
                    {1, 11, 1, 15, 13, 15},
                    {2, 0, 3, 4, 11, 5}, {12, 0, 3, 14, 11, 5},
                    {2, 0, 12, 4, 11, 14}, {12, 0, 12, 14, 11, 14},
                    {3, 13, 3, 12, 13.2, 13},
                    {4, 13.25, 6, 11, 13.4, 6.4}, {7, 13.25, 4, 7.4, 13.4, 12},
                    {12, 13, 6, 13, 14, 8}}));
    /**
     * Twelve rows. The last one is thin, from 7.7 to 8.3 in the second value, and straddles 8,
     * where the first row ends. Four rows from 0 to 6 sit at the same corner positions used
     * elsewhere for posts.
     */
    public static final DeferredHolder<Block, Block> MEMORIAL_CHAIR =
            block("memorial_chair", () -> new CivilizationDecorBlock(props("memorial_chair", 0), new double[][]{
                    {2, 6, 2, 14, 8, 14},
                    {2, 8, 12, 14, 15, 14}, {4, 15, 12, 12, 16, 14},
                    {2, 0, 2, 4, 6, 4}, {12, 0, 2, 14, 6, 4},
                    {2, 0, 12, 4, 6, 14}, {12, 0, 12, 14, 6, 14},
                    {1, 10, 3, 3, 11, 13}, {13, 10, 3, 15, 11, 13},
                    {2, 8, 4, 3, 10, 6}, {13, 8, 4, 14, 10, 6},
                    {3, 7.7, 3, 13, 8.3, 12}}));
    /**
     * Eight rows stacked upward in the second value: 0 to 3, 3 to 4, 4 to 4.5 and 4.5 to 5, then
     * rows spanning 3 to 10, 9 to 10 and 8 to 9, and a small one at 3 to 4.
     */
    public static final DeferredHolder<Block, Block> RECORDING_INSTRUMENT =
            block("recording_instrument", () -> new CivilizationDecorBlock(props("recording_instrument", 0), new double[][]{
                    {1, 0, 2, 15, 3, 14},
                    {3, 3, 4, 13, 4, 13},
                    {4, 4, 5, 12, 4.5, 12},
                    {7, 4.5, 8, 9, 5, 10},
                    {12, 3, 3, 13, 10, 4},
                    {8, 9, 3, 13, 10, 4},
                    {8, 8, 3, 9, 9, 7},
                    {3, 3, 2, 6, 4, 3}}));
    /**
     * Four rows, the shortest table in this class: one row spanning the full 0 to 16 in the first
     * value, two rows at 1 to 3 and 13 to 15 rising from 0 to 6, and a back row from 8 to 12.
     */
    public static final DeferredHolder<Block, Block> TRAVELERS_BENCH =
            block("travelers_bench", () -> new CivilizationDecorBlock(props("travelers_bench", 0), new double[][]{
                    {0, 6, 3, 16, 8, 13},
                    {1, 0, 4, 3, 6, 12},
                    {13, 0, 4, 15, 6, 12},
                    {0, 8, 12, 16, 12, 14}}));
    /**
     * ChartCabinet has its own class but takes a table like the decor blocks. It has two body
     * rows, four rows starting at second values 2, 5, 8 and 11, and four small rows at 3, 6, 9 and
     * 12 that reach out to third value 0.
     */
    public static final DeferredHolder<Block, Block> CHART_CABINET =
            block("chart_cabinet", () -> new ChartCabinet(props("chart_cabinet", 0), new double[][]{
                    {1, 0, 2, 15, 1, 15}, {1, 1, 2, 15, 15, 15},
                    {2, 2, 1, 14, 4, 2}, {2, 5, 1, 14, 7, 2},
                    {2, 8, 1, 14, 10, 2}, {2, 11, 1, 14, 13, 2},
                    {7, 3, 0, 9, 4, 1}, {7, 6, 0, 9, 7, 1},
                    {7, 9, 0, 9, 10, 1}, {7, 12, 0, 9, 13, 1}}));
    /**
     * Eleven rows near the high end of the third value: a back row from 13 to 16, a face row at
     * 12.5 to 13, and seven 0.6-square rows at 12.2 to 12.5. Two long thin rows, one running 4 to
     * 11 in the first value and one running 4 to 13 in the second, meet near 8 and 10.
     */
    public static final DeferredHolder<Block, Block> STAR_CHART =
            block("star_chart", () -> new CivilizationDecorBlock(props("star_chart", 0), new double[][]{
                    {1, 0, 13, 15, 16, 16},
                    {2, 1, 12.5, 14, 15, 13},
                    {3, 3, 12.2, 3.6, 3.6, 12.5}, {4, 10, 12.2, 4.6, 10.6, 12.5},
                    {7, 13, 12.2, 7.6, 13.6, 12.5}, {8, 7, 12.2, 8.6, 7.6, 12.5},
                    {11, 3, 12.2, 11.6, 3.6, 12.5}, {12, 12, 12.2, 12.6, 12.6, 12.5},
                    {6, 5, 12.2, 6.6, 5.6, 12.5},
                    {4, 9.8, 12.3, 11, 10, 12.5},
                    {7.8, 4, 12.3, 8, 13, 12.5}}));
    /**
     * Fifteen rows: a base, two halves split at 7.8 and 8.2 in the first value, and twelve rows
     * 0.15 deep. There are six per half, at third values 5, 6, 7, 9, 10 and 11, skipping 8.
     */
    public static final DeferredHolder<Block, Block> FOLDED_SCORE =
            block("folded_score", () -> new CivilizationDecorBlock(props("folded_score", 0), new double[][]{
                    {1, 0, 2, 15, 1, 14},
                    {2, 1, 3, 7.8, 1.3, 13},
                    {8.2, 1, 3, 14, 1.3, 13},
                    {3, 1.32, 5, 7, 1.4, 5.15},
                    {3, 1.32, 6, 7, 1.4, 6.15},
                    {3, 1.32, 7, 7, 1.4, 7.15},
                    {3, 1.32, 9, 7, 1.4, 9.15},
                    {3, 1.32, 10, 7, 1.4, 10.15},
                    {3, 1.32, 11, 7, 1.4, 11.15},
                    {9, 1.32, 5, 13, 1.4, 5.15},
                    {9, 1.32, 6, 13, 1.4, 6.15},
                    {9, 1.32, 7, 13, 1.4, 7.15},
                    {9, 1.32, 9, 13, 1.4, 9.15},
                    {9, 1.32, 10, 13, 1.4, 10.15},
                    {9, 1.32, 11, 13, 1.4, 11.15}}));
    /**
     * Eleven rows: a full 16 by 16 top from 14 to 16 in the second value, and four posts from 0 to
     * 14 at the corners. The last row runs from 15.9 to 16, only 0.1 thick, inside the top row's
     * range.
     */
    public static final DeferredHolder<Block, Block> LISTENING_DESK =
            block("listening_desk", () -> new CivilizationDecorBlock(props("listening_desk", 0), new double[][]{
                    {0, 14, 0, 16, 16, 16},
                    {0, 13, 0, 16, 14, 1},
                    {0, 13, 15, 16, 14, 16},
                    {1, 0, 1, 3, 14, 3},
                    {13, 0, 1, 15, 14, 3},
                    {1, 0, 13, 3, 14, 15},
                    {13, 0, 13, 15, 14, 15},
                    {2, 4, 13, 14, 6, 15},
                    {2, 10, 2, 14, 13, 5},
                    {7, 11, 1, 9, 12, 2},
                    {2, 15.9, 3, 13, 16, 13}}));
    /**
     * Thirty rows. After a base and a back step come twelve rows whose first value steps 2, 3 and
     * so on up to 13, with the fourth value 0.85 above the first. Seven shorter rows 0.4 wide sit
     * at 3, 4, 6, 7, 8, 10 and 11, leaving out 5 and 9. Nine body rows end the table.
     */
    public static final DeferredHolder<Block, Block> CYLINDER_RECORDER =
            block("cylinder_recorder", () -> new CivilizationDecorBlock(props("cylinder_recorder", 0), new double[][]{
                    {0, 0, 1, 16, 2, 15},
                    {1, 2, 9, 15, 3, 15},
                    {2, 3, 10, 2.85, 3.6, 14},
                    {3, 3, 10, 3.85, 3.6, 14},
                    {4, 3, 10, 4.85, 3.6, 14},
                    {5, 3, 10, 5.85, 3.6, 14},
                    {6, 3, 10, 6.85, 3.6, 14},
                    {7, 3, 10, 7.85, 3.6, 14},
                    {8, 3, 10, 8.85, 3.6, 14},
                    {9, 3, 10, 9.85, 3.6, 14},
                    {10, 3, 10, 10.85, 3.6, 14},
                    {11, 3, 10, 11.85, 3.6, 14},
                    {12, 3, 10, 12.85, 3.6, 14},
                    {13, 3, 10, 13.85, 3.6, 14},
                    {3, 3.6, 10, 3.4, 4, 12},
                    {4, 3.6, 10, 4.4, 4, 12},
                    {6, 3.6, 10, 6.4, 4, 12},
                    {7, 3.6, 10, 7.4, 4, 12},
                    {8, 3.6, 10, 8.4, 4, 12},
                    {10, 3.6, 10, 10.4, 4, 12},
                    {11, 3.6, 10, 11.4, 4, 12},
                    {1, 2, 3, 3, 11, 9},
                    {13, 2, 3, 15, 11, 9},
                    {3, 5, 3, 13, 9, 9},
                    {3, 4, 4, 13, 10, 8},
                    {3, 6, 2, 13, 8, 10},
                    {0, 6, 5, 16, 8, 7},
                    {5, 6, 1.5, 5.5, 8, 2},
                    {9, 6, 1.5, 9.5, 8, 2},
                    {13, 10, 3, 14, 12, 7}}));
    /**
     * Twenty-seven rows. The first twelve form three runs of four whose second value climbs 0,
     * 1.5, 3, 4.5 while the first or third value moves one step per row, for example first values
     * 3, 4, 5, 6 in the opening run. Later, seven rows raise the third value by 1.45 each, from 2
     * to 10.7.
     */
    public static final DeferredHolder<Block, Block> OBSERVATION_SCOPE =
            block("observation_scope", () -> new ObservationInstrument(props("observation_scope", 0), new double[][]{
                    {3, 0, 3, 5, 2, 5},
                    {4, 1.5, 4, 6, 3.5, 6},
                    {5, 3, 5, 7, 5, 7},
                    {6, 4.5, 6, 8, 6.5, 8},
                    {12, 0, 3, 14, 2, 5},
                    {11, 1.5, 4, 13, 3.5, 6},
                    {10, 3, 5, 12, 5, 7},
                    {9, 4.5, 6, 11, 6.5, 8},
                    {7, 0, 13, 9, 2, 15},
                    {7, 1.5, 12, 9, 3.5, 14},
                    {7, 3, 11, 9, 5, 13},
                    {7, 4.5, 10, 9, 6.5, 12},
                    {5.5, 5, 5.5, 10.5, 7.5, 10.5},
                    {4.75, 6.5, 6, 6, 11.75, 9.5},
                    {10, 6.5, 6, 11.25, 11.75, 9.5},
                    {4, 9.2, 6.5, 12, 11.1, 8.4},
                    {5.6, 9.2, 2, 10.4, 14, 3.55},
                    {5.6, 8.65, 3.45, 10.4, 13.45, 5},
                    {5.6, 8.1, 4.9, 10.4, 12.9, 6.45},
                    {6.1, 8.05, 6.35, 9.9, 11.85, 7.9},
                    {6.1, 7.5, 7.8, 9.9, 11.3, 9.35},
                    {6.1, 6.95, 9.25, 9.9, 10.75, 10.8},
                    {6.1, 6.4, 10.7, 9.9, 10.2, 12.25},
                    {5, 9, 1.25, 11, 14.5, 2.15},
                    {5.6, 9.65, 1.05, 10.4, 13.85, 1.35},
                    {6.85, 7.4, 11.9, 9.15, 9.7, 14.8},
                    {6.55, 7.15, 14.4, 9.45, 10, 15.15}}));
    /**
     * Thirteen rows: three body rows, then four rows at first values 4, 6, 8 and 10, each 1.5
     * wide, then four more at the same first values raised to 2.5 to 3.5, and two rows at the low
     * end of the first value.
     */
    public static final DeferredHolder<Block, Block> CLOCKWORK_HAND =
            block("clockwork_hand", () -> new CivilizationDecorBlock(props("clockwork_hand", 0), new double[][]{
                    {4, 1, 6, 12, 3, 12},
                    {5, 0, 11, 11, 3, 15},
                    {5, 3, 7, 11, 4, 10},
                    {4, 1, 2, 5.5, 3, 8},
                    {6, 1, 2, 7.5, 3, 8},
                    {8, 1, 2, 9.5, 3, 8},
                    {10, 1, 2, 11.5, 3, 8},
                    {4, 2.5, 4, 5.5, 3.5, 5},
                    {6, 2.5, 4, 7.5, 3.5, 5},
                    {8, 2.5, 4, 9.5, 3.5, 5},
                    {10, 2.5, 4, 11.5, 3.5, 5},
                    {2, 1, 7, 5, 3, 9},
                    {1, 1, 4, 3, 3, 8}}));
    /**
     * Eight rows: a top bar from 14 to 16 in the second value, then three rows at 13 to 14 in the
     * third value that narrow going down (3 to 13, 4 to 12, 6 to 10 in the first value), and four
     * small rows in front of them.
     */
    public static final DeferredHolder<Block, Block> OBSERVATORY_PENNANT =
            block("observatory_pennant", () -> new CivilizationDecorBlock(props("observatory_pennant", 0), new double[][]{
                    {1, 14, 11, 15, 16, 13},
                    {3, 4, 13, 13, 14, 14},
                    {4, 2, 13, 12, 4, 14},
                    {6, 0, 13, 10, 2, 14},
                    {7.5, 4, 12.6, 8.5, 13, 13},
                    {5, 8, 12.5, 11, 9, 13},
                    {6, 6, 12.5, 7, 11, 13},
                    {9, 6, 12.5, 10, 11, 13}}));
    /**
     * A Kind.RAIL junction. Besides the properties, the Kind is the only argument, so rail, beam
     * and fluted differ only in that constant and their ids.
     */
    public static final DeferredHolder<Block, Block> CARVED_BALUSTRADE =
            block("carved_balustrade", () -> new StellarJunction(props("carved_balustrade", 0).noOcclusion(),
                    StellarJunction.Kind.RAIL));
    /**
     * Eleven rows: three stacked rows at third value 12.25 to 14 that narrow upward (2 to 14, 4 to
     * 12, 6 to 10 in the first value), and eight thin rows from 12.0 to 12.25 just in front of
     * them.
     */
    public static final DeferredHolder<Block, Block> CARVED_CHAIR_CREST =
            block("carved_chair_crest", () -> new CivilizationDecorBlock(props("carved_chair_crest", 0), new double[][]{
                    {2, 0, 12.25, 14, 10, 14},
                    {4, 10, 12.25, 12, 13, 14},
                    {6, 13, 12.25, 10, 16, 14},
                    {3, 0, 12.0, 13, 1, 12.25},
                    {3, 1, 12.0, 4, 9, 12.25},
                    {12, 1, 12.0, 13, 9, 12.25},
                    {4, 9, 12.0, 6, 10, 12.25},
                    {10, 9, 12.0, 12, 10, 12.25},
                    {6, 10, 12.0, 10, 11, 12.25},
                    {7, 2, 12.0, 9, 8, 12.25},
                    {5, 4, 12.0, 11, 5, 12.25}}));
    /**
     * The pier, span and return tables share their first four rows exactly, and what follows makes
     * each piece different. The pier adds a base from 0 to 2, a body from 2 to 12 and small rows
     * near third value 0.
     */
    public static final DeferredHolder<Block, Block> STUDY_DESK_PIER =
            block("study_desk_pier", () -> new CivilizationDecorBlock(props("study_desk_pier", 0), new double[][]{
                    {0, 13, 0, 16, 15, 16},
                    {0, 12, 0, 16, 13, 2},
                    {0, 12, 14, 16, 13, 16},
                    {1, 15, 1, 15, 15.3, 15},
                    {1, 0, 1, 15, 2, 15},
                    {2, 2, 2, 14, 12, 14},
                    {3, 3, 1, 13, 11, 2},
                    {4, 4, 0.6, 5, 10, 1},
                    {11, 4, 0.6, 12, 10, 1},
                    {6, 5, 0.3, 10, 6, 0.6},
                    {7.5, 4, 0.3, 8.5, 9, 0.6}}));
    /**
     * After the shared top, the span has two rails across the full 0 to 16 at second values 10 to
     * 12, one rail at 0 to 2 and no corner posts. Four thin rows at 1.3 to 2 in the third value
     * follow.
     */
    public static final DeferredHolder<Block, Block> STUDY_DESK_SPAN =
            block("study_desk_span", () -> new CivilizationDecorBlock(props("study_desk_span", 0), new double[][]{
                    {0, 13, 0, 16, 15, 16},
                    {0, 12, 0, 16, 13, 2},
                    {0, 12, 14, 16, 13, 16},
                    {1, 15, 1, 15, 15.3, 15},
                    {0, 10, 13, 16, 12, 15},
                    {0, 10, 2, 16, 12, 4},
                    {0, 0, 13, 16, 2, 15},
                    {1, 10.1, 1.7, 7, 11.6, 2},
                    {3, 10.5, 1.3, 5, 11.1, 1.7},
                    {9, 10.1, 1.7, 15, 11.6, 2},
                    {11, 10.5, 1.3, 13, 11.1, 1.7}}));
    /**
     * After the shared top, the return has four posts from 0 to 13 at first and third values 1 to
     * 3 and 13 to 15, and one low rail from 3 to 5.
     */
    public static final DeferredHolder<Block, Block> STUDY_DESK_RETURN =
            block("study_desk_return", () -> new CivilizationDecorBlock(props("study_desk_return", 0), new double[][]{
                    {0, 13, 0, 16, 15, 16},
                    {0, 12, 0, 16, 13, 2},
                    {0, 12, 14, 16, 13, 16},
                    {1, 15, 1, 15, 15.3, 15},
                    {1, 0, 1, 3, 13, 3},
                    {13, 0, 1, 15, 13, 3},
                    {1, 0, 13, 3, 13, 15},
                    {13, 0, 13, 15, 13, 15},
                    {2, 3, 13, 14, 5, 15}}));
    /**
     * Thirty-one rows. Sixteen of them put their first and third values on a circle of radius 2.1
     * around 10.8 and 7, at 22.5-degree steps, each 0.25 square. The first is 10.8 + 2.1 = 12.9
     * and 7; the next is 10.8 + 2.1·cos 22.5° ≈ 12.740 and 7 + 2.1·sin 22.5° ≈ 7.804. Two rows
     * after them cross near that centre.
     */
    public static final DeferredHolder<Block, Block> STUDY_RESEARCH_FOLIO =
            block("study_research_folio", () -> new CivilizationDecorBlock(props("study_research_folio", 0), new double[][]{
                    {0.5, 0, 1, 15.5, 0.25, 15},
                    {2, 0.25, 2, 7.2, 0.4, 13},
                    {8, 0.25, 2, 14, 0.4, 13},
                    {2.7, 0.41, 3, 6.6, 0.46, 3.1},
                    {2.7, 0.41, 4, 6.6, 0.46, 4.1},
                    {2.7, 0.41, 5, 6.6, 0.46, 5.1},
                    {2.7, 0.41, 8, 6.6, 0.46, 8.1},
                    {2.7, 0.41, 9, 6.6, 0.46, 9.1},
                    {2.7, 0.41, 10, 6.6, 0.46, 10.1},
                    {2.7, 0.41, 11, 6.6, 0.46, 11.1},
                    {12.9, 0.41, 7, 13.15, 0.47, 7.25},
                    {12.740147018273703, 0.41, 7.803635207966688, 12.990147018273703, 0.47, 8.053635207966689},
                    {12.284924240491751, 0.41, 8.48492424049175, 12.534924240491751, 0.47, 8.73492424049175},
                    {11.60363520796669, 0.41, 8.940147018273702, 11.85363520796669, 0.47, 9.190147018273702},
                    {10.8, 0.41, 9.1, 11.05, 0.47, 9.35},
                    {9.996364792033312, 0.41, 8.940147018273702, 10.246364792033312, 0.47, 9.190147018273702},
                    {9.31507575950825, 0.41, 8.48492424049175, 9.56507575950825, 0.47, 8.73492424049175},
                    {8.859852981726299, 0.41, 7.803635207966689, 9.109852981726299, 0.47, 8.053635207966689},
                    {8.700000000000001, 0.41, 7, 8.950000000000001, 0.47, 7.25},
                    {8.859852981726299, 0.41, 6.196364792033312, 9.109852981726299, 0.47, 6.446364792033312},
                    {9.31507575950825, 0.41, 5.5150757595082505, 9.56507575950825, 0.47, 5.7650757595082505},
                    {9.996364792033312, 0.41, 5.059852981726298, 10.246364792033312, 0.47, 5.309852981726298},
                    {10.8, 0.41, 4.9, 11.05, 0.47, 5.15},
                    {11.60363520796669, 0.41, 5.059852981726298, 11.85363520796669, 0.47, 5.309852981726298},
                    {12.284924240491751, 0.41, 5.51507575950825, 12.534924240491751, 0.47, 5.76507575950825},
                    {12.740147018273703, 0.41, 6.19636479203331, 12.990147018273703, 0.47, 6.44636479203331},
                    {10.7, 0.41, 4.8, 10.85, 0.48, 9.3},
                    {8.6, 0.41, 6.9, 13, 0.48, 7.05},
                    {1, 0, 13, 3, 2, 15},
                    {1.4, 2, 13.4, 2.6, 2.5, 14.6},
                    {4, 0.3, 13.3, 11, 0.55, 13.55}}));
    /**
     * Thirty-seven rows. Fourteen rows start at first values 1 through 14, each 0.9 wide. Nine
     * shorter rows 0.4 wide follow at 2, 3, 5, 6, 7, 9, 10, 12 and 13, leaving out 4, 8 and 11.
     * Body, pin and handle rows end the table.
     */
    public static final DeferredHolder<Block, Block> STUDY_MUSIC_CYLINDER =
            block("study_music_cylinder", () -> new CivilizationDecorBlock(props("study_music_cylinder", 0), new double[][]{
                    {0, 0, 1, 16, 1, 15},
                    {1, 1, 2, 15, 2, 14},
                    {1, 2, 10, 1.9, 2.6, 14},
                    {2, 2, 10, 2.9, 2.6, 14},
                    {3, 2, 10, 3.9, 2.6, 14},
                    {4, 2, 10, 4.9, 2.6, 14},
                    {5, 2, 10, 5.9, 2.6, 14},
                    {6, 2, 10, 6.9, 2.6, 14},
                    {7, 2, 10, 7.9, 2.6, 14},
                    {8, 2, 10, 8.9, 2.6, 14},
                    {9, 2, 10, 9.9, 2.6, 14},
                    {10, 2, 10, 10.9, 2.6, 14},
                    {11, 2, 10, 11.9, 2.6, 14},
                    {12, 2, 10, 12.9, 2.6, 14},
                    {13, 2, 10, 13.9, 2.6, 14},
                    {14, 2, 10, 14.9, 2.6, 14},
                    {2, 2.6, 10, 2.4, 3.15, 12.2},
                    {3, 2.6, 10, 3.4, 3.15, 12.2},
                    {5, 2.6, 10, 5.4, 3.15, 12.2},
                    {6, 2.6, 10, 6.4, 3.15, 12.2},
                    {7, 2.6, 10, 7.4, 3.15, 12.2},
                    {9, 2.6, 10, 9.4, 3.15, 12.2},
                    {10, 2.6, 10, 10.4, 3.15, 12.2},
                    {12, 2.6, 10, 12.4, 3.15, 12.2},
                    {13, 2.6, 10, 13.4, 3.15, 12.2},
                    {1, 2, 3, 2, 9, 9},
                    {14, 2, 3, 15, 9, 9},
                    {2, 4, 3, 14, 8, 9},
                    {2, 3, 4, 14, 9, 8},
                    {2, 5, 2, 14, 7, 10},
                    {3, 8.9, 4.5, 3.25, 9.15, 7.5},
                    {6, 8.9, 4.5, 6.25, 9.15, 7.5},
                    {9, 8.9, 4.5, 9.25, 9.15, 7.5},
                    {12, 8.9, 4.5, 12.25, 9.15, 7.5},
                    {0.5, 5, 5, 15.5, 7, 7},
                    {14.5, 6, 5, 15.5, 11, 6},
                    {12, 10, 5, 15, 11, 6}}));
    /**
     * Eighteen rows: a base from 0 to 2, a column up to 7, and a group of eight rows at third
     * values 1 to 3. The last three rows repeat the same 4.7 to 11.3 by 8.7 to 13.3 outline at
     * third values 3, 7 and 10, each 0.5 deep.
     */
    public static final DeferredHolder<Block, Block> STUDY_BRASS_TELESCOPE =
            block("study_brass_telescope", () -> new CivilizationDecorBlock(props("study_brass_telescope", 0), new double[][]{
                    {2, 0, 2, 14, 2, 14},
                    {6, 2, 6, 10, 7, 10},
                    {7, 7, 5, 9, 9, 11},
                    {6, 7, 1, 10, 8, 3},
                    {6, 14, 1, 10, 15, 3},
                    {4, 9, 1, 5, 13, 3},
                    {11, 9, 1, 12, 13, 3},
                    {5, 8, 1, 7, 10, 3},
                    {5, 12, 1, 7, 14, 3},
                    {9, 8, 1, 11, 10, 3},
                    {9, 12, 1, 11, 14, 3},
                    {5, 8, 3, 11, 14, 12},
                    {4, 9, 3, 12, 13, 12},
                    {6, 9, 1.1, 10, 13, 1.5},
                    {6, 10, 12, 10, 12, 16},
                    {4.7, 8.7, 3, 11.3, 13.3, 3.5},
                    {4.7, 8.7, 7, 11.3, 13.3, 7.5},
                    {4.7, 8.7, 10, 11.3, 13.3, 10.5}}));
    /**
     * Twenty-four rows. Twelve of them lie on a circle of radius 4 around 8 and 8 in the first and
     * third values, at 30-degree steps. Each is 1 square with its corner 0.5 below the point, for
     * example 8 + 4·cos 30° − 0.5 ≈ 10.964 and 8 + 4·sin 30° − 0.5 = 9.5.
     */
    public static final DeferredHolder<Block, Block> STUDY_TABLE_ARMILLARY =
            block("study_table_armillary", () -> new CivilizationDecorBlock(props("study_table_armillary", 0), new double[][]{
                    {2, 0, 2, 14, 2, 14},
                    {5, 2, 5, 11, 3, 11},
                    {7, 3, 7, 9, 5, 9},
                    {5, 5, 7, 11, 5.8, 9},
                    {5, 14.2, 7, 11, 15, 9},
                    {3, 7, 7, 3.8, 13, 9},
                    {12.2, 7, 7, 13, 13, 9},
                    {4, 6, 7, 6, 8, 9},
                    {4, 12, 7, 6, 14, 9},
                    {10, 6, 7, 12, 8, 9},
                    {10, 12, 7, 12, 14, 9},
                    {11.5, 9.5, 7.5, 12.5, 10.3, 8.5},
                    {10.964101615137755, 9.5, 9.5, 11.964101615137755, 10.3, 10.5},
                    {9.5, 9.5, 10.964101615137753, 10.5, 10.3, 11.964101615137753},
                    {7.5, 9.5, 11.5, 8.5, 10.3, 12.5},
                    {5.500000000000001, 9.5, 10.964101615137755, 6.500000000000001, 10.3, 11.964101615137755},
                    {4.035898384862245, 9.5, 9.5, 5.035898384862245, 10.3, 10.5},
                    {3.5, 9.5, 7.5, 4.5, 10.3, 8.5},
                    {4.035898384862245, 9.5, 5.500000000000001, 5.035898384862245, 10.3, 6.500000000000001},
                    {5.499999999999998, 9.5, 4.0358983848622465, 6.499999999999998, 10.3, 5.0358983848622465},
                    {7.499999999999999, 9.5, 3.5, 8.5, 10.3, 4.5},
                    {9.5, 9.5, 4.035898384862246, 10.5, 10.3, 5.035898384862246},
                    {10.964101615137753, 9.5, 5.499999999999998, 11.964101615137753, 10.3, 6.499999999999998},
                    {7, 9, 7, 9, 11, 9}}));
    /**
     * Forty-two rows: six frame rows, then twelve groups of three, six per tier, with tiers
     * starting at second values 1 and 8.5. Each group has one row 1.7 wide at first values 2, 4,
     * 6, 8, 10 or 12, followed by two 0.3-tall rows inset 0.15 on each side, at third value 4.9 to
     * 5.
     */
    public static final DeferredHolder<Block, Block> STUDY_BOUND_ARCHIVES =
            block("study_bound_archives", () -> new CivilizationDecorBlock(props("study_bound_archives", 0), new double[][]{
                    {0, 0, 2, 16, 1, 16},
                    {0, 7.5, 2, 16, 8.5, 16},
                    {0, 15, 2, 16, 16, 16},
                    {0, 0, 14, 16, 16, 16},
                    {0, 1, 2, 1, 15, 14},
                    {15, 1, 2, 16, 15, 14},
                    {2, 1, 5, 3.7, 6, 13},
                    {2.15, 2, 4.9, 3.55, 2.3, 5},
                    {2.15, 5, 4.9, 3.55, 5.3, 5},
                    {4, 1, 5, 5.7, 7, 13},
                    {4.15, 2, 4.9, 5.55, 2.3, 5},
                    {4.15, 6, 4.9, 5.55, 6.3, 5},
                    {6, 1, 5, 7.7, 5, 13},
                    {6.15, 2, 4.9, 7.55, 2.3, 5},
                    {6.15, 4, 4.9, 7.55, 4.3, 5},
                    {8, 1, 5, 9.7, 6.5, 13},
                    {8.15, 2, 4.9, 9.55, 2.3, 5},
                    {8.15, 5.5, 4.9, 9.55, 5.8, 5},
                    {10, 1, 5, 11.7, 7, 13},
                    {10.15, 2, 4.9, 11.55, 2.3, 5},
                    {10.15, 6, 4.9, 11.55, 6.3, 5},
                    {12, 1, 5, 13.7, 6, 13},
                    {12.15, 2, 4.9, 13.55, 2.3, 5},
                    {12.15, 5, 4.9, 13.55, 5.3, 5},
                    {2, 8.5, 5, 3.7, 13.5, 13},
                    {2.15, 9.5, 4.9, 3.55, 9.8, 5},
                    {2.15, 12.5, 4.9, 3.55, 12.8, 5},
                    {4, 8.5, 5, 5.7, 14.5, 13},
                    {4.15, 9.5, 4.9, 5.55, 9.8, 5},
                    {4.15, 13.5, 4.9, 5.55, 13.8, 5},
                    {6, 8.5, 5, 7.7, 12.5, 13},
                    {6.15, 9.5, 4.9, 7.55, 9.8, 5},
                    {6.15, 11.5, 4.9, 7.55, 11.8, 5},
                    {8, 8.5, 5, 9.7, 14, 13},
                    {8.15, 9.5, 4.9, 9.55, 9.8, 5},
                    {8.15, 13, 4.9, 9.55, 13.3, 5},
                    {10, 8.5, 5, 11.7, 14.5, 13},
                    {10.15, 9.5, 4.9, 11.55, 9.8, 5},
                    {10.15, 13.5, 4.9, 11.55, 13.8, 5},
                    {12, 8.5, 5, 13.7, 13.5, 13},
                    {12.15, 9.5, 4.9, 13.55, 9.8, 5},
                    {12.15, 12.5, 4.9, 13.55, 12.8, 5}}));
    /**
     * Thirty-two rows: five frame rows, then a three-by-three grid of cells with three rows each.
     * Cells step 4.2 in the first value (2.4, 6.6, 10.8) and in the second (2, 6.2, 10.4), so
     * 6.6000000000000005 marks the same step as 2.4 + 4.2.
     */
    public static final DeferredHolder<Block, Block> STUDY_SCROLL_PIGEONHOLES =
            block("study_scroll_pigeonholes", () -> new CivilizationDecorBlock(props("study_scroll_pigeonholes", 0), new double[][]{
                    {0, 0, 2, 16, 1.5, 16},
                    {0, 14.5, 2, 16, 16, 16},
                    {0, 1.5, 14, 16, 14.5, 16},
                    {0, 1.5, 2, 1.5, 14.5, 14},
                    {14.5, 1.5, 2, 16, 14.5, 14},
                    {2.4, 2, 3, 5, 5.2, 13},
                    {2, 2.4, 3, 5.4, 4.8, 13},
                    {2.9, 2.8, 2.8, 4.6, 4.3, 3},
                    {6.6000000000000005, 2, 3, 9.2, 5.2, 13},
                    {6.2, 2.4, 3, 9.6, 4.8, 13},
                    {7.1000000000000005, 2.8, 2.8, 8.8, 4.3, 3},
                    {10.8, 2, 3, 13.4, 5.2, 13},
                    {10.4, 2.4, 3, 13.8, 4.8, 13},
                    {11.3, 2.8, 2.8, 13, 4.3, 3},
                    {2.4, 6.2, 3, 5, 9.4, 13},
                    {2, 6.6000000000000005, 3, 5.4, 9, 13},
                    {2.9, 7, 2.8, 4.6, 8.5, 3},
                    {6.6000000000000005, 6.2, 3, 9.2, 9.4, 13},
                    {6.2, 6.6000000000000005, 3, 9.6, 9, 13},
                    {7.1000000000000005, 7, 2.8, 8.8, 8.5, 3},
                    {10.8, 6.2, 3, 13.4, 9.4, 13},
                    {10.4, 6.6000000000000005, 3, 13.8, 9, 13},
                    {11.3, 7, 2.8, 13, 8.5, 3},
                    {2.4, 10.4, 3, 5, 13.600000000000001, 13},
                    {2, 10.8, 3, 5.4, 13.2, 13},
                    {2.9, 11.200000000000001, 2.8, 4.6, 12.7, 3},
                    {6.6000000000000005, 10.4, 3, 9.2, 13.600000000000001, 13},
                    {6.2, 10.8, 3, 9.6, 13.2, 13},
                    {7.1000000000000005, 11.200000000000001, 2.8, 8.8, 12.7, 3},
                    {10.8, 10.4, 3, 13.4, 13.600000000000001, 13},
                    {10.4, 10.8, 3, 13.8, 13.2, 13},
                    {11.3, 11.200000000000001, 2.8, 13, 12.7, 3}}));
    /**
     * Eight rows, all low: the tallest ends at 4 in the second value, and the rest end at 3.7 or
     * below.
     */
    public static final DeferredHolder<Block, Block> STUDY_KEEPSAKES =
            block("study_keepsakes", () -> new CivilizationDecorBlock(props("study_keepsakes", 0), new double[][]{
                    {1, 0, 2, 15, 0.7, 14},
                    {1, 0.7, 2, 15, 1, 3},
                    {1, 0.7, 13, 15, 1, 14},
                    {3, 0.7, 4, 7, 1.2, 8},
                    {10, 0.7, 5, 13, 3.7, 8},
                    {10.5, 3.7, 5.5, 12.5, 4, 7.5},
                    {12.8, 1.5, 5.7, 14, 3.2, 7.3},
                    {3, 0.7, 10, 9, 1.5, 12}}));
    /**
     * Six rows: a body from 0 to 6, a lid from 6 to 7, and two bands from 0 to 7 at first values 3
     * to 3.7 and 12 to 12.7. The bands run 1.3 to 14.5 in the third value, slightly past the
     * body's 2 to 14.
     */
    public static final DeferredHolder<Block, Block> STUDY_RECORD_CASE =
            block("study_record_case", () -> new CivilizationDecorBlock(props("study_record_case", 0), new double[][]{
                    {1, 0, 2, 15, 6, 14},
                    {1, 6, 2, 15, 7, 14},
                    {1, 1, 1.5, 15, 5, 2},
                    {3, 0, 1.3, 3.7, 7, 14.5},
                    {12, 0, 1.3, 12.7, 7, 14.5},
                    {7, 3, 1, 9, 4, 1.5}}));
    /**
     * Eight rows that narrow upward in the first value (2 to 14, 3 to 13, 4 to 12) over second
     * values 0 to 7. Two rows at 3 to 4 and 12 to 13 rise from 7 to 12, joined by a row at 11 to
     * 12.
     */
    public static final DeferredHolder<Block, Block> STUDY_FIELD_SATCHEL =
            block("study_field_satchel", () -> new CivilizationDecorBlock(props("study_field_satchel", 0), new double[][]{
                    {2, 0, 3, 14, 3, 14},
                    {3, 3, 4, 13, 6, 13},
                    {4, 6, 5, 12, 7, 12},
                    {5, 1, 2.7, 6, 6, 3},
                    {10, 1, 2.7, 11, 6, 3},
                    {3, 7, 5, 4, 12, 10},
                    {12, 7, 5, 13, 12, 10},
                    {4, 11, 5, 12, 12, 6}}));


    /**
     * The _off set matches the first set piece for piece, with the flag set to true. LIT still
     * decides the light, so an _off block with LIT true emits 15, exactly like its partner.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_OFF =
            block("starwire_ember_off", () -> new StarwireCube(
                    props("starwire_ember_off", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, true));
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_INLAY_OFF =
            block("starwire_ember_inlay_off", () -> new StellarInlay(
                    props("starwire_ember_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, true));
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_PANEL_OFF =
            block("starwire_ember_panel_off", () -> new StarwirePanel(
                    props("starwire_ember_panel_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, true));
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_SMOOTH_INLAY_OFF =
            block("starwire_ember_smooth_inlay_off", () -> new StellarInlay(
                    props("starwire_ember_smooth_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, true, true));

    /**
     * EdgeStrip pieces appear only in this second half, four per ink: plain and smooth, each with
     * a false and a true flag. They are declared before the assemblies because every assembly
     * lists two of them.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_EDGE_STRIP =
            block("starwire_ember_edge_strip", () -> new EdgeStrip(
                    props("starwire_ember_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, false));
    /**
     * The trailing true on this strip selects the longer EdgeStrip constructor, as it does for the
     * smooth inlays.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_SMOOTH_EDGE_STRIP =
            block("starwire_ember_smooth_edge_strip", () -> new EdgeStrip(
                    props("starwire_ember_smooth_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, false, true));
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_EDGE_STRIP_OFF =
            block("starwire_ember_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_ember_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, true));
    /**
     * With both trailing arguments true, this is the smooth _off strip, passed fourth to
     * STARWIRE_EMBER_ASSEMBLY_OFF.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_SMOOTH_EDGE_STRIP_OFF =
            block("starwire_ember_smooth_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_ember_smooth_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.EMBER, true, true));
    /**
     * In this half, each ink's _off cube, inlay, panel and smooth inlay come first, followed by
     * its four edge strips, so the gold strips start at STARWIRE_GOLD_EDGE_STRIP.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_OFF =
            block("starwire_gold_off", () -> new StarwireCube(
                    props("starwire_gold_off", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_INLAY_OFF =
            block("starwire_gold_inlay_off", () -> new StellarInlay(
                    props("starwire_gold_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_PANEL_OFF =
            block("starwire_gold_panel_off", () -> new StarwirePanel(
                    props("starwire_gold_panel_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_SMOOTH_INLAY_OFF =
            block("starwire_gold_smooth_inlay_off", () -> new StellarInlay(
                    props("starwire_gold_smooth_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, true, true));

    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_EDGE_STRIP =
            block("starwire_gold_edge_strip", () -> new EdgeStrip(
                    props("starwire_gold_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, false));
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_SMOOTH_EDGE_STRIP =
            block("starwire_gold_smooth_edge_strip", () -> new EdgeStrip(
                    props("starwire_gold_smooth_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, false, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_EDGE_STRIP_OFF =
            block("starwire_gold_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_gold_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_SMOOTH_EDGE_STRIP_OFF =
            block("starwire_gold_smooth_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_gold_smooth_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GOLD, true, true));
    /**
     * Jade _off cube: Ink.JADE with the true flag. Like every cube it has no noOcclusion or
     * dynamicShape.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_OFF =
            block("starwire_jade_off", () -> new StarwireCube(
                    props("starwire_jade_off", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, true));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_INLAY_OFF =
            block("starwire_jade_inlay_off", () -> new StellarInlay(
                    props("starwire_jade_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, true));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_PANEL_OFF =
            block("starwire_jade_panel_off", () -> new StarwirePanel(
                    props("starwire_jade_panel_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, true));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_SMOOTH_INLAY_OFF =
            block("starwire_jade_smooth_inlay_off", () -> new StellarInlay(
                    props("starwire_jade_smooth_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, true, true));

    public static final DeferredHolder<Block, Block> STARWIRE_JADE_EDGE_STRIP =
            block("starwire_jade_edge_strip", () -> new EdgeStrip(
                    props("starwire_jade_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, false));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_SMOOTH_EDGE_STRIP =
            block("starwire_jade_smooth_edge_strip", () -> new EdgeStrip(
                    props("starwire_jade_smooth_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, false, true));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_EDGE_STRIP_OFF =
            block("starwire_jade_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_jade_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, true));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_SMOOTH_EDGE_STRIP_OFF =
            block("starwire_jade_smooth_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_jade_smooth_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.JADE, true, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_OFF =
            block("starwire_glacier_off", () -> new StarwireCube(
                    props("starwire_glacier_off", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_INLAY_OFF =
            block("starwire_glacier_inlay_off", () -> new StellarInlay(
                    props("starwire_glacier_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_PANEL_OFF =
            block("starwire_glacier_panel_off", () -> new StarwirePanel(
                    props("starwire_glacier_panel_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_SMOOTH_INLAY_OFF =
            block("starwire_glacier_smooth_inlay_off", () -> new StellarInlay(
                    props("starwire_glacier_smooth_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, true, true));

    /**
     * Glacier strips: the plain and smooth lit versions go to STARWIRE_GLACIER_ASSEMBLY, and the
     * two _off versions go to its _off twin.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_EDGE_STRIP =
            block("starwire_glacier_edge_strip", () -> new EdgeStrip(
                    props("starwire_glacier_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, false));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_SMOOTH_EDGE_STRIP =
            block("starwire_glacier_smooth_edge_strip", () -> new EdgeStrip(
                    props("starwire_glacier_smooth_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, false, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_EDGE_STRIP_OFF =
            block("starwire_glacier_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_glacier_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, true));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_SMOOTH_EDGE_STRIP_OFF =
            block("starwire_glacier_smooth_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_glacier_smooth_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.GLACIER, true, true));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_OFF =
            block("starwire_cobalt_off", () -> new StarwireCube(
                    props("starwire_cobalt_off", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, true));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_INLAY_OFF =
            block("starwire_cobalt_inlay_off", () -> new StellarInlay(
                    props("starwire_cobalt_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, true));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_PANEL_OFF =
            block("starwire_cobalt_panel_off", () -> new StarwirePanel(
                    props("starwire_cobalt_panel_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, true));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_SMOOTH_INLAY_OFF =
            block("starwire_cobalt_smooth_inlay_off", () -> new StellarInlay(
                    props("starwire_cobalt_smooth_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, true, true));

    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_EDGE_STRIP =
            block("starwire_cobalt_edge_strip", () -> new EdgeStrip(
                    props("starwire_cobalt_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, false));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_SMOOTH_EDGE_STRIP =
            block("starwire_cobalt_smooth_edge_strip", () -> new EdgeStrip(
                    props("starwire_cobalt_smooth_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, false, true));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_EDGE_STRIP_OFF =
            block("starwire_cobalt_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_cobalt_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, true));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_SMOOTH_EDGE_STRIP_OFF =
            block("starwire_cobalt_smooth_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_cobalt_smooth_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.COBALT, true, true));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_OFF =
            block("starwire_orchid_off", () -> new StarwireCube(
                    props("starwire_orchid_off", 15)
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, true));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_INLAY_OFF =
            block("starwire_orchid_inlay_off", () -> new StellarInlay(
                    props("starwire_orchid_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, true));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_PANEL_OFF =
            block("starwire_orchid_panel_off", () -> new StarwirePanel(
                    props("starwire_orchid_panel_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, true));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_SMOOTH_INLAY_OFF =
            block("starwire_orchid_smooth_inlay_off", () -> new StellarInlay(
                    props("starwire_orchid_smooth_inlay_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, true, true));

    /**
     * The orchid strips are the last entries that get a StarwirePartItem; everything after them is
     * registered straight on WorldContent.BLOCKS.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_EDGE_STRIP =
            block("starwire_orchid_edge_strip", () -> new EdgeStrip(
                    props("starwire_orchid_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, false));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_SMOOTH_EDGE_STRIP =
            block("starwire_orchid_smooth_edge_strip", () -> new EdgeStrip(
                    props("starwire_orchid_smooth_edge_strip", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, false, true));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_EDGE_STRIP_OFF =
            block("starwire_orchid_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_orchid_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, true));
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_SMOOTH_EDGE_STRIP_OFF =
            block("starwire_orchid_smooth_edge_strip_off", () -> new EdgeStrip(
                    props("starwire_orchid_smooth_edge_strip_off", 15)
                            .noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 : 0),
                    StarwirePiece.Ink.ORCHID, true, true));

    // Assemblies are registered as blocks only, without a block item.
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_ASSEMBLY =
            WorldContent.BLOCKS.register("starwire_ember_assembly", () -> new StarwireAssembly(
                    props("starwire_ember_assembly", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.EMBER, false,
                    STARWIRE_EMBER_INLAY::get, STARWIRE_EMBER_EDGE_STRIP::get,
                    STARWIRE_EMBER_SMOOTH_INLAY::get, STARWIRE_EMBER_SMOOTH_EDGE_STRIP::get,
                    STARWIRE_EMBER_PANEL::get));
    /**
     * The _off assembly takes the five _off holders in the same slot order as the lit one: inlay,
     * edge strip, smooth inlay, smooth edge strip, panel. Each is a method reference, so a piece
     * block is looked up only when the assembly calls that supplier, not while this factory builds
     * the assembly.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_EMBER_ASSEMBLY_OFF =
            WorldContent.BLOCKS.register("starwire_ember_assembly_off", () -> new StarwireAssembly(
                    props("starwire_ember_assembly_off", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.EMBER, true,
                    STARWIRE_EMBER_INLAY_OFF::get, STARWIRE_EMBER_EDGE_STRIP_OFF::get,
                    STARWIRE_EMBER_SMOOTH_INLAY_OFF::get, STARWIRE_EMBER_SMOOTH_EDGE_STRIP_OFF::get,
                    STARWIRE_EMBER_PANEL_OFF::get));
    /**
     * Light: LIT true gives 15; otherwise the value of FIXTURE_LIGHT is used directly, so LIT
     * false with FIXTURE_LIGHT 6 gives 6. Both properties must be in StarwireAssembly's states, or
     * getValue throws when light is computed.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_ASSEMBLY =
            WorldContent.BLOCKS.register("starwire_gold_assembly", () -> new StarwireAssembly(
                    props("starwire_gold_assembly", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.GOLD, false,
                    STARWIRE_GOLD_INLAY::get, STARWIRE_GOLD_EDGE_STRIP::get,
                    STARWIRE_GOLD_SMOOTH_INLAY::get, STARWIRE_GOLD_SMOOTH_EDGE_STRIP::get,
                    STARWIRE_GOLD_PANEL::get));
    /**
     * As with the pieces, the 15 passed to props is replaced by the chained lightLevel.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GOLD_ASSEMBLY_OFF =
            WorldContent.BLOCKS.register("starwire_gold_assembly_off", () -> new StarwireAssembly(
                    props("starwire_gold_assembly_off", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.GOLD, true,
                    STARWIRE_GOLD_INLAY_OFF::get, STARWIRE_GOLD_EDGE_STRIP_OFF::get,
                    STARWIRE_GOLD_SMOOTH_INLAY_OFF::get, STARWIRE_GOLD_SMOOTH_EDGE_STRIP_OFF::get,
                    STARWIRE_GOLD_PANEL_OFF::get));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_ASSEMBLY =
            WorldContent.BLOCKS.register("starwire_jade_assembly", () -> new StarwireAssembly(
                    props("starwire_jade_assembly", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.JADE, false,
                    STARWIRE_JADE_INLAY::get, STARWIRE_JADE_EDGE_STRIP::get,
                    STARWIRE_JADE_SMOOTH_INLAY::get, STARWIRE_JADE_SMOOTH_EDGE_STRIP::get,
                    STARWIRE_JADE_PANEL::get));
    public static final DeferredHolder<Block, Block> STARWIRE_JADE_ASSEMBLY_OFF =
            WorldContent.BLOCKS.register("starwire_jade_assembly_off", () -> new StarwireAssembly(
                    props("starwire_jade_assembly_off", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.JADE, true,
                    STARWIRE_JADE_INLAY_OFF::get, STARWIRE_JADE_EDGE_STRIP_OFF::get,
                    STARWIRE_JADE_SMOOTH_INLAY_OFF::get, STARWIRE_JADE_SMOOTH_EDGE_STRIP_OFF::get,
                    STARWIRE_JADE_PANEL_OFF::get));
    /**
     * Each assembly differs from its _off twin only in the id strings, the flag and which five
     * holders it is given.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_ASSEMBLY =
            WorldContent.BLOCKS.register("starwire_glacier_assembly", () -> new StarwireAssembly(
                    props("starwire_glacier_assembly", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.GLACIER, false,
                    STARWIRE_GLACIER_INLAY::get, STARWIRE_GLACIER_EDGE_STRIP::get,
                    STARWIRE_GLACIER_SMOOTH_INLAY::get, STARWIRE_GLACIER_SMOOTH_EDGE_STRIP::get,
                    STARWIRE_GLACIER_PANEL::get));
    public static final DeferredHolder<Block, Block> STARWIRE_GLACIER_ASSEMBLY_OFF =
            WorldContent.BLOCKS.register("starwire_glacier_assembly_off", () -> new StarwireAssembly(
                    props("starwire_glacier_assembly_off", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.GLACIER, true,
                    STARWIRE_GLACIER_INLAY_OFF::get, STARWIRE_GLACIER_EDGE_STRIP_OFF::get,
                    STARWIRE_GLACIER_SMOOTH_INLAY_OFF::get, STARWIRE_GLACIER_SMOOTH_EDGE_STRIP_OFF::get,
                    STARWIRE_GLACIER_PANEL_OFF::get));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_ASSEMBLY =
            WorldContent.BLOCKS.register("starwire_cobalt_assembly", () -> new StarwireAssembly(
                    props("starwire_cobalt_assembly", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.COBALT, false,
                    STARWIRE_COBALT_INLAY::get, STARWIRE_COBALT_EDGE_STRIP::get,
                    STARWIRE_COBALT_SMOOTH_INLAY::get, STARWIRE_COBALT_SMOOTH_EDGE_STRIP::get,
                    STARWIRE_COBALT_PANEL::get));
    public static final DeferredHolder<Block, Block> STARWIRE_COBALT_ASSEMBLY_OFF =
            WorldContent.BLOCKS.register("starwire_cobalt_assembly_off", () -> new StarwireAssembly(
                    props("starwire_cobalt_assembly_off", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.COBALT, true,
                    STARWIRE_COBALT_INLAY_OFF::get, STARWIRE_COBALT_EDGE_STRIP_OFF::get,
                    STARWIRE_COBALT_SMOOTH_INLAY_OFF::get, STARWIRE_COBALT_SMOOTH_EDGE_STRIP_OFF::get,
                    STARWIRE_COBALT_PANEL_OFF::get));
    /**
     * All five suppliers are orchid pieces with the false flag. No assembly here mixes inks or
     * flags across its slots.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_ASSEMBLY =
            WorldContent.BLOCKS.register("starwire_orchid_assembly", () -> new StarwireAssembly(
                    props("starwire_orchid_assembly", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.ORCHID, false,
                    STARWIRE_ORCHID_INLAY::get, STARWIRE_ORCHID_EDGE_STRIP::get,
                    STARWIRE_ORCHID_SMOOTH_INLAY::get, STARWIRE_ORCHID_SMOOTH_EDGE_STRIP::get,
                    STARWIRE_ORCHID_PANEL::get));
    /**
     * Last entry: twelve assemblies in all, six inks times two flags, and none has an item.
     */
    public static final DeferredHolder<Block, Block> STARWIRE_ORCHID_ASSEMBLY_OFF =
            WorldContent.BLOCKS.register("starwire_orchid_assembly_off", () -> new StarwireAssembly(
                    props("starwire_orchid_assembly_off", 15).noOcclusion().dynamicShape()
                            .lightLevel(s -> s.getValue(StarwirePiece.LIT) ? 15 :
                                    s.getValue(StarwireAssembly.FIXTURE_LIGHT)),
                    StarwirePiece.Ink.ORCHID, true,
                    STARWIRE_ORCHID_INLAY_OFF::get, STARWIRE_ORCHID_EDGE_STRIP_OFF::get,
                    STARWIRE_ORCHID_SMOOTH_INLAY_OFF::get, STARWIRE_ORCHID_SMOOTH_EDGE_STRIP_OFF::get,
                    STARWIRE_ORCHID_PANEL_OFF::get));

}
