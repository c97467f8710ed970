/*
 * Draws one line of text, cutting its end and appending "..." when it is wider than maxWidth.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.text;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Clipped single-line text with a trailing ellipsis (no tooltips).
 */
public final class TextOverflow {
  private TextOverflow() {}

  public static void drawEllipsis(
      Font font, GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
    // Widths of 4 or less draw nothing at all.
    if (maxWidth <= 4) {
      return;
    }
    String full = text.getString();
    if (font.width(full) <= maxWidth) {
      graphics.drawString(font, text, x, y, color, false);
      return;
    }
    String ellipsis = "...";
    String s = full;
    // Removes one character at a time until text plus ellipsis fits; it stops at one character, so
    // that single character plus "..." may still exceed maxWidth.
    while (s.length() > 1 && font.width(s + ellipsis) > maxWidth) {
      s = s.substring(0, s.length() - 1);
    }
    graphics.drawString(font, s + ellipsis, x, y, color, false);
  }
}
