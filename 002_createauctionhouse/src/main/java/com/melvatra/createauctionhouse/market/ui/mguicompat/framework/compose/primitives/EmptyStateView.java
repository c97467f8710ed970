/*
 * Forwards the caller's id, title and hint unchanged to StateCards.empty and adds no behaviour.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.state.StateCards;

import net.minecraft.network.chat.Component;

/** Convenience alias. */
public final class EmptyStateView {
    private EmptyStateView() {
    }

    public static GuiComponent create(String id, Component title, Component hint) {
        return StateCards.empty(id, title, hint);
    }
}
