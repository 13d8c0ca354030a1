/*
 * Runs the server side of recorded constellation charts: survey rewards, a seven-step expedition,
 * reader actions, waygate teleports, printed paper charts and block exhibits. Each player's
 * progress lives in the tag returned by VoyageJournal.memory, under keys such as SkyObservations,
 * SkyCommissions, SkyExpedition, WaygateReady and one SkyOff_ flag per chart site. Drawing and
 * exhibit entries that all players share are read from and broadcast to the overworld
 * VoyageArchive. handle is the entry point for reader actions 6 to 10, and paper is the entry
 * point for using a printed sheet. Sheets carry their drawing and cartographer in custom data,
 * which is read through chart and written back through setChart.
 */
package com.dorrolia.scorchedarchitect.world;

import com.dorrolia.scorchedarchitect.core.StarCharts;
import com.dorrolia.scorchedarchitect.core.StarPatterns;
import com.dorrolia.scorchedarchitect.core.VoyageLayout;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.network.ArchitectNetwork;
import com.dorrolia.scorchedarchitect.network.AstronomyViewPacket;
import com.dorrolia.scorchedarchitect.ritual.SovereignPedestalLedger;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Survey rewards, expeditions, waygate travel, printed charts and exhibits
 * for recorded constellations.
 */
public final class StarSurvey {
    /**
     * The key is derived from the chart's site, so every chart at the same site shares one on/off
     * flag.
     */
    static String flag(StarCharts.Note note) {
        return "SkyOff_" + StarPatterns.site(note);
    }

    /**
     * A chart counts as lit unless its off flag is present, so a newly recorded chart starts
     * enabled and only an explicit extinguish hides it.
     */
    public static boolean enabled(CompoundTag memory, StarCharts.Note note) {
        return !memory.contains(flag(note));
    }

    private StarSurvey() {
    }

