package com.melvatra.createauctionhouse.market.ui.compose;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Colores y formato compacto para Central Exchange Compose. */
public final class ExchangeUiFormat {
    private static final int GREEN = 0xFF55FF55;
    private static final int RED = 0xFFFF5555;
    /** |Δ%| menor a esto se muestra como 0.0%. */
    private static final double FLAT_EPSILON = 0.05D;

    private ExchangeUiFormat() {
    }

    /** Alias de {@link #percentWithTriangle}. */
    public static MutableComponent percent(double percent) {
        return percentWithTriangle(percent);
    }

    /**
     * Delta % con glifo: ^x.x% / vx.x%, o {@code 0.0%} en gris si abs(delta)<{@value #FLAT_EPSILON}.
     */
    public static MutableComponent percentWithTriangle(double percent) {
        // Values within ±0.05 print as a grey "0.0%" so rounding noise never shows an arrow or
        // colour.
        if (Math.abs(percent) < FLAT_EPSILON) {
            return Component.literal(formatPct(0.0D))
                    .withStyle(Style.EMPTY.withColor(0xFFAAAAAA));
        }
        // The sign is shown only by the glyph and colour; the number itself is always the
        // magnitude, e.g. -3.27 gives "v3.3%" in red.
        int color = percent > FLAT_EPSILON ? GREEN : RED;
        String arrow = percent > FLAT_EPSILON ? "^" : "v";
        return Component.literal(arrow + formatPctMagnitude(percent))
                .withStyle(Style.EMPTY.withColor(color));
    }

    /**
     * Precio con delta opcional a la derecha: "{precio} {^x.x%}".
     * Oculta el delta si |Δ%| &lt; {@value #FLAT_EPSILON}.
     */
    public static MutableComponent spurPriceWithChange(String formattedPrice, double changePercent) {
        MutableComponent line = Component.literal(formattedPrice);
        // The delta is omitted entirely below the threshold, so a flat price shows just the price
        // text.
        if (Math.abs(changePercent) >= FLAT_EPSILON) {
            MutableComponent delta = percentWithTriangle(changePercent);
            line = line.append(Component.literal(" ")).append(delta);
        }
        return line;
    }

    /** Texto coloreado solo por signo de cambio (verde/rojo/sin color). */
    public static MutableComponent text(String value, double changePercent) {
        return styled(Component.literal(value), changePercent);
    }

    /** Spur con color según cambio; sin color si ~0. NO usar para revenue/P&L con valor absoluto. */
    public static MutableComponent spur(long mills, double changePercent) {
        return styled(Component.literal(MarketUiFormatters.formatSpur(mills)), changePercent);
    }

    /** Color según signo del cambio porcentual. Positivo primero, luego negativo, sin color en ~0. */
    public static MutableComponent styled(MutableComponent text, double changePercent) {
        // Exactly ±0.05 gets no colour here while percentWithTriangle would show it coloured; the
        // bounds are strict on both sides.
        if (changePercent > FLAT_EPSILON) {
            return text.withStyle(Style.EMPTY.withColor(GREEN));
        }
        if (changePercent < -FLAT_EPSILON) {
            return text.withStyle(Style.EMPTY.withColor(RED));
        }
        return text;
    }

    /** Spur con color según su PROPIO signo. +verde, -rojo, 0 sin color. */
    public static MutableComponent signedSpur(long mills) {
        MutableComponent text = Component.literal(MarketUiFormatters.formatSpur(mills));
        if (mills > 0L) {
            return text.withStyle(Style.EMPTY.withColor(GREEN));
        }
        if (mills < 0L) {
            return text.withStyle(Style.EMPTY.withColor(RED));
        }
        return text;
    }

    /** Stock-flow: muestra y colorea por signo de netFlow; netStock no se usa. */
    public static MutableComponent signedStockDelta(long netStock, long netFlow) {
        // Negative flows keep their own minus from formatQuantity; only positives get an explicit
        // "+", and zero is grey.
        String text = (netFlow > 0 ? "+" : "") + MarketUiFormatters.formatQuantity(netFlow);
        int color = netFlow > 0 ? GREEN : netFlow < 0 ? RED : 0xFFAAAAAA;
        return Component.literal(text).withStyle(Style.EMPTY.withColor(color));
    }

    /**
     * Compact form C: "<spur> ^x.x%" / "<spur> vx.x%" / "0". Color según signo del revenue primero,
     * luego % como tiebreaker.
     */
    public static MutableComponent signedSpurWithPercent(long mills, double percent) {
        // The revenue sign decides colour; the percentage matters only when mills is exactly 0,
        // e.g. (0, +2.0) is green.
        int color = revenueColor(mills, percent);
        Style style = Style.EMPTY.withColor(color);
        String spur = MarketUiFormatters.formatSpur(mills);

        // Caso neutro: 0 spur y 0%, muestra solo "0".
        if (mills == 0L && Math.abs(percent) < FLAT_EPSILON) {
            return Component.literal(spur).withStyle(style);
        }

        StringBuilder sb = new StringBuilder(spur);
        String arrow = directionGlyph(mills, percent);
        // The glyph can come from mills while the percent is flat, e.g. (500, 0.01) still appends
        // "^0.0%".
        if (!arrow.isEmpty() && (Math.abs(percent) >= FLAT_EPSILON || mills != 0L)) {
            sb.append(' ').append(arrow).append(formatPctMagnitude(percent));
        }
        return Component.literal(sb.toString()).withStyle(style);
    }

    private static int revenueColor(long mills, double percent) {
        if (mills > 0L) {
            return GREEN;
        }
        if (mills < 0L) {
            return RED;
        }
        // mills == 0: caer al tiebreaker del porcentaje
        if (percent > FLAT_EPSILON) {
            return GREEN;
        }
        if (percent < -FLAT_EPSILON) {
            return RED;
        }
        return 0xFFAAAAAA;
    }

    private static String directionGlyph(long mills, double percent) {
        // Revenue sign takes precedence over percent, so (-100, +5.0) gets "v" with "5.0%" beside
        // it.
        if (mills > 0L || percent > FLAT_EPSILON) {
            return "^";
        }
        if (mills < 0L || percent < -FLAT_EPSILON) {
            return "v";
        }
        // ambos ~0: sin glifo.
        return "";
    }

    /**
     * Pure magnitude format: |percent| con 1 decimal. Sin signo.
     */
    public static String formatPctMagnitude(double percent) {
        if (Math.abs(percent) < FLAT_EPSILON) {
            return "0.0%";
        }
        // Locale.ROOT keeps a dot as the decimal separator whatever the player's locale.
        return String.format(Locale.ROOT, "%.1f%%", Math.abs(percent));
    }

    /** Cantidad con signo para deltas. */
    public static MutableComponent signedQuantity(long qty) {
        // The magnitude is formatted and the sign added manually so colour and sign always agree.
        String text = MarketUiFormatters.formatQuantity(Math.abs(qty));
        if (qty > 0L) {
            return Component.literal("+" + text).withStyle(Style.EMPTY.withColor(GREEN));
        }
        if (qty < 0L) {
            return Component.literal("-" + text).withStyle(Style.EMPTY.withColor(RED));
        }
        return Component.literal(text);
    }

    public static String formatPct(double percent) {
        if (Math.abs(percent) < FLAT_EPSILON) {
            return "0.0%";
        }
        // Unlike formatPctMagnitude this keeps the sign, e.g. 2.34 gives "+2.3%", -0.8 gives
        // "-0.8%".
        return String.format(Locale.ROOT, "%+.1f%%", percent);
    }
}
