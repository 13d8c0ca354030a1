// Stand-in for Minecraft's net.minecraft.resources.Identifier, written from the mod's callers.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

/**
 * Here it extends ResourceLocation, so either type is accepted, while in the game Identifier is a
 * final class with no such parent.
 */
public class Identifier extends ResourceLocation {
    public static final Codec<Identifier> CODEC = Codec.STRING.xmap(Identifier::parse, Identifier::toString);

    public Identifier(String namespace, String path) { super(namespace, path); }

    public static Identifier fromNamespaceAndPath(String ns, String path) { return new Identifier(ns, path); }
    public static Identifier withDefaultNamespace(String path) { return new Identifier(DEFAULT_NAMESPACE, path); }
    public static Identifier parse(String s) {
        int i = s.indexOf(':');
        return i < 0 ? withDefaultNamespace(s) : new Identifier(i == 0 ? DEFAULT_NAMESPACE : s.substring(0, i), s.substring(i + 1));
    }
    public static Identifier tryParse(String s) {
        if (s == null) return null;
        try { return parse(s); } catch (IllegalArgumentException e) { return null; }
    }
    public Identifier withPath(String path) { return new Identifier(getNamespace(), path); }
}
