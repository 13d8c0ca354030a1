// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.Goal, written from the mod's callers.
package net.minecraft.world.entity.ai.goal;

/** Something a mob tries to do while it can. */
public abstract class Goal {
    public abstract boolean canUse();
    public boolean canContinueToUse() { return canUse(); }
    public void start() {}
    public void stop() {}
    public void tick() {}
    public boolean requiresUpdateEveryTick() { return false; }
}
