/*
 * Base screen that keeps one widget tree built from the subclass's content, an optional overlay
 * and the popup layer, nested with content first. The tree is rebuilt on init, on resize and at
 * render time whenever the stored laid-out size differs from the current screen size, which
 * requestLayout forces. Before each render and each input event the tree is laid out again over
 * the whole screen and its interactions are collected afresh, so events are matched against
 * current geometry. Interactions are offered each event from last collected to first, and the
 * first that accepts it ends the search.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.screen;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input.GuiInteraction;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.UiScale;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.overlay.PopupManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.theme.Theme;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.EmptyWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.WidgetStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Base screen: builds a widget tree each {@link #init()} / resize and routes pointer + keyboard events after hit-testing.
 */
public abstract class ModernScreen extends Screen {
  private Theme theme;
  private final UiScale uiScale;
  private LayoutContext layoutContext;
  private Widget root;
  /**
   * Size the tree was last built for; render compares it with the current width and height to
   * decide on a rebuild.
   */
  private int laidOutForWidth;
  private int laidOutForHeight;
  private final List<GuiInteraction> interactions = new ArrayList<>();
  /**
   * Receives requestLayout as a callback, so any call through it marks the tree stale for the next
   * frame.
   */
  private final PopupManager popupManager = new PopupManager(this::requestLayout);

  protected ModernScreen(Component title, Theme theme, UiScale uiScale) {
    super(title);
    this.theme = theme;
    this.uiScale = uiScale;
  }

  protected Theme theme() {
    return theme;
  }

  protected void setTheme(Theme theme) {
    this.theme = theme;
    requestLayout();
  }

  protected UiScale uiScale() {
    return uiScale;
  }

  protected final PopupManager popups() {
    return popupManager;
  }

  /**
   * Live layout context, refreshed on {@link #init()} / {@link #resize} and every frame.
   */
  protected LayoutContext layoutContext() {
    return layoutContext;
  }

  protected abstract Widget buildRoot(LayoutContext ctx);

  /**
   * Extra decorations drawn above the primary tree. Empty by default.
   */
  protected Widget buildOverlay(LayoutContext ctx) {
    return EmptyWidget.INSTANCE;
  }

  @Override
  protected void init() {
    super.init();
    rebuildRoot();
  }

  @Override
  public void resize(Minecraft minecraft, int width, int height) {
    super.resize(minecraft, width, height);
    rebuildRoot();
  }

  private void rebuildRoot() {
    // Mouse position is given as 0,0 here; render replaces this context every frame with the real
    // pointer coordinates.
    layoutContext = LayoutContext.create(font, theme, uiScale, width, height, 0, 0);
    LayoutContext ctx = layoutContext;
    Widget content = buildRoot(ctx);
    Widget userOverlay = buildOverlay(ctx);
    Widget popupLayer = popupManager.buildRoot(ctx);
    root =
        new WidgetStack(
            content,
            new WidgetStack(
                userOverlay,
                popupLayer));
    laidOutForWidth = width;
    laidOutForHeight = height;
  }

  /** Forces a full tree rebuild before the next frame (e.g. after theme mutation). */
  protected final void requestLayout() {
    // No real screen size equals Integer.MIN_VALUE, so the next render always sees a mismatch and
    // calls rebuildRoot; the rebuild is deferred, not done here.
    laidOutForWidth = Integer.MIN_VALUE;
    laidOutForHeight = Integer.MIN_VALUE;
  }

  private void syncInteractions(LayoutContext ctx) {
    // Cleared first so entries from an earlier layout never linger; with a null root the list
    // stays empty and every event falls through to Screen.
    interactions.clear();
    if (root != null) {
      root.layout(0, 0, this.width, this.height, ctx);
      // Collection order sets dispatch priority, since handlers walk this list backwards.
      root.collectInteractions(interactions);
    }
  }

  @Override
  public void tick() {
    super.tick();
    if (root != null) {
      // Builds a fresh context with the mouse at 0,0 instead of reusing the stored one.
      LayoutContext ctx = LayoutContext.create(font, theme, uiScale, width, height, 0, 0);
      root.tick(ctx);
    }
  }

  @Override
  public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    if (this.width != laidOutForWidth || this.height != laidOutForHeight) {
      rebuildRoot();
    }
    layoutContext = LayoutContext.create(font, theme, uiScale, width, height, mouseX, mouseY);
    // Synced before drawing so hit regions and the drawn frame share one layout.
    syncInteractions(layoutContext);
    renderBackdrop(graphics, mouseX, mouseY, partialTick);
    if (root != null) {
      root.render(graphics, layoutContext, mouseX, mouseY, partialTick);
    }
  }

  protected void renderBackdrop(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    graphics.fill(0, 0, this.width, this.height, theme.backdrop());
  }

  @Override
  public boolean mouseClicked(double mouseX, double mouseY, int button) {
    syncInteractions(LayoutContext.create(font, theme, uiScale, width, height, (int) mouseX, (int) mouseY));
    // Reverse order gives the last collected interaction the first chance to consume the click.
    for (int i = interactions.size() - 1; i >= 0; i--) {
      GuiInteraction g = interactions.get(i);
      if (g.mouseClicked(mouseX, mouseY, button)) {
        // Every other interaction is told which one took the click; a click nobody takes instead
        // calls onGlobalBlur on all of them.
        blurExcept(g);
        return true;
      }
    }
    blurAll();
    return super.mouseClicked(mouseX, mouseY, button);
  }

  @Override
  public boolean charTyped(char codePoint, int modifiers) {
    // Character and key events carry no pointer position, so the context uses 0,0.
    syncInteractions(LayoutContext.create(font, theme, uiScale, width, height, 0, 0));
    for (int i = interactions.size() - 1; i >= 0; i--) {
      if (interactions.get(i).charTyped(codePoint, modifiers)) {
        return true;
      }
    }
    return super.charTyped(codePoint, modifiers);
  }

  @Override
  public boolean keyPressed(int key, int scanCode, int modifiers) {
    // With a popup open, Escape closes only the topmost one and returns true, so Screen's own
    // Escape handling does not close the whole screen.
    if (key == GLFW.GLFW_KEY_ESCAPE && !popupManager.isEmpty()) {
      popupManager.closeTop();
      requestLayout();
      return true;
    }
    syncInteractions(LayoutContext.create(font, theme, uiScale, width, height, 0, 0));
    for (int i = interactions.size() - 1; i >= 0; i--) {
      if (interactions.get(i).keyPressed(key, scanCode, modifiers)) {
        return true;
      }
    }
    return super.keyPressed(key, scanCode, modifiers);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
    syncInteractions(LayoutContext.create(font, theme, uiScale, width, height, (int) mouseX, (int) mouseY));
    for (int i = interactions.size() - 1; i >= 0; i--) {
      if (interactions.get(i).mouseScrolled(mouseX, mouseY, deltaX, deltaY)) {
        return true;
      }
    }
    return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
  }

  /**
   * Compares by identity, so only the exact instance that accepted the click is skipped.
   */
  private void blurExcept(GuiInteraction active) {
    for (GuiInteraction g : interactions) {
      if (g != active) {
        g.onPeerClicked(active);
      }
    }
  }

  private void blurAll() {
    for (GuiInteraction g : interactions) {
      g.onGlobalBlur();
    }
  }
}
