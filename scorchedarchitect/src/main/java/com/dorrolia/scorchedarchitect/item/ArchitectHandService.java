/*
 * Runs the Architect's Hand on the server. `use` checks that the player may act, reads the chosen
 * utility (0–15, stored under "HandUtility" and gated by the augment bitmask), and either hands
 * off to a helper service or does the work itself: area breaking, crop harvest or item reclaim.
 * Three static maps keyed by player UUID hold a queued block job, a cooldown deadline and an
 * in-flight model animation. `tick` must run every tick for each player so that jobs advance and
 * the held stack's model keeps up with the selection. `forget` clears one player's state and
 * `clear` resets everything.
 */
package com.dorrolia.scorchedarchitect.item;

import com.dorrolia.scorchedarchitect.combat.CinematicService;
import com.dorrolia.scorchedarchitect.combat.ItemRitualService;
import com.dorrolia.scorchedarchitect.combat.PlayerControlService;
import com.dorrolia.scorchedarchitect.combat.Quickening;
import com.dorrolia.scorchedarchitect.core.HandCatalog;
import com.dorrolia.scorchedarchitect.core.HandToolMorph;
import com.dorrolia.scorchedarchitect.init.ItemRegistry;
import com.dorrolia.scorchedarchitect.port.PortPlayers;
import com.dorrolia.scorchedarchitect.ritual.ArchitectHandMenu;
import com.dorrolia.scorchedarchitect.ritual.SovereignAutoBuilder;
import com.dorrolia.scorchedarchitect.world.ArchitectHandLedger;
import com.dorrolia.scorchedarchitect.world.ArenaItemGlow;
import com.dorrolia.scorchedarchitect.world.VoyageJournal;
import com.dorrolia.scorchedarchitect.world.WorldContent;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Server-authoritative operation of the augmented Architect's Hand. */
public final class ArchitectHandService {
    /**
     * At most one queued job per player. `tick` works through its cells one per tick, and
     * `forgetJob` removes it.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    /**
     * Game time before which `use` ignores further work requests. A missing entry counts as 0, so
     * a player's first use is never delayed.
     */
    private static final Map<UUID, Long> READY = new HashMap<>();
    /**
     * The held stack is being animated from model code `from` to `target`, starting at game time
     * `started`. The level is kept so that `refresh` can drop the change when the player switches
     * dimension.
     */
    private record ToolChange(ServerLevel level, ItemStack item, int from, int target, long started) {}
    private static final Map<UUID, ToolChange> TOOL_CHANGES = new HashMap<>();
    /**
     * `progress` sums per-tick destroy progress for the front cell and reaches 1 when it breaks.
     * `last` is the block state that progress was measured against. `age` counts ticks so `tick`
     * can drop the job after 2400.
     */
    private static final class Job {
        final ServerLevel level; final ArrayDeque<BlockPos> cells; final boolean mining; final boolean telekinesis; final Item tool;
        int age; float progress; BlockState last;
        Job(ServerLevel level, List<BlockPos> cells, boolean mining, Item tool, boolean telekinesis) {
            // Copies the cell list into a deque so that `tick` can peek and remove from the front
            // in order.
            this.level = level; this.cells = new ArrayDeque<>(cells); this.mining = mining; this.tool = tool; this.telekinesis = telekinesis;
        }
    }

    /** Tells the player which augment the given reward index earned. */
    public static void announce(ServerPlayer player, int index) {
        // `index` is zero-based and shown one-based, so index 0 reads "(1/16)".
        // `HandCatalog.reward` maps the index to the utility whose name is shown.
        tell(player, "Architect's Hand augment earned: " + HandCatalog.get(HandCatalog.reward(index)).name()
                + " (" + (index + 1) + "/16)");
        PortPlayers.sound(player,
                SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.65F, 1.1F);
    }

    /** Grants the Hand once, on first discovery. */
    public static void discover(ServerPlayer player) {
        ArchitectHandLedger data = ArchitectHandLedger.get(player.level());
        // The ledger reports false once this UUID is already recorded, so the Hand is given at
        // most once per player for that ledger.
        if (!data.discover(player.getUUID())) return;
        VoyageJournal.give(player,
                new ItemStack(ItemRegistry.ARCHITECTS_HAND.get()));
        tell(player, "You recover the Architect's Hand. " + data.count(player.getUUID())
                + " augment books earned. Install books at the Sanctum; sneak + use to choose.");
    }
    private static void tell(ServerPlayer player, String text) { player.sendOverlayMessage(Component.literal(text)); }

