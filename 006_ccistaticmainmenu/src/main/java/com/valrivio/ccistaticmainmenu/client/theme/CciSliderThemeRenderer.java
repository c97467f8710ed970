/*
 * Paints a slider as a pill track with a progress fill up to the current value, a handle centred
 * on that point, and the message label on top. Value, alpha and hover are read once per frame
 * before the scaled callback runs. Inside the callback every padding goes through the scale
 * helper, so sizes follow the current density.
 */
package com.valrivio.ccistaticmainmenu.client.theme;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciHiResScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciShapeRenderer;
import com.valrivio.ccistaticmainmenu.mixin.AbstractSliderButtonAccessorMixin;
import com.valrivio.ccistaticmainmenu.mixin.AbstractWidgetAccessorMixin;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.util.Mth;

public final class CciSliderThemeRenderer {
    /**
     * Handle width in unscaled pixels; it goes through the scale helper before use.
     */
    private static final int HANDLE_W = 8;

    private CciSliderThemeRenderer() {
    }

    public static void render(AbstractSliderButton slider, GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        Minecraft minecraft = Minecraft.getInstance();
        float alpha = ((AbstractWidgetAccessorMixin) slider).cci$getAlpha();
        double value = ((AbstractSliderButtonAccessorMixin) slider).cci$getValue();

        boolean hovered = slider.isMouseOver(mouseX, mouseY);
        boolean focused = slider.isFocused();
        LogicalGuiScale scale = CciHiResScale.current();

        CciHiResScale.paintScaled(g, scale, slider.getX(), slider.getY(), slider.getWidth(), slider.getHeight(),
                (gg, x, y, w, h) -> {
                    CciShapeRenderer.drawSecondaryPill(gg, x, y, w, h, slider.active, hovered, false, focused, alpha);

                    int pad = CciHiResScale.size(scale, 4);
                    int handleW = CciHiResScale.size(scale, HANDLE_W);
                    int innerX = x + pad;
                    int innerW = Math.max(0, w - pad * 2);
                    // Fill width is the value's share of the padded inner width, e.g. 0.5 of 100
                    // gives 50; nothing is drawn when that comes to zero.
                    int fillW = Math.max(0, (int) (value * innerW));
                    if (fillW > 0) {
                        CciShapeRenderer.drawProgressFill(gg, innerX, y + pad, fillW, h - pad * 2, alpha * 0.85F);
                    }

                    int edge = CciHiResScale.size(scale, 2);
                    // Centres the handle on the end of the fill, then clamps it inside the track
                    // with an edge margin; at value 0 the unclamped x sits half a handle left of
                    // the inner start, so it is pulled to x + edge.
                    int handleX = innerX + (int) (value * innerW) - handleW / 2;
                    handleX = Mth.clamp(handleX, x + edge, x + w - handleW - edge);
                    // The handle is inset 3 scaled pixels at the top and bottom, hence the 6 taken
                    // off its height.
                    CciShapeRenderer.drawPrimaryPill(gg, handleX, y + CciHiResScale.size(scale, 3), handleW,
                            h - CciHiResScale.size(scale, 6), slider.active, hovered, false, focused, alpha);

                    int textColor = slider.active ? 0xFFF0ECE6 : 0xFF555555;
                    // Merges the widget alpha into the label colour's top byte, as the button
                    // renderer does.
                    int argb = (textColor & 0x00FFFFFF) | (Mth.ceil(alpha * 255F) << 24);
                    CciHiResScale.drawScrollingLabel(gg, minecraft.font, slider.getMessage(), scale, x, y, w, h, argb);
                });
    }
}
