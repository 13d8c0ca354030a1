/*
 * Records edits to bone snapshots as deferred actions in a Builder, then freezes them into an
 * immutable frame that can be replayed onto bone snapshots. Builder.bone hands out a Bone recorder
 * only for names the baked model contains. Each Bone setter appends an action instead of acting at
 * once, so the actions run in call order when apply is invoked. freeze copies each bone's list of
 * actions, so later edits through the builder do not change a frame that is already frozen.
 */
package com.dorrolia.scorchedarchitect.client;

import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.renderer.base.BoneSnapshots;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Immutable finished pose: per-bone edits applied to bone snapshots. */
public record ArchitectPoseFrame(Map<String, List<Consumer<BoneSnapshot>>> edits) {
    public void apply(BoneSnapshots snapshots) {
        // Bones missing from the snapshots are skipped, and bones are visited in the order they
        // were first requested from the builder.
        this.edits.forEach((name, ops) -> snapshots.ifPresent(name, bone -> ops.forEach(op -> op.accept(bone))));
    }

    public static final class Builder {
        private final BakedGeoModel model;
        private final Map<String, Bone> bones = new LinkedHashMap<>();

        public Builder(BakedGeoModel model) { this.model = model; }

        // Returns null when the model has no bone of that name.
        public Bone bone(String name) {
            if (this.model.getBone(name).isEmpty()) return null;
            // Repeated calls for the same name return the same Bone, so its actions build up
            // across calls.
            return this.bones.computeIfAbsent(name, n -> new Bone());
        }

        public ArchitectPoseFrame freeze() {
            LinkedHashMap<String, List<Consumer<BoneSnapshot>>> copy = new LinkedHashMap<>();
            // Copies each action list, which decouples the frame from Bone lists that may still be
            // growing.
            this.bones.forEach((name, bone) -> copy.put(name, List.copyOf(bone.ops)));
            return new ArchitectPoseFrame(Collections.unmodifiableMap(copy));
        }
    }

    public static final class Bone {
        private final List<Consumer<BoneSnapshot>> ops = new ArrayList<>();

        public void setScaleX(float x) { this.ops.add(snapshot -> snapshot.setScaleX(x)); }
        public void setScaleY(float x) { this.ops.add(snapshot -> snapshot.setScaleY(x)); }
        public void setScaleZ(float x) { this.ops.add(snapshot -> snapshot.setScaleZ(x)); }
        public void setPosX(float x) { this.ops.add(snapshot -> snapshot.setTranslateX(x)); }
        public void setPosY(float x) { this.ops.add(snapshot -> snapshot.setTranslateY(x)); }
        public void setPosZ(float x) { this.ops.add(snapshot -> snapshot.setTranslateZ(x)); }
        public void setRotX(float x) { this.ops.add(snapshot -> snapshot.setRotX(x)); }
        public void setRotY(float x) { this.ops.add(snapshot -> snapshot.setRotY(x)); }
        public void setRotZ(float x) { this.ops.add(snapshot -> snapshot.setRotZ(x)); }
        public void setHidden(boolean x) { this.ops.add(snapshot -> snapshot.skipRender(x)); }
        public void setChildrenHidden(boolean x) { this.ops.add(snapshot -> snapshot.skipChildrenRender(x)); }
        /**
         * Negates the values present when apply runs, so the result depends on the actions queued
         * before it.
         */
        public void mirrorYZ() {
            this.ops.add(snapshot -> {
                snapshot.setRotY(-snapshot.getRotY());
                snapshot.setRotZ(-snapshot.getRotZ());
            });
        }
        /**
         * Wraps each angle into the range -π to π using atan2 of its sine and cosine, then scales
         * it. For example, 3π/2 becomes -π/2, and remain 0.5 gives -π/4, so the angle shrinks
         * toward zero along the shorter way round.
         */
        public void fadeRotation(float remain) {
            this.ops.add(snapshot -> {
                snapshot.setRotX((float)Math.atan2(Math.sin(snapshot.getRotX()), Math.cos(snapshot.getRotX())) * remain);
                snapshot.setRotY((float)Math.atan2(Math.sin(snapshot.getRotY()), Math.cos(snapshot.getRotY())) * remain);
                snapshot.setRotZ((float)Math.atan2(Math.sin(snapshot.getRotZ()), Math.cos(snapshot.getRotZ())) * remain);
            });
        }
    }
}
