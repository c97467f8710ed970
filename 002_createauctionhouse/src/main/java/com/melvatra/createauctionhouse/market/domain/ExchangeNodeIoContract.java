/*
 * Describes a timed exchange-node transfer: which catalog entry moves, in which direction, how
 * much per pulse and how often in ticks. The compact constructor normalizes every instance, so
 * each built or loaded contract has an interval of at least 20 ticks, a quantity of at least 1 and
 * no null id, kind or direction. intervalTicksFor turns a user-facing count and unit into ticks.
 * save and load map the record to and from an NBT tag, and load re-derives the kind from the item
 * id.
 */
package com.melvatra.createauctionhouse.market.domain;

import com.melvatra.createauctionhouse.market.service.ExchangeCatalogKindDetector;

import net.minecraft.nbt.CompoundTag;

public record ExchangeNodeIoContract(
        String catalogItemId,
        ExchangeCatalogKind kind,
        long quantityPerPulse,
        int intervalTicks,
        IoDirection direction,
        long nextRunTick,
        boolean enabled
) {

    /** Shortest allowed interval between pulses: 1 s (20 ticks). */
    public static final int MIN_INTERVAL_TICKS = 20;

    /**
     * Only the text "input", in any case and with surrounding spaces ignored, gives INPUT; null,
     * blank or any other text gives OUTPUT.
     */
    public enum IoDirection {
        INPUT,
        OUTPUT;

        public static IoDirection fromString(String value) {
            if (value == null || value.isBlank()) {
                return OUTPUT;
            }
            return "input".equalsIgnoreCase(value.trim()) ? INPUT : OUTPUT;
        }
    }

    /**
     * Accepts short and long unit names in any case; null, blank or unknown text gives seconds.
     */
    public enum TimeUnit {
        S,
        M,
        H,
        D;

        public static TimeUnit fromString(String value) {
            if (value == null || value.isBlank()) {
                return S;
            }
            return switch (value.trim().toLowerCase()) {
                case "m", "min", "minute", "minutes" -> M;
                case "h", "hr", "hour", "hours" -> H;
                case "d", "day", "days" -> D;
                default -> S;
            };
        }
    }

    /**
     * Shorter intervals are raised to 20 ticks, quantities below 1 become 1, a null id becomes ""
     * and a null kind or direction becomes ITEM or OUTPUT.
     */
    public ExchangeNodeIoContract {
        if (intervalTicks < MIN_INTERVAL_TICKS) {
            intervalTicks = MIN_INTERVAL_TICKS;
        }
        quantityPerPulse = Math.max(1L, quantityPerPulse);
        catalogItemId = catalogItemId == null ? "" : catalogItemId;
        kind = kind == null ? ExchangeCatalogKind.ITEM : kind;
        direction = direction == null ? IoDirection.OUTPUT : direction;
    }

    /**
     * Treats a value below 1 as 1, converts it to seconds and then to ticks at 20 per second. For
     * example, 5 M is 300 s, or 6,000 ticks, and 0 S becomes 1 s, or 20 ticks, which is also the
     * floor.
     */
    public static int intervalTicksFor(int value, TimeUnit unit) {
        int safeValue = Math.max(1, value);
        int scale = switch (unit) {
            case S -> 1;
            case M -> 60;
            case H -> 60 * 60;
            case D -> 24 * 60 * 60;
        };
        int seconds = safeValue * scale;
        return Math.max(MIN_INTERVAL_TICKS, seconds * 20);
    }

    /**
     * Writes each component under a short key, storing the kind and direction by enum name so load
     * can parse them back.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("item_id", catalogItemId);
        tag.putString("kind", kind.name());
        tag.putLong("qty", quantityPerPulse);
        tag.putInt("interval", intervalTicks);
        tag.putString("direction", direction.name());
        tag.putLong("next", nextRunTick);
        tag.putBoolean("enabled", enabled);
        return tag;
    }

    /**
     * The stored kind is only a hint: the detector settles the effective kind from the item id.
     * Missing keys read as CompoundTag's defaults of empty text, 0 and false. The constructor then
     * turns a 0 interval into 20 ticks and a 0 quantity into 1.
     */
    public static ExchangeNodeIoContract load(CompoundTag tag) {
        String id = tag.getString("item_id");
        ExchangeCatalogKind declared = ExchangeCatalogKind.fromString(tag.getString("kind"));
        ExchangeCatalogKind kind = ExchangeCatalogKindDetector.effectiveKind(id, declared);
        return new ExchangeNodeIoContract(
                id,
                kind,
                tag.getLong("qty"),
                tag.getInt("interval"),
                IoDirection.fromString(tag.getString("direction")),
                tag.getLong("next"),
                tag.getBoolean("enabled")
        );
    }

    /**
     * Copies the contract with a new next-run tick; it is re-normalized, but its values already
     * meet the constructor's limits.
     */
    public ExchangeNodeIoContract withNextRunTick(long nextRunTick) {
        return new ExchangeNodeIoContract(
                catalogItemId,
                kind,
                quantityPerPulse,
                intervalTicks,
                direction,
                nextRunTick,
                enabled
        );
    }

    /**
     * Copies the contract with only the enabled flag changed.
     */
    public ExchangeNodeIoContract withEnabled(boolean enabled) {
        return new ExchangeNodeIoContract(
                catalogItemId,
                kind,
                quantityPerPulse,
                intervalTicks,
                direction,
                nextRunTick,
                enabled
        );
    }
}
