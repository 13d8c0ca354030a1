package host;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.dorrolia.scorchedarchitect.client.mixin.ClientInputAccessor;

/** One launcher run per test JVM (the mod can be loaded once): a short script, and what it printed. */
public final class Session {
    /** The README's script (example.txt). */
    static final String SCRIPT = "/architect\n/give @s scorchedarchitect:architects_hand\nuse\ntick 20\nquit\n";
    private static Session session;

    public final Path gameDir;
    public final Game game;
    public final String output;

    private Session(Path gameDir, Game game, String output) {
        this.gameDir = gameDir;
        this.game = game;
        this.output = output;
    }

    /** A further game on the mod that get() loaded, started with its own world folder; stop it when done. */
    public static Game newGame() {
        get();
        try {
            Path dir = Files.createTempDirectory("host-game");
            Game game = new Game(new ModLoader(Launcher.MOD_CLASS, net.neoforged.api.distmarker.Dist.CLIENT, line -> { }),
                    new PrintStream(java.io.OutputStream.nullOutputStream()), dir);
            game.start();
            return game;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Plays action lines on a fresh game, stops it, and returns what they printed. */
    public static String run(String script) {
        Game game = newGame();
        try {
            return play(game, script);
        } finally {
            game.stop();
        }
    }

    /** Plays more action lines on a running game, as the launcher does, and returns what they printed. */
    public static String play(Game game, String script) {
        StringBuilder out = new StringBuilder();
        for (String line : script.split("\n")) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            int before = game.lines().size();
            out.append("> ").append(line).append('\n');
            game.perform(line);
            for (String printed : game.lines().subList(before, game.lines().size())) out.append(printed).append('\n');
        }
        return out.toString();
    }

    /**
     * A main (host.Launcher, or a probe that starts it) in its own JVM on the game folder dir, so the mod's
     * mixins apply (Mixin starts once a JVM, and the mod loads once); what it printed for the input.
     */
    public static String launch(Path dir, Class<?> main, String input, String... properties) throws IOException, InterruptedException {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--enable-native-access=ALL-UNNAMED", "--sun-misc-unsafe-memory-access=allow", "-Dhost.gameDir=" + dir));
        command.addAll(java.util.List.of(properties));
        command.addAll(java.util.List.of("-cp", System.getProperty("java.class.path"), main.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        if (!process.waitFor(15, java.util.concurrent.TimeUnit.MINUTES)) throw new AssertionError("the launcher did not finish");
        return Files.readString(dir.resolve("out.txt"));
    }

    /**
     * In-process the mod's mixins don't apply, so the local player's input lacks the accessor that the mod's
     * movement lock writes through; get() gives it one each client tick that writes the move vector as the mixin does.
     */
    private static final class AccessibleInput extends net.minecraft.client.player.KeyboardInput implements ClientInputAccessor {
        AccessibleInput(net.minecraft.client.Options options) { super(options); }
        @Override public void architect$moveVector(net.minecraft.world.phys.Vec2 moveVector) { this.moveVector = moveVector; }
    }

    public static synchronized Session get() {
        if (session == null) {
            try {
                Path dir = Files.createTempDirectory("host-game");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
                Game game = Launcher.run(new BufferedReader(new StringReader(SCRIPT)), out, dir);
                session = new Session(dir, game, bytes.toString(StandardCharsets.UTF_8));
                net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(net.neoforged.neoforge.client.event.ClientTickEvent.Pre.class, e -> {
                    var minecraft = net.minecraft.client.Minecraft.getInstance();
                    if (minecraft.player != null && !(minecraft.player.input instanceof ClientInputAccessor))
                        minecraft.player.input = new AccessibleInput(minecraft.options);
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return session;
    }
}
