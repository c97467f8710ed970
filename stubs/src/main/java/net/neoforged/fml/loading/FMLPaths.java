// Stand-in for NeoForge's FMLPaths: the game folder and its config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
	GAMEDIR(""), CONFIGDIR("config");

	/**
	 * This path is relative until setGameDir is called; NeoForge's paths are absolute and set at
	 * launch.
	 */
	private static Path gameDir = Path.of(".");
	private final String relative;

	FMLPaths(String relative) {
		this.relative = relative;
	}

	public static void setGameDir(Path dir) {
		gameDir = dir;
	}

	public Path get() {
		return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
	}
}
