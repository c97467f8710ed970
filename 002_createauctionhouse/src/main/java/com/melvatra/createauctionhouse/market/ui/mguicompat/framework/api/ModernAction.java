/*
 * Describes a clickable action with an id, label, style, handler and enabled and visible flags.
 * The factories build enabled, visible actions in primary or secondary style.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.api;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor.ActionDescriptor;

import net.minecraft.network.chat.Component;

public record ModernAction(
        String id,
        Component label,
        ActionDescriptor.ActionStyle style,
        Runnable handler,
        boolean enabled,
        boolean visible
) {

    /**
     * Only id, label, handler and style reach the descriptor; the enabled and visible flags are
     * not passed on.
     */
    public ActionDescriptor toDescriptor() {
        return new ActionDescriptor(id, label, handler, style);
    }

    public static ModernAction primary(String id, Component label, Runnable handler) {
        return new ModernAction(id, label, ActionDescriptor.ActionStyle.PRIMARY, handler, true, true);
    }

    public static ModernAction secondary(String id, Component label, Runnable handler) {
        return new ModernAction(id, label, ActionDescriptor.ActionStyle.SECONDARY, handler, true, true);
    }
}
