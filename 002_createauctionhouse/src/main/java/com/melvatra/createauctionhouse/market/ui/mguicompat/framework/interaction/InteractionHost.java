/*
 * Gives components access to the screen's popover, focus and event services, and reports whether a
 * blocking overlay is present.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.EventRouter;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.event.FocusManager;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover.PopoverManager;

public interface InteractionHost {
    PopoverManager popovers();

    FocusManager focus();

    EventRouter events();

    /** 存在阻断性覆盖层时为 true（默认 false）。 */
    default boolean hasBlockingOverlay() {
        return false;
    }
}
