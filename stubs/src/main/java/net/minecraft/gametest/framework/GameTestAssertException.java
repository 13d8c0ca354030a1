// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException, written from the mod's callers.
package net.minecraft.gametest.framework;

/** A failed check of a game test. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
