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
        // A column with no rows is never built; this blank placeholder keeps the layout non-empty
        // while the gate below hides the card.
        if (rows.isEmpty()) {
            rows.add(new LabelNode(id + "_empty", Component.empty(), true, false));
        }
        // Rows are built once from the messages present at creation, but the gate is evaluated
        // live, so later form messages show the card without adding their rows.
        return new CardContainer(id, new ColumnLayout(id + "_messages", 3, rows), true)
            .visibilityGate(() -> state != null && !state.formMessages().isEmpty());
    }
}
