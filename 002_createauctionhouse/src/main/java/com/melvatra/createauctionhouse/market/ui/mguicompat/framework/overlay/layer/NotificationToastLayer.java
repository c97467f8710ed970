/*
 * A timed toast placed at the bottom center of the available area that fades in, holds, and fades
 * out based on wall-clock time since construction. Layout wraps the message into messageLines,
 * which rendering then draws, so layout must run before render for the message to appear.
 * isExpired reports when the duration has elapsed, for the owner to act on, and the toast never
 * takes pointer hits. The tone selects the theme color used for the border and the left accent
 * stripe.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.layer;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.NotificationTone;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.ToastOverlay;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/** Bottom-center transient notification toast. */
public final class NotificationToastLayer extends GuiComponent implements ToastOverlay {
  public static final long DEFAULT_DURATION_MS = 3000L;

  private static final long FADE_IN_MS = 180L;
  private static final long FADE_OUT_MS = 420L;

  private final Component title;
  private final Component message;
  private final NotificationTone tone;
  private final long createdAtMs;
  private final long durationMs;
  private List<FormattedCharSequence> messageLines = List.of();

  public NotificationToastLayer(Component title, Component message) {
    this(title, message, NotificationTone.INFO, DEFAULT_DURATION_MS);
  }

  public NotificationToastLayer(Component title, Component message, NotificationTone tone, long durationMs) {
    super("notification_toast");
    // Null title or message becomes empty text, and a null tone becomes INFO, so later code never
    // checks for null.
    this.title = title == null ? Component.empty() : title;
    this.message = message == null ? Component.empty() : message;
    this.tone = tone == null ? NotificationTone.INFO : tone;
    // The clock starts at construction, so the fade-in runs even if the first render comes later.
    this.createdAtMs = System.currentTimeMillis();
    // Durations are floored at 1000 ms; a request for 200 gives 1000.
    this.durationMs = Math.max(1000L, durationMs);
    overlayPortal(true);
  }

  @Override
  public boolean isExpired() {
    return elapsedMs() >= durationMs;
  }

  @Override
  public void layout(GuiContext ctx, Bounds available) {
    // Uses a default bottom offset of vSpacing(12); layoutToast accepts other offsets from
    // callers.
    layoutToast(ctx, available, ctx.vSpacing(12));
  }

  @Override
  public void layoutToast(GuiContext ctx, Bounds available, int bottomOffset) {
    int outerMargin = ctx.hSpacing(8);
    int padX = ctx.hSpacing(10);
    int padY = ctx.vSpacing(7);
    int gap = ctx.vSpacing(3);
    // The panel limit shrinks with the area minus both margins but stays between px(160) and
    // px(340), so on a narrow area px(160) wins even if it is wider than the area.
    int maxWidth = Math.max(ctx.px(160), Math.min(ctx.px(340), available.width() - outerMargin * 2));
    int titleWidth = title.getString().isBlank() ? 0 : ctx.font().width(title);
    // Wrap width never falls below px(120), even when the padding eats most of maxWidth.
    int textCap = Math.max(ctx.px(120), maxWidth - padX * 2);
    // A blank message gives no lines, so neither the gap nor any message height is added below.
    messageLines = message.getString().isBlank() ? List.of() : ctx.font().split(message, textCap);
    int messageWidth = 0;
    for (FormattedCharSequence line : messageLines) {
      messageWidth = Math.max(messageWidth, ctx.font().width(line));
    }
    int contentWidth = Math.max(titleWidth, messageWidth);
    // Width follows the widest text plus padding, clamped to the range; content 80 with padX 10
    // gives 100, which is raised to px(120).
    int width = Mth.clamp(contentWidth + padX * 2, ctx.px(120), maxWidth);
    // With padY 7, line height 9 and gap 3, a title plus two message lines gives 14 + 9 + 3 + 18 =
    // 44.
    int height = padY * 2;
    if (!title.getString().isBlank()) {
      height += ctx.font().lineHeight;
    }
    if (!messageLines.isEmpty()) {
      if (!title.getString().isBlank()) {
        height += gap;
      }
      height += messageLines.size() * ctx.font().lineHeight;
    }
    int x = available.x() + (available.width() - width) / 2;
    // The bottom edge sits bottomOffset above the available area's bottom.
    int y = available.bottom() - bottomOffset - height;
    applyLayout(new Bounds(x, y, width, height));
  }

  @Override
  protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
    float alpha = currentAlpha();
    // Near-zero alpha skips all drawing, including the frame.
    if (alpha <= 0.01f) {
      return;
    }
    Bounds b = bounds();
    int radius = ctx.theme().radiusMedium();
    // Alpha scales each theme color's own alpha channel rather than replacing it.
    int fill = withAlpha(ctx.theme().surfaceElevated(), alpha * 0.96f);
    int border = withAlpha(toneColor(ctx.theme()), alpha * 0.9f);
    int primary = withAlpha(ctx.theme().textPrimary(), alpha);
    int muted = withAlpha(ctx.theme().textMuted(), alpha);
    int padX = ctx.hSpacing(10);
    int padY = ctx.vSpacing(7);
    int y = b.y() + padY;
    RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), radius, fill, border);
    // The 3 px accent stripe stops one radius short of each end so it stays inside the rounded
    // corners.
    graphics.fill(b.x(), b.y() + radius, b.x() + ctx.px(3), b.bottom() - radius, border);
    if (!title.getString().isBlank()) {
      graphics.drawString(ctx.font(), title, b.x() + padX, y, primary, false);
      // This gap must match vSpacing(3) in layoutToast, or the text would overrun the height
      // computed there.
      y += ctx.font().lineHeight + ctx.vSpacing(3);
    }
    for (FormattedCharSequence line : messageLines) {
      graphics.drawString(ctx.font(), line, b.x() + padX, y, muted, false);
      y += ctx.font().lineHeight;
    }
  }

  @Override
  public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
    // Never hit, so pointer events pass through to whatever lies beneath.
    return false;
  }

  private long elapsedMs() {
    // Clamped at zero so a clock stepping backwards cannot give a negative elapsed time.
    return Math.max(0L, System.currentTimeMillis() - createdAtMs);
  }

  private float currentAlpha() {
    long elapsed = elapsedMs();
    if (elapsed < FADE_IN_MS) {
      return Mth.clamp(elapsed / (float) FADE_IN_MS, 0f, 1f);
    }
    // With 3000 ms, alpha rises from 0 to 1 over the first 180 ms (0.5 at 90), stays at 1 until
    // 2580, then falls to 0 at 3000 (0.5 at 2790). The max keeps the fade-out from starting before
    // the fade-in ends.
    long fadeOutStart = Math.max(FADE_IN_MS, durationMs - FADE_OUT_MS);
    if (elapsed >= fadeOutStart) {
      return Mth.clamp((durationMs - elapsed) / (float) FADE_OUT_MS, 0f, 1f);
    }
    return 1f;
  }

  private int toneColor(ThemeTokens theme) {
    return switch (tone) {
      case SUCCESS -> theme.success();
      case WARNING -> theme.warning();
      case DANGER -> theme.danger();
      case INFO -> theme.info();
    };
  }

  private static int withAlpha(int argb, float alpha) {
    // Multiplies the existing alpha byte and keeps RGB; alpha 0xC0 (192) at 0.5 becomes 96 (0x60).
    int a = Mth.clamp((int) (((argb >>> 24) & 0xFF) * alpha), 0, 255);
    return (argb & 0x00FFFFFF) | (a << 24);
  }
}
