/*
 * Forwards the caller's id, title and hint unchanged to StateCards.success, with no default text.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.state.StateCards;

import net.minecraft.network.chat.Component;

/** Success state surface. */
public final class SuccessStateView {
    private SuccessStateView() {
    }

    public static GuiComponent create(String id, Component title, Component hint) {
        return StateCards.success(id, title, hint);
    }
}
