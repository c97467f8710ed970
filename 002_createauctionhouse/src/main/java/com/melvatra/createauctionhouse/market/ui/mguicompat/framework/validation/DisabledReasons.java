/*
 * Attaches a disabled reason to a GuiComponent and returns the same component for chaining, either
 * a fixed Component or one read from a ValidationState.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.validation;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public final class DisabledReasons {
    private DisabledReasons() {
    }

    public static <T extends GuiComponent> T bind(T component, Component reason) {
        component.disabledReason(reason);
        return component;
    }

    public static <T extends GuiComponent> T fromValidation(T component, ValidationState state) {
        // The cast selects the Supplier overload of disabledReason; the lambda reads the state's
        // first error when it is called, and a null state gives null.
        component.disabledReason((Supplier<Component>) () -> state == null ? null : state.firstErrorOrNull());
        return component;
    }
}
