// The launcher's /test command: runs the registered game tests in the integrated server.
package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestFunction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * {@code /test runall} (or {@code /test run <name|class>}): every test function the mod registered (RegisterGameTestsEvent) runs in
 * the overworld, one after the other, each in its own spot; the server ticks between test ticks
 * until the test succeeds, fails or runs out of time. Prints each test's name and result, then
 * the counts.
 */
public final class GameTestCommand {
    /** Test spots are laid out on a grid this far apart, on the flat ground (surface y=63), as the game places them. */
    private static final int SPACING = 32;
    private static final int HEIGHT = 64;

    private GameTestCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("test").requires(s -> s.hasPermission(2))
                .then(Commands.literal("runall").executes(context -> {
                    CommandSourceStack source = context.getSource();
                    int[] counts = runAll(source.getServer(), line -> source.sendSystemMessage(Component.literal(line)), name -> true);
                    return counts[0];
                }))
                .then(Commands.literal("run").then(Commands.argument("name", StringArgumentType.greedyString()).executes(context -> {
                    CommandSourceStack source = context.getSource();
                    String name = StringArgumentType.getString(context, "name").trim();
                    int[] counts = runAll(source.getServer(), line -> source.sendSystemMessage(Component.literal(line)),
                            test -> test.equals(name) || test.startsWith(name + "."));
                    return counts[0];
                }))));
    }

    /** Runs the registered tests whose names pass the filter; returns {passed, failed}. */
    public static int[] runAll(MinecraftServer server, Consumer<String> out, java.util.function.Predicate<String> filter) {
        List<TestFunction> tests = new ArrayList<>(GameTestRegistry.getAllTestFunctions());
        tests.removeIf(test -> !filter.test(test.testName()));
        out.accept("Running " + tests.size() + " tests...");
        ServerLevel level = server.overworld();
        int passed = 0;
        int failed = 0;
        for (int i = 0; i < tests.size(); i++) {
            TestFunction test = tests.get(i);
            BlockPos origin = new BlockPos((i % 16) * SPACING, HEIGHT, (i / 16) * SPACING);
            GameTestInfo info = run(server, new GameTestInfo(test, level, origin));
            if (info.hasSucceeded()) {
                passed++;
                out.accept(test.testName() + ": passed");
            } else {
                failed++;
                out.accept(test.testName() + ": failed - " + describe(info.getError()));
            }
        }
        out.accept(passed + " passed, " + failed + " failed");
        return new int[]{passed, failed};
    }

    private static GameTestInfo run(MinecraftServer server, GameTestInfo info) {
        info.start();
        while (!info.isDone()) {
            try {
                tickServer(server);
            } catch (Throwable t) {
                info.fail(t);
                break;
            }
            info.tick();
        }
        return info;
    }

    /** One server tick, as the game runs it: its tasks and levels, between the tick events. */
    private static void tickServer(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, server));
        server.tickServer();
        for (ServerLevel level : server.getAllLevels()) level.tick(() -> true);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, server));
    }

    private static String describe(Throwable error) {
        if (error == null) return "no result";
        // A failed check wrapped by the test's own code or by reflection still reads as the check.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (cause instanceof GameTestAssertException) return cause.getMessage();
        }
        while (error.getCause() != null && (error instanceof java.lang.reflect.InvocationTargetException
                || (error.getClass() == RuntimeException.class || error.getClass() == IllegalStateException.class)
                        && String.valueOf(error.getMessage()).equals(error.getCause().toString()))) {
            error = error.getCause();
        }
        if (error instanceof GameTestAssertException) return error.getMessage();
        StackTraceElement at = error.getStackTrace().length > 0 ? error.getStackTrace()[0] : null;
        return error + (at == null ? "" : " at " + at);
    }
}
