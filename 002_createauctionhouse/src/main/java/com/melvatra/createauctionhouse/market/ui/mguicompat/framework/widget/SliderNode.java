/*
 * A horizontal slider holding a value in the range 0 to 1, starting at 0.5. A left click sets the
 * value from the pointer's x position and starts a drag, later drag events follow the pointer, and
 * a release ends the drag. Two key codes move the value down or up by 0.05 steps. Rendering draws
 * a track, an accent fill up to the value, a round knob at the fill's end and a percentage label.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

public final class SliderNode extends GuiComponent implements Focusable {
    /**
     * Every write clamps to 0 to 1, so the fill and the percentage never go past the track.
     */
    private float value = 0.5f;
    /**
     * Set by a left click inside the bounds and cleared by a left-button release, so drags started
     * elsewhere are ignored.
     */
    private boolean dragging;

    public SliderNode(String id) {
        super(id);
    }

    public float value() {
        return value;
    }

    @Override
    public boolean isFocusable() {
        return isEnabled();
    }

    @Override
    protected boolean isInteractive() {
        return isEnabled();
    }

    @Override
    public boolean onKeyPressed(GuiContext ctx, int key, int scanCode, int modifiers) {
        // For example, 0.98 plus one step gives 1.03, which is clamped to 1.0.
        float step = 0.05f;
        if (key == 263) {
            value = Mth.clamp(value - step, 0f, 1f);
            return true;
        }
        if (key == 262) {
            value = Mth.clamp(value + step, 0f, 1f);
            return true;
        }
        return false;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Uses the full available width, or spacing(120) when maxWidth is 0 or less.
        return Size.of(maxWidth > 0 ? maxWidth : ctx.spacing(120), ctx.spacing(22));
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int trackH = ctx.spacing(6);
        int ty = b.y() + (b.height() - trackH) / 2;
        RoundRects.fill(graphics, b.x(), ty, b.width(), trackH, trackH / 2, ctx.theme().surfaceElevated());
        // The fill is never narrower than the track height, so its rounded end still shows at 0;
        // for example, width 200 and value 0.25 give 50.
        int fillW = Math.max(trackH, (int) (b.width() * value));
        RoundRects.fill(graphics, b.x(), ty, fillW, trackH, trackH / 2, ctx.theme().accent());
        int knob = ctx.spacing(12);
        // Centres the knob on the fill's end, then clamps it inside the bounds so it never sticks
        // out at either end.
        int kx = b.x() + fillW - knob / 2;
        kx = Mth.clamp(kx, b.x(), b.right() - knob);
        RoundRects.fill(graphics, kx, b.y() + (b.height() - knob) / 2, knob, knob, knob / 2, 0xFFFFFFFF);
        // For example, 0.25 is shown as "25%", right-aligned 2 px in from the edge.
        String pct = Math.round(value * 100) + "%";
        graphics.drawString(ctx.font(), pct, b.right() - ctx.font().width(pct) - 2, b.y() + 2, ctx.theme().textMuted(), false);
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (isEnabled() && bounds().contains((int) mouseX, (int) mouseY) && button == 0) {
            dragging = true;
            updateValue(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseDragged(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Bounds are not checked here, so a drag keeps working when the pointer leaves the track,
        // and updateValue clamps the result.
        if (dragging && button == 0) {
            updateValue(mouseX);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMouseReleased(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (dragging && button == 0) {
            dragging = false;
            return true;
        }
        return false;
    }

    private void updateValue(double mouseX) {
        Bounds b = bounds();
        // The pointer's offset across the width gives the value; for example, x 10, width 200 and
        // mouseX 60 give 0.25. Math.max(1, ...) avoids dividing by zero when the width is 0.
        value = Mth.clamp((float) ((mouseX - b.x()) / Math.max(1, b.width())), 0f, 1f);
    }
}
