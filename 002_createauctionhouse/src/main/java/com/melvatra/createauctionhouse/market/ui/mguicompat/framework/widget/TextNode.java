/*
 * Holds a chat Component and turns it into drawable lines through TextMeasureService, using the
 * configured TextMode and line limit. Measurement happens twice per pass: measureSelf sizes the
 * node against the offered maximum, then layout measures again against the final bounds. The
 * resulting metrics are stored in a field that renderSelf reads. setTextDirty flags a relayout,
 * while setText only swaps the value, so the stored metrics stay as they were until the next
 * measure or layout.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.StyledText;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextLayoutMetrics;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMeasureService;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Reusable text element that measures, wraps or clips its text through the framework's
 * text measurement service and draws the resulting lines.
 */
public final class TextNode extends GuiComponent {
    private Component text;
    private final TextMode mode;
    private final int maxLines;
    private final boolean muted;
    private final boolean secondary;
    /**
     * Null means no override; any ARGB value set wins over the theme colours.
     */
    private Integer colorOverride;
    /**
     * Starts empty and is replaced on every measure and layout call; rendering and metrics() see
     * whichever call ran last.
     */
    private TextLayoutMetrics metrics = TextLayoutMetrics.empty();

    public TextNode(String id, Component text, TextMode mode, boolean muted) {
        this(id, text, mode, 0, muted, false);
    }

    public TextNode(String id, Component text, TextMode mode, int maxLines, boolean muted, boolean secondary) {
        super(id);
        this.text = text;
        this.mode = mode;
        this.maxLines = maxLines;
        this.muted = muted;
        this.secondary = secondary;
    }

    public void setText(Component next) {
        this.text = next;
    }

    public void setTextDirty(Component next) {
        this.text = next;
        markLayoutDirty();
    }

    public void setColorOverride(int argb) {
        this.colorOverride = argb;
    }

    public TextLayoutMetrics metrics() {
        return metrics;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        var svc = new TextMeasureService(ctx.font());
        // A maximum of zero or less is treated as no limit and replaced by a quarter of
        // Integer.MAX_VALUE, so sums built on it stay clear of int overflow.
        int capW = maxWidth > 0 ? maxWidth : Integer.MAX_VALUE / 4;
        int capH = maxHeight > 0 ? maxHeight : Integer.MAX_VALUE / 4;
        metrics = svc.measure(text, capW, capH, mode, maxLines);
        int w = metrics.width();
        int h = metrics.height();
        // A non-negative preferred size replaces the measured one, but the stored metrics still
        // come from the measured text.
        if (lc.prefWidth() >= 0) {
            w = lc.prefWidth();
        }
        if (lc.prefHeight() >= 0) {
            h = lc.prefHeight();
        }
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds assigned) {
        var svc = new TextMeasureService(ctx.font());
        // Measuring again against the assigned box makes the wrapped or clipped lines match the
        // final size; Math.max keeps both limits at 1 or more, even for an empty box.
        metrics = svc.measure(text, Math.max(1, assigned.width()), Math.max(1, assigned.height()), mode, maxLines);
        applyLayout(assigned);
    }

    /** Single lines are centred vertically; text with its own colours is drawn as-is in white. */
    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        var b = bounds();
        // Colour priority is the override, then muted, then secondary, then primary.
        int color = colorOverride != null
                ? colorOverride
                : muted ? ctx.theme().textMuted() : secondary ? ctx.theme().textSecondary() : ctx.theme().textPrimary();
        int y = b.y();
        if (metrics.lineCount() <= 1) {
            // Centres the single line vertically: a 20-pixel box with a 9-pixel line height moves
            // y down by (20 - 9) / 2 = 5.
            y += (b.height() - ctx.font().lineHeight) / 2;
            if (StyledText.hasCustomColor(text)) {
                // Text with its own colours is drawn whole as the original Component, so
                // metrics.drawText() is not used on this path.
                graphics.drawString(ctx.font(), text, b.x(), y, 0xFFFFFFFF, false);
            } else {
                graphics.drawString(ctx.font(), metrics.drawText(), b.x(),  y, color, false);
            }
            return;
        }
        for (String line : metrics.lines()) {
            graphics.drawString(ctx.font(), line, b.x(), y, color, false);
            y += metrics.lineHeight();
            // The check runs after y advances, so the next line is drawn only if its top is not
            // below the bottom edge.
            if (y > b.bottom()) {
                break;
            }
        }
    }
}
