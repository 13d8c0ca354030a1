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

/** One launcher run per test JVM (the mod can be loaded once): the README's script, and what it printed. */
public final class Session {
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

    public static synchronized Session get() {
        if (session == null) {
            try {
                Path dir = Files.createTempDirectory("host-game");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                PrintStream out = new PrintStream(bytes, true, StandardCharsets.UTF_8);
                Game game = Launcher.run(new BufferedReader(new StringReader(SCRIPT)), out, dir);
                session = new Session(dir, game, bytes.toString(StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return session;
    }
}
