/*
 * A search box made of a ModernEntryField plus a suggestion dropdown drawn below it while its
 * EditBox is focused. The entries come from the suggestions function applied to the current text;
 * refreshVisible drops null and empty strings and keeps at most MAX_VISIBLE. It runs at
 * construction, on text changes through the responder, and on every tick while the field is
 * focused. setBounds chooses the split between field and list from the focus at the moment it is
 * called, so bounds must be set again after focus changes for the list area to open or close. The
 * widget exposes the field's interactions plus listInteraction, which picks a row on click and
 * scrolls the list.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * A {@link ModernEntryField} that shows a filtered dropdown of suggestions below it while focused.
 *
 * <p>While focused and given enough height, the bounds are split into a field row and a list area
 * below it; otherwise the field fills the whole bounds. The list shows up to {@code MAX_VISIBLE}
 * non-empty entries from {@code suggestions} applied to the current text.
 */
public final class ModernSearchField extends AbstractPlaceableWidget {
    private static final int FIELD_GAP = 3;
    private static final int MAX_VISIBLE = 12;

    private final ModernEntryField field;
    private final Function<String, List<String>> suggestions;
    private final Consumer<String> onPick;
    private final List<String> visible = new ArrayList<>();
    /**
     * Pixel offset of the first row above listTop; mouseScrolled keeps it within 0..maxScroll, and
     * a text change or a click elsewhere resets it to 0.
     */
    private int scroll;
    private int listTop;
    private int listHeight;
    private int fieldHeight;

    public ModernSearchField(Font font, Component hint, Function<String, List<String>> suggestions,
            Consumer<String> onPick) {
        this.field = new ModernEntryField(font, hint);
        this.suggestions = suggestions;
        this.onPick = onPick;
        // Each text change re-queries the suggestions and returns the list to the top.
        field.editBox().setResponder(s -> {
            refreshVisible();
            scroll = 0;
        });
        // Fills the list for the initial, empty text.
        refreshVisible();
    }

    public ModernEntryField field() {
        return field;
    }

    private void refreshVisible() {
        List<String> next = suggestions.apply(field.editBox().getValue());
        visible.clear();
        if (next == null) return;
        for (String s : next) {
            if (s == null || s.isEmpty()) continue;
            visible.add(s);
            // The check follows the add, so at most MAX_VISIBLE entries are kept.
            if (visible.size() >= MAX_VISIBLE) break;
        }
    }

    @Override
    public void setBounds(int x, int y, int w, int h) {
        super.setBounds(x, y, w, h);
        boolean expanded = field.editBox().isFocused();
        // The list area is reserved only while the field is focused and the bounds are taller than
        // 23.
        if (expanded && h > FIELD_GAP + 20) {
            int minList = 8;
            // The field row is h/5, at least 16, capped at 26 and at the space left after the gap
            // and an 8-pixel list. For h=100: maxFh 26, fh 20, listHeight 77. For h=24: maxFh 13,
            // fh 13, listHeight 8.
            int maxFh = Mth.clamp(h - FIELD_GAP - minList, 8, 26);
            int fh = Mth.clamp(Math.min(26, Math.max(16, h / 5)), 8, maxFh);
            listHeight = Math.max(minList, h - fh - FIELD_GAP);
            // This recomputes the field height so that field + gap + list adds up to exactly h.
            fh = h - FIELD_GAP - listHeight;
            fieldHeight = fh;
            field.setBounds(x, y, w, fh);
            listTop = y + fh + FIELD_GAP;
        } else {
            // Collapsed: the field fills the full bounds and no overlay reserves room below.
            fieldHeight = h;
            listHeight = 0;
            field.setBounds(x, y, w, h);
            listTop = y + h;
        }
    }

    private int rowHeight() {
        // Rows are 2 pixels taller than the field, at least 16; a 20-high field gives 22-high
        // rows.
        return Math.max(16, fieldHeight + 2);
    }

