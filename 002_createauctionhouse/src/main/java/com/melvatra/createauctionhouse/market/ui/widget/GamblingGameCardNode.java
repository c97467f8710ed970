/*
 * Draws a clickable game tile for a gambling menu: a cropped 16:9 background image, or a generated
 * gradient-and-shapes fallback when that image resource is absent, plus an accent tint, two count
 * badges, a scaled centered title and a child Play button. measureSelf and layout size the tile
 * and place the button in its lower part. On each frame renderSelf advances a time-based hover
 * fraction through tickHover and uses it to set the tint strength and the button's visibility and
 * enabled state. renderChildren then reads that stored fraction to fade the button in with a
 * shader alpha, restoring shader color and blend afterwards. The static textureForGame maps a game
 * id to a texture path that callers can pass as the background.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.Mth;

/** 16:9 art tile with accent wash, corner badges and large game title; hovering reveals the play button. */
public final class GamblingGameCardNode extends GuiComponent {

    /**
     * Alpha bytes for the accent wash; the drawn alpha is interpolated between these by the hover
     * fraction, e.g. halfway gives round(14 + 0.5 * 48) = 38.
     */
    private static final int WASH_ALPHA_IDLE = 14;
    private static final int WASH_ALPHA_HOVER = 62;
    /**
     * Time for the hover fraction to cross the full 0 to 1 range; tickHover divides elapsed
     * milliseconds by this.
     */
    private static final long WASH_FADE_MS = 120L;
    /** Peak alpha of the play button at full hover. */
    private static final float PLAY_BASE_ALPHA = 0.38f;
    private static final int BADGE_BG = 0xCC0A0A0C;
    private static final int BADGE_BORDER = 0xAAFFFFFF;
    /** Source art aspect (256x144); the art is cropped to fit rather than squashed. */
    private static final float BACKGROUND_ASPECT = 16f / 9f;

    /**
     * Null becomes empty, so the hashCode seed in paintProceduralBackground is always defined.
     */
    private final String gameId;
    private final ResourceLocation background;
    private final String title;
    /**
     * Accent color as RGB; its top byte is ignored, since every use masks with 0xFFFFFF or reads
     * single channels.
     */
    private final int accent;
    private final int rounds24h;
    private final int viewers;
    private final ButtonNode play;
    /**
     * Hover fraction in 0..1, written by tickHover during renderSelf and read again by
     * renderChildren for the button alpha; lastHoverMs holds the previous tick time, with 0
     * meaning not yet ticked.
     */
    private float hover01;
    private long lastHoverMs;

    /**
     * Same as the full constructor with both badge counts at zero.
     */
    public GamblingGameCardNode(String id, String gameId, ResourceLocation background,
                                String title, int accent, Runnable onPlay) {
        this(id, gameId, background, title, accent, 0, 0, onPlay);
    }

    public GamblingGameCardNode(String id, String gameId, ResourceLocation background,
                                String title, int accent, int rounds24h, int viewers,
                                Runnable onPlay) {
        super(id);
        this.gameId = gameId == null ? "" : gameId;
        this.background = background;
        this.title = title == null ? "" : title;
        this.accent = accent;
        this.rounds24h = Math.max(0, rounds24h);
        this.viewers = Math.max(0, viewers);
        // The Play button belongs to this card: it is parented here, returned from children(),
        // starts hidden, and renderSelf shows and enables it only as the hover fraction grows.
        this.play = new ButtonNode(id + "_play", Component.literal("Play"), onPlay,
                ActionDescriptor.ActionStyle.PRIMARY).centerLabel();
        play.setParent(this);
        play.visible(false);
        // Negative min and pref sizes mark them unset, so measureSelf falls back to its own
        // px-based defaults; the card grows into spare space and won't shrink.
        withConstraints(LayoutConstraints.builder().grow(1.0f).minSize(-1, -1).prefSize(-1, -1)
                .shrinkAllowed(false).build());
    }

