/*
 * A card panel that shows a status message: a column of an optional title, an optional detail line
 * and an optional action button, built once in the constructor. The column is its only child.
 * Measuring adds padding on every side around the column and sets a minimum card width. Layout
 * insets the column by the same padding before setting the card's own bounds. Rendering draws a
 * rounded surface, a border, and a left accent stripe whose color is chosen from the state kind.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.state;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.RowLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.ButtonNode;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class StateCardNode extends GuiComponent {
    private final StateKind kind;
    private final GuiComponent content;

    public StateCardNode(String id, StateKind kind, Component title, Component detail, Component actionLabel, Runnable action) {
        super(id);
        // A null kind is treated as INFO, so the render switch always has a value.
        this.kind = kind == null ? StateKind.INFO : kind;
        this.content = buildContent(id, title, detail, actionLabel, action);
        // Links the content back to this card as its parent.
        this.content.setParent(this);
    }

    private static GuiComponent buildContent(
            String id,
            Component title,
            Component detail,
            Component actionLabel,
            Runnable action) {
        List<GuiComponent> rows = new ArrayList<>();
        // Blank titles are skipped, as well as null ones.
        if (title != null && !title.getString().isBlank()) {
            rows.add(new LabelNode(id + "_title", title, false, false));
        }
        if (detail != null && !detail.getString().isBlank()) {
            rows.add(new LabelNode(id + "_detail", detail, true, false));
        }
        // The button row is added only when both a label and a callback are given. If either is
        // missing, no button appears.
        if (actionLabel != null && action != null) {
            rows.add(new RowLayout(id + "_action_row", 4, List.of(
                    new ButtonNode(id + "_action", actionLabel, action, ActionDescriptor.ActionStyle.SECONDARY))));
        }
        // An empty label keeps the column from being empty when every part was omitted.
        if (rows.isEmpty()) {
            rows.add(new LabelNode(id + "_fallback", Component.empty(), true, false));
        }
        return new ColumnLayout(id + "_content", 4, rows);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(content);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int pad = ctx.padding(8);
        // A maxWidth of zero or less counts as unbounded, and the content is then measured against
        // spacing(220).
        int capW = maxWidth > 0 ? Math.max(1, maxWidth - pad * 2) : ctx.spacing(220);
        // A bounded height loses both paddings, but one of zero or less is passed through as it
        // is.
        Size inner = content.measure(ctx, lc, capW, maxHeight > 0 ? Math.max(1, maxHeight - pad * 2) : maxHeight);
        // The minimum width is maxWidth held between spacing(120) and spacing(260), and
        // spacing(260) when unbounded. Because of the lower bound, the card can be wider than a
        // maxWidth smaller than spacing(120).
        int minW = Math.min(ctx.spacing(260), Math.max(ctx.spacing(120), maxWidth > 0 ? maxWidth : ctx.spacing(260)));
        return Size.of(Math.max(minW, inner.width() + pad * 2), inner.height() + pad * 2);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int pad = ctx.padding(8);
        // The inset uses the same padding as measureSelf, so the content gets the space it was
        // measured for.
        content.layout(ctx, available.inset(pad, pad, pad, pad));
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int tone =
                switch (kind) {
                    case ERROR -> ctx.theme().danger();
                    case SUCCESS -> ctx.theme().success();
                    // LOADING and INFO share the info color.
                    case LOADING, INFO -> ctx.theme().info();
                    case EMPTY -> ctx.theme().textMuted();
                };
        // The background is filled first so the border and stripe are drawn on top of it.
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(),
                ctx.theme().radiusMedium(), ctx.theme().surfaceElevated());
        RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(),
                ctx.theme().radiusMedium(), 0, ctx.theme().borderSubtle());
        // The accent stripe runs the full height at the left edge and is at least 2 pixels wide.
        graphics.fill(b.x(), b.y(), b.x() + Math.max(2, ctx.spacing(2)), b.bottom(), tone);
    }
}
