/*
 * Lists the core and four limbs with their limb index and bone name; only the core has index −1,
 * so isLimb is false just for it.
 */
package com.dorrolia.scorchedarchitect.core;

/** Damageable body parts and their model bones. */
public enum Part {
    CORE(-1, "core"),
    LEFT_UPPER(0, "left_arm_1"),
    RIGHT_UPPER(1, "right_arm_1"),
    LEFT_LOWER(2, "left_arm_2"),
    RIGHT_LOWER(3, "right_arm_2");

    public final int limbIndex;
    public final String bone;

    Part(int limbIndex, String bone) {
        this.limbIndex = limbIndex;
        this.bone = bone;
    }

    public boolean isLimb() {
        return limbIndex >= 0;
    }
}
