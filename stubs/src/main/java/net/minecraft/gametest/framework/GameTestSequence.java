// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestSequence, written from the mod's callers.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Steps run one after the other over ticks: a wait step retries its check each tick until it
 * passes (failing the test only at the time limit), an execute step runs once.
 */
public class GameTestSequence {
    private record Step(Runnable action, boolean waits, int idle) {
        Step(Runnable action, boolean waits) {
            this(action, waits, 0);
        }
    }

    private final GameTestInfo parent;
    private final Deque<Step> steps = new ArrayDeque<>();
    private Throwable lastError;
    /** The tick at which the current idle step began, or -1. */
    private long idleSince = -1;

    GameTestSequence(GameTestInfo parent) {
        this.parent = parent;
    }

    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(new Step(check, true));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(action, false));
        return this;
    }

    /** Waits this many ticks before the next step. */
    public GameTestSequence thenIdle(int ticks) {
        steps.add(new Step(() -> { }, false, ticks));
        return this;
    }

    /** Ends the sequence by making the test succeed. */
    public void thenSucceed() {
        steps.add(new Step(parent::succeed, false));
    }

    /** thenWaitUntil */
    public GameTestSequence m_177552_(Runnable check) {
        return thenWaitUntil(check);
    }

    /** thenExecute */
    public GameTestSequence m_177562_(Runnable action) {
        return thenExecute(action);
    }

    /** thenSucceed */
    public void m_177543_() {
        thenSucceed();
    }

    /** thenIdle */
    public GameTestSequence m_177544_(int ticks) {
        return thenIdle(ticks);
    }

    Throwable lastError() {
        return lastError;
    }

    void tickAndContinue(long tick) {
        while (!steps.isEmpty() && !parent.isDone()) {
            Step step = steps.peek();
            if (step.idle() > 0) {
                if (idleSince < 0) idleSince = tick;
                if (tick - idleSince < step.idle()) return;
                idleSince = -1;
            }
            try {
                step.action().run();
                lastError = null;
                steps.poll();
            } catch (GameTestAssertException e) {
                if (!step.waits()) {
                    parent.fail(e);
                    return;
                }
                lastError = e;
                return;
            } catch (Throwable t) {
                parent.fail(t);
                return;
            }
        }
    }
}
