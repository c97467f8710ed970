/*
 * Draws a square clickable button holding an item icon, with an optional one-line caption placed
 * under the icon or, when there is no icon, inside the square. The constructor fixes the caption
 * and a square size constraint. measureSelf and layout then size the node as either a square or a
 * square plus a caption strip. renderSelf paints the rounded plate, the focus ring and the item
 * inside the icon square. Clicks and keyboard activation both end in activate(), which runs the
 * callback only while the button is enabled.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Activatable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.theme.ThemeTokens;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** アイコン格子ボタン（ラベルがあればキャプションを表示する）。 */
public final class IconButtonNode extends GuiComponent implements Focusable, Activatable {

    /**
     * Never null, because a null icon becomes ItemStack.EMPTY; whether it is empty decides if the
     * caption sits under the square or inside it.
     */
    private final ItemStack icon;
    /**
     * Null when the label is null or its text is empty, which leaves a bare square.
     */
    private final TextNode caption;
    private final Runnable onClick;
    private final ActionDescriptor.ActionStyle baseStyle;
    /**
     * May be null, which effectiveStyle treats as not selected.
     */
    private final BooleanSupplier selected;
    /**
     * Rewritten by each renderSelf call from the current mouse position.
     */
    private boolean hovered;

    public IconButtonNode(
            String id,
            ItemStack icon,
            Component label,
            Runnable onClick,
            ActionDescriptor.ActionStyle style) {
        this(id, icon, label, onClick, style, null);
    }

    public IconButtonNode(
            String id,
            ItemStack icon,
            Component label,
            Runnable onClick,
            ActionDescriptor.ActionStyle style,
            BooleanSupplier selected) {
        super(id);
        this.icon = icon == null ? ItemStack.EMPTY : icon;
        this.caption = label != null && !label.getString().isEmpty()
                ? new TextNode(id + "_cap", label, TextMode.SINGLE_LINE_CLIP, false)
                : null;
        if (caption != null) {
            caption.setParent(this);
        }
        this.onClick = onClick;
        this.baseStyle = style;
        this.selected = selected;
        // The constraint uses a raw 28, while measureSelf and renderSelf pass 28 through
        // ctx.spacing.
        int side = 28;
        withConstraints(LayoutConstraints.builder()
            .prefSize(side, side)
            .minSize(side, side)
            .shrinkAllowed(false)
            .build());
    }

    /**
     * When selected, a GHOST button is shown as PRIMARY and every other base style as SECONDARY,
     * so a selected PRIMARY button paints as SECONDARY. When unselected, the base style is used
     * unchanged.
     */
    private ActionDescriptor.ActionStyle effectiveStyle() {
        if (selected != null && selected.getAsBoolean()) {
            return baseStyle == ActionDescriptor.ActionStyle.GHOST
                    ? ActionDescriptor.ActionStyle.PRIMARY
                    : ActionDescriptor.ActionStyle.SECONDARY;
        }
        return baseStyle;
    }

    @Override
    protected List<GuiComponent> children() {
        return caption == null ? List.of() : List.of(caption);
    }

