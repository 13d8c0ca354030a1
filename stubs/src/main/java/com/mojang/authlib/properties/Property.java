// Stand-in for Mojang authlib's com.mojang.authlib.properties.Property, written from the mod's callers.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }

    public boolean hasSignature() { return signature != null; }
}
