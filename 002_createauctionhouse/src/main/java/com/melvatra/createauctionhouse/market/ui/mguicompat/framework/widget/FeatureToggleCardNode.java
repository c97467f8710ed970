/*
 * A clickable card that shows a title, an "Active" or "Inactive" status line and a ToggleNode
 * switch in its lower-left corner. The field on mirrors the switch's state. Clicks on the switch
 * are passed to it and its resulting state is read back; a click anywhere else in the card flips
 * the state and pushes it into the switch. onChanged fires only for clicks, never for setOn.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class FeatureToggleCardNode extends GuiComponent {

    private final Component title;
    private final ToggleNode toggle;
    private final Consumer<Boolean> onChanged;
    /**
     * Kept in step with toggle so the status text matches the switch without asking the switch for
     * its state.
     */
    private boolean on;

    public FeatureToggleCardNode(String id, Component title, boolean initial, Consumer<Boolean> onChanged) {
        super(id);
        this.title = title;
        this.on = initial;
        this.onChanged = onChanged;
        toggle = new ToggleNode(id + "_switch", Component.empty(), initial);
        toggle.setParent(this);
    }

    /**
     * For programmatic sync. Setting the current value does nothing, and no onChanged callback
     * fires in either case.
     */
    public void setOn(boolean value) {
        if (on == value) {
            return;
        }
        on = value;
        toggle.setOn(value);
        markLayoutDirty();
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(toggle);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int pad = ctx.spacing(10);
        int minH = ctx.spacing(72);
        // Aims for half the width minus padding, with spacing(160) as a minimum, and never exceeds
        // maxWidth. When spacing(160) is 160 and pad is 10, maxWidth 400 gives 190 and maxWidth
        // 200 gives 160.
        int w = Math.min(maxWidth, Math.max(ctx.spacing(160), maxWidth / 2 - pad));
        return Size.of(w, minH);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
        int pad = ctx.spacing(10);
        // Puts the switch's top edge so that its spacing(20) height ends pad above the card's
        // bottom.
        int trackY = available.y() + available.height() - pad - ctx.spacing(20);
        toggle.layout(ctx, new Bounds(available.x() + pad, trackY, ctx.spacing(40), ctx.spacing(20)));
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int rad = ctx.spacing(8);
        RoundRects.plate(
                graphics,
                b.x(),
                b.y(),
                b.width(),
                b.height(),
                rad,
                ctx.theme().surfaceElevated(),
                ctx.theme().borderSubtle());
        int pad = ctx.spacing(10);
        int lineH = ctx.font().lineHeight;
        graphics.drawString(ctx.font(), title, b.x() + pad, b.y() + pad, ctx.theme().textPrimary(), false);
        String status = on ? "Active" : "Inactive";
        int statusColor = on ? ctx.theme().accent() : ctx.theme().textSecondary();
        graphics.drawString(ctx.font(), status, b.x() + pad, b.y() + pad + lineH + 2, statusColor, false);
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (!isEnabled() || button != 0) {
            return false;
        }
        // The switch sits inside the card, so if it declines the click the code falls through to
        // the card branch below and flips the state anyway.
        if (toggle.bounds().contains((int) mouseX, (int) mouseY)
                && toggle.onMouseClicked(ctx, mouseX, mouseY, button)) {
            // Reads back from the switch, not negating on, so the card follows whatever state the
            // switch settled on.
            on = toggle.isOn();
            if (onChanged != null) {
                onChanged.accept(on);
            }
            return true;
        }
        if (bounds().contains((int) mouseX, (int) mouseY)) {
            on = !on;
            toggle.setOn(on);
            if (onChanged != null) {
                onChanged.accept(on);
            }
            return true;
        }
        return false;
    }
}
