/*
 * A tooltip panel that wraps its text and places itself below and to the right of an anchor point,
 * kept inside the available area. update swaps the text and anchor and marks layout dirty, and
 * layout then rebuilds the wrapped lines that render draws, so render relies on a prior layout.
 * Pointer hits always pass through.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.layer;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.TooltipTexts;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Lightweight tooltip panel placed near an anchor point. */
public final class TooltipOverlayLayer extends GuiComponent {
  private Component text;
  private List<FormattedCharSequence> lines = List.of();
  private int anchorX;
  private int anchorY;

  public TooltipOverlayLayer(Component text, int anchorX, int anchorY) {
    super("tooltip");
    this.text = text == null ? Component.empty() : text;
    this.anchorX = anchorX;
    this.anchorY = anchorY;
    overlayPortal(true);
  }

  public void update(Component nextText, int nextAnchorX, int nextAnchorY) {
    this.text = nextText == null ? Component.empty() : nextText;
    this.anchorX = nextAnchorX;
    this.anchorY = nextAnchorY;
    markLayoutDirty();
  }

  @Override
  public void layout(GuiContext ctx, Bounds available) {
    int pad = ctx.spacing(4);
    int lineGap = 2;
    Font font = ctx.font();
    // Wrap width is the available width minus 24, kept between 80 and 240; a 200-wide area gives
    // 176.
    int maxInner = Math.max(80, Math.min(240, available.width() - 24));
    lines = font.split(text, maxInner);
    int tw = 0;
    for (FormattedCharSequence line : lines) {
      tw = Math.max(tw, font.width(line));
    }
    // When splitting yields no lines, the whole text becomes one line so the panel still has one
    // line of height.
    if (lines.isEmpty()) {
      tw = font.width(text);
      lines = List.of(text.getVisualOrderText());
    }
    // Gaps go only between lines; three lines at height 9 with gap 2 give 27 + 4 = 31.
    int innerH = lines.size() * font.lineHeight + Math.max(0, lines.size() - 1) * lineGap;
    // At least 4 px of inner width, so empty text still gets a visible box.
    int w = Math.max(tw, 4) + pad * 2;
    int h = innerH + pad * 2;
    // Offset 12 from the anchor, then pulled back to keep a 4 px margin; width 300, w 100 and
    // anchorX 250 give min(262, 196) = 196. If the panel is too wide, the floor of 4 wins.
    int x = Math.max(4, Math.min(anchorX + 12, available.width() - w - 4));
    int y = Math.max(4, Math.min(anchorY + 12, available.height() - h - 4));
    applyLayout(new Bounds(x, y, w, h));
  }

  @Override
  protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
    // Blank text draws nothing, even though layout still gave the panel bounds.
    if (TooltipTexts.isBlank(text)) {
      return;
    }
    Bounds b = bounds();
    int pad = ctx.spacing(4);
    // This gap must match the lineGap used in layout, or the text would overrun the computed
    // height.
    int lineGap = 2;
    RoundRects.fill(
        graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), ctx.theme().surfaceElevated());
    int ty = b.y() + pad;
    for (FormattedCharSequence line : lines) {
      // The final true draws the text with a drop shadow.
      graphics.drawString(ctx.font(), line, b.x() + pad, ty, ctx.theme().textPrimary(), true);
      ty += ctx.font().lineHeight + lineGap;
    }
  }

  @Override
  public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
    return false;
  }
}
