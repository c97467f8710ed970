/*
 * Keeps a boolean on/off state and paints it as a pill-shaped track with a white round knob,
 * followed by a label on the right. A left click inside the bounds of an enabled toggle flips the
 * state. Nothing is notified, so owners read the value through isOn, and setOn changes it without
 * raising any event.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Binary on/off toggle drawn as a rounded track with a knob, followed by a label. */
public final class ToggleNode extends GuiComponent {
    private final Component label;
    private boolean on;

    public ToggleNode(String id, Component label, boolean initial) {
        super(id);
        this.label = label;
        this.on = initial;
    }

    public boolean isOn() {
        return on;
    }

    public void setOn(boolean value) {
        this.on = value;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int trackW = ctx.spacing(36);
        int trackH = ctx.spacing(18);
        // If spacing returns its argument and the label is 40 pixels wide, the width is 36 + 6 +
        // 40 = 82 and the height is max(18, 9) = 18 with a 9-pixel font.
        int width = trackW + ctx.spacing(6) + ctx.font().width(label);
        return Size.of(width, Math.max(trackH, ctx.font().lineHeight));
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int trackW = ctx.spacing(36);
        int trackH = ctx.spacing(18);
        int ty = b.y() + (b.height() - trackH) / 2;
        int fill = on ? ctx.theme().accent() : ctx.theme().surfaceElevated();
        // A corner radius of half the track height fully rounds both ends.
        RoundRects.fill(graphics, b.x(), ty, trackW, trackH, trackH / 2, fill);
        int knob = trackH - 4;
        // The knob is inset 2 pixels on each side: on an 18-pixel track it is 14 pixels square and
        // sits at x + 20 when on and x + 2 when off.
        int kx = on ? b.x() + trackW - knob - 2 : b.x() + 2;
        RoundRects.fill(graphics, kx, ty + 2, knob, knob, knob / 2, 0xFFFFFFFF);
        graphics.drawString(ctx.font(), label, b.x() + trackW + ctx.spacing(6),
                b.y() + (b.height() - ctx.font().lineHeight) / 2, ctx.theme().textPrimary(), false);
    }

    @Override
    protected boolean isInteractive() {
        return isEnabled();
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (isEnabled() && bounds().contains((int) mouseX, (int) mouseY) && button == 0) {
            on = !on;
            return true;
        }
        return false;
    }
}
