/*
 * Draws a loading screen. The backdrop is drawn at GUI-scaled size, and everything else is painted
 * through CciHiResScale.paintScaled in logical pixels. A progress bar sits just below the vertical
 * center, a status line picked from the progress sits above it, a tip that changes with
 * loading-clock time sits below it, and a two-colour title sits at the top. Every sub-measure goes
 * through CciHiResScale.size, so spacing grows with the real GUI scale.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import com.melvatra.moderngui.scale.LogicalGuiScale;
import com.valrivio.ccistaticmainmenu.client.theme.CciScreenBackgroundRenderer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Draws the loading overlay: backdrop, progress bar, status line picked from the progress,
 * rotating tips and the title.
 */
public final class CciLoadingOverlayRenderer {
    private static final String[] STATES = {
        "Initializing Exchange",
        "Loading Assets",
        "Registering Systems",
        "Syncing Market Data",
        "Finalizing UI"
    };

    private static final String[] TIPS = {
        "Welcome to Create: Capital Industries.",
        "Build factories. Trade on the exchange.",
        "Specialize your role for line bonuses.",
        "Supply and demand drive market prices."
    };

    private CciLoadingOverlayRenderer() {
    }

    public static void render(GuiGraphics g, Font font, int width, int height,
                              float progress, float alpha, float partialTick) {
        LogicalGuiScale scale = CciHiResScale.current();
        CciScreenBackgroundRenderer.renderBackdrop(g, width, height, alpha, partialTick);

        CciHiResScale.paintScaled(g, scale, 0, 0, width, height, (gg, x, y, w, h) -> {
            int cx = x + w / 2;
            // The bar is 420 scaled pixels wide unless 55% of the width is smaller. For example,
            // with w=600 at scale 1 the result is min(420, 330) = 330.
            int barW = Math.min(CciHiResScale.size(scale, 420), (int) (w * 0.55f));
            int barH = CciHiResScale.size(scale, 14);
            int barX = cx - barW / 2;
            int barY = y + h / 2 + CciHiResScale.size(scale, 24);

            CciShapeRenderer.drawProgressTrack(gg, barX, barY, barW, barH, alpha);
            int inset = CciHiResScale.size(scale, 3);
            // The fill keeps a 6px minimum, so a stub shows even at progress 0, and clamping keeps
            // the fill inside the inset track. For example, barW=330 and inset=3 give 324 inner
            // pixels, so progress 0.5 gives a fill of 162.
            int fillW = Math.max(CciHiResScale.size(scale, 6), (int) ((barW - inset * 2) * Mth.clamp(progress, 0f, 1f)));
            CciShapeRenderer.drawProgressFill(gg, barX + inset, barY + inset, fillW, barH - inset * 2, alpha);

            // Tips rotate every 4 seconds of loading-clock time.
            float t = CciAnimationClock.loadingElapsedSec() + partialTick * 0.05f;
            // Progress 0.5 gives 2.5, truncated to 2, which is the third state. Progress 1.0 gives
            // 5, which is clamped to the last index 4, and negative progress clamps to 0.
            int stateIdx = Mth.clamp((int) (progress * STATES.length), 0, STATES.length - 1);
            // For example, t=9s gives 9/4 = 2.25, which truncates to 2, and 2 % 4 selects the
            // third tip.
            int tipIdx = (int) (t / 4f) % TIPS.length;

            // Alpha goes into the top byte of the colour. Tips cap at 200 instead of 255, so they
            // stay dimmer than the status line.
            int textColor = 0x00F0ECE6 | (((int) (alpha * 255f)) << 24);
            int tipColor = 0x009A9AA2 | (((int) (alpha * 200f)) << 24);
            CciHiResScale.drawCenteredLabel(gg, font, STATES[stateIdx], scale, cx, barY - CciHiResScale.size(scale, 28), textColor);
            CciHiResScale.drawCenteredLabel(gg, font, TIPS[tipIdx], scale, cx, barY + CciHiResScale.size(scale, 24), tipColor);

            int titleY = barY - CciHiResScale.size(scale, 64);
            int white = 0x00F0ECE6 | (((int) (alpha * 255f)) << 24);
            int orange = 0x00E87820 | (((int) (alpha * 255f)) << 24);
            float dens = CciHiResScale.scaleFactor(scale);
            // Widths are measured in unscaled font units and multiplied by dens, because drawLabel
            // scales the text by dens. The title is centered on cx, and " Industries" starts at
            // the scaled width of "Capital".
            int titleW = Math.round((font.width("Capital") + font.width(" Industries")) * dens);
            CciHiResScale.drawLabel(gg, font, "Capital", scale, cx - titleW / 2, titleY, white);
            CciHiResScale.drawLabel(gg, font, " Industries", scale, cx - titleW / 2 + Math.round(font.width("Capital") * dens), titleY, orange);
        });
    }
}
