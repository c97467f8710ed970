/*
 * Pairs a hit component with its z-index so that sorting puts the topmost hit first.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;

/** Hit-test result with z priority (higher first). */
public record HitTarget(GuiComponent component, int zIndex) implements Comparable<HitTarget> {

    @Override
    public int compareTo(HitTarget o) {
        // Arguments are reversed, so z-index sorts in descending order.
        return Integer.compare(o.zIndex, this.zIndex);
    }
}
