/*
 * Describes a timed output at an exchange node: which catalog entry is emitted, which side and
 * outlet it uses, how much per pulse and how often. The compact constructor guarantees an interval
 * of at least 20 ticks, a quantity of at least 1 and no null id, kind, side or funnel. save and
 * load map it to and from an NBT tag. On load the outlet is chosen from the effective kind, so
 * fluid and SU entries always load with their fixed outlets.
 */
package com.melvatra.createauctionhouse.market.domain;

import com.melvatra.createauctionhouse.market.service.ExchangeCatalogKindDetector;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;

public record ExchangeNodeScheduleEntry(
        String catalogItemId,
        ExchangeCatalogKind kind,
        Direction funnelSide,
        OutputFunnel outputFunnel,
        long quantityPerPulse,
        int intervalTicks,
        long nextRunTick,
        boolean enabled
) {

    /**
     * Outlet used for output: a left or right side funnel, the top, or a shaft.
     */
    public enum OutputFunnel {
        LEFT,
        RIGHT,
        TOP,
        SHAFT;

        /**
         * Parses a trimmed name in any letter case; null, blank or unknown text gives RIGHT.
         */
        public static OutputFunnel fromString(String value) {
            if (value == null || value.isBlank()) {
                return RIGHT;
            }
            try {
                return OutputFunnel.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException ignored) {
                return RIGHT;
            }
        }

        /**
         * True only for LEFT and RIGHT, the two outlets placed on a side.
         */
        public boolean isFunnelSide() {
            return this == LEFT || this == RIGHT;
        }
    }

    /** Shortest allowed interval between pulses: 1 s (20 ticks). */
    public static final int MIN_INTERVAL_TICKS = 20;

    /**
     * Shorter intervals are raised to 20 ticks and quantities below 1 become 1. A null id becomes
     * "", and a null kind, side or funnel becomes ITEM, EAST or RIGHT.
     */
    public ExchangeNodeScheduleEntry {
        if (intervalTicks < MIN_INTERVAL_TICKS) {
            intervalTicks = MIN_INTERVAL_TICKS;
        }
        quantityPerPulse = Math.max(1L, quantityPerPulse);
        catalogItemId = catalogItemId == null ? "" : catalogItemId;
        kind = kind == null ? ExchangeCatalogKind.ITEM : kind;
        funnelSide = funnelSide == null ? Direction.EAST : funnelSide;
        outputFunnel = outputFunnel == null ? OutputFunnel.RIGHT : outputFunnel;
    }

    /**
     * Stores the side by Direction's lowercase name, such as "east", which Direction.byName reads
     * back on load.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("item_id", catalogItemId);
        tag.putString("kind", kind.name());
        tag.putString("side", funnelSide.getName());
        tag.putString("output_funnel", outputFunnel.name());
        tag.putLong("qty", quantityPerPulse);
        tag.putInt("interval", intervalTicks);
        tag.putLong("next", nextRunTick);
        tag.putBoolean("enabled", enabled);
        return tag;
    }

    /**
     * An unrecognised side name makes Direction.byName return null, which the constructor turns
     * into EAST. A missing "output_funnel" key gives RIGHT. A FLUID kind is then forced to TOP and
     * an SU kind to SHAFT, whatever was stored.
     */
    public static ExchangeNodeScheduleEntry load(CompoundTag tag) {
        String id = tag.getString("item_id");
        ExchangeCatalogKind declared = ExchangeCatalogKind.fromString(tag.getString("kind"));
        ExchangeCatalogKind kind = ExchangeCatalogKindDetector.effectiveKind(id, declared);
        OutputFunnel funnel = tag.contains("output_funnel")
                ? OutputFunnel.fromString(tag.getString("output_funnel"))
                : OutputFunnel.RIGHT;
        if (kind == ExchangeCatalogKind.FLUID) {
            funnel = OutputFunnel.TOP;
        } else if (kind == ExchangeCatalogKind.SU) {
            funnel = OutputFunnel.SHAFT;
        }
        return new ExchangeNodeScheduleEntry(
                id,
                kind,
                Direction.byName(tag.getString("side")),
                funnel,
                tag.getLong("qty"),
                tag.getInt("interval"),
                tag.getLong("next"),
                tag.getBoolean("enabled")
        );
    }

    /**
     * Copies the entry with a new next-run tick and leaves the other components unchanged.
     */
    public ExchangeNodeScheduleEntry withNextRunTick(long nextRunTick) {
        return new ExchangeNodeScheduleEntry(
                catalogItemId,
                kind,
                funnelSide,
                outputFunnel,
                quantityPerPulse,
                intervalTicks,
                nextRunTick,
                enabled
        );
    }
}
