// Stand-in for GeckoLib's com.geckolib.animatable.GeoEntity, written from the mod's callers.
package com.geckolib.animatable;

public interface GeoEntity extends GeoAnimatable {
    @Override default double getTick(Object entity) {
        return entity instanceof net.minecraft.world.entity.Entity e ? e.tickCount : 0.0;
    }
}
