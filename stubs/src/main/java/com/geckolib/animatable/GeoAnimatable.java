// Stand-in for GeckoLib's com.geckolib.animatable.GeoAnimatable, written from the mod's callers.
package com.geckolib.animatable;

import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;

public interface GeoAnimatable {
    void registerControllers(AnimatableManager.ControllerRegistrar controllers);
    AnimatableInstanceCache getAnimatableInstanceCache();
    /**
     * A fixed 0.0 here, unlike GeckoLib, whose default reads the current render tick.
     */
    default double getTick(Object relatedObject) { return 0.0; }
    default double getBoneResetTime() { return 1.0; }
}
