/*
 * Builds the "attunement" test command tree: held and kit apply SovereignAttunement to items,
 * build places one of three SovereignRitualBlueprint structures, and undo reverses it. Each build
 * records, under the player's UUID in the static LAST map, the level it used plus the block states
 * before and after placement. Undo reads that record and removes it, and a second build in the
 * same level is refused until then. The record lives only in memory, and the level is held weakly
 * so an unloaded level does not stay reachable through it.
 */
package com.dorrolia.scorchedarchitect.event;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.dorrolia.scorchedarchitect.core.SovereignRitualBlueprint;
import com.dorrolia.scorchedarchitect.item.SovereignAttunement;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class AttunementTestCommands {
    /**
     * One player's last build: before holds the replaced states and after the states read back
     * once placement finished, both keyed by the same positions.
     */
    private record Placement(WeakReference<ServerLevel> level,
                             Map<BlockPos, BlockState> before,
                             Map<BlockPos, BlockState> after) {}
    /**
     * Holds at most one Placement per player, since build puts under the player's UUID and undo
     * removes that entry.
     */
    private static final Map<UUID, Placement> LAST = new HashMap<>();

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("attunement")
                .then(Commands.literal("held").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    ItemStack stack = player.getMainHandItem();
                    if (stack.isEmpty()) {
                        context.getSource().sendFailure(Component.literal("Hold the item to attune."));
                        return 0;
                    }
                    // The held stack itself is modified, so no new item is created; the empty
                    // check above keeps attunement off an empty hand.
                    SovereignAttunement.apply(stack, context.getSource().getLevel());
                    player.getInventory().setChanged();
                    context.getSource().sendSuccess(() -> Component.literal(
                            "Attuned the held item. Existing name, enchantments and components are preserved."), false);
                    return 1;
                }))
                .then(Commands.literal("kit").executes(context -> {
                    ServerPlayer player = context.getSource().getPlayerOrException();
                    for (Item item : new Item[] {
                            Items.DIAMOND_HELMET, Items.DIAMOND_CHESTPLATE,
                            Items.DIAMOND_LEGGINGS, Items.DIAMOND_BOOTS
                    }) {
                        ItemStack stack = new ItemStack(item);
                        SovereignAttunement.apply(stack, context.getSource().getLevel());
                        // When the inventory is full, add returns false and that piece is dropped
                        // as an item entity one block above the player's feet instead of being
                        // lost.
                        if (!player.getInventory().add(stack)) {
                            context.getSource().getLevel().addFreshEntity(new ItemEntity(context.getSource().getLevel(),
                                    player.getX(), player.getY() + 1.0D, player.getZ(), stack));
                        }
                    }
                    context.getSource().sendSuccess(() -> Component.literal(
                            "Four attuned diamond armor pieces added for tooltip inspection."), false);
                    return 1;
                }))
                .then(Commands.literal("undo").executes(context -> undo(context.getSource())));
        LiteralArgumentBuilder<CommandSourceStack> build = Commands.literal("build");
        String[] names = {"rite", "forge", "orrery"};
        // mode is the index into names, so rite is 0, forge 1 and orrery 2; copying it into a
        // local gives each lambda its own value. Without an argument the origin is one block below
        // the player and 20 blocks toward positive z.
        for (int i = 0; i < names.length; i++) {
            int mode = i;
            build.then(Commands.literal(names[i])
                    .executes(context -> build(context.getSource(), mode,
                            context.getSource().getPlayerOrException().blockPosition().offset(0, -1, 20)))
                    .then(Commands.argument("origin", BlockPosArgument.blockPos())
                            .executes(context -> build(context.getSource(), mode,
                                    BlockPosArgument.getLoadedBlockPos(context, "origin")))));
        }
        return root.then(build);
    }

    public static BlockState state(String key) {
        // Keys take the form "block" or "block:facing" in the minecraft namespace, so a key
        // "furnace:north" would give a furnace facing north; a null lookup falls back to polished
        // blackstone bricks.
        String[] parts = key.split(":");
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.fromNamespaceAndPath("minecraft", parts[0]));
        BlockState state = (block == null ? Blocks.POLISHED_BLACKSTONE_BRICKS : block).defaultBlockState();
        // A facing suffix only fits blocks that have the HORIZONTAL_FACING property.
        if (parts.length > 1) state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.byName(parts[1]));
        return state;
    }

    private static int build(CommandSourceStack source, int mode, BlockPos origin)
            throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        ServerLevel level = source.getLevel();
        // A record in this same level blocks a new build; a record left in a different level, or
        // one whose level has been collected, is replaced by the put below.
        Placement previous = LAST.get(player.getUUID());
        if (previous != null && previous.level.get() == level) {
            source.sendFailure(Component.literal("Use /architect test attunement undo before building another comparison structure."));
            return 0;
        }
        // 16,384 is 128 squared, so comparing squared distances allows an origin up to 128 blocks
        // away.
        if (player.blockPosition().distSqr(origin) > 16_384.0D) {
            source.sendFailure(Component.literal("Choose a loaded site within 128 blocks."));
            return 0;
        }
        // The whole footprint, from minimum to maximum on x and z and clearance layers high, is
        // checked before anything is placed, so a failed check leaves the world untouched.
        for (int x = SovereignRitualBlueprint.minimum(mode); x <= SovereignRitualBlueprint.maximum(mode); x++) {
            for (int z = SovereignRitualBlueprint.minimum(mode); z <= SovereignRitualBlueprint.maximum(mode); z++) {
                for (int y = 0; y < SovereignRitualBlueprint.clearance(mode); y++) {
                    BlockPos pos = origin.offset(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    // Only the bottom layer may hold one of these natural ground blocks; every
                    // higher position must be air.
                    boolean ground = y == 0 && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT)
                            || state.is(Blocks.STONE) || state.is(Blocks.SAND) || state.is(Blocks.BEDROCK));
                    // Positions outside build height, in unloaded chunks or holding a block entity
                    // also reject the site, and the first such position is reported.
                    if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)
                            || level.getBlockEntity(pos) != null || !(state.isAir() || ground)) {
                        source.sendFailure(Component.literal("The " + SovereignRitualBlueprint.width(mode)
                                + " x " + SovereignRitualBlueprint.width(mode)
                                + " site must be clear above natural ground."
                                + " Obstruction at " + pos.getX() + " " + pos.getY() + " " + pos.getZ() + "; nothing was changed."));
                        return 0;
                    }
                }
            }
        }
        // Insertion order keeps the blueprint's order for both placement and restoration.
        LinkedHashMap<BlockPos, BlockState> before = new LinkedHashMap<>();
        LinkedHashMap<BlockPos, BlockState> after = new LinkedHashMap<>();
        for (SovereignRitualBlueprint.Block b : SovereignRitualBlueprint.blocks(mode)) {
            BlockPos pos = origin.offset(b.x(), b.y(), b.z()).immutable();
            before.put(pos, level.getBlockState(pos));
            after.put(pos, state(b.material()));
        }
        // Blocks are placed only after both maps are filled, so before holds states read from the
        // untouched world.
        after.forEach((pos, s) -> level.setBlock(pos, s, Block.UPDATE_ALL));
        // Record the states the level actually accepted, so undo can detect later edits.
        after.replaceAll((pos, s) -> level.getBlockState(pos));
        LAST.put(player.getUUID(), new Placement(new WeakReference<>(level), before, after));
        // Same order as the names used to register the build subcommands.
        String name = new String[] {"rite", "forge", "orrery"}[mode];
        source.sendSuccess(() -> Component.literal("Built the walkable "
                + SovereignRitualBlueprint.width(mode) + "x" + SovereignRitualBlueprint.width(mode)
                + " comparison structure. Cinematic: /architect_preview attunement " + name + " "
                + origin.getX() + " " + origin.getY() + " " + origin.getZ()
                + ". Undo is available this session and preserves later edits."), false);
        return 1;
    }

    private static int undo(CommandSourceStack source) throws CommandSyntaxException {
        UUID id = source.getPlayerOrException().getUUID();
        Placement edit = LAST.get(id);
        ServerLevel level = source.getLevel();
        // A missing record, one made in another level, or one whose weakly held level has been
        // collected is refused.
        if (edit == null || edit.level.get() != level) {
            source.sendFailure(Component.literal("No comparison structure to undo in this dimension/session."));
            return 0;
        }
        // A one-element array lets the lambda below increment the count.
        int[] skipped = {0};
        LinkedHashMap<BlockPos, BlockState> restore = new LinkedHashMap<>();
        edit.before.forEach((pos, state) -> {
            // Only blocks that are loaded and still as placed are restored.
            if (!level.hasChunkAt(pos) || !level.getBlockState(pos).equals(edit.after.get(pos))) {
                skipped[0]++;
            } else restore.put(pos, state);
        });
        // Restoration runs after the whole scan, and the record is removed even when blocks were
        // skipped, so a second undo finds nothing to undo.
        restore.forEach((pos, state) -> level.setBlock(pos, state, Block.UPDATE_ALL));
        LAST.remove(id);
        source.sendSuccess(() -> Component.literal("Comparison structure undone; "
                + skipped[0] + " subsequently changed or unloaded blocks preserved."), false);
        return 1;
    }
}
