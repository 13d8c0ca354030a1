// Stand-in for GeckoLib's com.geckolib.cache.model.GeoQuad, written from the mod's callers.
package com.geckolib.cache.model;

public record GeoQuad(GeoVertex[] vertices, float normalX, float normalY, float normalZ) {}
