/*
 * Builds a card that lists a ValidationState's form-level messages as labels and is visible only
 * while such messages exist. Rows are built once at creation and rebuilt from the visibility gate
 * when the message list changes. The gate lambda shares the rows list, the column and the shown
 * list with this method.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.validation;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.CardContainer;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.ColumnLayout;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public final class FormValidationCardNode {
    private FormValidationCardNode() {
    }

    public static GuiComponent create(String id, ValidationState state) {
        List<GuiComponent> rows = new ArrayList<>();
        if (state != null) {
            for (ValidationMessage message : state.formMessages()) {
                rows.add(new LabelNode(id + "_msg_" + rows.size(), message.message(), true, false));
            }
        }
        // An empty placeholder label keeps the column non-empty when there are no form messages
        // yet.
        if (rows.isEmpty()) {
            rows.add(new LabelNode(id + "_empty", Component.empty(), true, false));
        }
        // The gate is evaluated live and rebuilds the rows whenever the form messages have
        // changed, so messages added after creation are shown too.
        ColumnLayout column = new ColumnLayout(id + "_messages", 3, rows);
        // The messages the rows were last built from, in a one-element array the gate can change.
        List<?>[] shown = {List.of()};
        return new CardContainer(id, column, true)
            .visibilityGate(() -> {
                List<ValidationMessage> messages = state == null ? List.of() : state.formMessages();
                // shown starts as an empty list, so the first gate call that sees messages
                // rebuilds even the rows made at creation; when the messages become empty the old
                // rows stay and the card is only hidden.
                if (!messages.isEmpty() && !messages.equals(shown[0])) {
                    shown[0] = messages;
                    rows.clear();
                    for (ValidationMessage message : messages) {
                        // Ids follow position, e.g. two messages give id_msg_0 and id_msg_1.
                        LabelNode row = new LabelNode(id + "_msg_" + rows.size(), message.message(), true, false);
                        row.setParent(column);
                        rows.add(row);
                    }
                    column.markLayoutDirty();
                }
                return !messages.isEmpty();
            });
    }
}