    /**
     * The texture is in the create_auction_house namespace. to_the_moon uses the crash art, other
     * unknown ids build the file name from the id, and null gives gambling_card_unknown. The file
     * need not exist, because renderSelf checks for it.
     */
    public static ResourceLocation textureForGame(String gameId) {
        String path = switch (gameId == null ? "" : gameId) {
            case "coin_toss" -> "textures/gui/gambling_card_coin_toss.png";
            case "trader" -> "textures/gui/gambling_card_trader.png";
            case "minesweeper" -> "textures/gui/gambling_card_minesweeper.png";
            case "to_the_moon" -> "textures/gui/gambling_card_crash.png";
            case "over_under" -> "textures/gui/gambling_card_over_under.png";
            default -> "textures/gui/gambling_card_" + (gameId == null ? "unknown" : gameId) + ".png";
        };
        return ResourceLocation.fromNamespaceAndPath("create_auction_house", path);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(play);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // Defaults to px(140) by px(156) unless preferred sizes are set; width is then capped by
        // maxWidth.
        int w = lc.prefWidth() >= 0 ? lc.prefWidth() : ctx.px(140);
        int h = lc.prefHeight() >= 0 ? lc.prefHeight() : ctx.px(156);
        if (maxWidth > 0) {
            w = Math.min(w, maxWidth);
        }
        // With a positive maxWidth the height comes from that width at the 16:9 art ratio, clamped
        // to px(128)..px(192); e.g. maxWidth 300 gives round(300 / 1.778) = 169 before clamping.
        // Both sizes are finally raised to the minimums, which default to px(96) and px(128).
        if (maxWidth > 0) {
            h = Math.min(Math.max(ctx.px(128), Math.round(maxWidth / BACKGROUND_ASPECT)), ctx.px(192));
        }
        return Size.of(Math.max(lc.minWidth() >= 0 ? lc.minWidth() : ctx.px(96), w),
                Math.max(lc.minHeight() >= 0 ? lc.minHeight() : ctx.px(128), h));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
        // Button height is capped at px(36) with 4 px margin each side. Width is at least px(84)
        // or three heights, capped at the card width minus 8.
        int btnH = Math.min(available.height() - 8, ctx.px(36));
        int btnW = Math.min(available.width() - 8, Math.max(ctx.px(84), btnH * 3));
        int bx = available.x() + (available.width() - btnW) / 2;
        // Centers the button on the point three quarters down the card, then clamps it 4 px
        // inside; e.g. a card at y 0 of height 156 with a 36-high button gives center 117 and top
        // 99.
        int centerY = available.y() + (int) Math.round(available.height() * 0.75);
        int by = Math.max(available.y() + 4, Math.min(available.bottom() - btnH - 4, centerY - btnH / 2));
        play.layout(ctx, new Bounds(bx, by, btnW, btnH));
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        // Hover is tested against the whole card, so pointing at the button inside still counts.
        boolean hovered = b.contains(ctx.mouseX(), ctx.mouseY());
        float hover = tickHover(hovered);
        int washAlpha = Math.round(Mth.lerp(hover, (float) WASH_ALPHA_IDLE, (float) WASH_ALPHA_HOVER));
        // Separate thresholds: the button appears early in the fade but is enabled only past 0.35.
        play.visible(hover > 0.02f);
        play.enabled(hover > 0.35f);

        // The resource lookup runs every frame; a null or missing texture switches to the
        // procedural fallback.
        if (background != null && hasTexture(background)) {
            RenderSystem.enableBlend();
            // Shader color above 1 brightens the art; it is reset to white right after the blit so
            // later draws are unaffected.
            RenderSystem.setShaderColor(1.18f, 1.18f, 1.18f, 1f);
            // Crops the 256x144 source to the card's aspect instead of stretching it. A wider card
            // keeps full width and trims rows evenly, a taller one trims columns. E.g. 200x100
            // (aspect 2) samples 256x128 from y 8; 140x156 (aspect 0.897) samples 129x144 from x
            // 63. A zero height uses the art ratio, so nothing is cropped.
            float targetAspect = b.height() <= 0 ? BACKGROUND_ASPECT : (float) b.width() / (float) b.height();
            int srcW = 256;
            int srcH = 144;
            int srcX = 0;
            int srcY = 0;
            if (targetAspect > BACKGROUND_ASPECT) {
                srcH = Math.max(1, Math.round(srcW / targetAspect));
                srcY = Math.max(0, (144 - srcH) / 2);
            } else if (targetAspect < BACKGROUND_ASPECT) {
                srcW = Math.max(1, Math.round(srcH * targetAspect));
                srcX = Math.max(0, (256 - srcW) / 2);
            }
            graphics.blit(background, b.x(), b.y(), b.width(), b.height(), srcX, srcY, srcW, srcH, 256, 144);
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
            graphics.fill(b.x(), b.y(), b.right(), b.bottom(), (washAlpha << 24) | (accent & 0xFFFFFF));
            // Darkening band behind the title, drawn one pixel row at a time over at least 14 rows
            // or a quarter of the card. Alpha falls quadratically from 48 at the top edge; a
            // quarter of the way down it is round(48 * 0.75^2) = 27.
            int titleShadeH = Math.max(14, b.height() / 4);
            for (int i = 0; i < titleShadeH; i++) {
                float t = 1f - i / (float) titleShadeH;
                int a = Math.round(48f * t * t);
                graphics.fill(b.x(), b.y() + i, b.right(), b.y() + i + 1, a << 24);
            }
        } else {
            paintProceduralBackground(graphics, b);
            graphics.fill(b.x(), b.y(), b.right(), b.bottom(),
                    (washAlpha << 24) | (accent & 0xFFFFFF));
        }

        // One-pixel accent border at fixed 0xAA alpha, drawn after the background so it sits on
        // top.
        RoundRects.border(graphics, b.x(), b.y(), b.width(), b.height(),
                1, 0xAA000000 | (accent & 0xFFFFFF));

        paintCornerBadges(graphics, ctx, b);

        // Title scale is the GUI's effective scale times 1.15, clamped to 1.15..2.4. The title is
        // centered by its scaled width and drawn in a pushed pose, so the scale does not reach
        // later draws.
        int pad = ctx.spacing(10);
        int titleW = ctx.font().width(title);
        float scale = Math.max(1.15f, Math.min(2.4f, ctx.scale().effectiveScale() * 1.15f));
        int scaledW = Math.round(titleW * scale);
        int tx = b.x() + (b.width() - scaledW) / 2;
        int ty = b.y() + Math.max(pad, ctx.px(22));
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(tx, ty, 0);
        pose.scale(scale, scale, 1f);
        graphics.drawString(ctx.font(), title, 0, 0, 0xFFFFFFFF, true);
        pose.popPose();
    }

