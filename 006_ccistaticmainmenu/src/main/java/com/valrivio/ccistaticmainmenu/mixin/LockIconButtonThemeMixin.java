/*
 * Replaces the vanilla lock button drawing whenever menu theming applies to the current screen. It
 * draws a themed button plate with the vanilla lock sprite on top inside a scaled paint region,
 * then cancels the original render. Hover progress and the upward lift depend on the client config
 * and on whether the button is active.
 */
package com.valrivio.ccistaticmainmenu.mixin;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;
import com.valrivio.ccistaticmainmenu.client.theme.CciGlobalScreenTheme;
import com.valrivio.ccistaticmainmenu.client.ui.CciHiResScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciHoverMotion;
import com.valrivio.ccistaticmainmenu.client.ui.CciShapeRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LockIconButton;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LockIconButton.class)
public abstract class LockIconButtonThemeMixin {
    /**
     * Picks the locked or unlocked family of sprites below.
     */
    @Shadow private boolean locked;

    @Inject(method = "renderWidget", at = @At("HEAD"), cancellable = true)
    private void cci$themedLockButton(
            GuiGraphics guiGraphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo ci
    ) {
        // Returning without cancelling lets the vanilla renderWidget draw the button as usual.
        if (!CciGlobalScreenTheme.useMenuTheming(Minecraft.getInstance().screen)) return;

        LockIconButton self = (LockIconButton) (Object) this;
        // Alpha is read through the accessor mixin so the themed plate fades the same way the
        // widget would.
        float alpha = ((AbstractWidgetAccessorMixin) self).cci$getAlpha();
        boolean mouseHover = self.isMouseOver(mouseX, mouseY);
        boolean focused = self.isFocused();
        // Counts as pressed only while the cursor is over the button, so holding the left mouse
        // button elsewhere never shows a pressed state.
        boolean pressed = mouseHover && Minecraft.getInstance().mouseHandler.isLeftPressed();
        LogicalGuiScale scale = CciHiResScale.current();
        float density = CciHiResScale.scaleFactor(scale);
        final float hoverT;
        final int lift;
        // Inactive buttons or disabled motion give a snapped 0 or 1 hover with no lift; inactive
        // buttons always get 0, so they never look hovered.
        if (!self.active || !CciClientConfig.buttonMotion()) {
            hoverT = mouseHover && self.active ? 1f : 0f;
            lift = 0;
        } else {
            // Full motion takes eased per-widget hover progress from CciHoverMotion; otherwise
            // hover snaps but the button still lifts.
            hoverT = CciClientConfig.fullButtonMotion()
                    ? CciHoverMotion.tick(self, mouseHover, true)
                    : (mouseHover ? 1f : 0f);
            // The lift is in scaled pixels: with density 1.5 and hoverT 1 it is round(3.0) = 3;
            // with hoverT 0.5 it is round(1.5) = 2.
            lift = Math.round(2f * density * hoverT);
        }
        final ResourceLocation sprite;
        // The inactive state wins over hover, so a disabled button never shows a highlighted
        // sprite.
        if (!self.active) {
            sprite = locked
                    ? ResourceLocation.withDefaultNamespace("widget/locked_button_disabled")
                    : ResourceLocation.withDefaultNamespace("widget/unlocked_button_disabled");
        } else if (mouseHover) {
            sprite = locked
                    ? ResourceLocation.withDefaultNamespace("widget/locked_button_highlighted")
                    : ResourceLocation.withDefaultNamespace("widget/unlocked_button_highlighted");
        } else {
            sprite = locked
                    ? ResourceLocation.withDefaultNamespace("widget/locked_button")
                    : ResourceLocation.withDefaultNamespace("widget/unlocked_button");
        }
        CciHiResScale.paintScaled(guiGraphics, scale,
                self.getX(), self.getY(), self.getWidth(), self.getHeight(),
                (gg, x, y, w, h) -> {
                    // The plate and the sprite share the same lifted Y so the icon stays centred
                    // on the plate.
                    int drawY = y - lift;
                    // The plate is drawn first so the sprite is blitted on top of it.
                    CciShapeRenderer.drawMenuButton(
                            gg, x, drawY, w, h, false, self.active, mouseHover, pressed, focused,
                            hoverT, alpha);
                    gg.blitSprite(sprite, x, drawY, w, h);
                });

        // Cancelling stops the vanilla sprite from drawing over the themed button.
        ci.cancel();
    }
}
