// Stand-in for Minecraft's com.mojang.blaze3d.framegraph.FrameGraphBuilder, written from the mod's callers.
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

/** Keeps passes in the order added; execute() runs them. */
public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public FramePass addPass(String name) {
        FramePass pass = new FramePass(name);
        passes.add(pass);
        return pass;
    }
    public List<FramePass> passes() { return passes; }
    public void execute() { for (FramePass pass : passes) pass.execute(); }
}
