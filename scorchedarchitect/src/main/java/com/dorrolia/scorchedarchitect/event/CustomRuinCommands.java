/*
 * Builds the operator-only /ruins command tree, and adds ruin-name literals and a tab-completed
 * "ruin" branch to a /locate node that is already registered. Listing, reloading, locating and
 * placing all read the server's ruin library through CustomRuinLibrary.of, so after a reload,
 * later completions and lookups see the new entries. Each name lookup lower-cases the typed id and
 * rejects unknown or broken entries before doing anything else. A location search is handed to the
 * level's port data with a start callback and a result callback, and its outcome is reported in
 * chat rather than through the command's return value. The /locate additions need the locate node
 * to exist already.
 */
package com.dorrolia.scorchedarchitect.event;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.dorrolia.scorchedarchitect.core.CustomRuinSettings;
import com.dorrolia.scorchedarchitect.world.CustomRuinLibrary;
import com.dorrolia.scorchedarchitect.world.CustomRuinPort;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

/** {@code /ruins}, and the name completions added under {@code /locate}. */
public final class CustomRuinCommands {
    /**
     * Action run by named() once the typed name has resolved to a usable library entry; its int
     * becomes the command's result.
     */
    private interface Use {
        int run(CommandContext<CommandSourceStack> c, CustomRuinLibrary.Entry ruin) throws CommandSyntaxException;
    }

    private CustomRuinCommands() {
    }

