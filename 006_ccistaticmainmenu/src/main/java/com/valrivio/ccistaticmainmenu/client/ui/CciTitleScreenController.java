/*
 * Replaces the vanilla title screen's widgets with CCI menu buttons and keeps them in step with
 * the layout and title raster. Init and the one-time tick retry share a sequence: rebuild the
 * layout for the screen size, prepare the title raster, sync the layout to it, drop earlier CCI
 * buttons, hide other widgets, then create buttons wired to vanilla actions and position them.
 * Each frame, prepareWidgetsForFrame rebuilds the layout only on a size change and reapplies
 * positions and fade, while drawing is delegated to CciMenuRenderer.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.CciBundledContent;
import com.valrivio.ccistaticmainmenu.client.CciServerJoiner;
import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;
import com.valrivio.ccistaticmainmenu.mixin.ButtonAccessorMixin;
import com.valrivio.ccistaticmainmenu.mixin.ScreenAccessorMixin;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.gui.ModListScreen;

import org.slf4j.Logger;

public final class CciTitleScreenController {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final TitleScreen screen;
    private final CciMenuLayout layout = new CciMenuLayout();
    /**
     * Indexed by the layout's slot constants; entries are null until rebuildButtons fills them and
     * again after purgeCciButtons.
     */
    private final CciMenuButton[] buttons = new CciMenuButton[CciMenuLayout.BUTTON_COUNT];

    /**
     * True only when rebuildButtons created exactly BUTTON_COUNT buttons; it is passed to the
     * renderer and gates the single retry in onTick.
     */
    private boolean buttonsReady;
    /**
     * Limits the tick-time retry to one attempt per controller.
     */
    private boolean retriedRebuild;
    private int vanillaHidden;
    private int buttonsCreated;
    /**
     * Screen size the layout was last built for; a mismatch in prepareWidgetsForFrame triggers a
     * rebuild.
     */
    private int lastLayoutW;
    private int lastLayoutH;

    public CciTitleScreenController(TitleScreen screen) {
        this.screen = screen;
    }

    public void onInit(LogicalGuiScale scale) {
        CciAnimationClock.resetMenuEntrance();
        rebuildLayout();
        // The raster is prepared before syncTitleToRaster so the title texture for the new layout
        // already exists when the layout syncs to it.
        CciTitleRaster.prepare(layout, scale);
        layout.syncTitleToRaster();
        CciBundledContent.ensureLoaded();
        // Old CCI buttons are purged before new ones are added, so re-initialising does not stack
        // duplicates.
        purgeCciButtons();
        vanillaHidden = scrubNonCciWidgets();
        // rebuildButtons reads the vanilla buttons' actions; scrubbing only hides them and leaves
        // them in the renderables list, so findPress can still find them.
        buttonsCreated = rebuildButtons();
        applyButtonLayout(1f);
        buttonsReady = buttonsCreated == CciMenuLayout.BUTTON_COUNT;
        LOGGER.info("CCI title init: scrubbed={}, buttonsCreated={}, buttonsReady={}, scaled={}x{}, guiScale={}",
                vanillaHidden, buttonsCreated, buttonsReady, screen.width, screen.height, scale.realGuiScale());
    }

    public void onTick(LogicalGuiScale scale) {
        CciBundledContent.tickCarousel();
        // Runs every tick so widgets added after init are hidden too.
        scrubNonCciWidgets();
        if (!buttonsReady && !retriedRebuild) {
            retriedRebuild = true;
            rebuildLayout();
            CciTitleRaster.prepare(layout, scale);
            layout.syncTitleToRaster();
            purgeCciButtons();
            vanillaHidden = scrubNonCciWidgets();
            buttonsCreated = rebuildButtons();
            applyButtonLayout(1f);
            buttonsReady = buttonsCreated == CciMenuLayout.BUTTON_COUNT;
            LOGGER.warn("CCI title retry rebuild: scrubbed={}, buttonsCreated={}, buttonsReady={}",
                    vanillaHidden, buttonsCreated, buttonsReady);
        }
    }

    public void prepareWidgetsForFrame(LogicalGuiScale scale, float fadeAlpha) {
        // Rebuilding only on a size change avoids redoing layout and raster work every frame.
        if (screen.width != lastLayoutW || screen.height != lastLayoutH) {
            rebuildLayout();
            CciTitleRaster.prepare(layout, scale);
            layout.syncTitleToRaster();
        }
        applyButtonLayout(fadeAlpha);
    }

    public void renderBeforeWidgets(GuiGraphics g, LogicalGuiScale scale, float fadeAlpha, float partialTick) {
        CciMenuRenderer.renderBeforeWidgets(g, Minecraft.getInstance().font, layout, scale,
                buttonsReady, fadeAlpha, partialTick);
    }

    public void renderAfterWidgets(GuiGraphics g, float fadeAlpha, float partialTick) {
        CciMenuRenderer.renderAfterWidgets(g, buttons, fadeAlpha, partialTick);
    }

    public CciMenuLayout layout() {
        return layout;
    }

    public boolean buttonsReady() {
        return buttonsReady;
    }

    private void rebuildLayout() {
        layout.rebuild(screen.width, screen.height);
        lastLayoutW = screen.width;
        lastLayoutH = screen.height;
    }

    private void applyButtonLayout(float fadeAlpha) {
        // The slide offset is added to every button's x, shifting the whole rail together.
        float railOff = layout.buttonSlideOffset();
        for (int i = 0; i < CciMenuLayout.BUTTON_COUNT; i++) {
            CciMenuButton btn = buttons[i];
            // Slots stay null before rebuildButtons and after purgeCciButtons, so they are
            // skipped.
            if (btn == null) {
                continue;
            }
            btn.syncPosition((int) (layout.buttonX(i) + railOff), layout.buttonY(i),
                    layout.buttonW(i), layout.buttonH(i));
            btn.prepareForDisplay(fadeAlpha);
            // Visibility is written after prepareForDisplay, so a slot disabled in the config
            // stays hidden and inert whatever that call set.
            if (!CciClientConfig.showMenuSlot(i)) {
                btn.visible = false;
                btn.active = false;
                continue;
            }
            if (i == 0) {
                applyJoinButtonState(btn);
            }
        }
    }

    private void applyJoinButtonState(CciMenuButton join) {
        join.visible = true;
        String address = CciClientConfig.trimmedServerAddress();
        // The join button is clickable only when the configured address is non-empty and passes
        // ServerAddress.isValidAddress; otherwise it stays visible but inactive.
        join.active = !address.isEmpty() && ServerAddress.isValidAddress(address);
    }

    private void purgeCciButtons() {
        ScreenAccessorMixin access = screenAccess();
        // Walks the list backwards so removing an entry does not shift entries not yet visited.
        for (int i = access.cci$getRenderables().size() - 1; i >= 0; i--) {
            Renderable renderable = access.cci$getRenderables().get(i);
            if (renderable instanceof CciMenuButton cciButton) {
                access.cci$removeWidget(cciButton);
                cciButton.visible = false;
            }
        }
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = null;
        }
    }

    private int scrubNonCciWidgets() {
        int hidden = 0;
        for (Renderable renderable : screenAccess().cci$getRenderables()) {
            if (renderable instanceof CciMenuButton) {
                continue;
            }
            if (renderable instanceof AbstractWidget widget) {
                // Counts only widgets that were still shown or clickable, so later calls return 0
                // unless something new appeared.
                if (widget.visible || widget.active) {
                    hidden++;
                }
                widget.visible = false;
                widget.active = false;
            }
        }
        return hidden;
    }

    private int rebuildButtons() {
        Minecraft mc = screen.getMinecraft();
        // Actions are found by matching displayed label text; if no label contains the fragment,
        // singleplayer, multiplayer and options fall back to a no-op, Mods opens ModListScreen
        // directly and Quit stops the client.
        Button.OnPress single = findPress("Singleplayer");
        Button.OnPress multi = findPress("Multiplayer");
        Button.OnPress mods = findPress("Mods");
        Button.OnPress options = findPress("Options");
        Button.OnPress quit = findPress("Quit");

        int created = 0;
        created += addButton(CciMenuLayout.SLOT_JOIN, Component.literal("Join Server"), CciSprites.ICON_SERVER_GRAY, true,
                b -> CciServerJoiner.joinConfiguredServer(screen));
        created += addButton(CciMenuLayout.SLOT_SINGLE, Component.translatable("menu.singleplayer"), CciSprites.ICON_SINGLEPLAYER, false, orNoop(single));
        created += addButton(CciMenuLayout.SLOT_MULTI, Component.translatable("menu.multiplayer"), CciSprites.ICON_MULTIPLAYER, false, orNoop(multi));
        created += addButton(CciMenuLayout.SLOT_MODS, Component.translatable("fml.menu.mods"), CciSprites.ICON_MODS, false,
                mods != null ? mods : b -> mc.setScreen(new ModListScreen(screen)));
        created += addButton(CciMenuLayout.SLOT_OPTIONS, Component.translatable("menu.options"), CciSprites.ICON_OPTIONS, false, orNoop(options));
        created += addButton(CciMenuLayout.SLOT_QUIT, Component.translatable("menu.quit"), CciSprites.ICON_QUIT, false,
                quit != null ? quit : b -> mc.stop());
        return created;
    }

    private int addButton(int slot, Component label, ResourceLocation icon, boolean primary, Button.OnPress press) {
        int w = layout.buttonW(slot);
        int h = layout.buttonH(slot);
        // Created at 0,0 with the slot's size; applyButtonLayout moves it into place.
        CciMenuButton button = new CciMenuButton(0, 0, w, h, label, icon, primary, press);
        buttons[slot] = screenAccess().cci$addRenderableWidget(button);
        button.prepareForDisplay(1f);
        // Always returns 1, so the total in rebuildButtons equals the number of addButton calls.
        return 1;
    }

    private static Button.OnPress orNoop(Button.OnPress press) {
        return press != null ? press : button -> {};
    }

    private Button.OnPress findPress(String fragment) {
        for (Renderable renderable : screenAccess().cci$getRenderables()) {
            // The first button whose label contains the fragment wins; its private press handler
            // is read through the accessor.
            if (renderable instanceof Button button && button.getMessage().getString().contains(fragment)) {
                return ((ButtonAccessorMixin) button).cci$getOnPress();
            }
        }
        return null;
    }

    private ScreenAccessorMixin screenAccess() {
        return (ScreenAccessorMixin) screen;
    }

}
