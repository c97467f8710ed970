// Stand-in for the part of NeoForge's mod discovery that collects mixin configs: every
// META-INF/neoforge.mods.toml on the class path, each [[mixins]] entry's config = "x.mixins.json".
// A few lines of reading, not a TOML parser.
package net.neoforged.fml.loading.mixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ModMixinConfigs {
	static final String MODS_TOML = "META-INF/neoforge.mods.toml";

	private static final Pattern TABLE = Pattern.compile("\\[\\[?\\s*([\\w.\"-]+)\\s*]]?.*");
	private static final Pattern CONFIG = Pattern.compile("config\\s*=\\s*[\"']([^\"']+)[\"'].*");

	private ModMixinConfigs() {
	}

	static List<URL> modsTomls(ClassLoader loader) {
		try {
			return Collections.list(loader.getResources(MODS_TOML));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static Set<String> find(List<URL> tomls) {
		Set<String> configs = new LinkedHashSet<>();
		for (URL toml : tomls) {
			configs.addAll(read(toml));
		}
		return configs;
	}

	static List<String> read(URL toml) {
		List<String> configs = new ArrayList<>();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
			boolean inMixins = false;
			boolean inMultiline = false;
			String line;
			while ((line = in.readLine()) != null) {
				line = line.strip();
				// Skip the inside of '''...''' and """...""" strings (descriptions).
				boolean toggles = (count(line, "'''") + count(line, "\"\"\"")) % 2 == 1;
				if (inMultiline) {
					inMultiline = !toggles;
					continue;
				}
				inMultiline = toggles;
				Matcher table = TABLE.matcher(line);
				if (table.matches()) {
					// Only a [[mixins]] header line opens the section, so the inline form mixins =
					// [{ config = "x.mixins.json" }] yields nothing here, although NeoForge reads
					// mods.toml with a TOML parser, to which both forms are the same array.
					inMixins = line.startsWith("[[") && table.group(1).equals("mixins");
					continue;
				}
				Matcher config = CONFIG.matcher(line);
				if (inMixins && config.matches()) {
					configs.add(config.group(1));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot read " + toml, e);
		}
		return configs;
	}

	private static int count(String line, String quote) {
		int n = 0;
		for (int i = line.indexOf(quote); i >= 0; i = line.indexOf(quote, i + quote.length())) {
			n++;
		}
		return n;
	}
}
