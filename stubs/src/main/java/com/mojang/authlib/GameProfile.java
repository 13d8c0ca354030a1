// Stand-in for Mojang authlib's com.mojang.authlib.GameProfile, written from the mod's callers.
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.Objects;
import java.util.UUID;

public final class GameProfile {
    private final UUID id;
    private final String name;
    private final PropertyMap properties;

    public GameProfile(UUID id, String name) {
        this(id, name, PropertyMap.EMPTY);
    }

    public GameProfile(UUID id, String name, PropertyMap properties) {
        this.id = Objects.requireNonNull(id, "Profile ID must not be null");
        this.name = Objects.requireNonNull(name, "Profile name must not be null");
        this.properties = properties;
    }

    public UUID id() { return id; }
    public String name() { return name; }
    public PropertyMap properties() { return properties; }
    public UUID getId() { return id; }
    public String getName() { return name; }
    public PropertyMap getProperties() { return properties; }

    @Override
    public boolean equals(Object o) {
        return o instanceof GameProfile p && id.equals(p.id) && name.equals(p.name) && properties.equals(p.properties);
    }

    @Override
    public int hashCode() { return Objects.hash(id, name, properties); }

    @Override
    public String toString() { return "GameProfile[id=" + id + ", name=" + name + ", properties=" + properties + "]"; }
}
