/*
 * A component holding an editable text value. Clearing sets the value to an empty string.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.interaction;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;

public interface TextInput {
    String textValue(GuiContext ctx);

    void setTextValue(GuiContext ctx, String value);

    default void clearText(GuiContext ctx) {
        setTextValue(ctx, "");
    }
}
