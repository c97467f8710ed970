/*
 * Builds loading state cards through StateCards.loading. create(id) supplies the literal title
 * "Loading…" and an empty hint, and the three-argument form passes the caller's text through.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.state.StateCards;

import net.minecraft.network.chat.Component;

/** Loading state surface. */
public final class LoadingStateView {
    private LoadingStateView() {
    }

    public static GuiComponent create(String id) {
        return StateCards.loading(id, Component.literal("Loading…"), Component.empty());
    }

    public static GuiComponent create(String id, Component title, Component hint) {
        return StateCards.loading(id, title, hint);
    }
}
