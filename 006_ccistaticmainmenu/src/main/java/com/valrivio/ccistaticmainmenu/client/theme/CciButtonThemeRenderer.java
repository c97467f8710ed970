/*
 * Paints a vanilla button in the themed style, animating a hover blend and a small upward lift.
 * The motion settings decide whether hover fades through a per-button tick, snaps between 0 and 1,
 * or stays flat with no lift. The results then go to a scaled paint callback that draws the shape
 * and its label at the lifted position.
 */
package com.valrivio.ccistaticmainmenu.client.theme;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;
import com.valrivio.ccistaticmainmenu.client.ui.CciHiResScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciHoverMotion;
import com.valrivio.ccistaticmainmenu.client.ui.CciShapeRenderer;
import com.valrivio.ccistaticmainmenu.client.ui.CciTheme;
import com.valrivio.ccistaticmainmenu.mixin.AbstractWidgetAccessorMixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.util.Mth;

/** CCI-themed button paint. */
public final class CciButtonThemeRenderer {
    private CciButtonThemeRenderer() {
    }

    public static void render(AbstractButton button, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        float alpha = ((AbstractWidgetAccessorMixin) button).cci$getAlpha();

        boolean mouseHover = button.isMouseOver(mouseX, mouseY);
        boolean focused = button.isFocused();
        // Counts as pressed only while the cursor is over this button, so holding the mouse
        // elsewhere never sinks it.
        boolean pressed = mouseHover && minecraft.mouseHandler.isLeftPressed();
        // Always false here, so every themed button is drawn in the secondary style.
        boolean primary = false;

        LogicalGuiScale hiResScale = CciHiResScale.current();
        float dens = CciHiResScale.scaleFactor(hiResScale);

        float hoverT;
        int lift;

        if (button.active && CciClientConfig.buttonMotion()) {
            hoverT = CciClientConfig.fullButtonMotion()
                    ? CciHoverMotion.tick(button, mouseHover, true)
                    : mouseHover ? 1F : 0F;
            // Lift grows with hover and density: with dens 1.5 and hoverT 1, a 2 px lift constant
            // gives 3, pressing subtracts round(1.5) = 2 to leave 1, and the max keeps the result
            // from going negative.
            lift = Math.round(CciTheme.HOVER_LIFT_PX * dens * hoverT);
            if (pressed) {
                lift = Math.max(0, lift - Math.round(1F * dens));
            }
        } else {
            hoverT = mouseHover && button.active ? 1F : 0F;
            lift = 0;
        }

        // Copies into effectively final locals, because hoverT and lift are reassigned above and
        // the lambda can only capture variables that never change.
        float hoverAnim = hoverT;
        int drawLift = lift;

        CciHiResScale.paintScaled(g, hiResScale, button.getX(), button.getY(), button.getWidth(), button.getHeight(),
                (gg, x, y, w, h) -> {
                    // Subtracting moves the button up, and the label uses the same drawY so the
                    // text rises with it.
                    int drawY = y - drawLift;
                    CciShapeRenderer.drawMenuButton(
                            gg, x, drawY, w, h, primary, button.active, mouseHover, pressed, focused, hoverAnim, alpha);

                    int fg = button.active ? 0xFFF0ECE6 : 0xFF555555;
                    // Replaces the colour's alpha byte with the widget alpha: 0.5 gives
                    // ceil(127.5) = 128, and any alpha above zero yields at least 1.
                    int color = (fg & 0x00FFFFFF) | (Mth.ceil(alpha * 255F) << 24);
                    CciHiResScale.drawScrollingLabel(
                            gg,
                            minecraft.font,
                            button.getMessage(),
                            hiResScale,
                            x,
                            drawY,
                            w,
                            h,
                            color);
                });
    }
}
