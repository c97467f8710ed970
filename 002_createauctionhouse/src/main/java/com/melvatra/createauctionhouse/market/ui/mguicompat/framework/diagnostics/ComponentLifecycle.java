/*
 * Stage names declared in order from construction to detachment.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics;

public enum ComponentLifecycle {
    CONSTRUCTED,
    ATTACHED,
    MEASURED,
    LAID_OUT,
    RENDERED,
    DETACHED
}
