// Stand-in for Minecraft's ResourceLocation (not served by any registry): a namespace:path id.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        // No check of the characters is made here. Minecraft's version throws for an invalid
        // namespace or path.
        return new ResourceLocation(namespace, path);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation("minecraft", path);
    }

    public static ResourceLocation parse(String id) {
        ResourceLocation r = tryParse(id);
        // Minecraft throws ResourceLocationException here instead.
        if (r == null) throw new IllegalArgumentException("Non [a-z0-9_.-] character in location: " + id);
        return r;
    }

    /** null when the text is not a valid id. */
    public static ResourceLocation tryParse(String id) {
        int c = id.indexOf(':');
        String ns = c < 0 ? "minecraft" : id.substring(0, c);
        String p = c < 0 ? id : id.substring(c + 1);
        if (ns.isEmpty() || !ns.chars().allMatch(ch -> ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || "_.-".indexOf(ch) >= 0)) return null;
        if (!p.chars().allMatch(ch -> ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || "_.-/".indexOf(ch) >= 0)) return null;
        return new ResourceLocation(ns, p);
    }

    public String getNamespace() { return namespace; }

    public String getPath() { return path; }

    public String toLanguageKey(String type) { return type + "." + namespace + "." + path.replace('/', '.'); }

    @Override public boolean equals(Object o) {
        return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
    }

    @Override public int hashCode() { return 31 * namespace.hashCode() + path.hashCode(); }

    @Override public String toString() { return namespace + ":" + path; }

    /**
     * Compares the whole "namespace:path" text. Minecraft's compares paths first, then namespaces.
     */
    @Override public int compareTo(ResourceLocation o) { return toString().compareTo(o.toString()); }
}
