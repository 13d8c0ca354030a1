// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestInfo, written from the mod's callers.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * One run of a test function: where it runs, its tick count, the tasks it scheduled and how it
 * ended. start() runs the body; tick() is called once per server tick afterwards, runs what falls
 * due and fails the test when its time is up.
 */
public final class GameTestInfo {
    private final TestFunction function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final Map<Long, List<Runnable>> atTick = new TreeMap<>();
    final List<GameTestSequence> sequences = new ArrayList<>();
    private long tick;
    private boolean done;
    private Throwable error;

    public GameTestInfo(TestFunction function, ServerLevel level, BlockPos origin) {
        this.function = function;
        this.level = level;
        this.origin = origin;
    }

    public String getTestName() {
        return function.testName();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getStructureBlockPos() {
        return origin;
    }

    public long getTick() {
        return tick;
    }

    public int getTimeoutTicks() {
        return function.maxTicks();
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasSucceeded() {
        return done && error == null;
    }

    public Throwable getError() {
        return error;
    }

    /** Runs the test body; a throw fails the test. */
    public void start() {
        try {
            function.run(new GameTestHelper(this));
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** One server tick of the test. */
    public void tick() {
        if (done) return;
        tick++;
        List<Runnable> due = new ArrayList<>();
        atTick.entrySet().removeIf(entry -> {
            if (entry.getKey() > tick) return false;
            due.addAll(entry.getValue());
            return true;
        });
        for (Runnable task : due) {
            if (done) return;
            try {
                task.run();
            } catch (Throwable t) {
                fail(t);
                return;
            }
        }
        for (GameTestSequence sequence : List.copyOf(sequences)) {
            if (done) return;
            sequence.tickAndContinue(tick);
        }
        if (!done && tick >= function.maxTicks()) {
            Throwable last = sequences.stream().map(GameTestSequence::lastError).filter(e -> e != null).findFirst().orElse(null);
            fail(last != null ? last : new GameTestAssertException(
                    "Didn't succeed or fail within " + function.maxTicks() + " ticks"));
        }
    }

    void setRunAtTickTime(long when, Runnable task) {
        atTick.computeIfAbsent(when, k -> new ArrayList<>()).add(task);
    }

    void succeed() {
        if (!done) done = true;
    }

    public void fail(Throwable t) {
        if (done) return;
        done = true;
        error = t;
    }
}
