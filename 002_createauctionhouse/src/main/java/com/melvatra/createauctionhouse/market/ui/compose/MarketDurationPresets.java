/*
 * Defines six duration presets in seconds, from 1h to 1w, with their labels at matching indexes.
 * Helpers snap arbitrary seconds to the nearest preset and read a duration from a draft tag.
 */
package com.melvatra.createauctionhouse.market.ui.compose;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;

public final class MarketDurationPresets {
    public static final String[] LABELS = new String[] { "1h", "4h", "1d", "3d", "5d", "1w" };
    public static final long[] PRESET_SECONDS = new long[] {
            3600L, 4L * 3600L, 24L * 3600L, 3L * 24L * 3600L, 5L * 24L * 3600L, 7L * 24L * 3600L
    };

    private MarketDurationPresets() {
    }

    /**
     * Zero or negative input gives 1h. Ties keep the earlier, shorter preset because the
     * comparison is strict. For example, 9000 seconds is 5400 away from both 3600 and 14400, so it
     * returns 3600.
     */
    public static long nearestPreset(long seconds) {
        if (seconds <= 0L) return PRESET_SECONDS[0];
        long best = PRESET_SECONDS[0];
        long bestDelta = Math.abs(best - seconds);
        for (long preset : PRESET_SECONDS) {
            long delta = Math.abs(preset - seconds);
            if (delta < bestDelta) {
                best = preset;
                bestDelta = delta;
            }
        }
        return best;
    }

    /**
     * The loop always matches, since nearestPreset returns an array element; the final 0 is only a
     * fallback.
     */
    public static int indexOfPreset(long seconds) {
        long preset = nearestPreset(seconds);
        for (int i = 0; i < PRESET_SECONDS.length; i++) {
            if (PRESET_SECONDS[i] == preset) return i;
        }
        return 0;
    }

    public static long presetAt(int index) {
        // Out-of-range indexes give the first preset, 3600.
        if (index < 0 || index >= PRESET_SECONDS.length) return PRESET_SECONDS[0];
        return PRESET_SECONDS[index];
    }

    /**
     * Numeric tags are read directly. Other tags are trimmed and parsed as text, so " 7200 " gives
     * 7200. A missing key, null draft or unparseable text returns the fallback.
     */
    public static long readSeconds(CompoundTag draft, String key, long fallback) {
        if (draft == null || !draft.contains(key)) return fallback;
        Tag tag = draft.get(key);
        if (tag instanceof NumericTag numeric) return numeric.getAsLong();
        try {
            return Long.parseLong(draft.getString(key).trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    public static boolean isPreset(long seconds, long selected) {
        return seconds == selected;
    }
}
