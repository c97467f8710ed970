/*
 * Connects the title screen's lifecycle to a CciTitleScreenController that is created lazily. Init
 * (at its tail) and tick (at its head) pass the screen's logical scale to the controller. During
 * render, the controller prepares the widgets and draws its layers just before Screen.render draws
 * them. Once the widgets are drawn, it adds its final layers and the rest of the vanilla render is
 * cancelled. Every render hook uses a fade derived from the vanilla fading fields.
 */
package com.valrivio.ccistaticmainmenu.mixin;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciHiResScale;
import com.valrivio.ccistaticmainmenu.client.ui.CciTitleScreenController;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {
    /**
     * One controller per TitleScreen instance. It is created on first use by cci$controller(), so
     * every hook shares it.
     */
    @Unique private CciTitleScreenController cci$controller;
    @Shadow private boolean fading;
    @Shadow private long fadeInStart;

    private CciTitleScreenController cci$controller() {
        TitleScreen self = (TitleScreen) (Object) this;
        if (this.cci$controller == null) {
            this.cci$controller = new CciTitleScreenController(self);
        }
        return this.cci$controller;
    }

    /**
     * Progress is elapsed milliseconds divided by 2000, and the first half maps to 0. For example,
     * 1500 ms gives 0.75, which maps to 0.5. When the screen is not fading, or fadeInStart is 0,
     * the fade is 1.
     */
    private float cci$menuFade() {
        if (this.fading && this.fadeInStart != 0L) {
            float progress = (float) (Util.getMillis() - this.fadeInStart) / 2000f;
            // After 2 seconds the fade is fully visible.
            if (progress > 1f) return 1f;
            return Mth.clampedMap(Mth.clamp(progress, 0f, 1f), 0.5f, 1f, 0f, 1f);
        }
        return 1f;
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void cci$afterInit(CallbackInfo ci) {
        // Running at the tail means the controller sees the screen after the vanilla init body has
        // finished.
        cci$controller().onInit(CciHiResScale.of((TitleScreen) (Object) this));
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void cci$tick(CallbackInfo ci) {
        cci$controller().onTick(CciHiResScale.of((TitleScreen) (Object) this));
    }

    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", shift = At.Shift.BEFORE))
    private void cci$beforeWidgets(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        LogicalGuiScale scale = CciHiResScale.of((TitleScreen) (Object) this);
        float fade = cci$menuFade();
        CciTitleScreenController controller = cci$controller();
        // Preparation comes before the pre-widget layers, and both happen before Screen.render
        // draws the widgets for this frame.
        controller.prepareWidgetsForFrame(scale, fade);
        controller.renderBeforeWidgets(guiGraphics, scale, fade, partialTick);
    }

    @Inject(method = "render", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/screens/Screen;render(Lnet/minecraft/client/gui/GuiGraphics;IIF)V", shift = At.Shift.AFTER), cancellable = true)
    private void cci$afterWidgetsClearVanillaChrome(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Cancelling here skips all vanilla render code after the Screen.render call, so the
        // controller draws whatever follows the widgets.
        cci$controller().renderAfterWidgets(guiGraphics, cci$menuFade(), partialTick);
        ci.cancel();
    }

}
