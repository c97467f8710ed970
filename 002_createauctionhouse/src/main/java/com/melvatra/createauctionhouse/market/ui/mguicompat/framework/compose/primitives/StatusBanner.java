/*
 * Returns a single bare LabelNode, with no panel around it, built with the same flags used for the
 * muted subtitle labels in the other compositions.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose.primitives;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.widget.LabelNode;

import net.minecraft.network.chat.Component;

/** Convenience status banner for info messaging. */
public final class StatusBanner {
    private StatusBanner() {
    }

    public static GuiComponent info(String id, Component text) {
        return new LabelNode(id, text, true, false);
    }
}
