// Stand-in for GeckoLib's com.geckolib.animatable.manager.AnimatableManager, written from the mod's callers.
package com.geckolib.animatable.manager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;

/** The controllers an animatable registered. */
public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(c -> controllers.put(c.getName(), (AnimationController<T>) c)));
    }

    public Map<String, AnimationController<T>> getAnimationControllers() { return Collections.unmodifiableMap(controllers); }

    /** Runs each controller's state handler once for the animatable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick(T animatable, double tick) {
        for (AnimationController controller : controllers.values()) controller.process(animatable, tick);
    }

    public static final class ControllerRegistrar {
        private final java.util.function.Consumer<AnimationController<?>> sink;

        ControllerRegistrar(java.util.function.Consumer<AnimationController<?>> sink) { this.sink = sink; }

        public ControllerRegistrar add(AnimationController<?>... controllers) {
            for (AnimationController<?> controller : controllers) sink.accept(controller);
            return this;
        }
    }
}