    private int side(GuiContext ctx) {
        return ctx.spacing(28);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int s = side(ctx);
        if (lc.minWidth() >= 0) {
            s = Math.max(s, lc.minWidth());
        }
        if (lc.minHeight() >= 0) {
            s = Math.max(s, lc.minHeight());
        }
        // Only an icon plus a caption adds height: the caption is measured at the square's width
        // and stacked below it, so side 28 and a 9-high caption give 28 by 37. A caption with no
        // icon stays inside the square.
        if (caption != null && !icon.isEmpty()) {
            int capH = caption.measure(ctx, lc, s, s).height();
            return Size.of(s, s + capH);
        }
        return Size.of(s, s);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The square side is the smaller available dimension, so a 40 by 28 area yields a 28 by 28
        // square.
        int s = Math.min(available.width(), available.height());
        if (caption != null && icon.isEmpty()) {
            caption.layout(ctx, new Bounds(available.x(), available.y(), s, s));
            applyLayout(new Bounds(available.x(), available.y(), s, s));
            return;
        }
        if (caption == null) {
            applyLayout(new Bounds(available.x(), available.y(), s, s));
            return;
        }
        Bounds capBounds = new Bounds(available.x(), available.y(), s, s);
        // The caption strip under the square takes the leftover height but never less than one
        // font line, so 28 wide by 40 high leaves 12. The node keeps the full available bounds, so
        // clicks on the caption still count.
        int capH = Math.max(ctx.font().lineHeight, available.height() - s);
        caption.layout(ctx, new Bounds(available.x(), available.y() + s, s, capH));
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int s = side(ctx);
        // With both an icon and a caption, the plate and the hover area cover only the top square,
        // clipped to the bounds; otherwise they cover the whole node.
        Bounds iconBounds = caption != null && !icon.isEmpty()
                ? new Bounds(b.x(), b.y(), Math.min(s, b.width()), Math.min(s, b.height()))
                : b;
        hovered = isEnabled() && iconBounds.contains(ctx.mouseX(), ctx.mouseY());
        ActionDescriptor.ActionStyle style = effectiveStyle();
        ThemeTokens tokens = ctx.theme();
        // The switch has no default, so it names every style. DANGER has no hover shade, and GHOST
        // and SECONDARY share colours, differing only through effectiveStyle's selected mapping.
        int control = switch (style) {
            case PRIMARY -> hovered ? ctx.theme().accentHover() : ctx.theme().accent();
            case DANGER -> ctx.theme().danger();
            case GHOST -> hovered ? ctx.theme().hover() : ctx.theme().surfaceElevated();
            case SECONDARY -> hovered ? ctx.theme().hover() : ctx.theme().surfaceElevated();
        };
        int bg = tokens.resolveControlFill(control);
        RoundRects.fill(graphics, iconBounds.x(), iconBounds.y(), iconBounds.width(), iconBounds.height(),
                ctx.theme().radiusSmall(), bg);
        RoundRects.plate(graphics, iconBounds.x(), iconBounds.y(), iconBounds.width(), iconBounds.height(),
                ctx.theme().radiusSmall(), bg, ctx.theme().borderStrong());
        // The focus ring is a second plate with a fully transparent fill, so only its border adds
        // to the first plate.
        if (isFocused()) {
            RoundRects.plate(graphics, iconBounds.x(), iconBounds.y(), iconBounds.width(), iconBounds.height(),
                    ctx.theme().radiusSmall(), 0x00000000, ctx.theme().focusRing());
        }
        if (!icon.isEmpty()) {
            // The icon is centred on the spaced 16 size, so a 28-wide square gives an x offset of
            // (28 - 16) / 2 = 6.
            int iconSize = ctx.spacing(16);
            int ix = iconBounds.x() + (iconBounds.width() - iconSize) / 2;
            int iy = iconBounds.y() + (iconBounds.height() - iconSize) / 2;
            graphics.renderItem(icon, ix, iy);
            graphics.renderItemDecorations(ctx.font(), icon, ix, iy);
        }
    }

    @Override
    protected void renderChildren(GuiGraphics graphics, GuiContext ctx) {
        if (caption == null) {
            return;
        }
        // With an icon, the caption is rendered directly in the muted colour. The override is set
        // again every frame, so it follows the current theme.
        if (!icon.isEmpty()) {
            caption.setColorOverride(ctx.theme().textMuted());
            caption.render(graphics, ctx);
            return;
        }
        caption.setColorOverride(ctx.theme().textPrimary());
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
        // Only a left click (button 0) inside the full node bounds, caption strip included,
        // activates the button; coordinates are truncated to int for the hit test.
        if (!isEnabled() || !bounds().contains((int) mouseX, (int) mouseY) || button != 0) {
            return false;
        }
        return activate(ctx);
    }

    @Override
    public boolean activate(GuiContext ctx) {
        return activate();
    }

    public boolean activate() {
        if (!isEnabled()) {
            return false;
        }
        onClick.run();
        return true;
    }
}
