/*
 * Hosts a TreeTableWidget inside this component tree. It grows to fill spare space, clips
 * overflow, and turns its bounds into a LayoutContext through LegacyLayoutBridge whenever it ticks
 * or renders. Rendering lays the widget out at the current bounds right before painting and keeps
 * that context for callers of lastLayoutContext. Mouse clicks and scrolls are forwarded directly,
 * while key and character input go to the interactions the widget reports.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.TreeOutlineRows;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.TreeTableWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.integration.LegacyLayoutBridge;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.OverflowMode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** 旧 {@link TreeTableWidget} をフレームワーク上でホストする。 */
public final class LegacyTreeTableHostNode extends GuiComponent {

    private final TreeTableWidget widget;
    /**
     * Null until the first render with a non-empty area; replaced on each such render.
     */
    private LayoutContext lastLayoutContext;

    public LegacyTreeTableHostNode(String id, TreeTableWidget widget) {
        super(id);
        this.widget = widget;
        withConstraints(
            LayoutConstraints.builder().grow(1f).overflow(OverflowMode.CLIP).build());
    }

    public TreeTableWidget widget() {
        return widget;
    }

    public void setModel(TreeOutlineRows model) {
        widget.setModel(model);
        markLayoutDirty();
    }

    public LayoutContext lastLayoutContext() {
        return lastLayoutContext;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Claims all offered space, falling back to 400 by 300 when a limit is zero or negative.
        int w = maxWidth > 0 ? maxWidth : 400;
        int h = maxHeight > 0 ? maxHeight : 300;
        return Size.of(w, h);
    }

    @Override
    protected boolean isInteractive() {
        return true;
    }

    @Override
    public void tick(GuiContext ctx) {
        Bounds b = bounds();
        // Skipped while the bounds have no area.
        if (b.width() <= 0 || b.height() <= 0) {
            return;
        }
        LayoutContext lc = LegacyLayoutBridge.layoutContext(ctx, b);
        widget.tick(lc);
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Forwarded without a bounds check; the widget's return value decides whether the click is
        // consumed.
        return widget.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean onMouseScrolled(GuiContext ctx, double mouseX, double mouseY, double delta) {
        // The widget's scroll method takes an extra argument, which is passed here as a fixed 0.0
        // before the delta.
        return widget.mouseScrolled(mouseX, mouseY, 0.0D, delta);
    }

    @Override
    public boolean onKeyPressed(GuiContext ctx, int keyCode, int scanCode, int modifiers) {
        // The interaction list is rebuilt on every key press, and the first interaction that
        // consumes the key stops the loop.
        for (GuiInteraction interaction : collectInteractions()) {
            if (interaction.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCharTyped(GuiContext ctx, char codePoint, int modifiers) {
        for (GuiInteraction interaction : collectInteractions()) {
            if (interaction.charTyped(codePoint, modifiers)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        if (b.width() <= 0 || b.height() <= 0) {
            return;
        }
        // Layout is redone from the current bounds on every frame before rendering, so the widget
        // paints at the node's latest position.
        lastLayoutContext = LegacyLayoutBridge.layoutContext(ctx, b);
        widget.layout(b.x(), b.y(), b.width(), b.height(), lastLayoutContext);
        widget.render(graphics, lastLayoutContext, ctx.mouseX(), ctx.mouseY(), ctx.partialTick());
    }

    /**
     * Builds a fresh list on each call, in whatever order the widget adds its interactions.
     */
    private List<GuiInteraction> collectInteractions() {
        List<GuiInteraction> out = new ArrayList<>();
        widget.collectInteractions(out);
        return out;
    }
}
