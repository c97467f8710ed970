/*
 * Builds CellRenderer lambdas for common table columns: plain text, centered item icons, currency
 * text tinted by sign, and indented tree labels. The first three read row[columnIndex] and treat
 * an index past the row's end as empty instead of throwing. The tree renderer reads row[0] and
 * draws only in column 0. The text-based renderers pad by SM spacing, center vertically, and clip
 * with an ellipsis to the padded width.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.text.TextOverflow;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** Factory helpers for the common {@link CellRenderer} cases. */
public final class CellRenderers {
    private CellRenderers() {}

    /** Text cells drawn in the primary or secondary text color. */
    public static CellRenderer textColumn(int columnIndex, boolean primaryText) {
        return (graphics, ctx, row, col, x, y, w, h, rowIndex, zebraRow) -> {
            Theme t = ctx.theme();
            int pad = ctx.spacing(SpacingToken.SM);
            // A missing or null cell becomes an empty string rather than throwing.
            String s = columnIndex < row.length && row[columnIndex] != null ? String.valueOf(row[columnIndex]) : "";
            int color = primaryText ? t.textPrimary() : t.textSecondary();
            int ty = y + (h - ctx.font().lineHeight + 1) / 2;
            TextOverflow.drawEllipsis(ctx.font(), graphics, Component.literal(s), x + pad, ty, w - pad * 2, color);
        };
    }

    /** Centers an {@link ItemStack} inside the cell using vanilla placement (no decorations). */
    public static CellRenderer itemStackColumn(int columnIndex) {
        return (graphics, ctx, row, col, x, y, w, h, rowIndex, zebraRow) -> {
            if (columnIndex < row.length) {
                Object cell = row[columnIndex];
                if (cell instanceof ItemStack stack && !stack.isEmpty()) {
                    // The icon is 16 px, or smaller in cells under 18 px; a 14-high cell gives 12,
                    // centered with the (w - size) / 2 and (h - size) / 2 offsets.
                    int size = Math.min(16, Math.min(w, h) - 2);
                    int ix = x + (w - size) / 2;
                    int iy = y + (h - size) / 2;
                    graphics.renderItem(stack, ix, iy);
                }
            }
        };
    }

    /**
     * Tints currency strings success/danger by sign — intentionally shallow (numbers/symbols).
     */
    public static CellRenderer currencyColumn(int columnIndex) {
        return (graphics, ctx, row, col, x, y, w, h, rowIndex, zebraRow) -> {
            Theme t = ctx.theme();
            int pad = ctx.spacing(SpacingToken.SM);
            String s = columnIndex < row.length && row[columnIndex] != null ? String.valueOf(row[columnIndex]) : "";
            double v = 0;
            try {
                // Commas are stripped, so "1,250" parses as 1250. Text that still fails to parse,
                // such as a value with a currency symbol, leaves v at 0 and is drawn in the
                // success color, as zero is.
                v = Double.parseDouble(s.replace(",", ""));
            } catch (NumberFormatException ignored) {}
            int color = v < 0 ? t.danger() : t.success();
            int ty = y + (h - ctx.font().lineHeight + 1) / 2;
            TextOverflow.drawEllipsis(ctx.font(), graphics, Component.literal(s), x + pad, ty, w - pad * 2, color);
        };
    }

    /**
     * Indented tree label in the first column with an expand/collapse glyph for
     * expandable rows. Cells of other columns, or rows without a
     * {@link TreeOutlineRowView} in the first cell, stay empty.
     */
    public static CellRenderer treeOutlineColumn() {
        return (graphics, ctx, row, col, x, y, w, h, rowIndex, zebraRow) -> {
            if (col != 0) {
                return;
            }
            if (row.length == 0 || !(row[0] instanceof TreeOutlineRowView vr)) {
                return;
            }
            Theme t = ctx.theme();
            Font font = ctx.font();
            int pad = ctx.spacing(SpacingToken.SM);
            // Each depth level indents by scaled 12, so depth 2 at scale 1 starts 24 px past the
            // padding.
            int indent = ctx.scaled(12) * vr.depth();
            int glyph = font.lineHeight;
            int cx = x + pad + indent;
            if (vr.expandable()) {
                // Expanded rows show the Unicode minus sign and collapsed rows show +.
                String g = vr.expanded() ? "\u2212" : "+";
                graphics.drawString(font, g, cx, y + (h - glyph + 1) / 2, t.accent(), false);
            }
            // Only expandable rows shift the label past the glyph plus half the padding. The width
            // left over, minus the right padding, is floored at 8 in the call below.
            int labelX = cx + (vr.expandable() ? glyph + pad / 2 : 0);
            int lw = w - (labelX - x) - pad;
            TextOverflow.drawEllipsis(
                    font,
                    graphics,
                    vr.treeLabel(),
                    labelX,
                    y + (h - glyph + 1) / 2,
                    Math.max(8, lw),
                    t.textPrimary());
        };
    }
}
