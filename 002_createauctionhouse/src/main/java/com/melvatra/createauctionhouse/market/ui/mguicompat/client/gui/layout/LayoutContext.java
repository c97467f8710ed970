/*
 * Bundles what layout and rendering need at one moment: font, theme, scale factor, viewport size
 * and mouse position, all in final fields. create derives the scale from a UiScale and the
 * viewport, while the public constructor takes a scale directly. The mouse position is fixed at
 * construction, so a moved cursor needs a new context.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;

import net.minecraft.client.gui.Font;
import net.minecraft.util.Mth;

/**
 * 佈局上下文。攜帶字型、主題、縮放係數、viewport 尺寸與滑鼠位置,
 * 供 layout / render / tick / hover 使用。
 */
public final class LayoutContext {

    private final Font font;
    private final Theme theme;
    private final float scale;
    private final int viewportWidth;
    private final int viewportHeight;
    private final int mouseX;
    private final int mouseY;

    public LayoutContext(
            Font font,
            Theme theme,
            float scale,
            int viewportWidth,
            int viewportHeight,
            int mouseX,
            int mouseY) {
        this.font = font;
        this.theme = theme;
        this.scale = scale;
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.mouseX = mouseX;
        this.mouseY = mouseY;
    }

    /**
     * 依 {@code uiScale} 與 viewport 尺寸解出縮放係數後構造。
     */
    public static LayoutContext create(
            Font font,
            Theme theme,
            UiScale uiScale,
            int viewportWidth,
            int viewportHeight,
            int mouseX,
            int mouseY) {
        // The scale is resolved once here and reused by every scaled call on this context.
        float s = uiScale.resolve(viewportWidth, viewportHeight);
        return new LayoutContext(font, theme, s, viewportWidth, viewportHeight, mouseX, mouseY);
    }

    public Font font() {
        return font;
    }

    public Theme theme() {
        return theme;
    }

    public float scale() {
        return scale;
    }

    public int viewportWidth() {
        return viewportWidth;
    }

    public int viewportHeight() {
        return viewportHeight;
    }

    public int mouseX() {
        return mouseX;
    }

    public int mouseY() {
        return mouseY;
    }

    public int spacing(SpacingToken token) {
        // Returns the token's base pixels unchanged; unlike scaled, it does not apply the scale
        // factor.
        return token.basePixels();
    }

    /**
     * 把 design-basis pixel 依縮放係數轉實體 pixel,下限 1。
     */
    public int scaled(int designPixels) {
        // The value is floored, then clamped to 1: with scale 0.5, a 1 px design value gives
        // floor(0.5) = 0, which is raised to 1, and even 0 design pixels yield 1.
        return Math.max(1, Mth.floor(designPixels * scale));
    }

    /**
     * 判斷滑鼠是否在指定矩形內。
     */
    public boolean contains(int x, int y, int w, int h) {
        // Half-open test: the left and top edges count as inside but x + w and y + h do not, so a
        // zero-size rectangle never contains the mouse.
        return mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
    }
}
