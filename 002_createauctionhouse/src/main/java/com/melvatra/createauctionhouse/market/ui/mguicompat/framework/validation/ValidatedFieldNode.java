/*
 * Wraps one input component with an optional label above it and one label per field-level message
 * below it, taken from a shared ValidationState by fieldId. Message labels are refreshed in both
 * measure and layout, so they follow the state as it changes. Measure stacks the children
 * vertically, and layout places them in the same order using the sizes measure recorded. When the
 * field has ERROR-severity messages, a danger-colored plate is drawn at the field's bounds.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.validation;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ValidatedFieldNode extends GuiComponent {
    private final String fieldId;
    private final Component label;
    private final GuiComponent field;
    private final ValidationState validation;
    private final LabelNode labelNode;
    private List<LabelNode> messageNodes = List.of();

    public ValidatedFieldNode(String id, String fieldId, Component label, GuiComponent field, ValidationState validation) {
        super(id);
        // A null fieldId falls back to the component id, so messages must use that id to match.
        this.fieldId = fieldId == null ? id : fieldId;
        this.label = label;
        this.field = field;
        this.validation = validation;
        // The label child exists only when a label is given; every null check on labelNode below
        // depends on this.
        this.labelNode = label == null ? null : new LabelNode(id + "_label", label, true, false);
        if (labelNode != null) {
            labelNode.setParent(this);
        }
        field.setParent(this);
    }

    @Override
    protected List<GuiComponent> children() {
        // Child order (label, field, messages) matches the vertical order used by measure and
        // layout.
        List<GuiComponent> children = new ArrayList<>();
        if (labelNode != null) {
            children.add(labelNode);
        }
        children.add(field);
        children.addAll(messageNodes);
        return children;
    }

    private List<ValidationMessage> messages() {
        return validation == null ? List.of() : validation.forField(fieldId);
    }

    private void refreshMessageNodes() {
        List<ValidationMessage> messages = messages();
        // When the count is unchanged the existing nodes keep their identity and only their text
        // is updated; any count change replaces the whole list with fresh nodes parented to this
        // component.
        if (messages.size() == messageNodes.size()) {
            for (int i = 0; i < messages.size(); i++) {
                messageNodes.get(i).setText(messages.get(i).message());
            }
            return;
        }
        List<LabelNode> next = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            LabelNode node = new LabelNode(id() + "_message_" + i, messages.get(i).message(), true, false);
            node.setParent(this);
            next.add(node);
        }
        messageNodes = List.copyOf(next);
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        refreshMessageNodes();
        // Worked example: with a gap of 2, a label 9 high, a field 20 high and two messages 9 high
        // each, h is 9+2 + 20 + (2+9) + (2+9) = 53, and w is the widest child.
        int gap = ctx.vSpacing(2);
        int w = 0;
        int h = 0;
        if (labelNode != null) {
            Size s = labelNode.measure(ctx, lc, maxWidth, maxHeight);
            w = Math.max(w, s.width());
            h += s.height() + gap;
        }
        Size fieldSize = field.measure(ctx, lc, maxWidth, maxHeight);
        w = Math.max(w, fieldSize.width());
        h += fieldSize.height();
        for (LabelNode msg : messageNodes) {
            Size s = msg.measure(ctx, lc, maxWidth, maxHeight);
            w = Math.max(w, s.width());
            h += gap + s.height();
        }
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        refreshMessageNodes();
        int y = available.y();
        int gap = ctx.vSpacing(2);
        if (labelNode != null) {
            // Heights come from the preceding measure pass, so measure must run before layout.
            int h = labelNode.measuredSize().height();
            labelNode.layout(ctx, new Bounds(available.x(), y, available.width(), h));
            y += h + gap;
        }
        int fieldH = field.measuredSize().height();
        field.layout(ctx, new Bounds(available.x(), y, available.width(), fieldH));
        y += fieldH;
        for (LabelNode msg : messageNodes) {
            y += gap;
            int h = msg.measuredSize().height();
            msg.layout(ctx, new Bounds(available.x(), y, available.width(), h));
            y += h;
        }
        applyLayout(available);
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        // Only ERROR messages for this field trigger the highlight; warnings, infos and form-level
        // messages do not.
        if (validation == null || !validation.hasFieldErrors(fieldId)) {
            return;
        }
        Bounds f = field.bounds();
        RoundRects.plate(graphics, f.x(), f.y(), f.width(), f.height(), ctx.theme().radiusSmall(), 0, ctx.theme().danger());
    }

    public String fieldId() { return fieldId; }

    public Component label() { return label; }
}
