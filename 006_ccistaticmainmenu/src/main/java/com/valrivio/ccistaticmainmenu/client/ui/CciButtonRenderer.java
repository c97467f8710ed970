package com.valrivio.ccistaticmainmenu.client.ui;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Renders a menu button: chrome, optional hover slide/lift, and text/icon.
 *
 * <p>Icon and text offsets scale with the button height (laid out for 40px) and never fall
 * below the text density.
 */
public final class CciButtonRenderer {
    private CciButtonRenderer() {}

    /**
     * @param x          Left edge of the chrome.
     * @param y          Top edge of the chrome.
     * @param w          Chrome width.
     * @param h          Chrome height.
     * @param hoverAnim  0→1 smooth hover amount (chrome slide). Use {@link #updateHover}.
     * @param pressAnim  0→1 smooth press amount for the press-in motion. Use {@link #updatePress}.
     */
    public static void render(
        GuiGraphics g,
        Font font,
        LogicalGuiScale scale,
        int x,
        int y,
        int w,
        int h,
        String label,
        ResourceLocation icon,
        boolean primary,
        boolean active,
        boolean hovered,
        boolean focused,
        boolean pressed,
        float hoverAnim,
        float pressAnim,
        float alpha
    ) {
        // This is 1 when the hi-res scale is inactive, so every dens-based size below falls back
        // to plain GUI pixels.
        float dens = CciHiResScale.scaleFactor(scale);

        float hoverT = 0f;
        float pressT = 0f;
        int slide = 0;
        int lift = 0;
        // With motion disabled or the button inactive, hoverT, pressT, slide and lift all stay 0,
        // so the chrome draws static.
        if (active && CciClientConfig.buttonMotion()) {
            if (CciClientConfig.fullButtonMotion()) {
                hoverT = hoverAnim;
            } else {
                hoverT = hovered ? 1f : 0f;
            }
            pressT = pressed ? pressAnim : 0f;
            // The slide truncates and the lift rounds, so at dens 1 and hoverT 0.3 the slide is 0
            // but the lift is 1.
            slide = (int) (CciTheme.ICON_SLIDE_PX * dens * hoverT);
            lift = Math.round(CciTheme.HOVER_LIFT_PX * dens * hoverT);
            if (pressT > 0.01f) {
                // Pressing cancels the hover lift but never pushes the button below its resting y.
                lift = Math.max(0, lift - Math.round(dens * pressT));
            }
        }
        int drawY = y - lift;

        CciShapeRenderer.drawMenuButton(g, x, drawY, w, h, primary, active, hovered, pressed, focused, hoverT, alpha);

        int textColor = active ? 0xFFF0ECE6 : 0xFF555555;
        float a = active ? alpha : alpha * 0.45f;
        // The alpha byte replaces the color's own alpha. A dimmed inactive button at alpha 1 gets
        // 0.45*255, which is 114.
        int argb = (textColor & 0x00FFFFFF) | (((int) (a * 255f)) << 24);

        // Layout scales with the button height (designed for 40px); the density keeps room for scaled text.
        float layoutScale = h / 40f;
        // Each size takes the larger of a density-based minimum and a height-based value. For
        // example, with h=20 and dens=2, the icon is max(24, 8), which is 24.
        int iconSize = Math.max(Math.round(12f * dens), Math.round(16f * layoutScale));
        int iconPad = Math.max(Math.round(14f * dens), Math.round(18f * layoutScale));
        int textPad = Math.max(Math.round(40f * dens), Math.round(46f * layoutScale));

        int iconX = x + iconPad + slide;
        int textX = x + textPad + slide;

        if (icon != null) {
            g.setColor(1f, 1f, 1f, a);
            g.blitSprite(icon, iconX, drawY + (h - iconSize) / 2, iconSize, iconSize);
            // The shader color is restored so later draws are not tinted by this icon's alpha.
            g.setColor(1f, 1f, 1f, 1f);
        }

        // Vertical center: chrome center minus half the text box (font height scaled).
        int textH = Math.round(8f * dens);
        int textY = drawY + (h - textH) / 2;
        g.pose().pushPose();
        g.pose().translate(textX, textY, 0f);
        g.pose().scale(dens, dens, 1f);
        g.drawString(font, label, 0, 0, argb);
        g.pose().popPose();
    }

    /**
     * Frame-rate independent hover easing toward 1 (hovered) or 0. Call once per frame.
     *
     * @param current       Previous frame's animation value.
     * @param target        Whether hover is active this frame.
     * @param partialTick   Unused (signature kept for call sites).
     */
    public static float updateHover(float current, boolean target, float partialTick) {
        float goal = target ? 1f : 0f;
        return CciAnimationClock.animateToward(current, goal, CciTheme.HOVER_MS, partialTick);
    }

    /**
     * Menu press-in easing. Pressing eases in quickly; releasing recovers toward zero.
     */
    public static float updatePress(float current, boolean pressed, boolean wasPressed, float partialTick) {
        if (pressed) {
            return CciAnimationClock.animateToward(current, 1f, CciTheme.PRESS_MS, partialTick);
        }
        if (wasPressed) {
            return CciAnimationClock.animateToward(current, 0f, CciTheme.RELEASE_MS, partialTick);
        }
        // With no press in progress, this decays by a fraction tied to partialTick, so a
        // partialTick of 0 leaves the value unchanged.
        return Mth.lerp(partialTick * 0.35f, current, 0f);
    }
}
