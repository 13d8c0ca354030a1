// Stand-in for Mojang authlib's com.mojang.authlib.properties.PropertyMap, written from the mod's callers.
package com.mojang.authlib.properties;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;

public record PropertyMap(Multimap<String, Property> properties) {
    public static final PropertyMap EMPTY = new PropertyMap(ImmutableMultimap.of());

    public PropertyMap(Multimap<String, Property> properties) {
        this.properties = ImmutableMultimap.copyOf(properties);
    }

    public Collection<Property> get(String key) { return properties.get(key); }

    public boolean containsKey(String key) { return properties.containsKey(key); }

    public boolean isEmpty() { return properties.isEmpty(); }
}
