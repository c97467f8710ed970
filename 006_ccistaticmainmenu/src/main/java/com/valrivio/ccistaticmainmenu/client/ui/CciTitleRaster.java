/*
 * Draws the stacked "Capital / Industries" wordmark, an optional season label and the Minecraft
 * version line with Java2D into an offscreen image, uploads it as a DynamicTexture and blits it
 * onto the title screen. ensure does the work: it derives pixel sizes from the layout and display
 * density, hashes every input into a key, and re-rasterizes only when that key changes. Texture
 * and sizes live in static fields shared by all callers, so width() and height() report zero until
 * ensure has run through prepare or blit.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.config.CciClientConfig;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class CciTitleRaster {

    private static final String CAPITAL = "Capital";
    private static final String INDUSTRIES = "Industries";

    /**
     * Passed to TextAttribute.TRACKING, which is a fraction of the font size, so glyph spacing
     * tightens by 7% of the hero size.
     */
    private static final float TRACKING = -0.07f;

    /**
     * Fraction of the hero ascent by which the "Industries" baseline is pulled up under "Capital",
     * making the two lines overlap.
     */
    private static final float LINE_OVERLAP = 0.42f;

    private static final ResourceLocation TEXTURE_ID =
            ResourceLocation.fromNamespaceAndPath("cci_static_mainmenu", "dynamic/title_raster");

    /**
     * texW and texH are the raster's pixel size; drawW and drawH are the on-screen size after
     * dividing by density, so the texture holds more pixels than the area it fills.
     */
    private static DynamicTexture texture;
    private static int texW;
    private static int texH;
    /**
     * MIN_VALUE only marks that nothing is built yet; ensure also tests texture for null, so the
     * first call builds regardless of the key.
     */
    private static int cacheKey = Integer.MIN_VALUE;
    private static int drawW;
    private static int drawH;

    private CciTitleRaster() {
    }

    public static void blit(GuiGraphics graphics, CciMenuLayout layout, LogicalGuiScale scale, float alpha) {
        if (alpha <= 0.01f) {
            return;
        }
        ensure(layout, scale);
        if (texture == null || drawW <= 0 || drawH <= 0) {
            return;
        }
        RenderSystem.enableBlend();
        // Alpha is applied as a colour tint and reset to opaque white afterwards so later draws in
        // the same frame are not faded.
        graphics.setColor(1f, 1f, 1f, Mth.clamp(alpha, 0f, 1f));
        graphics.blit(TEXTURE_ID,
                layout.titleX(), layout.titleY(),
                drawW, drawH,
                0f, 0f, texW, texH, texW, texH);
        graphics.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /**
     * Builds or refreshes the texture without drawing, so callers can read width() and height()
     * for layout before the first blit.
     */
    public static void prepare(CciMenuLayout layout, LogicalGuiScale scale) {
        ensure(layout, scale);
    }

    public static int width() {
        return drawW;
    }

    public static int height() {
        return drawH;
    }

    private static void ensure(CciMenuLayout layout, LogicalGuiScale scale) {
        // Density never drops below 1. Example: a capital scale of 4.4 at density 2 gives heroPx =
        // round(11 × 4.4 × 2) = 97.
        float dens = Math.max(1f, CciHiResScale.scaleFactor(scale));

        int heroPx = Math.max(24, Math.round(11f * layout.titleScaleCapital() * dens));
        int seasonPx = Math.max(14, Math.round(12f * layout.titleScaleSubtitle() * dens));

        int metaPx = Math.max(11, Math.round(10f * layout.titleScaleSubtitle() * dens));
        int seasonTitleGap = Math.max(0, Math.round(1f * layout.uiScale() * dens));
        int versionGap = Math.max(10, Math.round(14f * layout.uiScale() * dens));

        String season = CciClientConfig.trimmedSeasonLabel();
        String mcLine = "Minecraft " + SharedConstants.getCurrentVersion().getName();

        // Re-rasterize only when a size, text or colour input changed.
        int key = Objects.hash(heroPx, seasonPx, metaPx, seasonTitleGap, versionGap,
                season, mcLine,
                CciTheme.ORANGE_PRIMARY, CciTheme.TEXT_OFF_WHITE, CciTheme.TEXT_MUTED);
        if (texture != null && key == cacheKey) {
            return;
        }

        Font heroFont = heavyFont(heroPx);
        Font seasonFont = new Font(Font.SANS_SERIF, Font.BOLD, seasonPx);
        Font metaFont = new Font(Font.SANS_SERIF, Font.PLAIN, metaPx);

        // A throwaway 8×8 image supplies a Graphics2D with the same hints as the final draw, so
        // measured widths match what gets rendered.
        BufferedImage measure = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = measure.createGraphics();
        applyHints(mg);
        FontMetrics heroFm = mg.getFontMetrics(heroFont);
        FontMetrics seasonFm = mg.getFontMetrics(seasonFont);
        FontMetrics metaFm = mg.getFontMetrics(metaFont);
        mg.dispose();

        int capitalW = Math.max(1, heroFm.stringWidth(CAPITAL));
        int industriesW = Math.max(1, heroFm.stringWidth(INDUSTRIES));
        int seasonW = season.isEmpty() ? 0 : seasonFm.stringWidth(season);
        int mcW = metaFm.stringWidth(mcLine);
        int pad = 8;
        int rasterW = Math.max(capitalW, Math.max(industriesW, Math.max(seasonW, mcW))) + pad;

        int capitalAscent = heroFm.getAscent();
        int capitalDescent = heroFm.getDescent();
        int industriesAscent = heroFm.getAscent();
        int industriesDescent = heroFm.getDescent();
        int overlapPx = Math.round(capitalAscent * LINE_OVERLAP);

        // Traced with ascent 80 and descent 20: overlap is round(80 × 0.42) = 34, Capital's
        // baseline is 82, Industries' is 82 + 20 + 80 − 34 = 148, and the stack bottom is 168.
        int capitalBaseline = capitalAscent + 2;
        int industriesBaseline = capitalBaseline + capitalDescent + industriesAscent - overlapPx;
        int stackBottom = industriesBaseline + industriesDescent;
        int seasonBaseline;
        int afterTitle;
        if (season.isEmpty()) {
            seasonBaseline = stackBottom;
            afterTitle = stackBottom + versionGap;
        } else {

            // The season line tucks up into 55% of the Industries descender; with descent 20 that
            // is 11 px.
            int pullUp = Math.round(industriesDescent * 0.55f);
            seasonBaseline = stackBottom - pullUp + seasonTitleGap + seasonFm.getAscent();
            afterTitle = seasonBaseline + seasonFm.getDescent() + versionGap;
        }
        int metaBaseline = afterTitle + metaFm.getAscent();
        int rasterH = metaBaseline + metaFm.getDescent() + 4;

        rasterW = Math.max(32, rasterW);
        rasterH = Math.max(32, rasterH);

        BufferedImage image = new BufferedImage(rasterW, rasterH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = image.createGraphics();
        applyHints(g2);

        int x = 2;
        g2.setFont(heroFont);
        g2.setColor(argb(CciTheme.ORANGE_PRIMARY));
        // Industries is drawn before Capital so that, where the overlapping lines cross, Capital's
        // pixels land on top.
        g2.drawString(INDUSTRIES, x, industriesBaseline);
        g2.setColor(argb(CciTheme.TEXT_OFF_WHITE));
        g2.drawString(CAPITAL, x, capitalBaseline);
        if (!season.isEmpty()) {
            g2.setFont(seasonFont);
            g2.setColor(argb(CciTheme.ORANGE_PRIMARY));
            g2.drawString(season, x, seasonBaseline);
        }
        g2.setFont(metaFont);
        g2.setColor(argb(CciTheme.TEXT_MUTED));
        g2.drawString(mcLine, x, metaBaseline);
        g2.dispose();

        // Logical size is pixel size divided by density, e.g. a 500×300 raster at density 2 is
        // drawn at 250×150.
        drawW = Math.max(1, Math.round(rasterW / dens));
        drawH = Math.max(1, Math.round(rasterH / dens));

        NativeImage nativeImage = copyToNative(image, rasterW, rasterH);
        Minecraft minecraft = Minecraft.getInstance();
        // The old texture is closed before a new one is registered under the same id, so its
        // resources are released rather than left behind.
        if (texture != null) {
            texture.close();
            texture = null;
        }
        texture = new DynamicTexture(nativeImage);
        minecraft.getTextureManager().register(TEXTURE_ID, texture);

        texW = rasterW;
        texH = rasterH;
        cacheKey = key;
    }

    private static NativeImage copyToNative(BufferedImage image, int w, int h) {
        NativeImage nativeImage = new NativeImage(w, h, true);
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        // Pixels are row-major, so index i maps to x = i % w and y = i / w; this image type holds
        // exactly w × h ints.
        for (int i = 0; i < pixels.length; i++) {
            nativeImage.setPixelRGBA(i % w, i / w, abgrFromArgb(pixels[i]));
        }
        return nativeImage;
    }

    private static Font heavyFont(float size) {
        // Families are tried in order and the first accepted non-generic one ends the loop. A
        // family is accepted when the resolved name equals it or starts with its first word, so a
        // resolved "Arial" counts for "Arial Black". SANS_SERIF is always accepted without
        // breaking, so it replaces the default when nothing earlier matched.
        String[] families = {"Arial Black", "Segoe UI Black", "Impact", Font.SANS_SERIF};
        Font chosen = new Font(Font.SANS_SERIF, Font.BOLD, Math.round(size));
        for (String family : families) {
            Font candidate = new Font(family, Font.BOLD, Math.round(size));
            String resolved = candidate.getFamily();
            if (Font.SANS_SERIF.equals(family)
                    || resolved.equalsIgnoreCase(family)
                    || resolved.toLowerCase().startsWith(family.toLowerCase().split(" ")[0])) {
                chosen = candidate;
                if (!Font.SANS_SERIF.equals(family)) {
                    break;
                }
            }
        }
        return chosen.deriveFont(trackingAttrs(TRACKING));
    }

    private static Map<java.awt.font.TextAttribute, Object> trackingAttrs(float tracking) {
        Map<java.awt.font.TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(java.awt.font.TextAttribute.TRACKING, tracking);
        attrs.put(java.awt.font.TextAttribute.WEIGHT, java.awt.font.TextAttribute.WEIGHT_BOLD);
        return attrs;
    }

    private static void applyHints(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    }

    private static Color argb(int themeArgb) {
        // hasalpha true keeps the top byte of the theme colour as alpha instead of forcing it
        // opaque.
        return new Color(themeArgb, true);
    }

    // NativeImage stores pixels as ABGR, so swap the red and blue channels.
    private static int abgrFromArgb(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        // Example: 0xFFE87820 becomes 0xFF2078E8.
        return (a << 24) | (b << 16) | (g << 8) | r;
    }
}
