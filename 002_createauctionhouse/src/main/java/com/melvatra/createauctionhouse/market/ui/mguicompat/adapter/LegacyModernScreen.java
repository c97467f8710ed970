/*
 * Base screen for subclasses that wrap a legacy component tree in a LegacyGuiComponentNode bound
 * to this screen.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.adapter;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.moderngui.api.ModernScreen;

import net.minecraft.network.chat.Component;

/**
 * Base {@link ModernScreen} that hosts a legacy component tree through a {@link LegacyGuiComponentNode}.
 */
public abstract class LegacyModernScreen extends ModernScreen {

    protected LegacyModernScreen(Component title) {
        super(title);
    }

    /**
     * Final, so subclasses cannot turn the logical gui scale back on.
     */
    @Override
    protected final boolean useLogicalGuiScale() {
        return false;
    }

    protected final LegacyGuiComponentNode legacyRoot(GuiComponent root) {
        // The new node registers a layout invalidator on root that marks this screen dirty.
        return new LegacyGuiComponentNode(root, this);
    }
}
