// Stand-in for Minecraft's net.minecraft.world.InteractionHand, written from the mod's callers.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;

    /** The arm holding this hand, given which arm is the main one. */
    public net.minecraft.world.entity.HumanoidArm asArm(net.minecraft.world.entity.HumanoidArm mainArm) {
        return this == MAIN_HAND ? mainArm : mainArm.getOpposite();
    }
}
