// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector, written from the mod's callers.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;

/** A mob's goals by priority; each tick the usable ones run. */
public class GoalSelector {
    private record Entry(int priority, Goal goal, boolean[] running) {}
    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal, new boolean[1]));
        goals.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }
    public void removeGoal(Goal goal) { goals.removeIf(e -> { if (e.goal == goal && e.running[0]) goal.stop(); return e.goal == goal; }); }
    /**
     * Running goals are removed without stop() being called, unlike Minecraft.
     */
    public void removeAllGoals(java.util.function.Predicate<Goal> filter) { goals.removeIf(e -> filter.test(e.goal)); }

    public void tick() {
        // There are no control flags here, so every usable goal runs, unlike Minecraft.
        for (Entry e : goals) {
            if (e.running[0]) {
                if (!e.goal.canContinueToUse()) { e.goal.stop(); e.running[0] = false; }
            } else if (e.goal.canUse()) {
                e.goal.start();
                e.running[0] = true;
            }
            if (e.running[0]) e.goal.tick();
        }
    }
}
