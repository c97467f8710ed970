/*
 * A toggle drawn as a square box, 14 spacing units wide, followed by a 6-unit gap and a
 * single-line label. Its measured height is the larger of the box and the label. A left click
 * inside the bounds flips the state and then passes the new value to the optional consumer.
 * setChecked changes the state silently, without notifying.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMode;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Checkbox leaf backed by measurable label child. */
public final class CheckboxNode extends GuiComponent {

    private final TextNode label;
    private boolean checked;
    /**
     * May be null, in which case clicks still toggle the state but nobody is notified.
     */
    private final java.util.function.Consumer<Boolean> onChanged;

    public CheckboxNode(String id, Component label, boolean initial) {
        this(id, label, initial, null);
    }

    public CheckboxNode(String id, Component label, boolean initial, java.util.function.Consumer<Boolean> onChanged) {
        super(id);
        this.checked = initial;
        this.onChanged = onChanged;
        this.label = new TextNode(id + "_lbl", label, TextMode.SINGLE_LINE_ELLIPSIS, false);
        this.label.setParent(this);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        // This neither calls onChanged nor marks layout dirty, so it is meant for syncing from
        // outside without echoing a change event.
        this.checked = checked;
    }

    @Override
    protected java.util.List<GuiComponent> children() {
        return java.util.List.of(label);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int box = ctx.spacing(14);
        // At 1:1 spacing with maxWidth 100, the label may use 100 − 14 − 6 = 80 pixels; a
        // non-positive maxWidth becomes -1 (no limit).
        int labelCap = maxWidth <= 0 ? -1 : Math.max(1, maxWidth - box - ctx.spacing(6));
        Size text = label.measure(ctx, lc, labelCap, maxHeight);
        return Size.of(box + ctx.spacing(6) + text.width(), Math.max(box, text.height()));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int box = ctx.spacing(14);
        // The label starts after the box and the gap, with its width clamped to at least 1, so
        // narrow bounds never produce a zero or negative width.
        label.layout(ctx, new Bounds(available.x() + box + ctx.spacing(6), available.y(),
                Math.max(1, available.width() - box - ctx.spacing(6)), available.height()));
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int box = ctx.spacing(14);
        int x = b.x();
        // The box is centered vertically in the row: with a height of 22 and a box of 14, it sits
        // 4 pixels below the top.
        int y = b.y() + (b.height() - box) / 2;
        RoundRects.fill(graphics, x, y, box, box, ctx.theme().radiusSmall(), ctx.theme().inputBackground());
        RoundRects.plate(graphics, x, y, box, box, ctx.theme().radiusSmall(), 0, ctx.theme().borderStrong());
        if (checked) {
            // The check mark is placed at fixed pixel offsets inside the box, not scaled through
            // ctx.spacing.
            graphics.drawString(ctx.font(), "✓", x + 3, y + 2, ctx.theme().accent(), false);
        }
    }

    @Override
    protected boolean isInteractive() {
        return isEnabled();
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (isEnabled() && bounds().contains((int) mouseX, (int) mouseY) && button == 0) {
            // The state is flipped before the callback runs, so the consumer receives the new
            // value.
            checked = !checked;
            if (onChanged != null) {
                onChanged.accept(checked);
            }
            return true;
        }
        return false;
    }
}