    /** Rounds + viewers badges in opposite top corners. */
    private void paintCornerBadges(GuiGraphics graphics, GuiContext ctx, Bounds b) {
        // Badge text is drawn at least 1.15x, with padding of at least 4 px horizontally and 2 px
        // vertically.
        String left = formatCount(rounds24h) + " \u00b7 24h";
        String right = formatCount(viewers) + " in";
        int inset = Math.max(3, ctx.px(4));
        int padX = Math.max(4, ctx.px(5));
        int padY = Math.max(2, ctx.px(3));
        float ts = Math.max(1.15f, ctx.scale().effectiveScale());
        int textH = Math.max(1, Math.round(ctx.font().lineHeight * ts));
        int badgeH = textH + padY * 2;

        int leftW = Math.round(ctx.font().width(left) * ts) + padX * 2;
        int lx = b.x() + inset;
        int ly = b.y() + inset;
        graphics.fill(lx, ly, lx + leftW, ly + badgeH, BADGE_BG);
        RoundRects.border(graphics, lx, ly, leftW, badgeH, 1, BADGE_BORDER);
        PoseStack pose = graphics.pose();
        pose.pushPose();
        pose.translate(lx + padX, ly + padY, 0.0);
        pose.scale(ts, ts, 1f);
        graphics.drawString(ctx.font(), left, 0, 0, 0xFFE8E8EA, false);
        pose.popPose();

        int rightW = Math.round(ctx.font().width(right) * ts) + padX * 2;
        // Anchored from the right edge by its measured width, so longer counts grow leftward.
        int rx = b.right() - inset - rightW;
        int ry = b.y() + inset;
        graphics.fill(rx, ry, rx + rightW, ry + badgeH, BADGE_BG);
        RoundRects.border(graphics, rx, ry, rightW, badgeH, 1, BADGE_BORDER);
        pose.pushPose();
        pose.translate(rx + padX, ry + padY, 0.0);
        pose.scale(ts, ts, 1f);
        graphics.drawString(ctx.font(), right, 0, 0, 0xFFE8E8EA, false);
        pose.popPose();
    }

    /**
     * Below 1000 the number is shown as is. Below 10000 it gets one decimal (1234 gives 1.2k).
     * Above that it is whole thousands, truncated (12345 gives 12k). Locale.ROOT keeps the decimal
     * point a dot.
     */
    private static String formatCount(int n) {
        if (n < 1000) {
            return Integer.toString(n);
        }
        if (n < 10_000) {
            return String.format(Locale.ROOT, "%.1fk", n / 1000.0);
        }
        return (n / 1000) + "k";
    }

