/*
 * Modern leaf node standing in for a whole legacy root host: it has no children, only records
 * bounds in layout, and forwards render and each input event to the RootGuiHost with mouse
 * positions converted by the context's gui scale. Key and character events carry no position and
 * pass through unchanged. The constructor wires the host's dirty callbacks to the screen surface,
 * so invalidation raised by the host reaches the modern screen.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.adapter;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.RootGuiHost;
import com.melvatra.moderngui.core.UiBounds;
import com.melvatra.moderngui.core.UiContext;
import com.melvatra.moderngui.core.UiNode;
import com.melvatra.moderngui.scale.LogicalGuiScale;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Root modern {@link UiNode} that forwards rendering and input, converted to legacy mouse coordinates,
 * to a {@link RootGuiHost}.
 */
public final class LegacyRootBridgeNode implements UiNode {

    private final RootGuiHost host;
    private final LegacyScreenSurface surface;
    private UiBounds bounds = UiBounds.EMPTY;

    public LegacyRootBridgeNode(RootGuiHost host, LegacyScreenSurface surface) {
        this.host = host;
        this.surface = surface;
        // Host layout and structure invalidations mark the matching modern dirty masks on the
        // surface.
        host.setLayoutDirtyCallback(surface::markModernLayoutDirty);
        host.setStructureDirtyCallback(surface::markModernStructureDirty);
    }

    @Override
    public UiBounds bounds() {
        return bounds;
    }

    @Override
    public List<UiNode> children() {
        return Collections.emptyList();
    }

    @Override
    public void measure(UiContext ctx, int maxWidth, int maxHeight) {
        // bounds are set in layout
    }

    @Override
    public void layout(UiContext ctx, int x, int y, int width, int height) {
        // A zero or negative area clears the bounds; nothing reaches the host from layout, only
        // the node's bounds change.
        if (width <= 0 || height <= 0) {
            bounds = UiBounds.EMPTY;
            return;
        }
        this.bounds = toHostBounds(ctx.guiScale(), x, y, width, height);
    }

    @Override
    public void render(UiContext ctx, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // render gets int positions and uses toScaledX/Y, while the event methods get doubles and
        // multiply by inverseScale.
        int lmx = toLegacyMouseX(ctx, mouseX);
        int lmy = toLegacyMouseY(ctx, mouseY);
        host.renderHost(graphics, lmx, lmy, partialTick);
    }

    @Override
    public boolean onClick(UiContext ctx, double mouseX, double mouseY, int button) {
        return host.handleMouseClicked(toLegacyMouseX(ctx, mouseX), toLegacyMouseY(ctx, mouseY), button);
    }

    @Override
    public boolean onMouseReleased(UiContext ctx, double mouseX, double mouseY, int button) {
        return host.handleMouseReleased(toLegacyMouseX(ctx, mouseX), toLegacyMouseY(ctx, mouseY), button);
    }

    @Override
    public boolean onMouseDragged(
            UiContext ctx, double mouseX, double mouseY, int button, double dragX, double dragY) {
        // dragX and dragY are not passed on.
        return host.handleMouseDragged(toLegacyMouseX(ctx, mouseX), toLegacyMouseY(ctx, mouseY), button);
    }

    @Override
    public boolean onMouseScrolled(UiContext ctx, double mouseX, double mouseY, double deltaX, double deltaY) {
        // Both scroll deltas are passed, unlike LegacyGuiComponentNode, which forwards only the
        // vertical one.
        return host.handleMouseScrolled(toLegacyMouseX(ctx, mouseX), toLegacyMouseY(ctx, mouseY), deltaX, deltaY);
    }

    @Override
    public boolean onKeyPressed(UiContext ctx, int keyCode, int scanCode, int modifiers) {
        return host.handleKeyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean onCharTyped(UiContext ctx, char codePoint, int modifiers) {
        return host.handleCharTyped(codePoint, modifiers);
    }

    private static int toLegacyMouseX(UiContext ctx, int mouseX) {
        return ctx.guiScale().toScaledX(mouseX);
    }

    private static int toLegacyMouseY(UiContext ctx, int mouseY) {
        return ctx.guiScale().toScaledY(mouseY);
    }

    private static double toLegacyMouseX(UiContext ctx, double mouseX) {
        return mouseX * ctx.guiScale().inverseScale();
    }

    private static double toLegacyMouseY(UiContext ctx, double mouseY) {
        return mouseY * ctx.guiScale().inverseScale();
    }

    private static UiBounds toHostBounds(LogicalGuiScale scale, int x, int y, int width, int height) {
        // Same conversion as in LegacyGuiComponentNode: both edges converted, their difference
        // taken, at least 1. If x 0 maps to 0 and x 3 maps to 1, a width of 3 becomes 1.
        int lx = scale.toLogicalX(x);
        int ly = scale.toLogicalY(y);
        int lw = Math.max(1, scale.toLogicalX(x + width) - lx);
        int lh = Math.max(1, scale.toLogicalY(y + height) - ly);
        return new UiBounds(lx, ly, lw, lh);
    }
}
