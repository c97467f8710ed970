/*
 * Builds error state cards through StateCards.error. The two-argument form supplies the literal
 * title "Error", and the three-argument form passes the caller's own title through unchanged.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.state.StateCards;

import net.minecraft.network.chat.Component;

/** Error state surface. */
public final class ErrorStateView {
    private ErrorStateView() {
    }

    public static GuiComponent create(String id, Component message) {
        return StateCards.error(id, Component.literal("Error"), message);
    }

    public static GuiComponent create(String id, Component title, Component message) {
        return StateCards.error(id, title, message);
    }
}
