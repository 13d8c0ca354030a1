// Stand-in for GeckoLib's com.geckolib.cache.GeckoLibResources, written from the mod's callers.
package com.geckolib.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.geckolib.cache.model.BakedGeoModel;
import net.minecraft.resources.Identifier;

/** Baked models by location; a location with none loaded gets a model with no bones. */
public final class GeckoLibResources {
    private GeckoLibResources() {}

    private static final Map<Identifier, BakedGeoModel> MODELS = new ConcurrentHashMap<>();

    public static void register(Identifier location, BakedGeoModel model) { MODELS.put(location, model); }
    public static BakedGeoModel getBakedModel(Identifier location) { return MODELS.computeIfAbsent(location, l -> new BakedGeoModel(List.of())); }
}
