/*
 * A toggle widget that draws a square box at the left edge of its bounds, vertically centred, with
 * an optional label to its right. A left click anywhere in the bounds, including over the label,
 * flips the checked state and reports the new value to onChange. setChecked changes the state
 * without notifying. measurePrefHeight and render share boxSize, so the measured height and the
 * drawn box agree.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.SpacingToken;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.render.Surfaces;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Small checkbox with optional inline label. */
public final class ModernCheckbox extends AbstractPlaceableWidget implements GuiInteraction {
    private final Component label;
    private final Consumer<Boolean> onChange;
    private boolean checked;
    private boolean enabled = true;
    /** 0 = use {@link Theme#accent()} for the inner fill when checked. */
    private final int checkTintArgb;

    public ModernCheckbox(Component label, boolean initial, Consumer<Boolean> onChange) {
        this(label, initial, onChange, 0);
    }

    /**
     * @param checkTintArgb ARGB fill when the box is on, or 0 for theme accent.
     */
    public ModernCheckbox(Component label, boolean initial, Consumer<Boolean> onChange, int checkTintArgb) {
        this.label = label;
        this.checked = initial;
        // A null callback is replaced by a no-op, so mouseClicked can call onChange
        // unconditionally.
        this.onChange = onChange == null ? b -> {
        } : onChange;
        this.checkTintArgb = checkTintArgb;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean checked() {
        return checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public int measurePrefHeight(LayoutContext ctx, int innerWidth) {
        Font font = ctx.font();
        int box = boxSize(ctx);
        // The height is the box, or the taller of box and line height when there is a label, plus
        // XS spacing. With box 14, lineHeight 9 and XS 2, the result is 16.
        if (label == null) return box + ctx.spacing(SpacingToken.XS);
        return Math.max(box, font.lineHeight) + ctx.spacing(SpacingToken.XS);
    }

    private static int boxSize(LayoutContext ctx) {
        // The box side is the scaled 14 clamped to 8..16.
        return Mth.clamp(ctx.scaled(14), 8, 16);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        Theme t = ctx.theme();
        Font font = ctx.font();
        // The box also shrinks to the smaller of the widget's width and height, so it never spills
        // out of tight bounds.
        int box = Math.min(boxSize(ctx), Math.min(bw, bh));
        int gap = ctx.spacing(SpacingToken.SM);
        int cy = by + (bh - box) / 2;
        int cx = bx;
        // The hover highlight appears only while the checkbox is enabled.
        int fill = enabled && contains(ctx) ? t.panelElevated() : t.panel();
        Surfaces.plate(graphics, t, cx, cy, box, box, fill, t.outline());
        if (checked) {
            // The inner mark is inset by box/5, at least 2: a 14 box gets an inset of 2, and a 16
            // box gets 3.
            int inset = Math.max(2, box / 5);
            int mark = checkTintArgb != 0 ? checkTintArgb : t.accent();
            graphics.fill(cx + inset, cy + inset, cx + box - inset, cy + box - inset, mark);
        }
        if (label != null) {
            int tx = cx + box + gap;
            // The label is centred against the widget height, not the box, using the same +1
            // rounding as the button text.
            int ty = by + (bh - font.lineHeight + 1) / 2;
            int color = enabled ? t.textPrimary() : t.textDisabled();
            graphics.drawString(font, label, tx, ty, color, false);
        }
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        out.add(this);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!enabled || button != 0) return false;
        // The bounds test is half-open; clicks on the right or bottom edge miss.
        if (mouseX < bx || mouseX >= bx + bw || mouseY < by || mouseY >= by + bh) return false;
        // The state flips before the callback runs, so onChange receives the new value.
        checked = !checked;
        onChange.accept(checked);
        return true;
    }

    @Override
    public void blur() {
        // No internal focus state.
    }

    @Override
    public void onPeerClicked(GuiInteraction active) {
        // No collapse behavior.
    }

    @Override
    public void onGlobalBlur() {
        // No external focus cleanup required.
    }
}
