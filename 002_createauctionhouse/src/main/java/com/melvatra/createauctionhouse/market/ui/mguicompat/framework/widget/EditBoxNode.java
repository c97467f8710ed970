/*
 * Wraps a vanilla Minecraft EditBox as a framework component, creating the box lazily on first use
 * because it needs the context's font. Focus and input events are forwarded to that box.
 * acceptsTextInput decides whether keys and characters reach it: the inner box has focus, or this
 * node has framework focus, or, for a composite child, some ancestor has focus. Layout places the
 * box inside padded bounds. Rendering draws a themed rounded frame first and then the vanilla
 * widget, showing the hint as a suggestion only while the field is blank and idle.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.TextInput;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public final class EditBoxNode extends GuiComponent implements Focusable, TextInput {

    /**
     * Stays null until box(ctx) first runs, so editBox() can return null and rawValue() falls back
     * to an empty string.
     */
    private EditBox editBox;
    private final Component hint;

    /**
     * When set, framework focus goes to an ancestor instead of this node, and acceptsTextInput
     * looks up the parent chain to decide whether typing is accepted.
     */
    private boolean compositeChild;

    public EditBoxNode(String id, Component hint) {
        super(id);
        this.hint = hint;
    }

    public EditBoxNode asCompositeChild() {
        this.compositeChild = true;
        return this;
    }

    private EditBox box(GuiContext ctx) {
        if (editBox == null) {
            // The 0,0,120,18 rectangle is replaced on every layout call; the border is disabled
            // because renderSelf draws its own frame.
            editBox = new EditBox(ctx.font(), 0, 0, 120, 18, hint);
            editBox.setBordered(false);
            editBox.setMaxLength(512);
        }
        return editBox;
    }

    public EditBox editBox() {
        return editBox;
    }

    @Override
    public boolean isFocusable() {
        // A composite child never takes focus itself, so focus traversal skips it and lands on its
        // ancestor.
        return isEnabled() && !compositeChild;
    }

    @Override
    public void onFocusGained(GuiContext ctx) {
        box(ctx).setFocused(true);
    }

    @Override
    public void onFocusLost(GuiContext ctx) {
        // Does not create the box: losing focus before it was ever built has nothing to clear.
        if (editBox != null) {
            editBox.setFocused(false);
        }
    }

    @Override
    public String textValue(GuiContext ctx) {
        return value(ctx);
    }

    @Override
    public void setTextValue(GuiContext ctx, String value) {
        setValue(ctx, value);
    }

    public String value(GuiContext ctx) {
        return box(ctx).getValue();
    }

    public String rawValue() {
        return editBox == null ? "" : editBox.getValue();
    }

    public void setValue(GuiContext ctx, String v) {
        // A null value is stored as an empty string, so value(ctx) never returns null after a set.
        box(ctx).setValue(v == null ? "" : v);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        return Size.of(maxWidth > 0 ? maxWidth : ctx.spacing(160), ctx.spacing(22));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int pad = ctx.spacing(4);
        EditBox field = box(ctx);
        // Width is clamped to at least 8 so a very narrow slot still leaves the vanilla box a
        // drawable width.
        int innerW = Math.max(8, available.width() - pad * 2);
        // Height is the available height minus 2, but never below one text line plus spacing(4).
        // If the slot is shorter than that minimum, the box grows past it.
        int innerH = Math.max(ctx.font().lineHeight + ctx.spacing(4), available.height() - 2);
        int x = available.x() + pad;
        // Centers the box vertically; when the box has been clamped taller than the slot, the
        // offset is floored at 0 so it stays top-aligned. If available height is 22 and innerH is
        // 20, y is one pixel below the top.
        int y = available.y() + Math.max(0, (available.height() - innerH) / 2);
        field.setRectangle(innerW, innerH, x, y);
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        int bg = ctx.theme().resolveControlFill(isFocused() ? ctx.theme().hover() : ctx.theme().inputBackground());
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), bg);
        int border = isFocused() ? ctx.theme().focusRing() : ctx.theme().borderStrong();
        RoundRects.plate(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), 0, border);
        // The frame is already drawn, so while a popover suppresses vanilla widgets only the text
        // box itself is hidden.
        if (ctx.interactionHost() != null
                && ctx.interactionHost().popovers().suppressesVanillaWidgetRender(this)) {
            return;
        }
        EditBox field = box(ctx);
        field.setTextColor(ctx.theme().textPrimary());
        // The hint is hidden while editing so the suggestion text does not sit after the cursor.
        boolean showHint = field.getValue().isBlank() && !acceptsTextInput();
        field.setSuggestion(showHint ? hint.getString() : "");
        field.render(graphics, ctx.mouseX(), ctx.mouseY(), ctx.partialTick());
    }

    @Override
    protected boolean isInteractive() {
        return isEnabled();
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        if (!bounds().contains((int) mouseX, (int) mouseY)) {
            return false;
        }
        // Focuses the inner box directly, even for a composite child. The first check in
        // acceptsTextInput then routes typing here without framework focus.
        box(ctx).setFocused(true);
        box(ctx).mouseClicked(mouseX, mouseY, button);
        // Any click inside the bounds is consumed, whatever button was used.
        return true;
    }

    @Override
    public boolean onCharTyped(GuiContext ctx, char codePoint, int modifiers) {
        if (!acceptsTextInput()) {
            return false;
        }
        return box(ctx).charTyped(codePoint, modifiers);
    }

    @Override
    public boolean onKeyPressed(GuiContext ctx, int key, int scanCode, int modifiers) {
        if (!acceptsTextInput()) {
            return false;
        }
        return box(ctx).keyPressed(key, scanCode, modifiers);
    }

    /** True only when this field can edit: its own box is focused, or it owns routed focus. */
    private boolean acceptsTextInput() {
        EditBox field = editBox;
        if (field != null && field.isFocused()) {
            return true;
        }
        if (!compositeChild) {
            return isFocused();
        }
        for (GuiComponent node = parent(); node != null; node = node.parent()) {
            if (node.isFocused()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        if (!bounds().contains(mouseX, mouseY)) {
            return false;
        }
        // No children are hit-tested, so the whole box area resolves to this node at its z-index.
        out.add(new HitTarget(this, zIndex()));
        return true;
    }
}