    /**
     * Moves hover01 toward 1 when hovered and toward 0 otherwise, by elapsed time over
     * WASH_FADE_MS; the first call snaps straight to the target. Elapsed time is capped at 50 ms,
     * so after a stall it moves at most 50/120, about 0.42, in one frame.
     */
    private float tickHover(boolean hovered) {
        long now = System.currentTimeMillis();
        if (lastHoverMs <= 0L) {
            lastHoverMs = now;
            hover01 = hovered ? 1f : 0f;
        } else {
            float dt = Math.min(50f, (float) (now - lastHoverMs)) / (float) WASH_FADE_MS;
            lastHoverMs = now;
            float target = hovered ? 1f : 0f;
            if (hover01 < target) {
                hover01 = Math.min(target, hover01 + dt);
            } else if (hover01 > target) {
                hover01 = Math.max(target, hover01 - dt);
            }
        }
        return hover01;
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        // Alpha peaks at 0.38. Children are skipped below 0.02, i.e. while hover01 is under about
        // 0.053. The shader color set here tints everything super.renderChildren draws.
        float alpha = PLAY_BASE_ALPHA * hover01;
        if (alpha <= 0.02f) {
            return;
        }
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
        // finally restores white shader color and disables blend even if child rendering throws,
        // so the fade does not carry over to other widgets.
        try {
            super.renderChildren(graphics, ctx);
            Bounds pb = play.bounds();
            if (!pb.isEmpty()) {
                // Outline alpha follows the fade, e.g. 0.38 gives round(96.9) = 97.
                int borderA = Math.round(255f * alpha) & 0xFF;
                RoundRects.border(graphics, pb.x(), pb.y(), pb.width(), pb.height(),
                        1, borderA << 24);
            }
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Fallback art: a vertical gradient from the accent darkened 22% to 58%, then ten translucent
     * lightened rectangles, then faint 2 px vertical stripes every 12 px.
     */
    private void paintProceduralBackground(GuiGraphics graphics, Bounds b) {
        int top = darken(accent, 0.22f);
        int bot = darken(accent, 0.58f);
        for (int i = 0; i < b.height(); i++) {
            // t runs from 0 on the first row to 1 on the last; a card 1 px high keeps the top
            // color.
            float t = b.height() <= 1 ? 0f : i / (float) (b.height() - 1);
            graphics.fill(b.x(), b.y() + i, b.right(), b.y() + i + 1, lerpColor(top, bot, t));
        }
        // Shapes are seeded by the game id's hash, so a given game gets the same layout every
        // frame and in every instance.
        int hash = gameId.hashCode();
        for (int i = 0; i < 10; i++) {
            int h = mix(hash + i * 97);
            // Different bit ranges of each mixed seed pick the position, a size of 22..69 by
            // 12..39, and an alpha of 0x46..0x8B. Rectangles are clipped at the right and bottom
            // edges.
            int gx = b.x() + Math.floorMod(h, Math.max(1, b.width()));
            int gy = b.y() + Math.floorMod(h >> 8, Math.max(1, b.height()));
            int rw = 22 + Math.floorMod(h >> 16, 48);
            int rh = 12 + Math.floorMod(h >> 20, 28);
            int a = 0x46 + Math.floorMod(h >> 4, 0x46);
            graphics.fill(gx, gy, Math.min(b.right(), gx + rw), Math.min(b.bottom(), gy + rh),
                    (a << 24) | (lighten(accent, 0.42f) & 0xFFFFFF));
        }
        // Starting at minus the height only shifts the stripe phase; stripes left of the card fail
        // the bounds test and are skipped.
        for (int i = -b.height(); i < b.width(); i += 12) {
            int x0 = b.x() + i;
            for (int s = 0; s < 2; s++) {
                int xx = x0 + s;
                if (xx >= b.x() && xx < b.right()) {
                    graphics.fill(xx, b.y(), xx + 1, b.bottom(), 0x28FFFFFF);
                }
            }
        }
    }

    private static boolean hasTexture(ResourceLocation loc) {
        Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(loc);
        return res.isPresent();
    }

    /**
     * Xor-shifts and multiplies spread the bits, so seeds 97 apart give well-separated values.
     */
    private static int mix(int x) {
        x ^= x >>> 16;
        x *= 0x7feb352d;
        x ^= x >>> 15;
        x *= 0x846ca68b;
        return x ^ (x >>> 16);
    }

    /**
     * Scales each channel by 1 - amount, truncating, and returns the color fully opaque whatever
     * the input alpha.
     */
    private static int darken(int rgb, float amount) {
        amount = Mth.clamp(amount, 0f, 1f);
        int r = (int) (((rgb >> 16) & 0xFF) * (1f - amount));
        int g = (int) (((rgb >> 8) & 0xFF) * (1f - amount));
        int b = (int) ((rgb & 0xFF) * (1f - amount));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Moves each channel the given fraction toward 255; e.g. 100 at 0.42 becomes 100 + round(155 *
     * 0.42) = 165.
     */
    private static int lighten(int rgb, float amount) {
        amount = Mth.clamp(amount, 0f, 1f);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        r += Math.round((255 - r) * amount);
        g += Math.round((255 - g) * amount);
        b += Math.round((255 - b) * amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Interpolates each channel with t clamped to 0..1; the result is opaque.
     */
    private static int lerpColor(int a, int b, float t) {
        t = Mth.clamp(t, 0f, 1f);
        int ar = (a >>> 16) & 0xFF;
        int ag = (a >>> 8) & 0xFF;
        int ab = a & 0xFF;
        int br = (b >>> 16) & 0xFF;
        int bg = (b >>> 8) & 0xFF;
        int bb = b & 0xFF;
        return 0xFF000000
                | (ar + Math.round((br - ar) * t)) << 16
                | (ag + Math.round((bg - ag) * t)) << 8
                | (ab + Math.round((bb - ab) * t));
    }
}
