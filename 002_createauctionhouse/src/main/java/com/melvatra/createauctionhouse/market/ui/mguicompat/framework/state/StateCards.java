/*
 * Shortcut constructors for state cards, one per common kind. The four plain factories pass no
 * action, so their cards never show a button. action() forwards any kind along with a button label
 * and callback.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.state;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;

import net.minecraft.network.chat.Component;

/** Factories for state cards. */
public final class StateCards {
    private StateCards() {
    }

    public static GuiComponent empty(String id, Component title, Component detail) {
        return new StateCardNode(id, StateKind.EMPTY, title, detail, null, null);
    }

    public static GuiComponent loading(String id, Component title, Component detail) {
        return new StateCardNode(id, StateKind.LOADING, title, detail, null, null);
    }

    public static GuiComponent error(String id, Component title, Component detail) {
        return new StateCardNode(id, StateKind.ERROR, title, detail, null, null);
    }

    public static GuiComponent success(String id, Component title, Component detail) {
        return new StateCardNode(id, StateKind.SUCCESS, title, detail, null, null);
    }

    public static GuiComponent action(
            String id,
            StateKind kind,
            Component title,
            Component detail,
            Component actionLabel,
            Runnable action) {
        // A null kind here becomes INFO inside the card constructor.
        return new StateCardNode(id, kind, title, detail, actionLabel, action);
    }
}
