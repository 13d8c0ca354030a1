// Stand-in for GeckoLib's com.geckolib.cache.model.GeoVertex, written from the mod's callers.
package com.geckolib.cache.model;

public record GeoVertex(float posX, float posY, float posZ, float texU, float texV) {}
