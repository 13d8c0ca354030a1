/*
 * Both helpers are static. Pitch is copied unchanged, the rotation values are narrowed from double
 * to float, and mirrorYZ only forwards to the bone's own method.
 */
package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.HandArticulation;

/** Applies articulation rotations to pose bones, negating yaw and roll. */
final class HandRenderBasis {
    private HandRenderBasis() {}
    static void apply(ArchitectPoseFrame.Bone bone, HandArticulation.Rotation rotation) {
        bone.setRotX((float) rotation.pitch());
        bone.setRotY((float) -rotation.yaw());
        bone.setRotZ((float) -rotation.roll());
    }
    static void mirrorYZ(ArchitectPoseFrame.Bone bone) { bone.mirrorYZ(); }
}
