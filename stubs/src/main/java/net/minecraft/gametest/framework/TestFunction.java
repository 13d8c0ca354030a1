// Stand-in for Minecraft's net.minecraft.gametest.framework.TestFunction, written from the mod's callers.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

/** One registered game test: its name, batch, structure template, time limit and body. */
public record TestFunction(String batchName, String testName, String structureName, int maxTicks,
        Consumer<GameTestHelper> function) {
    public void run(GameTestHelper helper) {
        function.accept(helper);
    }
}
