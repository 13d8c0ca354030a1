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
}
