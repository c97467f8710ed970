/*
 * Stacks child widgets in one shared rectangle: layout gives every child the full bounds, and
 * render draws the children in list order, each moved further along z than the one before. Ticks,
 * interaction collection and hover visits are passed to every child in the same list order.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.Layouts;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/** Layers multiple widgets in the same bounds; later children render on higher z layers. */
public final class WidgetStack implements Widget {
    private final List<Widget> children;

    public WidgetStack(Widget... children) {
        // The children are fixed at construction; List.copyOf makes an unmodifiable copy and
        // throws if any child is null.
        this.children = List.copyOf(Arrays.asList(children));
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        for (Widget child : children) {
            Layouts.apply(child, x, y, w, h, ctx);
        }
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        // Child i is drawn at z = i * 800, so the third child (index 2) sits at z 1600, above the
        // first two.
        float layerStep = 8f * 100f;
        for (int i = 0; i < children.size(); i++) {
            // Push and pop keep each child's translation from carrying over to the next child or
            // back to the caller.
            graphics.pose().pushPose();
            graphics.pose().translate(0f, 0f, i * layerStep);
            children.get(i).render(graphics, ctx, mouseX, mouseY, partialTick);
            graphics.pose().popPose();
        }
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        for (Widget child : children) {
            child.collectInteractions(out);
        }
    }

    @Override
    public void tick(LayoutContext ctx) {
        for (Widget child : children) {
            child.tick(ctx);
        }
    }

    @Override
    public void visitHover(LayoutContext ctx, Widget.HoverSink sink) {
        for (Widget child : children) {
            child.visitHover(ctx, sink);
        }
    }
}
