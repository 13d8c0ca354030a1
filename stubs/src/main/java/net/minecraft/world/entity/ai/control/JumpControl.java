// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.JumpControl, written from the mod's callers.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Makes a mob jump on the next tick when asked. */
public class JumpControl {
    private final Mob mob;
    protected boolean jump;
    public JumpControl(Mob mob) { this.mob = mob; }
    public void jump() { jump = true; }
    public void tick() { mob.setJumping(jump); jump = false; }
}
