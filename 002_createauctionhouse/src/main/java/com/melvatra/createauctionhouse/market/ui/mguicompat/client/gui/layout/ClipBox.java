package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * 將子樹的 {@link Widget#render} 呼叫包在 {@link net.minecraft.client.gui.GuiGraphics#enableScissor}
 * 內 —— 保證像素夾在框內。
 *
 * <p>用法：預期內容可能溢出容器時,把 {@code ClipBox} 包在外側。
 * 子樹的 layout 結果原封不動,只在 render 時裁切 —— 因此 {@link #layout} / {@link #collectInteractions}
 * / {@link #tick} / {@link #visitHover} 完全委派,本身無尺寸貢獻。</p>
 *
 * <p>契約：</p>
 * <ul>
 *   <li>{@link Widget#render} 包 try/finally,例外時 disableScissor 保證 stack 平衡</li>
 * </ul>
 */
public final class ClipBox implements Widget {

    /**
     * Render is clipped to the last layout rectangle; it stays stale until layout runs again.
     */
    private final Widget child;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;

    public ClipBox(Widget child) {
        this.child = child;
    }

    @Override
    public void layout(int x, int y, int w, int h, LayoutContext ctx) {
        // The clip rectangle is saved at layout because render gets no bounds of its own.
        this.clipX = x;
        this.clipY = y;
        this.clipW = w;
        this.clipH = h;
        Layouts.apply(child, x, y, w, h, ctx);
    }

    @Override
    public void render(GuiGraphics graphics, LayoutContext ctx, int mouseX, int mouseY, float partialTick) {
        // Scissor takes corner coordinates, not a size: a box at (10,20) of size 100x50 gives
        // (10,20,110,70).
        graphics.enableScissor(clipX, clipY, clipX + clipW, clipY + clipH);
        try {
            child.render(graphics, ctx, mouseX, mouseY, partialTick);
        } finally {
            // Always paired with the enable above, even if the child throws, so the scissor stack
            // stays balanced.
            graphics.disableScissor();
        }
    }

    @Override
    public void collectInteractions(List<GuiInteraction> out) {
        // Interactions are not clipped; input outside the visible box still reaches the child.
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