    // Each drawing identity is rewarded once per player; observation
    // bonuses are granted for every newly met condition.
    static void reward(ServerPlayer player, StarCharts.Note note,
                       boolean summit, boolean colorLens, boolean fullMoon) {
        CompoundTag memory = VoyageJournal.memory(player);
        // Observation bonuses are granted independently of the claim mark.
        String mark = "SurveyClaim_" + StarPatterns.identity(note);
        // Packs the three observation conditions into bits 1, 2 and 4. For example, a summit under
        // a full moon gives 1 | 4 = 5.
        int bits = (summit ? 1 : 0) | (colorLens ? 2 : 0)
                | (fullMoon ? 4 : 0);
        // Keeps only the conditions not yet stored. With a stored value of 1 and bits of 5, fresh
        // is 4, which earns 6 prisms for one new condition.
        int fresh = bits & ~getInt(memory, "SkyObservations");
        if (fresh != 0) {
            // Merges the new bits into the stored set, so each condition pays out once per player
            // however many drawings meet it.
            memory.putInt("SkyObservations", bits
                    | getInt(memory, "SkyObservations"));
            VoyageJournal.give(player, new ItemStack(
                    CivilizationBlocks.STARLIGHT_PRISM.get(),
                    6 * Integer.bitCount(fresh)));
        }
        // A repeated drawing stops here, after any observation bonus has already been paid above.
        if (memory.contains(mark)) {
            return;
        }
        // The claim mark is written before any item is given, so the identity can never be
        // rewarded twice.
        memory.putBoolean(mark, true);
        StarPatterns.Power power = StarPatterns.power(note);
        StarPatterns.Shape shape = StarPatterns.shape(note);
        // Any tier other than Mythic or Medium falls to the default of 4, and this amount is used
        // for both the starlight and the starwire reward.
        int amount = switch (power.tier) {
            case "Mythic" -> 24;
            case "Medium" -> 12;
            default -> 4;
        };
        // previous is held back so that the commission bits newly added by this drawing can be
        // found further down.
        int mask = StarPatterns.commissions(shape);
        int previous = getInt(memory, "SkyCommissions");
        memory.putInt("SkyCommissions", previous | mask);
        // A drawing counts as a study when another explorer's recorded
        // drawing in the same sky has the same identity.
        boolean claimed = false;
        ServerLevel level = player.level();
        // Archive entries written by this player begin with "@uuid:" and are skipped, so the
        // player's own earlier drawing never counts as a study.
        String self = "@" + player.getUUID() + ":";
        for (String entry : VoyageArchive.get(level.getServer()
                .overworld()).skyDrawings(Astronomy.skyKey(note.sky()))) {
            if (entry.startsWith(self)) {
                continue;
            }
            // Only the text after the first ';' is parsed as drawings, and entries that have no
            // ';' are ignored.
            int semi = entry.indexOf(';');
            if (semi < 0) {
                continue;
            }
            for (StarCharts.Note seen : StarCharts.notes(entry.substring(semi + 1))) {
                if (StarPatterns.identity(seen).equals(
                        StarPatterns.identity(note))) {
                    claimed = true;
                    break;
                }
            }
            if (claimed) {
                break;
            }
        }
        // Authored notes always count as historical, even when another explorer holds the same
        // identity. Only non-authored notes choose between studies and original.
        String counter = note.authored() ? "SkyHistorical"
                : claimed ? "SkyStudies" : "SkyOriginal";
        memory.putInt(counter, getInt(memory, counter) + 1);
        VoyageJournal.give(player, new ItemStack(
                CivilizationBlocks.STARLIGHT.get(), amount));
        if (power.tier.equals("Mythic")) {
            VoyageJournal.give(player, new ItemStack(
                    CivilizationBlocks.SUSPENDED_STARLIGHT.get(), 2));
        }
        // The starwire colour cycles with the number of recorded drawings.
        List<Block> palette = List.of(
                CivilizationBlocks.STARWIRE_EMBER.get(),
                CivilizationBlocks.STARWIRE_GOLD.get(),
                CivilizationBlocks.STARWIRE_JADE.get(),
                CivilizationBlocks.STARWIRE_GLACIER.get(),
                CivilizationBlocks.STARWIRE_COBALT.get(),
                CivilizationBlocks.STARWIRE_ORCHID.get());
        // The sum already includes the counter just incremented, so it is at least 1. The first
        // drawing picks ember at index 0, and the seventh wraps back to ember.
        int recorded = getInt(memory, "SkyOriginal")
                + getInt(memory, "SkyHistorical")
                + getInt(memory, "SkyStudies");
        VoyageJournal.give(player, new ItemStack(palette.get(
                (recorded - 1) % palette.size()), amount));
        // Only commission bits that were not set before pay. With previous 1 and mask 3, one new
        // bit gives 8 prisms and the unlock hint.
        if ((mask & ~previous) != 0) {
            VoyageJournal.give(player, new ItemStack(
                    CivilizationBlocks.STARLIGHT_PRISM.get(),
                    8 * Integer.bitCount(mask & ~previous)));
            Astronomy.hint(player,
                    "Survey commission complete. Prismatic Starlight unlocked.");
        }
    }

    /**
     * Advances the odd drawing stages 1, 3 and 5 to the next even landmark stage when the
     * drawing's commission mask holds the stage's bit. Because / binds tighter than <<, the bit is
     * 1 << (stage / 2): stage 1 needs bit 1, stage 3 needs bit 2 and stage 5 needs bit 4. Other
     * stages are left to expedition.
     */
    static void expeditionDrawing(ServerPlayer player, StarCharts.Note note) {
        CompoundTag memory = VoyageJournal.memory(player);
        int stage = getInt(memory, "SkyExpedition");
        if (stage < 1 || stage > 5 || stage % 2 == 0) {
            return;
        }
        int bit = 1 << stage / 2;
        if ((StarPatterns.commissions(StarPatterns.shape(note)) & bit) == 0) {
            return;
        }
        memory.putInt("SkyExpedition", stage + 1);
        Astronomy.hint(player, expeditionHint(
                RealmExpeditions.set(player), stage + 1));
    }