    /**
     * Clamps the stored selection to 0..15, and a missing key reads as 0. For example, a stored 20
     * yields 15 and -3 yields 0.
     */
    public static int selected(ServerPlayer player) {
        return Math.max(0, Math.min(15, VoyageJournal
                .memory(player).getIntOr("HandUtility", 0)));
    }

    public static int mask(ServerPlayer player) { return HandAugments.carried(player); }
    /**
     * Tests bit `utility` of the augment mask. For example, mask 0b101 makes utilities 0 and 2
     * available, and any value outside 0..15 is refused.
     */
    public static boolean available(ServerPlayer player, int utility) {
        return utility >= 0 && utility < 16 && (mask(player) & (1 << utility)) != 0;
    }
    /**
     * Number of installed augments, counted as set bits in the mask.
     */
    public static int unlocked(ServerPlayer player) { return Integer.bitCount(mask(player)); }
    public static boolean holds(ServerPlayer player) {
        return player.getMainHandItem().is(ItemRegistry.ARCHITECTS_HAND.get());
    }
    /**
     * Every condition must hold. Inside the arena dimension, an active encounter also blocks the
     * Hand; in other dimensions the encounter state is never consulted.
     */
    public static boolean capable(ServerPlayer player) {
        return player.isAlive() && !player.isSpectator() && !player.isPassenger()
                && player.getAbilities().mayBuild && !PlayerControlService.isLocked(player)
                && !CinematicService.isHeld(player) && !ItemRitualService.arriving(player)
                && (!player.level().dimension().equals(WorldContent.ARENA)
                || !ArenaItemGlow.encounterActive(player.level()));
    }

