package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.HitTarget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.Focusable;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction.TextInput;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.EditBoxNode;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * A wrapper around an inner {@link EditBoxNode} that forwards focus, value, layout, rendering and input
 * to it.
 *
 * <ul>
 *   <li>{@code onRefresh} runs whenever a typed character or key press is consumed by the inner field;</li>
 *   <li>{@code onCommit} (see {@link #withCommit(Runnable)}) runs whenever this field loses focus;</li>
 *   <li>{@link #hitTest(GuiContext, int, int, List)} always picks this wrapper when the pointer is inside
 *       its bounds, so a click anywhere on the field reaches it.</li>
 * </ul>
 */
public final class RefreshingEditBoxNode extends GuiComponent implements Focusable, TextInput {
    private final EditBoxNode field;
    private final Runnable onRefresh;
    private Runnable onCommit = () -> {};

    public RefreshingEditBoxNode(String id, Component hint, Runnable onRefresh) {
        super(id);
        // The inner field is built as a composite child and parented to this wrapper, so it never
        // becomes a separate focus or hit target of its own.
        this.field = new EditBoxNode(id + "_inner", hint).asCompositeChild();
        // A null callback becomes a no-op, so the input handlers can run it without a null check.
        this.onRefresh = onRefresh == null ? () -> {} : onRefresh;
        this.field.setParent(this);
    }

    /**
     * Run {@code onCommit} every time this field loses focus, for fields whose edits are applied on blur
     * rather than per keystroke.
     */
    public RefreshingEditBoxNode withCommit(Runnable onCommit) {
        // A null callback resets to a no-op, so calling this again with null clears an earlier
        // commit action.
        this.onCommit = onCommit == null ? () -> {} : onCommit;
        return this;
    }

    /** The inner {@link EditBoxNode}, so a caller can seed its draft with {@link EditBoxNode#setValue}. */
    public EditBoxNode inner() {
        return field;
    }

    /** The inner field's raw value. */
    public String rawValue() {
        return field.rawValue();
    }

    /** Seed the inner field's draft (see {@link #inner()} / {@link EditBoxNode#setValue}). */
    public void setValue(GuiContext ctx, String value) {
        field.setValue(ctx, value);
    }

    @Override
    public RefreshingEditBoxNode withConstraints(LayoutConstraints constraints) {
        super.withConstraints(constraints);
        // Both this wrapper and the inner field get the same constraints, so the size the field
        // measures matches the slot this wrapper is laid out in.
        field.withConstraints(constraints);
        return this;
    }

    @Override
    public boolean isFocusable() {
        return isEnabled();
    }

    @Override
    public void onFocusGained(GuiContext ctx) {
        field.onFocusGained(ctx);
    }

    @Override
    public void onFocusLost(GuiContext ctx) {
        // The inner field is notified first, then onCommit runs, so the commit sees the field in
        // its unfocused state.
        field.onFocusLost(ctx);
        onCommit.run();
    }

    @Override
    public String textValue(GuiContext ctx) {
        return field.value(ctx);
    }

    @Override
    public void setTextValue(GuiContext ctx, String value) {
        field.setValue(ctx, value);
    }

    @Override
    protected List<GuiComponent> children() {
        return List.of(field);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        // The wrapper has no size of its own; it reports exactly what the inner field measures.
        return field.measure(ctx, lc, maxWidth, maxHeight);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        // The field is laid out before this wrapper records its bounds; both get the same
        // rectangle.
        field.layout(ctx, available);
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        field.render(graphics, ctx);
    }

    @Override
    public boolean onMouseClicked(GuiContext ctx, double mouseX, double mouseY, int button) {
        // Clicks outside this wrapper's bounds are rejected before the inner field sees them.
        if (!bounds().contains((int) mouseX, (int) mouseY)) return false;
        return field.onMouseClicked(ctx, mouseX, mouseY, button);
    }

    @Override
    public boolean onCharTyped(GuiContext ctx, char codePoint, int modifiers) {
        // onRefresh runs only when the inner field reports the character as consumed; ignored keys
        // trigger no refresh.
        if (field.onCharTyped(ctx, codePoint, modifiers)) {
            onRefresh.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyPressed(GuiContext ctx, int key, int scanCode, int modifiers) {
        if (field.onKeyPressed(ctx, key, scanCode, modifiers)) {
            onRefresh.run();
            return true;
        }
        return false;
    }

    @Override
    public boolean hitTest(GuiContext ctx, int mouseX, int mouseY, List<HitTarget> out) {
        // Only this wrapper is added as a target, never the inner field, so focus and clicks land
        // here and are forwarded.
        if (!bounds().contains(mouseX, mouseY)) return false;
        out.add(new HitTarget(this, zIndex()));
        return true;
    }
}
