/*
 * A modal panel that centers one body component within the available area, sizing it between
 * minimum pixel sizes and fractions of that area, then forwarding input to it. Layout must run
 * before hit testing and clicks, because both compare the pointer against the body bounds that
 * layout sets. Pointer events inside the body go to the body, and events outside it are claimed by
 * the layer itself, where a click can run the dismiss callback. Key presses and typed characters
 * always go to the body. The static blocker component swallows clicks across its whole area and
 * draws nothing.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.layer;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Floating modal panel over the screen. Owns its body’s geometry.
 * Clicks outside the panel are consumed (modal). Optional backdrop dismiss calls {@code onDismiss} only.
 */
public final class ModalOverlayLayer extends GuiComponent {

  private final GuiComponent body;
  private final Runnable onDismiss;
  private final boolean dismissOnBackdropClick;

  public ModalOverlayLayer(GuiComponent body, Runnable onDismiss) {
    this(body, onDismiss, false);
  }

  public ModalOverlayLayer(GuiComponent body, Runnable onDismiss, boolean dismissOnBackdropClick) {
    super("modal_layer");
    this.body = body;
    this.onDismiss = onDismiss;
    this.dismissOnBackdropClick = dismissOnBackdropClick;
    // Makes this layer the body's parent, matching children(), which reports the body as the only
    // child.
    body.setParent(this);
  }

  /** Inner body of the modal, centered within the available area. */
  public GuiComponent body() {
    return body;
  }

  @Override
  protected List<GuiComponent> children() {
    return List.of(body);
  }

  @Override
  public void layout(GuiContext ctx, Bounds available) {
    // Caps the panel at 94% of the width and 88% of the height, never below 1 px; a 400x300 area
    // gives maxW 376 and maxH 264.
    int maxW = Math.max(1, Mth.floor(available.width() * 0.94f));
    int maxH = Math.max(1, Mth.floor(available.height() * 0.88f));
    // The measured width is capped at maxW and then raised to px(200); a body measuring 150 with
    // px(200) = 200 gets 200.
    int w = Math.max(ctx.px(200), Math.min(maxW, body.measureWidth(ctx, maxW)));
    int h = Math.max(ctx.px(120), Math.min(maxH, body.measureHeight(ctx, w, maxH)));
    // The minimums can exceed the caps on small areas, so the caps are applied again and win; a
    // 150-wide area gives maxW 141, so a width of 200 drops to 141.
    w = Math.min(w, maxW);
    h = Math.min(h, maxH);
    // Integer division puts any odd leftover pixel on the right or bottom side.
    int x = available.x() + (available.width() - w) / 2;
    int y = available.y() + (available.height() - h) / 2;
    body.layout(ctx, new Bounds(x, y, w, h));
    // The layer's own bounds cover the whole available area, not just the body, so it can receive
    // events outside the panel.
    applyLayout(available);
  }

  @Override
  public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
    if (!isVisible()) {
      return false;
    }
    boolean inBody = body.bounds().contains(mouseX, mouseY);
    if (inBody) {
      return body.hitTest(ctx, mouseX, mouseY, out);
    }
    // Outside the body, the layer adds itself as the target and returns true, so the point counts
    // as hit by the modal rather than by anything beneath it.
    out.add(new HitTarget(this, 10_000));
    return true;
  }

  @Override
  public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
    // The double coordinates are truncated to int for the bounds check.
    if (!body.bounds().contains((int) mouseX, (int) mouseY)) {
      if (dismissOnBackdropClick && onDismiss != null) {
        onDismiss.run();
      }
      // The click is reported as handled even when no dismiss runs, so it never reaches components
      // behind the modal.
      return true;
    }
    return body.onMouseClicked(ctx, mouseX, mouseY, button);
  }

  @Override
  public boolean onKeyPressed(GuiContext ctx, int key, int scanCode, int modifiers) {
    return body.onKeyPressed(ctx, key, scanCode, modifiers);
  }

  @Override
  public boolean onCharTyped(GuiContext ctx, char codePoint, int modifiers) {
    return body.onCharTyped(ctx, codePoint, modifiers);
  }

  @Override
  protected boolean isInteractive() {
    return true;
  }

  @Override
  protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
    Bounds b = body.bounds();
    // Empty body bounds, as before the first layout, skip the frame and only the body render runs.
    if (!b.isEmpty()) {
      // Translucent themes get only a 1 px strong border; otherwise an opaque elevated fill is
      // drawn first, then a rounded plate with the strong border.
      if (ctx.theme().translucentSurfaces()) {
        RoundRects.border(graphics, b.x(), b.y(), b.width(), b.height(), 1, ctx.theme().borderStrong());
      } else {
        int fill = ctx.theme().opaqueSurface(ctx.theme().surfaceElevated());
        graphics.fill(b.x(), b.y(), b.right(), b.bottom(), fill);
        RoundRects.plate(
            graphics,
            b.x(),
            b.y(),
            b.width(),
            b.height(),
            ctx.theme().radiusMedium(),
            0,
            ctx.theme().borderStrong());
      }
    }
    // The body is drawn after the frame so it sits on top of it.
    body.render(graphics, ctx);
  }

  /** Full-screen invisible blocker (no visual). */
  public static final GuiComponent BACKDROP =
      new GuiComponent("modal_block") {
        @Override
        public void layout(GuiContext ctx, Bounds available) {
          applyLayout(available);
        }

        @Override
        public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
          // Every click inside its bounds is reported as handled, whatever the button.
          return true;
        }
      };
}
