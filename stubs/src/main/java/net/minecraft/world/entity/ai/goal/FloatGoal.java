// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FloatGoal, written from the mod's callers.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.Mob;

/** Keeps a mob swimming up in water. */
public class FloatGoal extends Goal {
    private final Mob mob;
    public FloatGoal(Mob mob) { this.mob = mob; }
    @Override public boolean canUse() { return mob.isInWater() || mob.isInLava(); }
    @Override public void tick() { mob.getJumpControl().jump(); }
}