    /**
     * These are the chapter indices for landmark stages 2, 4 and 6, looked up as LANDMARKS[stage /
     * 2 - 1]. NAMES follows the same order.
     */
    private static final int[] LANDMARKS = {0, 2, 4};
    private static final String[] NAMES = {
            "the first colony's Processional Gate", "the Furnace Citadel",
            "the Melted Observatory"};
    /**
     * Hint text for odd stages, indexed by stage / 2: stage 1 uses 0, stage 3 uses 1 and stage 5
     * uses 2.
     */
    private static final String[] DEFINITIONS = {
            "a closed loop with a branching stroke",
            "a line that crosses two compass fields",
            "a closed figure with ten or more stars"};

    /**
     * Uses expedition set 0, so any landmark coordinates come from the first set's layout.
     */
    public static String expeditionHint(int stage) {
        return expeditionHint(0, stage);
    }

    /**
     * Stage 0 asks for an archive read, odd stages describe the figure to trace, even stages 2 to
     * 6 give the landmark and its coordinates, and stage 7 or more reports completion.
     */
    public static String expeditionHint(int expedition, int stage) {
        if (stage >= 7) {
            return "Expedition complete. The observatory archive bears your signature.";
        }
        if (stage % 2 == 1) {
            return "The torn plate shows " + DEFINITIONS[stage / 2]
                    + ". Trace it through a scope.";
        }
        if (stage == 0) {
            return "Read an archive shelf or chart cabinet with the journal to recover the first torn plate.";
        }
        VoyageLayout.Ruin ruin = VoyageLayout.chapter(
                expedition, LANDMARKS[stage / 2 - 1]);
        return "Visit " + NAMES[stage / 2 - 1] + " at X "
                + ruin.x() + ", Z " + ruin.z()
                + " in the restored sky. Consult the journal there.";
    }

    // Stage 0 advances by reading an archive shelf or chart cabinet; even
    // stages advance by visiting the landmark while the restored sky shows.
    static void expedition(ServerPlayer player) {
        // Odd stages are not advanced here; they only change through expeditionDrawing.
        CompoundTag memory = VoyageJournal.memory(player);
        int stage = getInt(memory, "SkyExpedition");
        ServerLevel level = player.level();
        if (stage == 0) {
            // Looks up to 6 blocks ahead, ignoring fluids, for the shelf or cabinet the player is
            // facing.
            HitResult hit = player.pick(6.0D, 1.0F, false);
            if (hit instanceof BlockHitResult blockHit
                    && hit.getType() == HitResult.Type.BLOCK) {
                BlockState block = level.getBlockState(blockHit.getBlockPos());
                if (block.is(CivilizationBlocks.ARCHIVE_SHELF.get())
                        || block.is(CivilizationBlocks.CHART_CABINET.get())) {
                    stage = 1;
                }
            }
        } else if (stage < 7 && stage % 2 == 0
                && ArenaAftermath.postBossSkyVisible(level)) {
            VoyageLayout.Ruin ruin = VoyageLayout.chapter(
                    RealmExpeditions.set(player), LANDMARKS[stage / 2 - 1]);
            // Checks horizontal distance only, so any height within 88 blocks of the ruin counts.
            // The payout is stage × 4: 8 starlight at stage 2, 16 at stage 4 and 24 prisms at
            // stage 6. stage++ then moves the player to 3, 5 or 7.
            if (Math.hypot(player.getX() - ruin.x(),
                    player.getZ() - ruin.z()) <= 88.0D) {
                VoyageJournal.give(player, new ItemStack(stage == 6
                        ? CivilizationBlocks.STARLIGHT_PRISM.get()
                        : CivilizationBlocks.STARLIGHT.get(), stage * 4));
                stage++;
            }
        }
        // The stage is written, synced and hinted even when nothing changed, so every journal use
        // restates the current step.
        memory.putInt("SkyExpedition", stage);
        VoyageJournal.sync(player, false);
        Astronomy.hint(player, expeditionHint(RealmExpeditions.set(player), stage));
    }

    /**
     * Stores, per player, the game tick before which paper may not be used again. WeakHashMap
     * drops an entry once its ServerPlayer object is no longer reachable elsewhere.
     */
    private static final Map<ServerPlayer, Long> paperUse = new WeakHashMap<>();