    /**
     * A bare /ruins and /ruins list print the same listing, and every branch sits behind
     * CustomRuinPort.operator; locate and place share the name checks in named().
     */
    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("ruins")
                .requires(CustomRuinPort::operator)
                .executes(c -> list(c.getSource()))
                .then(Commands.literal("list")
                        .executes(c -> list(c.getSource())))
                .then(Commands.literal("reload")
                        .executes(c -> {
                            // Reload runs before list so the listing shows the freshly read
                            // library, including any new problems.
                            CustomRuinLibrary.reload(c.getSource().getServer());
                            return list(c.getSource());
                        }))
                        .then(named("locate", (c, ruin) -> find(c.getSource(), ruin.id())))
                        .then(named("place", (c, ruin) -> {
                            // getPlayerOrException throws a syntax exception for the console or
                            // any other non-player source, so place only works for players.
                            var p = c.getSource().getPlayerOrException();
                            // placeHere reports a refusal as false, which is shown as a busy
                            // message and turned into a result of 0.
                            boolean ok = CustomRuinPort.data(c.getSource().getLevel())
                                    .placeHere(c.getSource().getLevel(), ruin, p);
                            CustomRuinPort.say(c.getSource(), ok ? "Building " + ruin.id() + " around you."
                                    : "Another custom ruin is being built here. Try again in a moment.");
                            return ok ? 1 : 0;
                        }));
    }

    /**
     * Adds each enabled custom ruin under {@code /locate} by name, plus {@code /locate ruin <name>}
     * with tab completion.
     */
    public static void locate(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Enabled ids get the scorchedarchitect: prefix so they read like structure ids; the
        // overload below strips it again before lookup.
        ArrayList<String> names = new ArrayList<>();
        for (String id : CustomRuinLibrary.enabledNames()) {
            names.add("scorchedarchitect:" + id);
        }
        locate(dispatcher, names);
    }

    /**
     * Names may be prefixed or bare; this does nothing if no locate command has been registered
     * yet.
     */
    public static void locate(CommandDispatcher<CommandSourceStack> dispatcher, List<String> names) {
        var root = dispatcher.getRoot().getChild("locate");
        if (root == null) {
            return;
        }

        // Skipping an existing ruin child lets this method run more than once without adding the
        // branch twice.
        if (root.getChild("ruin") == null) {
            root.addChild(LiteralArgumentBuilder.<CommandSourceStack>literal("ruin")
                    .then(Commands.argument("ruin", StringArgumentType.greedyString())
                            .suggests((c, b) -> {
                                for (CustomRuinLibrary.Entry ruin : CustomRuinLibrary.of(c.getSource().getServer()).ruins()) {
                                    // Only enabled ruins are suggested here, unlike named(), which
                                    // suggests every entry; for example, typing "to" suggests
                                    // "tower" and "tomb" but not "ash_tower".
                                    if (ruin.settings().enabled() && ruin.id().startsWith(b.getRemainingLowerCase())) {
                                        b.suggest(ruin.id());
                                    }
                                }
                                return b.buildFuture();
                            })
                            .executes(c -> find(c.getSource(), StringArgumentType.getString(c, "ruin"))))
                    .build());
        }

        // Prefer locate/structure when it exists; otherwise add the names directly under locate.
        var structures = root.getChild("structure") instanceof LiteralCommandNode<CommandSourceStack> literal
                ? literal : root;
        for (String name : names) {
            // "scorchedarchitect:tower" becomes the lookup id "tower", while the literal keeps the
            // full prefixed name.
            String id = name.startsWith("scorchedarchitect:") ? name.substring("scorchedarchitect:".length()) : name;
            // A literal that already exists keeps its original executor, so repeated calls never
            // replace or duplicate a name.
            if (structures.getChild(name) == null) {
                structures.addChild(LiteralArgumentBuilder.<CommandSourceStack>literal(name)
                        .executes(c -> find(c.getSource(), id))
                        .build());
            }
        }
    }

    /**
     * Returns 1 as soon as the search has been handed off, so a result of 1 does not mean a ruin
     * was found.
     */
    private static int find(CommandSourceStack source, String id) {
        var library = CustomRuinLibrary.of(source.getServer());
        // Lookup uses the lower-cased id, but the messages echo the id exactly as it was typed.
        var ruin = library.get(id.toLowerCase(Locale.ROOT));
        if (ruin == null) {
            CustomRuinPort.say(source, "There is no custom ruin called " + id + ".");
            return 0;
        }
        if (ruin.broken() != null) {
            CustomRuinPort.say(source, id + ": " + ruin.broken() + ".");
            return 0;
        }

        ServerLevel level = source.getLevel();
        Vec3 at = source.getPosition();
        // Floor before the cast so negative coordinates round down: x = -0.5 gives -1, where a
        // plain cast would give 0.
        BlockPos from = new BlockPos((int) Math.floor(at.x), (int) Math.floor(at.y), (int) Math.floor(at.z));
        String name = ruin.settings().name();

        // The first callback announces the search; the second receives the found position as an
        // array (indices 0 and 2 are x and z) or null.
        CustomRuinPort.data(level).locate(level, ruin, from,
                () -> CustomRuinPort.say(source, "Looking for a place where " + name + " stands..."),
                found -> {
                    if (found != null) {
                        // Distance is horizontal only: found at x 130, z 40 from 100, 0 gives
                        // hypot(30, 40) = 50.
                        CustomRuinPort.found(source, name, found,
                                (int) Math.round(Math.hypot(found[0] - from.getX(), found[2] - from.getZ())));
                    } else {
                        // Being disabled is checked before the dimension, and an enabled ruin that
                        // is allowed in this dimension gets no extra explanation.
                        CustomRuinPort.say(source, "Could not find " + name + " nearby."
                                + (!ruin.settings().enabled() ? " It is turned off in its ruin.toml."
                                : !ruin.settings().inDimension(CustomRuinPort.dimension(level))
                                ? " It does not spawn in this dimension." : ""));
                    }
                });
        return 1;
    }

    /**
     * The greedy string argument takes the rest of the line, spaces included, as the name;
     * suggestions list every entry, even disabled or broken ones, which execution then rejects.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> named(String name, Use use) {
        return Commands.literal(name)
                .then(Commands.argument("ruin", StringArgumentType.greedyString())
                        .suggests((c, b) -> {
                            for (CustomRuinLibrary.Entry ruin : CustomRuinLibrary.of(c.getSource().getServer()).ruins()) {
                                if (ruin.id().startsWith(b.getRemainingLowerCase())) {
                                    b.suggest(ruin.id());
                                }
                            }
                            return b.buildFuture();
                        })
                        .executes(c -> {
                            String id = StringArgumentType.getString(c, "ruin");
                            var ruin = CustomRuinLibrary.of(c.getSource().getServer()).get(
                                    id.toLowerCase(Locale.ROOT));
                            if (ruin == null) {
                                CustomRuinPort.say(c.getSource(), "There is no custom ruin called " + id + ".");
                                return 0;
                            }
                            if (ruin.broken() != null) {
                                CustomRuinPort.say(c.getSource(), id + ": " + ruin.broken() + ".");
                                return 0;
                            }
                            // Reached only for a known, unbroken entry; the action's result
                            // becomes the command result.
                            return use.run(c, ruin);
                        }));
    }

    private static int list(CommandSourceStack source) {
        var library = CustomRuinLibrary.of(source.getServer());
        CustomRuinPort.say(source, library.ruins().isEmpty()
                ? "No custom ruins. Put them in " + CustomRuinLibrary.folder() + " (see README.txt there)."
                : "Custom ruins in " + CustomRuinLibrary.folder() + ":");
        for (var r : library.ruins()) {
            var s = r.settings();
            // NONE spawns are described only by command or by their replacements; COORDINATES by
            // the position count; otherwise by biomes, spacing and chance, e.g. no biomes,
            // distance 600, chance 25 gives "every biome, about 600 blocks apart, 25%".
            String where = s.spawn() == CustomRuinSettings.Spawn.NONE
                    ? s.replaces().isEmpty() ? "only by command"
                    : "in place of " + String.join(", ", s.replaces())
                    : s.spawn() == CustomRuinSettings.Spawn.COORDINATES
                    ? s.coordinates().size() + " listed positions"
                    : (s.biomes().isEmpty() ? "every biome" : String.join(", ", s.biomes()))
                    + ", about " + s.distance() + " blocks apart, " + s.chance() + "%"
                    + (s.byCoordinates() ? ", and " + s.coordinates().size() + " listed positions" : "");
            // Replacements are appended only for non-NONE spawns, because the NONE case already
            // names them in the where text.
            CustomRuinPort.say(source, "- " + r.id() + (r.datapack() ? " (data pack)" : "")
                    + (s.enabled() ? "" : " (off)") + ": " + where
                    + (s.replaces().isEmpty() || s.spawn() == CustomRuinSettings.Spawn.NONE
                    ? "" : ", and in place of " + String.join(", ", s.replaces()))
                    + "; " + String.join(", ", s.dimensions())
                    + (r.restorable() ? "" : "; cannot be restored")
                    + (r.broken() == null ? "" : "; NOT USABLE: " + r.broken()));
        }
        // Library-wide problems are printed after the per-ruin lines.
        for (String problem : library.problems()) {
            CustomRuinPort.say(source, "Problem: " + problem);
        }

        // describe() covers only the source's current level, so other dimensions are not listed.
        var standing = CustomRuinPort.data(source.getLevel()).describe();
        if (!standing.isEmpty()) {
            CustomRuinPort.say(source, "In this dimension (" + standing.size() + "):");
            for (String line : standing.subList(Math.max(0, standing.size() - 12), standing.size())) {
                CustomRuinPort.say(source, "  " + line);
            }
        }
        return 1;
    }
}
