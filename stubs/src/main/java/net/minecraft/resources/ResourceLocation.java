// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation, written from the mod's callers.
package net.minecraft.resources;

public class ResourceLocation implements Comparable<ResourceLocation> {
    public static final String DEFAULT_NAMESPACE = "minecraft";
    private final String namespace;
    private final String path;

    public ResourceLocation(String namespace, String path) {
        // Bad characters throw IllegalArgumentException here, while the game throws its own
        // ResourceLocationException, so code catching that type will not catch this.
        if (!validNamespace(namespace) || !validPath(path))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + namespace + ":" + path);
        this.namespace = namespace;
        this.path = path;
    }

    public ResourceLocation(String combined) { this(split(combined)[0], split(combined)[1]); }

    private static String[] split(String s) {
        int i = s.indexOf(':');
        return i < 0 ? new String[]{DEFAULT_NAMESPACE, s} : new String[]{i == 0 ? DEFAULT_NAMESPACE : s.substring(0, i), s.substring(i + 1)};
    }

    static boolean validNamespace(String ns) {
        if (ns == null || ns.isEmpty()) return false;
        for (char c : ns.toCharArray()) if (!(c == '_' || c == '-' || c == '.' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        return true;
    }
    static boolean validPath(String p) {
        if (p == null) return false;
        for (char c : p.toCharArray()) if (!(c == '_' || c == '-' || c == '.' || c == '/' || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))) return false;
        return true;
    }

    public static ResourceLocation fromNamespaceAndPath(String ns, String path) { return Identifier.fromNamespaceAndPath(ns, path); }
    public static ResourceLocation parse(String s) { return Identifier.parse(s); }
    public static ResourceLocation tryParse(String s) { return Identifier.tryParse(s); }
    public static ResourceLocation withDefaultNamespace(String path) { return Identifier.withDefaultNamespace(path); }

    public String getNamespace() { return namespace; }
    public String getPath() { return path; }
    public String m_135815_() { return getPath(); }
    public String m_135827_() { return getNamespace(); }
    public String toLanguageKey(String prefix) { return prefix + "." + namespace + "." + path.replace('/', '.'); }
    public String toLanguageKey() { return namespace + "." + path.replace('/', '.'); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && namespace.equals(r.namespace) && path.equals(r.path);
    }
    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }
    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(ResourceLocation o) {
        int c = path.compareTo(o.path);
        return c != 0 ? c : namespace.compareTo(o.namespace);
    }
}
