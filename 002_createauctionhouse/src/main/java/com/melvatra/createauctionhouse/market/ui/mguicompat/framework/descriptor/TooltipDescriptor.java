/*
 * Tooltip text tied to an anchor id; title() returns the text because the record has no title
 * component.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.descriptor;

import net.minecraft.network.chat.Component;

/** Rich tooltip for hover anchors. */
public record TooltipDescriptor(String id, Component text, String anchorId) implements Descriptor {
    @Override
    public Component title() {
        return text;
    }
}
