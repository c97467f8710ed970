/**
 * Package-level annotation that marks this GUI package deprecated.
 */
@Deprecated
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui;
