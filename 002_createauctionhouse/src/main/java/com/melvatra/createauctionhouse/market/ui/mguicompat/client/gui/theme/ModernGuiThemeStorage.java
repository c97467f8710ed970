/*
 * Persists one theme preset per player as a UTF-8 text file named after the UUID, under
 * modern_gui/player in the config directory. load returns DEFAULT for a null id, a missing file,
 * an unknown id or a read error, and logs the read error. save does nothing for a null id. It
 * creates the folder when needed and logs a write failure instead of throwing it.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme;

import com.melvatra.moderngui.ModernGuiMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;

public final class ModernGuiThemeStorage {
    private static final Logger LOG = ModernGuiMod.LOGGER;

    private ModernGuiThemeStorage() {}

    private static Path playerDir() {
        return FMLPaths.CONFIGDIR.get().resolve("modern_gui").resolve("player");
    }

    public static ThemePreset load(UUID playerId) {
        if (playerId == null) {
            return ThemePreset.DEFAULT;
        }
        Path file = playerDir().resolve(playerId + ".txt");
        if (!Files.isRegularFile(file)) {
            return ThemePreset.DEFAULT;
        }
        try {
            // Trimming drops a trailing newline or spaces before the id is matched; fromId then
            // also lowercases it.
            String line = Files.readString(file, StandardCharsets.UTF_8).trim();
            return ThemePreset.fromId(line);
        } catch (IOException e) {
            LOG.warn("Failed to read Modern GUI theme for {}: {}", playerId, e.toString());
            return ThemePreset.DEFAULT;
        }
    }

    public static void save(UUID playerId, ThemePreset preset) {
        if (playerId == null) {
            return;
        }
        try {
            Files.createDirectories(playerDir());
            Path file = playerDir().resolve(playerId + ".txt");
            Files.writeString(file, preset.id(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warn("Failed to save Modern GUI theme for {}: {}", playerId, e.toString());
        }
    }
}
