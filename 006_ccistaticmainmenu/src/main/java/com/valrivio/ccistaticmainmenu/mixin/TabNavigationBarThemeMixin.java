/*
 * When menu theming applies and the bar has tabs, this replaces the vanilla tab bar render. It
 * draws header rules to the left of the first tab and to the right of the last tab, renders each
 * tab button, and cancels the vanilla method so none of its own drawing runs.
 */
package com.valrivio.ccistaticmainmenu.mixin;

import com.valrivio.ccistaticmainmenu.client.theme.CciGlobalScreenTheme;
import com.valrivio.ccistaticmainmenu.client.theme.CciTabThemeRenderer;
import com.google.common.collect.ImmutableList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.components.tabs.TabNavigationBar;
import net.minecraft.client.gui.layouts.LinearLayout;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TabNavigationBar.class)
public abstract class TabNavigationBarThemeMixin {
    @Shadow @Final private LinearLayout layout;
    @Shadow @Final private ImmutableList<TabButton> tabButtons;
    @Shadow private int width;

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void cci$themedTabBar(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // The empty check guards the get(0) below; with no tabs, the vanilla render runs instead.
        if (!CciGlobalScreenTheme.useMenuTheming(Minecraft.getInstance().screen) || this.tabButtons.isEmpty()) return;

        // The rule sits 2 px above the layout's bottom edge. For example, a layout at y 0 with
        // height 24 gives ruleY 22.
        int ruleY = this.layout.getY() + this.layout.getHeight() - 2;
        int leftEnd = this.tabButtons.get(0).getX();
        // The left segment runs from x 0 to the first tab, so a first tab at x 100 gives a rule
        // 100 px wide.
        CciTabThemeRenderer.renderHeaderRule(guiGraphics, 0, ruleY, leftEnd);
        int rightStart = this.tabButtons.get(this.tabButtons.size() - 1).getRight();
        // The right segment fills from the last tab to the bar width. For example, width 400 with
        // the last tab ending at 300 gives 100 px.
        CciTabThemeRenderer.renderHeaderRule(guiGraphics, rightStart, ruleY, this.width - rightStart);
        // Tabs are drawn after the rules so they paint over them.
        for (TabButton tabbutton : this.tabButtons) {
            tabbutton.render(guiGraphics, mouseX, mouseY, partialTick);
        }
        ci.cancel();
    }
}
