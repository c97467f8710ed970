/*
 * A clickable button whose only child is a single-line, ellipsized caption. It paints a rounded
 * surface whose color depends on the action style and on the enabled and hover state, and it runs
 * the click callback through an error boundary. Measuring adds 16 spacing units of horizontal
 * padding around the caption and enforces a minimum height, while layout insets the caption by 8
 * units on each side. While the optional selected supplier reports true, the style is swapped:
 * GHOST becomes PRIMARY and every other style becomes SECONDARY. The same effective style drives
 * both the surface colors in renderSelf and the caption color in renderChildren.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiErrorBoundary;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics.GuiSystem;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Activatable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMode;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Button leaf delegating to underlying {@link TextNode} for captions. */
public final class ButtonNode extends GuiComponent implements Focusable, Activatable {

    private final TextNode caption;
    private final Runnable onClick;
    private final ActionDescriptor.ActionStyle baseStyle;
    /** Optional highlight state. */
    private final java.util.function.BooleanSupplier selected;
    /** Renders a small "★" badge in the corner. */
    private boolean notifyBadge;
    /**
     * Only renderSelf writes this, so it reflects the mouse position seen during the last render
     * and is always false while the button is disabled.
     */
    private boolean hovered;

    public ButtonNode(String id, Component label, Runnable onClick, ActionDescriptor.ActionStyle style) {
        this(id, label, onClick, style, null);
    }

    public ButtonNode(String id, Component label, Runnable onClick, ActionDescriptor.ActionStyle style, java.util.function.BooleanSupplier selected) {
        super(id);
        // Shrinking is turned off here, so the padded size from measureSelf is what the button
        // reports to its parent.
        withConstraints(LayoutConstraints.builder().shrinkAllowed(false).build());
        // The caption gets an id derived from the button's id and is reported as the only child,
        // so it is measured, laid out and rendered through this node.
        this.caption = new TextNode(id + "_label", label, TextMode.SINGLE_LINE_ELLIPSIS, false);
        this.caption.setParent(this);
        this.onClick = onClick;
        this.baseStyle = style;
        this.selected = selected;
    }

    public void setLabel(Component label) {
        caption.setTextDirty(label);
        // The caption's text sets its width, so the button's own size has to be recomputed after a
        // label change.
        markLayoutDirty();
    }

    /** Marks this button with a small badge. */
    public void setNotifyBadge(boolean notifyBadge) {
        // Layout is invalidated only when the flag actually changes, so repeated calls with the
        // same value cost nothing.
        if (this.notifyBadge != notifyBadge) {
            this.notifyBadge = notifyBadge;
            markLayoutDirty();
        }
    }

    public boolean notifyBadge() {
        return notifyBadge;
    }

