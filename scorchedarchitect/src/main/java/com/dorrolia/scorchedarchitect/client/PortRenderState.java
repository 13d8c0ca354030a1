/*
 * Static helpers: one forwards a BufferBuilder to PortGraphics.draw, and one builds a new
 * PoseStack whose top pose is the world frame's pose.
 */
package com.dorrolia.scorchedarchitect.client;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

final class PortRenderState {
    private PortRenderState() {}

    static void draw(BufferBuilder vertices) { PortGraphics.draw(vertices); }

    /** Copies the world frame's pose into a fresh stack. */
    static PoseStack pose(PortWorldFrame event) {
        PoseStack pose = new PoseStack();
        pose.mulPose(event.getPoseStack());
        return pose;
    }
}
