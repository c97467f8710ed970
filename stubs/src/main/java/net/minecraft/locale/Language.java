// Stand-in for Minecraft's Language: the en_us translation table, read from every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Language {
	private static final String LANG_FILE = "lang/en_us.json";
	private final Map<String, String> table;

	public Language(Map<String, String> table) {
		this.table = Map.copyOf(table);
	}

	/** Loaded on first use. */
	private static final class Default {
		/**
		 * Minecraft's default language holds only the game's own en_us.json. This stub merges
		 * every namespace it finds, and later files overwrite equal keys.
		 */
		static final Language INSTANCE = new Language(loadClassPath());
	}

	public static Language getInstance() {
		return Default.INSTANCE;
	}

	/** The translation, or the key itself when unknown. */
	public String getOrDefault(String key) {
		return getOrDefault(key, key);
	}

	public String getOrDefault(String key, String fallback) {
		return table.getOrDefault(key, fallback);
	}

	public boolean has(String key) {
		return table.containsKey(key);
	}

	private static Map<String, String> loadClassPath() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = Language.class.getClassLoader();
		}
		Map<String, String> out = new HashMap<>();
		try {
			for (String namespace : namespaces(loader)) {
				for (URL url : Collections.list(loader.getResources("assets/" + namespace + "/" + LANG_FILE))) {
					try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
						for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
							if (e.getValue().isJsonPrimitive()) {
								// Values are kept as written, whereas Minecraft rewrites number
								// formats such as %d or %.2f to %s while loading a language file.
								out.put(e.getKey(), e.getValue().getAsString());
							}
						}
					} catch (RuntimeException e) {
						System.err.println("Skipping bad language file " + url + ": " + e);
					}
				}
			}
		} catch (IOException e) {
			System.err.println("Could not read language files: " + e);
		}
		return out;
	}

	/**
	 * Namespaces with a lang/en_us.json. Roots come from the loader ("assets" folders, and every jar via its
	 * manifest) and from java.class.path (jars without a manifest).
	 */
	private static Set<String> namespaces(ClassLoader loader) throws IOException {
		Set<String> found = new TreeSet<>();
		for (String probe : new String[] {"assets", "META-INF/MANIFEST.MF"}) {
			for (URL url : Collections.list(loader.getResources(probe))) {
				if (url.getProtocol().equals("file") && probe.equals("assets")) {
					try {
						scanDir(Path.of(url.toURI()), found);
					} catch (URISyntaxException e) {
						System.err.println("Skipping class path root " + url + ": " + e);
					}
				} else if (url.openConnection() instanceof JarURLConnection jar) {
					scanJar(jar.getJarFile(), found);
				}
			}
		}
		for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
			Path p = Path.of(entry.isEmpty() ? "." : entry);
			if (Files.isDirectory(p)) {
				scanDir(p.resolve("assets"), found);
			} else if (Files.isRegularFile(p) && entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(p.toFile())) {
					scanJar(jar, found);
				}
			}
		}
		return found;
	}

	private static void scanDir(Path assets, Set<String> found) throws IOException {
		if (!Files.isDirectory(assets)) {
			return;
		}
		try (DirectoryStream<Path> dirs = Files.newDirectoryStream(assets)) {
			for (Path dir : dirs) {
				if (Files.isRegularFile(dir.resolve(LANG_FILE))) {
					found.add(dir.getFileName().toString());
				}
			}
		}
	}

	private static void scanJar(JarFile jar, Set<String> found) {
		for (JarEntry e : Collections.list(jar.entries())) {
			String name = e.getName();
			if (name.startsWith("assets/") && name.endsWith("/" + LANG_FILE)) {
				String namespace = name.substring("assets/".length(), name.length() - LANG_FILE.length() - 1);
				if (!namespace.contains("/")) {
					found.add(namespace);
				}
			}
		}
	}
}
