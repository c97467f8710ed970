/*
 * Reports whether a component is currently editing text in place.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

public interface InlineTextEditor {
    boolean isInlineEditing();
}