    private ActionDescriptor.ActionStyle effectiveStyle() {
        if (selected != null && selected.getAsBoolean()) {
            // For example, a GHOST button that is selected renders as PRIMARY, and a selected
            // DANGER or PRIMARY button renders as SECONDARY.
            return baseStyle == ActionDescriptor.ActionStyle.GHOST ? ActionDescriptor.ActionStyle.PRIMARY : ActionDescriptor.ActionStyle.SECONDARY;
        }
        return baseStyle;
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(caption);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int padH = ctx.spacing(16);
        int padV = ctx.spacing(ctx.isCompact() ? 9 : 11);
        // With spacing at 1:1 and maxWidth 100, the caption may use 84 pixels; a non-positive
        // limit is passed on as -1 instead of being reduced.
        int innerW = textCap(maxWidth, padH);
        int innerH = textCap(maxHeight, padV);
        Size text = caption.measure(ctx, lc, innerW, innerH);
        int w = text.width() + padH;
        // Example at 1:1 spacing in non-compact mode: a caption of 60×9 gives w = 76 and h =
        // max(22, 20) = 22.
        int h = Math.max(ctx.spacing(ctx.isCompact() ? 18 : 22), text.height() + padV);
        // A negative minWidth or minHeight is treated as unset; when set, it is applied after
        // padding and can only enlarge the button.
        if (lc.minWidth() >= 0) {
            w = Math.max(w, lc.minWidth());
        }
        if (lc.minHeight() >= 0) {
            h = Math.max(h, lc.minHeight());
        }
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int padH = ctx.spacing(8);
        int padV = ctx.spacing(ctx.isCompact() ? 5 : 6);
        Bounds inner = available.inset(padH, padV, padH, padV);
        caption.layout(ctx, inner);
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        hovered = isEnabled() && b.contains(ctx.mouseX(), ctx.mouseY());
        ActionDescriptor.ActionStyle style = effectiveStyle();
        int surface;
        if (!isEnabled()) {
            surface = ctx.theme().surface();
        } else {
            surface = switch (style) {
                case PRIMARY -> hovered ? ctx.theme().accentHover() : ctx.theme().accent();
                case SECONDARY -> hovered ? ctx.theme().hover() : ctx.theme().surfaceElevated();
                case DANGER -> ctx.theme().danger();
                // An unhovered GHOST button gets a fully transparent surface (0), which the alpha
                // check below skips.
                case GHOST -> hovered ? ctx.theme().hover() : 0;
            };
        }
        int bg = surface;
        // The top byte is the alpha channel, so the fill and the control-fill resolution are
        // skipped entirely when the surface is fully transparent.
        if ((bg >>> 24) != 0) {
            bg = ctx.theme().resolveControlFill(bg);
            RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), bg);
        }
        if (style == ActionDescriptor.ActionStyle.GHOST || style == ActionDescriptor.ActionStyle.SECONDARY) {
            // GHOST and SECONDARY also get a border; for an unhovered GHOST the plate's fill is 0,
            // so only its outline shows.
            RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), bg, ctx.theme().borderStrong());
        }
        if (isFocused()) {
            // The focus ring is drawn after the fill and border with a zero fill, so it outlines
            // the button without covering it.
            RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(),
                    0, ctx.theme().focusRing());
        }
        if (notifyBadge) {
            renderNotifyBadge(graphics, ctx, b);
        }
        // Disabled buttons advertise *why* they are off-limits instead of staying silent.
        showDisabledReasonTooltip(ctx);
    }

    /** Draws a scaled-up gold ★ centered on the button's top-right corner. */
    private void renderNotifyBadge(GuiGraphics graphics, GuiContext ctx, Bounds b) {
        String star = "★";
        int tw = ctx.font().width(star);
        int th = ctx.font().lineHeight;
        float scale = 1.5F;
        int yellow = 0xFFFFD700;
        PoseStack pose = graphics.pose();
        pose.pushPose();
        // The pose is moved to the top-right corner before scaling, and the half-width and
        // half-height offsets are applied in scaled space, so the enlarged star stays centered on
        // that corner; push and pop keep the transform from reaching later draws.
        pose.translate(b.right(), b.y(), 0);
        pose.scale(scale, scale, 1);
        graphics.drawString(ctx.font(), star, -tw / 2, -th / 2, yellow, false);
        pose.popPose();
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        ActionDescriptor.ActionStyle style = effectiveStyle();
        // Disabled buttons use the theme's disabled text color, PRIMARY uses opaque white, and
        // every other style uses the theme's primary text color.
        int textColor = !isEnabled()
                ? ctx.theme().textDisabled()
                : style == ActionDescriptor.ActionStyle.PRIMARY ? 0xFFFFFFFF : ctx.theme().textPrimary();
        caption.setColorOverride(textColor);
        super.renderChildren(graphics, ctx);
    }

    @Override
    public boolean isFocusable() {
        return isEnabled();
    }

    @Override
    protected boolean isInteractive() {
        return isEnabled();
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Only button 0 activates the button, and it has to land inside the current bounds; the
        // double coordinates are truncated to int for the containment test.
        if (isEnabled() && bounds().contains((int) mouseX, (int) mouseY) && button == 0) {
            return activate(ctx);
        }
        return false;
    }

    @Override
    public boolean activate(GuiContext ctx) {
        return activate();
    }

    public boolean activate() {
        if (!isEnabled()) {
            return false;
        }
        // The callback runs inside GuiErrorBoundary, tagged with the ACTION system, the screen
        // name, this node and a "buttonClick" label; the method then reports the click as handled.
        GuiErrorBoundary.runVoid(GuiSystem.ACTION, screenName(), this, "buttonClick", onClick);
        return true;
    }

    private static int textCap(int max, int subtract) {
        if (max <= 0) {
            // -1 stands for "no limit" and is returned unchanged; otherwise the padding is
            // subtracted with a floor of 1, so max 10 with subtract 16 gives 1.
            return -1;
        }
        return Math.max(1, max - subtract);
    }
}
