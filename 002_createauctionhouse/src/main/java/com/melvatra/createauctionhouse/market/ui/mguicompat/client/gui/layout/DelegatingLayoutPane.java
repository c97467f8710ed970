/*
 * Holds one replaceable child and forwards layout, render, interaction collection, tick and hover
 * visits to it unchanged, adding no size or inset of its own. The child reference is the only
 * state. setChild swaps it, and the new subtree is positioned only when this pane's layout runs
 * again.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.AbstractPlaceableWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.EmptyWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 單一子樹容器。
 *
 * <p>契約：</p>
 * <ul>
 *   <li>{@link Widget#layout} 將分配的 {@code x,y,w,h} 直接傳給 {@code child} —— 不添加額外 inset。要留白請把 {@code this} 包在其他 padding-like 容器內。</li>
 *   <li>{@link #setChild} 替換子樹;本類不主動觸發 layout。</li>
 * </ul>
 */
public final class DelegatingLayoutPane extends AbstractPlaceableWidget {

    private Widget child;

    public DelegatingLayoutPane(Widget child) {
        // Stores the argument as given; null is replaced only in setChild and in
        // DeclarativeUi.pane.
        this.child = child;
    }

    /**
     * 替換子樹;{@code null} 時改用 {@link EmptyWidget#INSTANCE}。
     */
    public void setChild(Widget child) {
        // Substituting EmptyWidget lets the delegating methods below call child without a null
        // check.
        this.child = child == null ? EmptyWidget.INSTANCE : child;
    }

    public Widget child() {
        return child;
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        Layouts.apply(child, x, y, w, h, ctx);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        child.render(graphics, ctx, mouseX, mouseY, partialTick);
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        child.collectInteractions(out);
    }

    @Override
    public void tick(LayoutContext ctx) {
        child.tick(ctx);
    }

    @Override
    public void visitHover(LayoutContext ctx, HoverSink sink) {
        child.visitHover(ctx, sink);
    }
}