    private int maxScroll() {
        int total = visible.size() * rowHeight();
        // For 12 rows of 22 in a 77-high list, the offset can go up to 264 - 77 = 187.
        return Math.max(0, total - listHeight);
    }

    @Override
    public void tick(LayoutContext ctx) {
        field.tick(ctx);
        // Re-query while focused so the dropdown keeps following the current text.
        if (field.editBox().isFocused()) {
            // The list is re-queried every tick while focused, so it keeps following the text.
            refreshVisible();
        }
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        field.render(graphics, ctx, mouseX, mouseY, partialTick);
        // The list is drawn only when the field is focused and setBounds has reserved a list area;
        // focus gained without a new setBounds leaves listHeight 0 and draws nothing.
        if (!field.editBox().isFocused() || listHeight <= 0) return;
        Surfaces.panel(graphics, ctx.theme(), bx, listTop, bw, listHeight);
        Font font = ctx.font();
        if (visible.isEmpty()) {
            int ty = listTop + (listHeight - font.lineHeight) / 2;
            graphics.drawString(font, Component.translatable("moderngui.search.no_matches"),
                    bx + 8, ty, ctx.theme().textDisabled(), false);
            return;
        }
        // The scissor clips rows that are only partly inside the list, and finally disables it
        // even if drawing throws.
        graphics.enableScissor(bx, listTop, bx + bw, listTop + listHeight);
        try {
            int y = listTop - scroll;
            int rowH = rowHeight();
            for (String row : visible) {
                // Rows entirely above or below the list are skipped.
                if (y + rowH >= listTop && y <= listTop + listHeight) {
                    boolean hot = mouseX >= bx && mouseX < bx + bw && mouseY >= y && mouseY < y + rowH;
                    if (hot) {
                        graphics.fill(bx + 1, y, bx + bw - 1, y + rowH, ctx.theme().panelElevated());
                    }
                    int textY = y + (rowH - font.lineHeight + 1) / 2;
                    graphics.drawString(font, row, bx + 6, textY, ctx.theme().textPrimary(), false);
                }
                y += rowH;
            }
        } finally {
            graphics.disableScissor();
        }
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        field.collectInteractions(out);
        // The list interaction is added after the field's own interactions.
        out.add(listInteraction);
    }

    /** Pick a visible suggestion on click, and roll the list on scroll, only while the field is focused. */
    private final GuiInteraction listInteraction = new GuiInteraction() {
        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
            if (!field.editBox().isFocused() || button != 0 || listHeight <= 0) return false;
            if (mouseX < bx || mouseX >= bx + bw || mouseY < listTop || mouseY >= listTop + listHeight) return false;
            int rowH = rowHeight();
            // Row index from the pointer. With mouseY - listTop = 30, scroll 22 and rowH 22, it is
            // (30+22)/22 = 2.
            int idx = (int) ((mouseY - listTop + scroll) / rowH);
            if (idx < 0 || idx >= visible.size()) return false;
            String pick = visible.get(idx);
            // The text is set and focus is dropped before onPick runs.
            field.editBox().setValue(pick);
            field.editBox().setFocused(false);
            onPick.accept(pick);
            return true;
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
            if (!field.editBox().isFocused() || listHeight <= 0) return false;
            if (mouseX < bx || mouseX >= bx + bw || mouseY < listTop || mouseY >= listTop + listHeight) return false;
            // A positive deltaY (scrolling up) lowers the offset; a delta of 1.0 moves one row,
            // and the result is clamped to 0..maxScroll.
            scroll = Mth.clamp(scroll - (int) (deltaY * rowHeight()), 0, maxScroll());
            return true;
        }

        @Override
        public void onPeerClicked(GuiInteraction active) {
            // Keep the scroll position when the field or the list itself is clicked; reset it for other peers.
            if (active != field && active != this) {
                scroll = 0;
            }
        }

        @Override
        public void onGlobalBlur() {
            // A global blur returns the list to the top and unfocuses the field, which hides the
            // dropdown.
            scroll = 0;
            field.editBox().setFocused(false);
        }
    };
}
