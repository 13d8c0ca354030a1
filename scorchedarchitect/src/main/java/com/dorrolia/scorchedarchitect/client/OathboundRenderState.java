package com.dorrolia.scorchedarchitect.client;

import com.dorrolia.scorchedarchitect.core.SentinelMotion;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/**
 * Fields default to role 0, not hostile and no slash, so an unfilled state draws shield and blade.
 */
final class OathboundRenderState extends HumanoidRenderState {
    // Role index: decides weapons, wings and arm pose
    int role;
    /** Per-entity seed for the wing animation. */
    int entitySeed;
    boolean hostile;
    boolean guarding;
    boolean downed;
    boolean bulwark;
    /**
     * Stride lean reaches its maximum at 1/3.
     */
    double horizontalSpeed;
    /** The slash pose; null when not slashing. */
    SentinelMotion.Pose slashPose;
}
