/*
 * Builds the config command tree. Bare config prints usage, get shows one option's value, default,
 * range and description, and set and reset both write through the shared change method. set and
 * reset are offered only to sources that ArchitectSettings.mayEdit allows. Every successful write
 * broadcasts a snapshot so open settings screens learn about it.
 */
package com.dorrolia.scorchedarchitect.config;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Map;
import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/** Operator command backed by the same guarded settings model as the GUI. */
public final class ConfigCommands {
    private ConfigCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> create() {
        // This key argument, with suggestions taken from the option keys, is used only by get; set
        // and reset build their own.
        var key = Commands.argument("key", StringArgumentType.word())
                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                        ConfigOptions.options(true).keySet(), builder));
        LiteralArgumentBuilder<CommandSourceStack> get = Commands.literal("get")
                .then(key.executes(context -> {
                    ConfigOptions.Option option = ConfigOptions.options(true)
                            .get(StringArgumentType.getString(context, "key"));
                    // Brigadier counts 0 as a failure and 1 as a success.
                    if (option == null) {
                        context.getSource().sendFailure(Component.literal("Unknown setting."));
                        return 0;
                    }
                    context.getSource().sendSuccess(() -> Component.literal(option.key()
                            + " = " + option.current() + "; default "
                            + option.defaultText() + "; range " + option.bounds()
                            + "\n" + option.description()), false);
                    return 1;
                }));
        // The key is a single word; the value takes the rest of the line, so values with
        // colons, commas or spaces can be entered here.
        LiteralArgumentBuilder<CommandSourceStack> set = Commands.literal("set")
                .requires(ArchitectSettings::mayEdit)
                .then(Commands.argument("key", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                ConfigOptions.options(true).keySet(), builder))
                        .then(Commands.argument("value", StringArgumentType.greedyString())
                                .executes(context -> change(context.getSource(),
                                        StringArgumentType.getString(context, "key"),
                                        StringArgumentType.getString(context, "value")))));
        // reset writes the option's default text through the same path as set.
        LiteralArgumentBuilder<CommandSourceStack> reset = Commands.literal("reset")
                .requires(ArchitectSettings::mayEdit)
                .then(Commands.argument("key", StringArgumentType.word())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                ConfigOptions.options(true).keySet(), builder))
                        .executes(context -> {
                            String name = StringArgumentType.getString(context, "key");
                            ConfigOptions.Option option = ConfigOptions.options(true).get(name);
                            // An unknown key is still passed on with an empty value, so the reply
                            // comes from whatever ConfigOptions.apply does with it rather than
                            // from a separate message here.
                            return change(context.getSource(), name, option == null ? ""
                                    : option.defaultText());
                        }));
        return Commands.literal("config")
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.literal(
                            "Use /architect settings for the menu, or /architect config "
                                    + "get|set|reset <key> [value]. Server file: "
                                    + "world/serverconfig/scorchedarchitect-server.toml. "
                                    + "Health and scaling apply to new/reset bosses."), false);
                    return 1;
                })
                .then(get).then(set).then(reset);
    }

    private static int change(CommandSourceStack source, String key, String value) {
        try {
            // The single key and value go through the same apply call that a GUI save uses.
            ConfigOptions.apply(true, Map.of(key, value), true);
            // Unlike a GUI save, nobody is left out, so a player who runs the command also
            // receives the broadcast snapshot.
            ArchitectSettings.broadcast(source.getServer(), null);
            // The true flag sends the result to other operators as well as to the source.
            source.sendSuccess(() -> Component.literal("Saved " + key + " = " + value
                    + ". Health/arena/scaling changes require a fresh boss or /architect reset."), true);
            return 1;
        } catch (RuntimeException ex) {
            // A null exception message falls back to a generic text.
            source.sendFailure(Component.literal(Objects.toString(ex.getMessage(),
                    "Could not save setting.")));
            return 0;
        }
    }
}
