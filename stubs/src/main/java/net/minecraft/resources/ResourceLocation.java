// Stand-in for Minecraft's ResourceLocation: a "namespace:path" id, checked against the allowed characters.
package net.minecraft.resources;

public final class ResourceLocation implements Comparable<ResourceLocation> {
	public static final char NAMESPACE_SEPARATOR = ':';
	public static final String DEFAULT_NAMESPACE = "minecraft";
	/**
	 * An invalid id throws from parse here, where Minecraft's codec gives an error result instead.
	 */
	public static final com.mojang.serialization.Codec<ResourceLocation> CODEC = com.mojang.serialization.Codec.STRING.xmap(ResourceLocation::parse, ResourceLocation::toString);

	private final String namespace;
	private final String path;

	private ResourceLocation(String namespace, String path) {
		this.namespace = namespace;
		this.path = path;
	}

	/** Throws IllegalArgumentException if either part has a character outside [a-z0-9_.-] (path: also '/'). */
	public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
		ResourceLocation id = tryBuild(namespace, path);
		if (id == null) {
			throw new IllegalArgumentException("Non [a-z0-9_.-] character in resource location: " + namespace + ":" + path);
		}
		return id;
	}

	public static ResourceLocation withDefaultNamespace(String path) {
		return fromNamespaceAndPath(DEFAULT_NAMESPACE, path);
	}

	/** "ns:path", or just "path" for the minecraft namespace; throws IllegalArgumentException if invalid. */
	public static ResourceLocation parse(String id) {
		ResourceLocation out = tryParse(id);
		if (out == null) {
			throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + id);
		}
		return out;
	}

	/** Like parse, but null when invalid. */
	public static ResourceLocation tryParse(String id) {
		if (id == null) {
			return null;
		}
		int colon = id.indexOf(NAMESPACE_SEPARATOR);
		if (colon < 0) {
			return tryBuild(DEFAULT_NAMESPACE, id);
		}
		return tryBuild(colon == 0 ? DEFAULT_NAMESPACE : id.substring(0, colon), id.substring(colon + 1));
	}

	/** The id, or null if either part is invalid. */
	public static ResourceLocation tryBuild(String namespace, String path) {
		return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
	}

	public static boolean isValidNamespace(String namespace) {
		return namespace != null && namespace.chars().allMatch(c -> allowed(c, false));
	}

	public static boolean isValidPath(String path) {
		return path != null && path.chars().allMatch(c -> allowed(c, true));
	}

	private static boolean allowed(int c, boolean slash) {
		return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || slash && c == '/';
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPath() {
		return path;
	}

	/** "namespace.path" with '/' turned into '.', as used in translation keys. */
	public String toLanguageKey() {
		return namespace + "." + path.replace('/', '.');
	}

	public String toLanguageKey(String prefix) {
		return prefix + "." + toLanguageKey();
	}

	@Override
	public String toString() {
		return namespace + NAMESPACE_SEPARATOR + path;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ResourceLocation r && r.namespace.equals(namespace) && r.path.equals(path);
	}

	@Override
	public int hashCode() {
		return 31 * namespace.hashCode() + path.hashCode();
	}

	/** By path, then by namespace. */
	@Override
	public int compareTo(ResourceLocation other) {
		int c = path.compareTo(other.path);
		return c != 0 ? c : namespace.compareTo(other.namespace);
	}
}
