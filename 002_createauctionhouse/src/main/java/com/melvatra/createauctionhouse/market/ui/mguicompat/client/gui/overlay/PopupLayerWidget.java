/*
 * Centres a body widget in the given area, can dim the whole viewport behind it, and turns any
 * click outside the body into a dismiss callback. layout stores the body rectangle in four fields,
 * and the backdrop's click test reads those fields, so layout must run before clicks are judged.
 * Until layout runs the rectangle is empty and every click counts as outside. Rendering, ticking
 * and hover go straight to the body, and collectInteractions lists the backdrop ahead of the
 * body's own interactions.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.overlay;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.Layouts;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** 弹窗：居中展示 + 模态遮罩 + 点框外收起；遮罩点击会吞掉事件。 */
public final class PopupLayerWidget implements Widget {

    private final boolean modal;
    private final Widget body;
    private final Runnable onDismissOutside;

    private int bodyX;
    private int bodyY;
    private int bodyW;
    private int bodyH;

    /**
     * Returns true for every click, so each one is consumed. Outside the body rectangle it also
     * runs the dismiss callback; inside it does nothing more. It is collected whether or not the
     * popup is modal, so modal only controls the dimming.
     */
    private final GuiInteraction backdrop = new GuiInteraction() {
        @Override
        public boolean mouseClicked(double mx, double my, int button) {
            boolean inside = mx >= bodyX && mx < bodyX + bodyW && my >= bodyY && my < bodyY + bodyH;
            if (!inside) {
                onDismissOutside.run();
                return true;
            }
            return true;
        }

        @Override
        public void blur() {
        }

        @Override
        public void onPeerClicked(GuiInteraction active) {
        }

        @Override
        public void onGlobalBlur() {
        }
    };

    public PopupLayerWidget(boolean modal, Widget body, Runnable onDismissOutside) {
        this.modal = modal;
        this.body = body;
        this.onDismissOutside = onDismissOutside;
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        // The body takes the larger of 85% of the area and the scaled minimum. For example, w=400
        // gives 340. If 85% is below the minimum, the body is wider than the area and the centring
        // offset below becomes negative.
        int maxW = Mth.floor(w * 0.85f);
        int maxH = Mth.floor(h * 0.85f);
        bodyW = Math.max(ctx.scaled(120), maxW);
        bodyH = Math.max(ctx.scaled(80), maxH);
        bodyX = x + (w - bodyW) / 2;
        bodyY = y + (h - bodyH) / 2;
        Layouts.apply(body, bodyX, bodyY, bodyW, bodyH, ctx);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        if (modal) {
            int dim = Theme.withAlpha(ctx.theme().backdrop(), 0.55f);
            // The dim covers the full viewport, not just the laid-out area, and is drawn before
            // the body so the body stays on top.
            graphics.fill(0, 0, ctx.viewportWidth(), ctx.viewportHeight(), dim);
        }
        body.render(graphics, ctx, mouseX, mouseY, partialTick);
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        out.add(backdrop);
        body.collectInteractions(out);
    }

    @Override
    public void tick(LayoutContext ctx) {
        body.tick(ctx);
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        body.visitHover(ctx, sink);
    }
}
