// Stand-in for GeckoLib's software.bernie.geckolib.core.animation.AnimationProcessor, written from the mod's callers.
package software.bernie.geckolib.core.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;

/** The bones of the model being animated, by name. */
public class AnimationProcessor<T> {
    private final Map<String, CoreGeoBone> bones = new LinkedHashMap<>();

    public void registerBone(CoreGeoBone bone) { bones.put(bone.getName(), bone); }
    public CoreGeoBone getBone(String name) { return bones.get(name); }
    public Map<String, CoreGeoBone> bones() { return bones; }
}
