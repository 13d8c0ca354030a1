package host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/** A fresh game for each test of the class, stopped after it; play() runs action lines on it. */
abstract class OneGameEach {
    protected Game game;

    @BeforeEach
    void start() {
        game = Session.newGame();
    }

    @AfterEach
    void stop() {
        game.stop();
    }

    protected String play(String script) {
        return Session.play(game, script);
    }

    /**
     * Plays the script again until its output holds the text. Ruin plans, template reads and the
     * expedition search run on the common pool (one worker on two cores), so they take wall-clock
     * time however many ticks pass: the bound is generous.
     */
    protected String until(String text, String script) {
        String out = "";
        for (long deadline = System.nanoTime() + 600_000_000_000L; !out.contains(text) && System.nanoTime() < deadline; )
            out = play(script);
        return out;
    }
}