    /**
     * True when either hand, or any inventory slot, holds a star atlas or an astronomy journal.
     */
    static boolean journal(ServerPlayer player) {
        if (!isJournal(player.getMainHandItem())
                && !isJournal(player.getOffhandItem())) {
            for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
                if (isJournal(player.getInventory().getItem(slot))) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean isJournal(ItemStack stack) {
        return stack.is(ItemRegistry.QUIET_STAR_ATLAS.get())
                || stack.is(ItemRegistry.ASTRONOMY_JOURNAL.get());
    }

    /**
     * Returns false only for actions outside 6 to 10, leaving those to the caller. Every other
     * action counts as handled, even when it is refused or matches no chart.
     */
    static boolean handle(ServerPlayer player, BlockPos chamber, int action,
                          int sky, String dimension, String id) {
        if (action < 6 || action > 10) {
            return false;
        }
        // The journal check comes before the spectator and alive check, so a player without a
        // journal gets the message either way.
        if (!journal(player)) {
            notifyReader(player, "Carry your Journal of the Fallen Stars to use recorded charts.");
            return true;
        }
        if (player.isSpectator() || !player.isAlive()) {
            return true;
        }
        CompoundTag memory = VoyageJournal.memory(player);
        // Action 10 does not refer to a chart, so it runs before the chart lookup.
        if (action == 10) {
            expedition(player);
            return true;
        }
        for (StarCharts.Note note : StarCharts.notes(
                getString(memory, "StarCharts"))) {
            // A chart matches only on its combined slot sky × 4 + sector (sky 1, sector 2 gives
            // 6), its route, its name and its scope position. Only the first match is acted on.
            if (note.sky() * 4 + note.sector() != sky
                    || !note.route().equals(dimension)
                    || !note.name().equals(id)
                    || !chamber.equals(new BlockPos(note.x(), note.y(), note.z()))) {
                continue;
            }
            // Action 6 toggles the site flag. publish receives the state from before the toggle,
            // so true means the chart is being extinguished.
            if (action == 6) {
                boolean wasEnabled = enabled(memory, note);
                if (wasEnabled) {
                    memory.putBoolean(flag(note), true);
                } else {
                    memory.remove(flag(note));
                }
                Astronomy.publish(player, note, wasEnabled);
                VoyageJournal.sync(player, false);
                Astronomy.hint(player, wasEnabled
                        ? "Constellation extinguished."
                        : "Constellation rekindled.");
            }
            // Travel and bearing through action 7 need a lit chart. Action 9 below gives the
            // bearing whether the chart is lit or not.
            if (action == 7) {
                if (!enabled(memory, note)) {
                    notifyReader(player, "Rekindle the constellation first.");
                } else if (StarPatterns.power(note) == StarPatterns.Power.GATE) {
                    travel(player, note);
                } else {
                    bearing(player, note);
                }
            }
            if (action == 8) {
                print(player, note);
            }
            if (action == 9) {
                bearing(player, note);
            }
            break;
        }
        return true;
    }

    /**
     * Sends the same text twice: as a hint, and inside a view packet, so that an open reader
     * screen shows it as well.
     */
    private static void notifyReader(ServerPlayer player, String message) {
        Astronomy.hint(player, message);
        CompoundTag view = new CompoundTag();
        view.putInt("Mode", 13);
        view.putString("Message", message);
        ArchitectNetwork.send(player, new AstronomyViewPacket(view));
    }

    /**
     * Sky 0 belongs to the overworld, and every other sky value belongs to the arena dimension.
     */
    static boolean sameSky(ServerPlayer player, StarCharts.Note note) {
        return player.level().dimension().equals(note.sky() == 0
                ? Level.OVERWORLD : WorldContent.ARENA);
    }

    static void bearing(ServerPlayer player, StarCharts.Note note) {
        if (!sameSky(player, note)) {
            Astronomy.hint(player, note.sky() == 0
                    ? "This chart belongs to the Overworld."
                    : "This chart belongs to the Architect's realm.");
            return;
        }
        StarPatterns.Center center = StarPatterns.bearing(note);
        // Measures from the centre of the target block, not its corner.
        double dx = center.x() + 0.5D - player.getX();
        double dz = center.z() + 0.5D - player.getZ();
        Astronomy.navigation(player, 11,
                new BlockPos(center.x(), center.y(), center.z()));
        String[] faces = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // atan2(dx, -dz) is 0 when the target lies north (toward -Z) and grows clockwise. Dividing
        // by 45°, rounding and taking floorMod 8 picks a compass point. For example, dx = 10, dz =
        // 0 gives π/2, which is 2 or "E", and dx = -10 gives -2, which floorMod turns into 6, "W".
        int face = Math.floorMod((int) Math.round(
                Math.atan2(dx, -dz) / (Math.PI / 4.0D)), 8);
        Astronomy.hint(player, note.name() + "  " + faces[face]
                + "  " + Math.round(Math.hypot(dx, dz))
                + " blocks  |  X " + center.x()
                + "  Z " + center.z());
    }

    static void travel(ServerPlayer player, StarCharts.Note note) {
        ServerLevel level = player.level();
        if (!sameSky(player, note) || !StarFields.usable(level)) {
            notifyReader(player, "The waygate belongs to a different sky.");
            return;
        }
        CompoundTag memory = VoyageJournal.memory(player);
        // The cooldown is measured against overworld time, so it runs the same whichever dimension
        // the player is in.
        long gameTime = level.getServer().overworld().getGameTime();
        if (getLong(memory, "WaygateReady") > gameTime) {
            notifyReader(player, "The waygate reopens in a moment.");
            return;
        }
        BlockPos chamber = new BlockPos(note.x(), note.y(), note.z());
        if (!level.getWorldBorder().isWithinBounds(chamber)) {
            notifyReader(player, "This waygate is outside the world border.");
            return;
        }
        BlockState instrument = level.getBlockState(chamber);
        // The recorded facing wins; otherwise the scope's own facing is used.
        Direction facing = switch (note.facing()) {
            case "north" -> Direction.NORTH;
            case "west" -> Direction.WEST;
            case "east" -> Direction.EAST;
            case "south" -> Direction.SOUTH;
            default -> instrument.getOptionalValue(
                    HorizontalDirectionalBlock.FACING).orElse(Direction.NORTH);
        };
        // The player is placed around the block behind the scope, on the side opposite its facing.
        BlockPos eyepiece = chamber.relative(facing.getOpposite());
        // Minecraft yaw is 0 for south, 90 for west, -90 for east and 180 for north, so the player
        // arrives facing the way the scope points.
        float yaw = switch (facing) {
            case NORTH -> 180.0F;
            case EAST -> -90.0F;
            case WEST -> 90.0F;
            default -> 0.0F;
        };
        // Searches rings of growing Chebyshev radius, 0 to 3, around the eyepiece, trying heights
        // 0, +1, -1, +2 and -2 on each ring. A nearer ring therefore always wins over a closer
        // height, and the scan covers 49 columns × 5 heights.
        for (int radius = 0; radius <= 3; radius++) {
            for (int rise : new int[] {0, 1, -1, 2, -2}) {
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // Skips cells inside the ring, so each ring visits only its border cells.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                            continue;
                        }
                        BlockPos feet = eyepiece.offset(dx, rise, dz);
                        if (feet.equals(chamber)
                                || !level.getWorldBorder().isWithinBounds(feet)) {
                            continue;
                        }
                        BlockState ground = level.getBlockState(feet.below());
                        // A spot qualifies only with a sturdy top face below it, no magma, cactus
                        // or campfire underneath, no fluid in the floor, feet or head block, and
                        // no fire at the feet. The player's bounding box, shifted to the block
                        // centre at that height, must also collide with nothing.
                        if (!ground.isFaceSturdy(level, feet.below(),
                                Direction.UP)
                                || ground.is(Blocks.MAGMA_BLOCK)
                                || ground.is(Blocks.CACTUS)
                                || ground.getBlock() instanceof CampfireBlock
                                || !level.getFluidState(feet.below()).isEmpty()
                                || !level.getFluidState(feet).isEmpty()
                                || !level.getFluidState(feet.above()).isEmpty()
                                || level.getBlockState(feet).is(Blocks.FIRE)
                                || level.getBlockState(feet).is(Blocks.SOUL_FIRE)
                                || !level.noCollision(player, player
                                .getBoundingBox().move(
                                        feet.getX() + 0.5D - player.getX(),
                                        feet.getY() - player.getY(),
                                        feet.getZ() + 0.5D - player.getZ()))) {
                            continue;
                        }
                        Astronomy.travel(player, level, feet.getX() + 0.5D,
                                feet.getY(), feet.getZ() + 0.5D, yaw, 0.0F);
                        // The 80-tick cooldown is set only after a successful teleport. A failed
                        // search leaves the player free to retry at once.
                        memory.putLong("WaygateReady", gameTime + 80L);
                        Astronomy.navigation(player, 12, feet);
                        level.sendParticles(ParticleTypes.END_ROD,
                                feet.getX() + 0.5D, feet.getY() + 1,
                                feet.getZ() + 0.5D, 18, 0.4D, 0.7D, 0.4D, 0.04D);
                        return;
                    }
                }
            }
        }
        notifyReader(player, "There is no safe space beside the recording scope.");
    }

    private static void print(ServerPlayer player, StarCharts.Note note) {
        // Takes the first paper stack found. Creative players need none and use none.
        int paper = -1;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(Items.PAPER)) {
                paper = slot;
                break;
            }
        }
        if (paper < 0 && !player.isCreative()) {
            Astronomy.hint(player, "Printing a chart uses one sheet of paper.");
            return;
        }
        if (!player.isCreative()) {
            // paper is always a valid slot here, because a non-creative player without paper has
            // already returned.
            inventory.getItem(paper).shrink(1);
        }
        ItemStack print = new ItemStack(
                ItemRegistry.PRINTED_STAR_CHART.get());
        CompoundTag printed = new CompoundTag();
        // A fresh sheet holds only Drawing and Cartographer. Imprinted is added later, when the
        // sheet is used on a sanctum lodestone.
        printed.putString("Drawing", note.encode());
        printed.putString("Cartographer", player.getScoreboardName());
        setChart(print, printed);
        VoyageJournal.give(player, print);
        Astronomy.hint(player, "Printed " + note.name()
                + " with its bearing. Give the sheet to another explorer to share it.");
    }

    public static void paper(ServerPlayer player, ItemStack sheet) {
        // chart returns a copy, so changes to data reach the sheet only through setChart.
        CompoundTag data = chart(sheet);
        List<StarCharts.Note> notes = StarCharts.notes(
                getString(data, "Drawing"));
        // Sheets whose drawing decodes to zero notes, or to more than one, do nothing.
        if (notes.size() != 1) {
            return;
        }
        StarCharts.Note note = notes.get(0);
        if (!player.isAlive() || player.isSpectator()) {
            return;
        }
        ServerLevel level = player.level();
        long now = level.getGameTime();
        // Missing players default to Long.MIN_VALUE, so their first use passes. The 10-tick window
        // is set before any branch runs, and a rejected use does not extend it.
        if (paperUse.getOrDefault(player, Long.MIN_VALUE) > now) {
            return;
        }
        paperUse.put(player, now + 10L);
        HitResult hit = player.pick(6.0D, 1.0F, false);
        if (hit instanceof BlockHitResult block
                && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos chamber = block.getBlockPos();
            BlockState state = level.getBlockState(chamber);
            // Imprinting requires the lodestone to sit in a sanctum and writes the flag back onto
            // the held sheet.
            if (state.is(Blocks.LODESTONE) && sanctum(level, chamber)) {
                data.putBoolean("Imprinted", true);
                setChart(sheet, data);
                Astronomy.hint(player,
                        "Chart imprinted. Use its shape in the field.");
                return;
            }
            // A starlight or prism block turns the sheet into an exhibit on that block instead.
            if (state.is(CivilizationBlocks.STARLIGHT.get())
                    || state.is(CivilizationBlocks.STARLIGHT_PRISM.get())) {
                exhibit(player, note, chamber, getString(data, "Cartographer"));
                return;
            }
        }
        // An imprinted chart projects its links as particles in front of
        // the explorer.
        if (data.contains("Imprinted")) {
            // Builds a screen plane facing the player. Right is look × world up, up is right ×
            // look, and the plane sits 2.3 blocks in front of the eyes.
            Vec3 rightAxis = player.getLookAngle().cross(
                    new Vec3(0.0D, 1.0D, 0.0D)).normalize();
            Vec3 upAxis = rightAxis.cross(player.getLookAngle()).normalize();
            Vec3 anchor = player.getEyePosition(1.0F).add(player.getLookAngle()
                    .scale(2.3D));
            for (StarCharts.Link link : StarCharts.links(
                    note.sector(), note.route())) {
                // Each link endpoint is split into two parts by /24 and %24; for example, 50
                // becomes 2 and 2.
                int[] a = StarCharts.point(note.sky(),
                        link.a() / 24, link.a() % 24);
                int[] b = StarCharts.point(note.sky(),
                        link.b() / 24, link.b() % 24);
                for (int step = 0; step < 4; step++) {
                    double along = step / 3.0D;
                    // Coordinates are centred on 50 and scaled by 0.018, so (50, 50) lands on the
                    // anchor. The vertical term is 50 − y, so larger y values draw lower. Four
                    // particles are placed at 0, 1/3, 2/3 and 1 along each link.
                    Vec3 point = anchor
                            .add(rightAxis.scale((a[0] + (b[0] - a[0]) * along
                                    - 50.0D) * 0.018D))
                            .add(upAxis.scale((50
                                    - a[1] - (b[1] - a[1]) * along) * 0.018D));
                    level.sendParticles(ParticleTypes.END_ROD, point.x, point.y,
                            point.z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
                }
            }
        }
        // The projection above has already run, so a sneaking player holding an imprinted fork
        // chart sees the figure as well as the shared bearing.
        if (data.contains("Imprinted")
                && StarPatterns.shape(note).fork() && player.isShiftKeyDown()) {
            // A branching shape shares its bearing with nearby players.
            for (ServerPlayer companion : level.players()) {
                if (companion != player
                        && companion.distanceToSqr(player) <= 256.0D) {
                    bearing(companion, note);
                }
            }
            bearing(player, note);
            return;
        }
        // A loop shape marks nearby cave mouths.
        if (data.contains("Imprinted") && StarPatterns.shape(note).loop()) {
            BlockPos anchor = player.blockPosition();
            int found = 0;
            // Samples every second column in a 25 × 25 area (13 × 13 columns) and heights −4 to +4
            // in steps of 2. Unloaded columns are skipped, and the scan stops after 16 finds.
            for (int dx = -12; dx <= 12 && found < 16; dx += 2) {
                for (int dz = -12; dz <= 12 && found < 16; dz += 2) {
                    int x = anchor.getX() + dx;
                    int z = anchor.getZ() + dz;
                    if (!level.hasChunkAt(anchor.offset(dx, 0, dz))) {
                        continue;
                    }
                    for (int y = anchor.getY() - 4;
                            y <= anchor.getY() + 4; y += 2) {
                        BlockPos mouth = new BlockPos(x, y, z);
                        // A mouth is an enclosed two-high air gap on a sturdy floor. At least one
                        // horizontal neighbour two blocks away must see the sky.
                        if (level.canSeeSky(mouth)
                                || !level.getBlockState(mouth).isAir()
                                || !level.getBlockState(mouth.above()).isAir()
                                || !level.getBlockState(mouth.below())
                                .isFaceSturdy(level, mouth.below(), Direction.UP)) {
                            continue;
                        }
                        boolean open = false;
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            if (level.canSeeSky(mouth.relative(side, 2))) {
                                open = true;
                                break;
                            }
                        }
                        if (!open) {
                            continue;
                        }
                        // These particles go only to the using player. The break then limits each
                        // column to its lowest qualifying mouth.
                        level.sendParticles(player, ParticleTypes.END_ROD, true,
                                false, x + 0.5D, y + 0.5D, z + 0.5D, 6,
                                0.15D, 0.45D, 0.15D, 0.01D);
                        found++;
                        break;
                    }
                }
            }
            Astronomy.hint(player, found == 0
                    ? "The chart finds no cave mouths nearby."
                    : "The chart marks nearby cave mouths.");
            return;
        }
        // Reached by unimprinted sheets, and by imprinted sheets that are neither a sneaking fork
        // nor a loop. Sneaking or imprinting gives the bearing; otherwise the cartographer's
        // preview opens.
        if (player.isShiftKeyDown() || data.contains("Imprinted")) {
            bearing(player, note);
        } else {
            Astronomy.printedPreview(player, note, getString(data, "Cartographer"));
        }
    }

    /**
     * Tries 4 rotations × 2 × 2 offsets, 16 candidates in all. Each candidate subtracts the
     * transformed offset from the clicked block to get a site, and the first site the ledger
     * accepts wins.
     */
    private static boolean sanctum(ServerLevel level, BlockPos chamber) {
        for (int rotation = 0; rotation < 4; rotation++) {
            for (int dx = 0; dx < 2; dx++) {
                for (int dz = 0; dz < 2; dz++) {
                    BlockPos origin = SovereignPedestalLedger.transform(
                            BlockPos.ZERO, rotation, dx, 5, dz);
                    if (SovereignPedestalLedger.matches(level,
                            new SovereignPedestalLedger.Site(
                                    chamber.subtract(origin), rotation, 0))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void exhibit(ServerPlayer player, StarCharts.Note note,
                                BlockPos chamber, String cartographer) {
        ServerLevel level = player.level();
        // Requires build rights, interaction rights at the block and the matching sky before
        // anything else is checked.
        if (!player.mayBuild() || !level.mayInteract(player, chamber)
                || !sameSky(player, note)) {
            return;
        }
        CompoundTag memory = VoyageJournal.memory(player);
        // Any commission bit at all unlocks exhibits.
        if (getInt(memory, "SkyCommissions") == 0) {
            Astronomy.hint(player,
                    "Complete a survey commission to project a chart.");
            return;
        }
        VoyageArchive archive = VoyageArchive.get(level.getServer().overworld());
        String dimension = Astronomy.skyKey(note.sky());
        // Exhibit entries are keyed by the packed block position, so each block holds at most one
        // owner's entries.
        String marker = "#" + chamber.asLong() + ":";
        List<String> existing = archive.skyDrawings(dimension).stream()
                .filter(entry -> entry.startsWith(marker)).toList();
        // Any entry at this block from a different UUID blocks the action, even if this player
        // also has an entry there.
        for (String entry : existing) {
            if (!entry.startsWith(marker + player.getUUID() + ":")) {
                Astronomy.hint(player, "This exhibit belongs to another cartographer.");
                return;
            }
        }
        // Existing entries are broadcast with true before any new one is added. Sneaking stops
        // here, which clears the exhibit, while a normal use goes on to replace it.
        for (String entry : existing) {
            Astronomy.broadcast(level, dimension, entry, true);
        }
        if (!existing.isEmpty() && player.isShiftKeyDown()) {
            Astronomy.hint(player, "Exhibit cleared.");
            return;
        }
        // Uses the same "prefix;encoded note" layout that reward parses. The note is rebuilt with
        // the exhibit block's coordinates in place of the scope's.
        String entry = marker + player.getUUID() + ":" + cartographer + ";"
                + new StarCharts.Note(note.sky(), note.sector(), note.route(),
                note.name(), chamber.getX(), chamber.getY(), chamber.getZ()).encode();
        Astronomy.broadcast(level, dimension, entry, false);
        Astronomy.hint(player, "Now exhibiting " + note.name() + " by "
                + cartographer + ".");
    }

    /**
     * Returns 0 when the key is missing, so counters and bit sets start empty.
     */
    public static int getInt(CompoundTag tag, String key) {
        return tag.getIntOr(key, 0);
    }

    public static long getLong(CompoundTag tag, String key) {
        return tag.getLongOr(key, 0L);
    }

    public static String getString(CompoundTag tag, String key) {
        return tag.getStringOr(key, "");
    }

    /**
     * Returns a copy of the stack's custom data, or of an empty tag when the stack has none.
     */
    public static CompoundTag chart(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA,
                CustomData.EMPTY).copyTag();
    }

    /**
     * Replaces the stack's whole custom data with the given tag.
     */
    static void setChart(ItemStack stack, CompoundTag data) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
    }
}
