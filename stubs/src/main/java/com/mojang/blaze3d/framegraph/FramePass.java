// Stand-in for Minecraft's com.mojang.blaze3d.framegraph.FramePass, written from the mod's callers.
package com.mojang.blaze3d.framegraph;

import java.util.ArrayList;
import java.util.List;

/** One named pass of a frame graph: what it reads and writes, and the task run when the graph executes. */
public class FramePass {
    private final String name;
    private final List<Object> resources = new ArrayList<>();
    private Runnable task;

    public FramePass(String name) { this.name = name; }

    public String name() { return name; }
    public List<Object> resources() { return resources; }
    /** Declares the pass reads and writes the resource; the handle it returns stands for the written one. */
    public <T> com.mojang.blaze3d.resource.ResourceHandle<T> readsAndWrites(com.mojang.blaze3d.resource.ResourceHandle<T> resource) {
        resources.add(resource);
        return resource;
    }
    public void reads(com.mojang.blaze3d.resource.ResourceHandle<?> resource) { resources.add(resource); }
    public void executes(Runnable task) { this.task = task; }
    public void execute() { if (task != null) task.run(); }
}