    /** Runs the selected utility; sneak + use opens the selection menu instead. */
    public static void use(ServerPlayer player, BlockHitResult direct) {
        if (!holds(player)) return;
        // During a model animation a plain use does nothing, but sneak-use still reaches the menu
        // below.
        if (changing(player) && !player.isShiftKeyDown()) return;
        // Stops the queued job, motion and held telekinesis before opening the menu, so nothing
        // keeps acting while the player picks a new utility.
        if (player.isShiftKeyDown()) { forgetJob(player); ArchitectHandMotion.cancel(player);
            ArchitectHandTelekinesis.release(player); open(player); return; }
        if (!capable(player)) { tell(player, "The Hand cannot work during an active encounter or while you are restrained."); return; }
        // `refresh` runs before the selection is read, because in creative it may rewrite the
        // selection from the held model.
        ArchitectHandLedger.get(player.level()); refresh(player);
        int selected = selected(player);
        if (!available(player, selected)) {
            // A locked utility shows a hint and opens the menu so the player can pick another.
            tell(player, "Install this utility's augment book at the Sanctum lodestones."); open(player); return;
        }
        // These utilities are delegated and return before the cooldown is touched, so the cooldown
        // below only governs what follows.
        if (selected >= 3 && selected <= 5) { HandWorkshop.open(player, selected); return; }
        if (selected == 6) { HandAscendance.launch(player); return; }
        if (selected >= 12) { ArchitectHandMotion.activate(player, selected); return; }
        if (selected == 2) { ArchitectHandTelekinesis.use(player); return; }
        if (selected == 1) {
            BlockHitResult face = HandBlueprints.target(player);
            if (face.getType() == HitResult.Type.BLOCK) HandFaceExtension.extend(player, face);
            return;
        }
        if (selected == 0) {
            BlockHitResult measured = HandBlueprints.target(player);
            if (measured.getType() == HitResult.Type.BLOCK) HandBlueprints.measure(player, measured.getBlockPos()); return;
        }
        // A second use while a job is queued cancels it. This check comes before the cooldown, so
        // stopping work is never delayed.
        if (JOBS.containsKey(player.getUUID())) { forgetJob(player); tell(player, "Work stopped."); return; }
        long now = player.level().getGameTime();
        // Requests before the deadline are dropped silently. The next deadline is 4 ticks away,
        // scaled by `Quickening.duration`.
        if (now < READY.getOrDefault(player.getUUID(), 0L)) return;
        // Short cooldown between operations.
        READY.put(player.getUUID(), now + Quickening
                .duration(Quickening.held(player), 4));
        // `reclaim` replaces the short cooldown with its own longer one.
        if (selected == 11) { reclaim(player); return; }
        // The cooldown is already set, so a look ray that misses every block still uses it up.
        BlockHitResult hit = target(player, selected == 15 ? 12.0 : 6.0); if (hit.getType() != HitResult.Type.BLOCK) return;
        // The clicked block must be loaded, inside the border, within the given radius of the
        // player, interactable and free of a block entity.
        BlockPos at = hit.getBlockPos(); if (!safe(player, at, selected == 15 ? 13.0 : 10.0)) return;
        if (selected == 10) { harvest(player, at); return; }
        if (selected == 15) { if (!material(player.getOffhandItem())) { tell(player, "Carry solid building blocks in your inventory."); return; } place(player, at.relative(hit.getDirection())); return; }
        // `direction` is the player's horizontal facing, and `right` is that facing turned
        // clockwise.
        ArrayList<BlockPos> cells = new ArrayList<>(); Direction direction = player.getDirection(), right = direction.getClockWise();
        // `start` is the cell next to the clicked face, where built shapes begin.
        BlockPos start = at.relative(hit.getDirection());
        switch (selected) {
            case 1 -> cells.addAll(HandBlueprints.foundation(start, HandBlueprints.state(player).size));
            case 2 -> cells.add(at);
            case 3 -> { for (int y = 0; y < 5; y++) for (int x = -2; x <= 2; x++) cells.add(start.relative(right, x).above(y)); }
            case 4 -> { for (int i = 0; i < 32; i++) cells.add(start.relative(direction, i)); }
            case 5 -> { for (int i = 0; i < 16; i++) cells.add(start.relative(direction, i).above(i)); }
            // Collects a 5×5 square of 25 cells centred on the clicked block, lying in the plane
            // of the clicked face. A top or bottom face varies x and z, an east or west face
            // varies y and z, and a north or south face varies x and y.
            case 7 -> { Direction side = hit.getDirection(); for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) cells.add(side.getAxis() == Direction.Axis.Y ? at.offset(a,0,b) : side.getAxis() == Direction.Axis.X ? at.offset(0,a,b) : at.offset(a,b,0)); }
            // Collects up to 64 touching blocks of the same type as the clicked ore.
            case 8 -> { if (!ore(player.level().getBlockState(at))) { tell(player, "Point at an ore seam."); return; } cells.addAll(connected(player, at, 64)); }
            // Collects up to 256 touching blocks of the same log type, so one use can clear a
            // whole trunk.
            case 9 -> { if (!player.level().getBlockState(at).is(BlockTags.LOGS)) { tell(player, "Point at a tree trunk."); return; } cells.addAll(connected(player, at, 256)); }
            case 14 -> { for (int i = 0; i < 4; i++) for (int x = -1; x <= 1; x++) { BlockPos column = start.relative(direction, i).relative(right, x); for (int y = 2; y >= -2; y--) { BlockPos candidate = column.offset(0,y,0); if (player.level().isEmptyBlock(candidate) && player.level().getBlockState(candidate.below()).isCollisionShapeFullBlock(player.level(), candidate.below())) { cells.add(candidate); break; } } } }
            default -> { return; }
        }
        // True for selections 2 and 7–9. These selections break blocks, so they skip the
        // building-material check.
        boolean mining = selected == 2 || selected >= 7 && selected <= 9;
        if (!mining && supply(player) < 0) { tell(player, "Carry solid building blocks in your inventory."); return; }
        // Drops any cell outside the 64-block radius or otherwise refused by `safe`. If every cell
        // is dropped, nothing happens and no message is sent.
        cells.removeIf(spot -> !safe(player, spot, 64)); if (cells.isEmpty()) return;
        // Places the blocks at once and reports successes against attempts. A cell counts as a
        // failure if it is occupied or the material runs out.
        if (selected == 1) { int placed = 0; for (BlockPos cell : cells) if (place(player, cell)) placed++; tell(player, "Foundation: " + placed + " / " + cells.size() + " blocks placed."); return; }
        if (selected >= 7 && selected <= 9) {
            // Breaks every cell in the same call. Air and blocks with negative destroy speed
            // (unbreakable) are skipped. A block counts only when the game mode's `destroyBlock`,
            // which breaks it as the player would, reports success.
            int broken = 0; for (BlockPos cell : cells) { if (!safe(player, cell, 64)) continue; BlockState block = player.level().getBlockState(cell); if (!block.isAir() && block.getDestroySpeed(player.level(), cell) >= 0 && player.gameMode.destroyBlock(cell)) broken++; }
            tell(player, HandCatalog.get(selected).name() + ": " + broken + " blocks."); return;
        }
        // Remaining selections hand their cells to `tick`, which handles one cell per tick. The
        // offhand item is recorded as the job's tool, and selection 2 turns on telekinetic capture
        // of drops.
        JOBS.put(player.getUUID(), new Job(player.level(), cells, mining, player.getOffhandItem().getItem(), selected == 2));
        tell(player, HandCatalog.get(selected).name() + ": " + cells.size() + " blocks. Use again or change items to stop.");
    }

    /**
     * Casts from the eyes along the look direction for `range` blocks. It hits block outline
     * shapes and passes through fluids.
     */
    private static BlockHitResult target(ServerPlayer player, double range) { return player.level().clip(new ClipContext(player.getEyePosition(), player.getEyePosition().add(player.getLookAngle().scale(range)), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player)); }
    /**
     * The range is compared as a squared distance to the block centre. For example, range 10
     * accepts any centre within 100 squared blocks.
     */
    private static boolean safe(ServerPlayer player, BlockPos at, double range) { return player.level().hasChunkAt(at) && player.level().getWorldBorder().isWithinBounds(at) && player.distanceToSqr(Vec3.atCenterOf(at)) <= range * range && player.level().mayInteract(player, at) && player.level().getBlockEntity(at) == null; }
    /**
     * Accepts only block items whose default state is a full collision cube with no block entity,
     * excluding TNT. The state is tested against an empty world, so the world around never changes
     * the answer.
     */
    private static boolean material(ItemStack stack) { if (!(stack.getItem() instanceof BlockItem item)) return false; BlockState state = item.getBlock().defaultBlockState(); return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) && !state.hasBlockEntity() && !state.is(Blocks.TNT); }
    /** Returns the offhand slot (40) if it holds building material, else the first inventory slot that does, or -1. */
    public static int supply(ServerPlayer player) {
        // Index 40 is the offhand in the player inventory. Only slots 0–35 are scanned after it,
        // so armour slots 36–39 are never used as supply.
        if (material(player.getOffhandItem())) return 40;
        for (int slot = 0; slot < 36; slot++) if (material(player.getInventory().getItem(slot))) return slot; return -1;
    }

    /**
     * Moves the supply stack into the main hand so the normal `useItemOn` path places it with all
     * vanilla placement rules. The `finally` block writes whatever is left in the main hand (a
     * shrunk or empty stack) back to the slot and restores the Hand, even if placement throws. It
     * returns whether the use consumed the action.
     */
    private static boolean useSupply(ServerPlayer player, int slot, BlockHitResult hit) {
        if (slot < 0) return false;
        Inventory inventory = player.getInventory(); ItemStack original = player.getMainHandItem();
        // The slot is emptied first so the stack does not sit in two places while it is being
        // used.
        ItemStack supply = inventory.getItem(slot); inventory.setItem(slot, ItemStack.EMPTY);
        player.setItemInHand(InteractionHand.MAIN_HAND, supply);
        try { return player.gameMode.useItemOn(player, player.level(), supply, InteractionHand.MAIN_HAND, hit).consumesAction(); }
        finally { inventory.setItem(slot, player.getMainHandItem()); player.setItemInHand(InteractionHand.MAIN_HAND, original); inventory.setChanged(); player.inventoryMenu.broadcastChanges(); }
    }

    /**
     * Only fills empty cells. The target counts as empty, and air can be replaced, so the
     * synthetic hit on the cell itself places the block in that cell rather than on top of it.
     */
    private static boolean place(ServerPlayer player, BlockPos at) {
        if (!safe(player, at, 64) || !player.level().isEmptyBlock(at)) return false;
        int slot = supply(player); if (slot < 0) return false;
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.UP, at, false);
        return useSupply(player, slot, hit);
    }
    /**
     * Matches any registry path ending in "_ore", in any namespace (for example
     * "deepslate_iron_ore"), plus ancient debris.
     */
    private static boolean ore(BlockState state) { String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath(); return id.endsWith("_ore") || state.is(Blocks.ANCIENT_DEBRIS); }
    /**
     * Breadth-first search over all 26 neighbours, keeping blocks of the starting block's type
     * that pass `safe` within 64. A position is marked visited when dequeued, so duplicates in the
     * queue are skipped. Rejected positions are never re-examined. The result stops at `limit`
     * entries.
     */
    private static List<BlockPos> connected(ServerPlayer player, BlockPos start, int limit) {
        ArrayList<BlockPos> result = new ArrayList<>(); HashSet<BlockPos> visited = new HashSet<>(); ArrayDeque<BlockPos> queue = new ArrayDeque<>(); Block wanted = player.level().getBlockState(start).getBlock(); queue.add(start);
        while (!queue.isEmpty() && result.size() < limit) { BlockPos next = queue.removeFirst(); if (!visited.add(next) || !safe(player, next, 64) || !player.level().getBlockState(next).is(wanted)) continue; result.add(next); for (int x=-1;x<=1;x++) for (int y=-1;y<=1;y++) for (int z=-1;z<=1;z++) if (x != 0 || y != 0 || z != 0) queue.add(next.offset(x,y,z)); }
        return result;
    }
    /**
     * Returns false for unbreakable blocks. Otherwise it either breaks the block through the game
     * mode, or adds the player's per-tick destroy fraction for this block to `job.progress` and
     * returns true.
     */
    private static boolean withTool(ServerPlayer player, BlockPos at, boolean finish, Job job) {
        BlockState state = player.level().getBlockState(at); if (state.getDestroySpeed(player.level(), at) < 0) return false;
        if (finish) return player.gameMode.destroyBlock(at); job.progress += state.getDestroyProgress(player, player.level(), at); return true;
    }

    /**
     * Services tick first, then `refresh` keeps the held model current. Blueprints sync every 10
     * ticks, and only then does the queued job advance.
     */
    public static void tick(ServerPlayer player) {
        HandAugments.tick(player);
        HandPassiveEffects.tick(player);
        HandWorkshop.tick(player);
        ArchitectHandMotion.tick(player);
        ArchitectHandTelekinesis.tick(player);
        refresh(player);
        if (player.tickCount % 10 == 0) HandBlueprints.sync(player);
        Job job = JOBS.get(player.getUUID()); if (job == null) return;
        // The job is abandoned once the Hand leaves the main hand, the player becomes restrained,
        // the level changes, or more than 2400 ticks have passed.
        if (!holds(player) || !capable(player) || job.level != player.level() || ++job.age > 2400) { forgetJob(player); return; }
        BlockPos at = job.cells.peek(); if (at == null) { forgetJob(player); tell(player, "Work complete."); return; }
        // A cell that fails `safe` is dropped without retrying, and progress resets for the next
        // cell.
        if (!safe(player, at, 64)) { job.cells.remove(); job.progress = 0; return; }
        if (!job.mining) {
            // Places one cell per tick. The cell is removed whether or not placement succeeded,
            // and the whole job ends as soon as no building material is left.
            if (job.age % 1 == 0) { if (supply(player) < 0) { forgetJob(player); return; } place(player, at); job.cells.remove(); }
            return;
        }
        BlockState state = player.level().getBlockState(at);
        // Cells that turned to air, hold a block entity or cannot be broken are skipped.
        if (state.isAir() || state.hasBlockEntity() || state.getDestroySpeed(player.level(), at) < 0) { job.cells.remove(); job.progress = 0; return; }
        // Skip blocks hidden behind another block.
        BlockHitResult ray = player.level().clip(new ClipContext(player.getEyePosition(), Vec3.atCenterOf(at), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // A hidden cell is discarded rather than retried later.
        if (ray.getType() == HitResult.Type.BLOCK && !ray.getBlockPos().equals(at)) { job.cells.remove(); job.progress = 0; return; }
        // Block states are shared instances, so an identity comparison detects the block changing
        // under the job. Progress then restarts.
        if (state != job.last) { job.progress = 0; job.last = state; }
        if (!withTool(player, at, false, job)) { job.cells.remove(); job.progress = 0; return; }
        // Sends the crack overlay stage, capped at 9. For example, progress 0.45 gives stage 4.
        // Stage -1 clears the overlay once the block breaks.
        player.level().destroyBlockProgress(player.getId(), at, Math.min(9, (int)(job.progress * 10)));
        if (job.progress >= 1) {
            // Records item entities already near the block so that `captureMined` can tell new
            // drops apart from items that were lying there before.
            HashSet<UUID> beforeDrops = new HashSet<>();
            if (job.telekinesis) for (ItemEntity drop : player.level().getEntitiesOfClass(
                    ItemEntity.class, new AABB(at).inflate(1.2))) beforeDrops.add(drop.getUUID());
            boolean broken = withTool(player, at, true, job);
            if (broken && job.telekinesis) ArchitectHandTelekinesis.captureMined(player, at, beforeDrops);
            player.level().destroyBlockProgress(player.getId(), at, -1); job.cells.remove(); job.progress = 0; job.last = null;
        }
    }

    /**
     * Scans a 9×9 square at the clicked block's height. It keeps fully grown wheat, carrot, potato
     * and beetroot crops within 6 blocks that are in direct line of sight.
     */
    private static void harvest(ServerPlayer player, BlockPos center) {
        int count = 0;
        for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) {
            BlockPos at = center.offset(x,0,z); if (!safe(player, at, 6)) continue; BlockState state = player.level().getBlockState(at); if (!(state.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(state)) continue;
            // Maps each crop to the item that replants it. Any other crop block is skipped.
            Item seeds = state.is(Blocks.WHEAT) ? Items.WHEAT_SEEDS : state.is(Blocks.CARROTS) ? Items.CARROT : state.is(Blocks.POTATOES) ? Items.POTATO : state.is(Blocks.BEETROOTS) ? Items.BEETROOT_SEEDS : null; if (seeds == null) continue;
            BlockHitResult ray = player.level().clip(new ClipContext(player.getEyePosition(), Vec3.atCenterOf(at), ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
            if (ray.getType() == HitResult.Type.BLOCK && !ray.getBlockPos().equals(at)) continue;
            // After each break, takes the first stack of that seed from slots 0–35, moves it into
            // the offhand and uses it on the top face of the block below, then restores the slot
            // and the offhand. Without seeds the crop still counts as harvested but is not
            // replanted.
            if (player.gameMode.destroyBlock(at)) { count++; for (int slot = 0; slot < 36; slot++) if (player.getInventory().getItem(slot).is(seeds)) { ItemStack off = player.getOffhandItem(); ItemStack supply = player.getInventory().getItem(slot); player.getInventory().setItem(slot, ItemStack.EMPTY); player.setItemInHand(InteractionHand.OFF_HAND, supply); try { player.gameMode.useItemOn(player, player.level(), supply, InteractionHand.OFF_HAND, new BlockHitResult(Vec3.atCenterOf(at.below()).add(0,.5,0), Direction.UP, at.below(), false)); } finally { player.getInventory().setItem(slot, player.getOffhandItem()); player.setItemInHand(InteractionHand.OFF_HAND, off); } break; } }
        }
        tell(player, "Harvested " + count + " mature crops. Replanting uses inventory seeds.");
    }
    private static void reclaim(ServerPlayer player) {
        int count = 0;
        // The 64-block inflated box is narrowed to a 64-block sphere by the 4096 squared distance
        // test. Each item is moved just above the player's feet with its motion and fall distance
        // cleared, and `syncVelocity` pushes the stop to clients.
        for (ItemEntity item : player.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(64), e -> e.isAlive() && e.distanceToSqr(player) <= 4096)) { item.setPos(player.getX(), player.getY()+.1, player.getZ()); item.setDeltaMovement(Vec3.ZERO); item.fallDistance = 0; item.syncVelocity = true; count++; }
        // Overwrites the short cooldown set by `use` with a 40-tick base.
        READY.put(player.getUUID(), player.level().getGameTime() + Quickening.duration(
                Quickening.held(player), 40));
        sound(player, SoundEvents.ITEM_PICKUP); tell(player, "Reclaimed " + count + " dropped item stacks within 64 blocks.");
    }
    private static void waystep(ServerPlayer player) {
        if (!player.onGround()) return;
        Vec3 delta = player.getLookAngle().multiply(1, 0, 1).normalize().scale(0.7); AABB area = player.getBoundingBox().expandTowards(delta.scale(4));
        if (player.level().noCollision(player, area) && player.level().getWorldBorder().isWithinBounds(area)) { player.setDeltaMovement(player.getDeltaMovement().add(delta)); player.syncVelocity = true;
            READY.put(player.getUUID(), player.level().getGameTime() + Quickening.duration(
                    Quickening.held(player), 160));
            sound(player, SoundEvents.PLAYER_ATTACK_SWEEP); }
    }

    /**
     * A null player in `playSound` plays the sound to everyone nearby, including the user.
     */
    private static void sound(ServerPlayer player, SoundEvent sound) { player.level().playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, 0.5F, 1.1F); }
    private static ItemStack icon(String id, String name, String detail) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id.contains(":") ? id : "minecraft:" + id)));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name)); stack.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(detail).withStyle(ChatFormatting.GRAY)))); return stack;
    }
    public static void open(ServerPlayer player) {
        if (!player.isAlive() || player.isSpectator() || !holds(player)) return;
        // The menu is built against this player, not the `actor` passed to the factory.
        player.openMenu(new SimpleMenuProvider((id, inventory, actor) -> new ArchitectHandMenu(id, inventory, player), Component.literal("Architect's Hand")));
    }
    public static boolean choose(ServerPlayer player, int choice) {
        if (choice < 0 || choice >= 16 || !player.isAlive() || player.isSpectator()
                || !holds(player) || !available(player, choice)) return false;
        // The previous utility is read from the stack's model, so the animation starts from what
        // is shown even if the stored selection differs.
        int previous = model(player.getMainHandItem());
        forgetJob(player); ArchitectHandTelekinesis.release(player);
        VoyageJournal.memory(player).putInt("HandUtility", choice);
        // Model codes are one-based: utility n shows model n+1, so code 0 means no model was set.
        player.stopUsingItem(); startChange(player, previous, choice + 1); HandBlueprints.sync(player);
        ArchitectHandMotion.cancel(player); player.closeContainer(); tell(player, HandCatalog.get(choice).name());
        return true;
    }
    /**
     * Clears the crack overlay on the job's front cell using the job's own level, because the
     * overlay would otherwise stay on that block.
     */
    private static void forgetJob(ServerPlayer player) { Job job = JOBS.remove(player.getUUID()); if (job != null && !job.cells.isEmpty()) job.level.destroyBlockProgress(player.getId(), job.cells.peek(), -1); }
    /**
     * Per-player teardown across every Hand service. Any model animation is snapped to its target
     * first, so the stack is not left on an intermediate frame.
     */
    public static void forget(ServerPlayer player) {
        SovereignAutoBuilder.forget(player);
        finishChange(player); ArchitectHandMotion.forget(player); ArchitectHandTelekinesis.forget(player);
        forgetJob(player); READY.remove(player.getUUID()); HandBlueprints.forget(player); HandWorkshop.forget(player);
        HandLinkedStorage.forget(player); HandRemoteStation.forget(player);
    }
    public static void clear() {
        HandPassiveEffects.clear(); HandWorkshop.clear(); HandLinkedStorage.clear();
        HandRemoteStation.clear(); HandWayfarerPortal.clear();
        // Snaps every in-flight animation to its target before the map is cleared, so no stack
        // keeps a transition frame.
        for (ToolChange change : TOOL_CHANGES.values()) model(change.item, change.target);
        TOOL_CHANGES.clear(); ArchitectHandMotion.clear(); ArchitectHandTelekinesis.clear(); JOBS.clear(); READY.clear();
    }

    /** Raw model code, including an in-flight transform frame. */
    public static int rawModel(ItemStack item) {
        CustomModelData data = item.get(DataComponents.CUSTOM_MODEL_DATA);
        // Reads the first float of the custom model data. Absent data or an empty float list reads
        // as 0.
        return data == null || data.floats().isEmpty() ? 0 : data.floats().get(0).intValue();
    }
    private static void renderModel(ItemStack item, int desired) {
        // Writes the code as the single float value, replacing any other model data.
        item.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(
                List.of((float) desired), List.of(), List.of(), List.of()));
    }
    /**
     * Converts a raw code, which may be an animation frame, into a model code through
     * `HandToolMorph.selected`.
     */
    public static int model(ItemStack item) { return HandToolMorph.selected(rawModel(item)); }

    public static void model(ItemStack item, int desired) { renderModel(item, desired); }

    public static boolean changing(ServerPlayer player) { return TOOL_CHANGES.containsKey(player.getUUID()); }

    /** Push the changed model to the client's open menus. */
    private static void syncShape(ServerPlayer player) {
        // Pushes the inventory, and any other open container too, so the new model shows in both.
        player.inventoryMenu.broadcastChanges();
        if (player.containerMenu != player.inventoryMenu) player.containerMenu.broadcastChanges();
    }
    private static void finishChange(ServerPlayer player) {
        ToolChange change = TOOL_CHANGES.remove(player.getUUID());
        // Removes the change and sets its target model directly, skipping any remaining frames.
        if (change != null) { model(change.item, change.target); syncShape(player); }
    }
    private static void startChange(ServerPlayer player, int from, int target) {
        finishChange(player);
        // Skips the animation when nothing changes or when the old code lies outside 1..16, for
        // example a stack with no model. The target is then set at once.
        if (from == target || from < 1 || from > 16) { model(player.getMainHandItem(), target); syncShape(player); return; }
        ToolChange change = new ToolChange(player.level(), player.getMainHandItem(), from, target, player.level().getGameTime());
        TOOL_CHANGES.put(player.getUUID(), change);
        // Shows frame 0 immediately. `refresh` then advances the frames by elapsed game time.
        renderModel(change.item, HandToolMorph.frame(from, target, 0));
        syncShape(player); sound(player, SoundEvents.IRON_TRAPDOOR_CLOSE);
    }

    private static void refresh(ServerPlayer player) {
        // In creative, a model set on the held Hand by other means becomes the selected utility.
        ToolChange change = TOOL_CHANGES.get(player.getUUID());
        if (player.isCreative() && change == null && holds(player)
                && model(player.getMainHandItem()) > 0)
            VoyageJournal.memory(player)
                    .putInt("HandUtility", model(player.getMainHandItem()) - 1);
        if (change != null) {
            long age = player.level().getGameTime() - change.started;
            // Cancels the animation if the player dies, changes level, stops holding the Hand, or
            // holds a different stack instance. It also cancels if the selection no longer matches
            // the target.
            if (!player.isAlive() || change.level != player.level() || !holds(player)
                    || player.getMainHandItem() != change.item || selected(player) + 1 != change.target) finishChange(player);
            else if (age < 16L) {
                int desired = HandToolMorph.frame(change.from, change.target, age);
                if (rawModel(change.item) != desired) { renderModel(change.item, desired); syncShape(player); }
                return;
            } else {
                // Once 16 ticks have passed, the target model is set and a completion sound plays.
                finishChange(player);
                sound(player, SoundEvents.CROSSBOW_LOADING_END.value());
            }
        }
        if (!holds(player)) return;
        int desired = selected(player) + 1; ItemStack item = player.getMainHandItem();
        // Keeps the held stack's model one above the selection. For example, selection 4 shows
        // model 5.
        if (rawModel(item) != desired) model(item, desired);
    }

    /**
     * Holds static methods only and cannot be instantiated.
     */
    private ArchitectHandService() {}
}
