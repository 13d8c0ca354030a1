// Stand-in for GeckoLib's com.geckolib.renderer.base.BoneSnapshots, written from the mod's callers.
package com.geckolib.renderer.base;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import com.geckolib.animation.state.BoneSnapshot;
import com.geckolib.cache.model.BakedGeoModel;
import com.geckolib.cache.model.GeoBone;
import com.geckolib.cache.model.cuboid.CuboidGeoBone;

/** One frame's snapshot per bone of a model. */
public class BoneSnapshots {
    private final Map<String, BoneSnapshot> snapshots = new LinkedHashMap<>();

    public BoneSnapshots(BakedGeoModel model) { for (GeoBone bone : model.topLevelBones()) add(bone); }

    private void add(GeoBone bone) {
        BoneSnapshot snapshot = new BoneSnapshot(bone.name());
        snapshots.put(bone.name(), snapshot);
        if (bone instanceof CuboidGeoBone cuboid) cuboid.frameSnapshot = snapshot;
        for (GeoBone child : bone.children()) add(child);
    }

    public void ifPresent(String name, Consumer<BoneSnapshot> action) {
        BoneSnapshot snapshot = snapshots.get(name);
        if (snapshot != null) action.accept(snapshot);
    }
    public Map<String, BoneSnapshot> all() { return snapshots; }
}
