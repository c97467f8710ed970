package com.valrivio.ccistaticmainmenu.client.ui;

import com.melvatra.moderngui.scale.LogicalGuiScale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Converts between GUI-scaled coordinates and the logical high-resolution grid of
 * {@link LogicalGuiScale}, and draws content in that grid when it is active.
 */
public final class CciHiResScale {

    private CciHiResScale() {}

    /** Logical scale for the given screen, or for the window's GUI-scaled size when no screen is given. */
    public static LogicalGuiScale of(Screen screen) {
        Minecraft minecraft = Minecraft.getInstance();
        int w = screen != null ? screen.width : minecraft.getWindow().getGuiScaledWidth();
        int h = screen != null ? screen.height : minecraft.getWindow().getGuiScaledHeight();
        // The screen's own size is used when a screen is given, so conversions match its layout
        // and not the window's.
        return LogicalGuiScale.fromScreen(minecraft, w, h);
    }

    /** Logical scale for the currently open screen. */
    public static LogicalGuiScale current() {
        return of(Minecraft.getInstance().screen);
    }

    public static boolean active(LogicalGuiScale scale) {
        // The small epsilon treats a scale of 1 (or float noise around it) as inactive, so no
        // transform is applied.
        return scale != null && scale.realGuiScale() > 1.0001;
    }

    /** Converts a GUI-scaled size into logical pixels. */
    public static int size(LogicalGuiScale scale, int scaled) {
        // When the scale is inactive, every converter returns its input unchanged.
        return active(scale) ? (int) Math.round(scaled * scale.realGuiScale()) : scaled;
    }

    /** Converts a GUI-scaled X coordinate into the logical coordinate. */
    public static int lx(LogicalGuiScale scale, int scaledX) {
        return active(scale) ? scale.toLogicalX(scaledX) : scaledX;
    }

    /** Converts a GUI-scaled Y coordinate into the logical coordinate. */
    public static int ly(LogicalGuiScale scale, int scaledY) {
        return active(scale) ? scale.toLogicalY(scaledY) : scaledY;
    }

    public static double lx(LogicalGuiScale scale, double scaledX) {
        return active(scale) ? scale.toLogicalX(scaledX) : scaledX;
    }

    public static double ly(LogicalGuiScale scale, double scaledY) {
        return active(scale) ? scale.toLogicalY(scaledY) : scaledY;
    }

    public static float scaleFactor(LogicalGuiScale scale) {
        return active(scale) ? (float) scale.realGuiScale() : 1f;
    }

    /**
     * All four bounds go through the same scale, so a widget positioned with GUI-scaled values
     * lands in the logical grid.
     */
    public static void applyBounds(AbstractWidget widget, LogicalGuiScale scale, int sx, int sy,
                                   int sw, int sh) {
        widget.setX(lx(scale, sx));
        widget.setY(ly(scale, sy));
        widget.setWidth(size(scale, sw));
        widget.setHeight(size(scale, sh));
    }

    /**
     * Begins logical-space drawing by pushing the pose and scaling by the inverse GUI scale.
     * Does nothing when the scale is not active.
     */
    public static void begin(GuiGraphics graphics, LogicalGuiScale scale) {
        // begin and end must be called as a matched pair with the same scale. Both check active(),
        // so the push and the pop stay balanced.
        if (!active(scale)) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().scale(scale.inverseScale(), scale.inverseScale(), 1f);
    }

    public static void end(GuiGraphics graphics, LogicalGuiScale scale) {
        if (!active(scale)) {
            return;
        }
        graphics.pose().popPose();
    }

    @FunctionalInterface
    public interface ScaledPainter {
        void paint(GuiGraphics graphics, int x, int y, int w, int h);
    }

    /** Paints a GUI-scaled rectangle, handing the painter logical coordinates when the scale is active. */
    public static void paintScaled(GuiGraphics graphics, LogicalGuiScale scale,
                                   int sx, int sy, int sw, int sh, ScaledPainter painter) {
        if (!active(scale)) {
            painter.paint(graphics, sx, sy, sw, sh);
            return;
        }
        // The pose is scaled down by the inverse scale while the coordinates are scaled up, so the
        // painter works in logical pixels that map back to the same screen area.
        begin(graphics, scale);
        painter.paint(graphics, lx(scale, sx), ly(scale, sy), size(scale, sw), size(scale, sh));
        end(graphics, scale);
    }

    /** Draws scrolling text inside a logical rectangle, scaling the text up by the density. */
    public static void drawScrollingLabel(GuiGraphics graphics, Font font, Component text, LogicalGuiScale scale,
                                          int logicalX, int logicalY, int logicalW, int logicalH, int argb) {
        float dens = scaleFactor(scale);
        // This uses the same 1.0001 threshold as active(), so inactive scales draw text directly
        // with the vanilla 2 px side padding.
        if (dens <= 1.0001f) {
            AbstractWidget.renderScrollingString(graphics, font, text,
                logicalX + 2, logicalY, logicalX + logicalW - 2, logicalY + logicalH, argb);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(logicalX, logicalY, 0f);
        graphics.pose().scale(dens, dens, 1f);
        // The rectangle is divided back into unscaled units because the text is drawn under a dens
        // scale. The minimum of 1 keeps the bounds non-empty.
        int localW = Math.max(1, Math.round(logicalW / dens));
        int localH = Math.max(1, Math.round(logicalH / dens));
        AbstractWidget.renderScrollingString(graphics, font, text, 2, 0, localW - 2, localH, argb);
        graphics.pose().popPose();
    }

    public static void drawCenteredLabel(GuiGraphics graphics, Font font, String text, LogicalGuiScale scale,
                                         int logicalCx, int logicalY, int argb) {
        float dens = scaleFactor(scale);
        if (dens <= 1.0001f) {
            graphics.drawCenteredString(font, text, logicalCx, logicalY, argb);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(logicalCx, logicalY, 0f);
        graphics.pose().scale(dens, dens, 1f);
        graphics.drawCenteredString(font, text, 0, 0, argb);
        graphics.pose().popPose();
    }

    public static void drawLabel(GuiGraphics graphics, Font font, String text, LogicalGuiScale scale,
                                 int logicalX, int logicalY, int argb) {
        float dens = scaleFactor(scale);
        if (dens <= 1.0001f) {
            graphics.drawString(font, text, logicalX, logicalY, argb);
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(logicalX, logicalY, 0f);
        graphics.pose().scale(dens, dens, 1f);
        graphics.drawString(font, text, 0, 0, argb);
        graphics.pose().popPose();
    }
}
