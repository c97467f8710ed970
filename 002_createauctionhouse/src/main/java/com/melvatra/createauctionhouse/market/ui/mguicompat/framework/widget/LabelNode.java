/*
 * Wraps one TextNode as a single-line label, choosing ellipsis truncation or plain clipping and
 * passing the muted flag through. Measuring and layout are handed straight to the text.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.text.TextMode;

import java.util.List;

import net.minecraft.network.chat.Component;

public final class LabelNode extends GuiComponent {

    private final TextNode text;

    public LabelNode(String id, Component text, boolean muted, boolean truncate) {
        super(id);
        this.text = new TextNode(
            id + "_text",
            text,
            truncate ? TextMode.SINGLE_LINE_ELLIPSIS : TextMode.SINGLE_LINE_CLIP,
            muted);
        this.text.setParent(this);
    }

    /**
     * The measured size comes from the text, so layout is marked dirty after the text changes.
     */
    public void setText(Component next) {
        text.setText(next);
        markLayoutDirty();
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(text);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        return text.measure(ctx, lc, maxWidth, maxHeight);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The text and the label take the same bounds, so the label adds no padding.
        text.layout(ctx, available);
        applyLayout(available);
    }
}
