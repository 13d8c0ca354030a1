// The launcher: loads the mod, starts an integrated server and client, and plays lines from standard input.
package host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Reads one action a line and prints what the player would see after it:
 * {@code /command ...}, {@code tick N}, {@code use}, {@code use X Y Z}, {@code attack}, {@code mine X Y Z} (break a block),
 * {@code release} (let go of use), {@code sneak} (toggle), {@code select N}, {@code key NAME} ({@code key key.swapOffhand}
 * swaps the hands, {@code key key.inventory} opens the creative inventory in creative), {@code click N} (an active button)
 * or {@code click X Y} (a point of the screen, or a container slot: a left click, a shift-click while sneaking),
 * {@code join NAME} (a second, idle player), {@code close}, {@code quit}.
 * The game folder (configs, world) is {@code -Dhost.gameDir} (default {@code run}); {@code -Dhost.cheats=false}
 * starts the world with cheats off (its owner is no operator).
 * {@code main} re-enters itself inside {@link MixinHost#loader()}, so the mod's mixins apply ({@code -Dhost.mixins=false}
 * runs without them); {@link #run} runs in whichever loader loaded it (in-process tests: the plain one, without mixins).
 */
public final class Launcher {
    public static final String MOD_CLASS = System.getProperty("host.modClass", "com.dorrolia.scorchedarchitect.ScorchedArchitectMod");

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        if (!MixinHost.applied(Launcher.class) && !"false".equals(System.getProperty("host.mixins"))) {
            MixinHost.main(Launcher.class.getName(), args);
            return;
        }
        // The event bus logs through log4j-api; without log4j-core, use its simple logger quietly.
        if (System.getProperty("log4j2.loggerContextFactory") == null) {
            System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
            // A listener's exception is reported by the launcher's load step; the bus's own log line adds nothing.
            System.setProperty("org.apache.logging.log4j.simplelog.level", "FATAL");
        }
        PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);
        Path gameDir = Path.of(System.getProperty("host.gameDir", "run"));
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), out, gameDir);
    }

    /** Loads, starts and plays the script; returns once it reads "quit" or the input ends. */
    public static Game run(BufferedReader in, PrintStream out, Path gameDir) throws IOException {
        FMLPaths.setGameDir(gameDir);
        ModLoader loader = new ModLoader(MOD_CLASS, Dist.CLIENT, out::println).load();
        Game game = new Game(loader, out, gameDir);
        game.start();
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            if (!game.perform(line)) break;
        }
        game.stop();
        return game;
    }
}
