// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestHelper, written from the mod's callers.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** What a test body gets: its level and position, checks, scheduling and the success call. */
public class GameTestHelper {
    private final GameTestInfo testInfo;

    public GameTestHelper(GameTestInfo testInfo) {
        this.testInfo = testInfo;
    }

    public ServerLevel getLevel() {
        return testInfo.getLevel();
    }

    /** A position relative to the test's structure, made absolute. */
    public BlockPos absolutePos(BlockPos relative) {
        return testInfo.getStructureBlockPos().offset(relative);
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void succeed() {
        testInfo.succeed();
    }

    /** Runs the task at this tick of the test (counted from its start). */
    public void runAtTickTime(long tick, Runnable task) {
        testInfo.setRunAtTickTime(tick, task);
    }

    public void runAfterDelay(long delay, Runnable task) {
        runAtTickTime(testInfo.getTick() + delay, task);
    }

    /** Runs the task on every tick from the next one until the time limit. */
    public void onEachTick(Runnable task) {
        for (long tick = testInfo.getTick() + 1; tick <= testInfo.getTimeoutTicks(); tick++) runAtTickTime(tick, task);
    }

    public GameTestSequence startSequence() {
        GameTestSequence sequence = new GameTestSequence(testInfo);
        testInfo.sequences.add(sequence);
        return sequence;
    }

    /** getLevel */
    public ServerLevel m_177100_() {
        return getLevel();
    }

    /** runAfterDelay */
    public void m_177127_(long delay, Runnable task) {
        runAfterDelay(delay, task);
    }

    /** runAtTickTime */
    public void m_177306_(long tick, Runnable task) {
        runAtTickTime(tick, task);
    }

    /** succeed */
    public void m_177412_() {
        succeed();
    }

    /** onEachTick */
    public void m_177423_(Runnable task) {
        onEachTick(task);
    }

    /** startSequence */
    public GameTestSequence m_177425_() {
        return startSequence();
    }

    /** absolutePos */
    public BlockPos m_177449_(BlockPos relative) {
        return absolutePos(relative);
    }

    /** assertTrue */
    public void m_246336_(boolean condition, String message) {
        assertTrue(condition, message);
    }
}
