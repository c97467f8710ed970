/*
 * Custom-drawn menu button that steps three animation values on every render, then paints through
 * CciHiResScale.paintScaled with CciButtonRenderer. A click sets clickAnim to 1, and it then
 * decays to 0 over RELEASE_MS. While clickAnim is above 0.5 it drives pressAnim toward 1, and
 * while it is above 0.05 the button shows a pressed look if hovered.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import com.melvatra.moderngui.scale.LogicalGuiScale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Widget that draws CCI button chrome through {@link CciButtonRenderer} instead of vanilla
 * button textures, with animated hover and press states.
 */
public class CciMenuButton extends AbstractWidget {
    private final Component message;
    private final ResourceLocation icon;
    private final Button.OnPress onPress;
    private final boolean primary;
    private float hoverAnim;
    private float pressAnim;
    /**
     * Set to 1 on click and decays linearly to 0. The thresholds 0.5 and 0.05 read it to decide
     * press motion and pressed styling.
     */
    private float clickAnim;
    /**
     * Holds the press state from the previous tick, so updatePress uses the release easing on the
     * first frame after a press ends.
     */
    private boolean wasPressed;

    public CciMenuButton(int x, int y, int w, int h, Component message,
                         ResourceLocation icon, boolean primary, Button.OnPress onPress) {
        super(x, y, w, h, message);
        this.message = message;
        this.icon = icon;
        this.primary = primary;
        this.onPress = onPress;
    }

    @Override
    protected void renderWidget(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Animations advance once per rendered frame here, so any extra tickAnimation call in the
        // same frame would speed them up.
        tickAnimation(partialTick);
        LogicalGuiScale scale = CciHiResScale.current();
        boolean hovered = isHovered();
        boolean focused = isFocused();
        boolean pressed = hovered && clickAnim > 0.05f; // pressed look briefly after a click
        Font font = Minecraft.getInstance().font;

        CciHiResScale.paintScaled(guiGraphics, scale, getX(), getY(), getWidth(), getHeight(),
            (g, x, y, w, h) -> CciButtonRenderer.render(
                g, font, scale, x, y, w, h, message.getString(), icon,
                primary, active, hovered, focused, pressed,
                hoverAnim, pressAnim, alpha));
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (active) {
            clickAnim = 1f;
            // The callback receives null, since this widget is not a Button instance.
            onPress.onPress(null);
        }
    }

    @Override
    public void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
        defaultButtonNarrationText(narrationElementOutput);
    }

    public void tickAnimation(float partialTick) {
        hoverAnim = CciButtonRenderer.updateHover(hoverAnim, isHovered() && active, partialTick);
        boolean pressed = clickAnim > 0.5f;
        pressAnim = CciButtonRenderer.updatePress(pressAnim, pressed, wasPressed, partialTick);
        wasPressed = pressed;
        // clickAnim decays after the press state is taken, so this frame's press decision uses the
        // value from before the decay.
        clickAnim = CciAnimationClock.animateToward(clickAnim, 0f, CciTheme.RELEASE_MS, partialTick);
    }

    public void syncPosition(int x, int y, int w, int h) {
        setX(x);
        setY(y);
        setWidth(w);
        setHeight(h);
    }

    public void prepareForDisplay(float fadeAlpha) {
        visible = true;
        active = true;
        // The 0.15 floor keeps the button faintly visible even at fade 0.
        setAlpha(Math.max(0.15f, fadeAlpha));
    }

    public float hoverAmount() {
        return hoverAnim;
    }

    public boolean isPrimary() {
        return primary;
    }
}
