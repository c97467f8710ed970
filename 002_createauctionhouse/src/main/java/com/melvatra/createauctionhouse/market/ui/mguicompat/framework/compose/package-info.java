/**
 * Marks the whole compose package deprecated and scheduled for removal.
 */
@Deprecated(forRemoval = true)
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.compose;
