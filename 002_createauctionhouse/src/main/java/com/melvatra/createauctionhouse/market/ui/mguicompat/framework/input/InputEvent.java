/*
 * Describes one input event: the pointer position, the button and which kind of event it is.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.input;

public record InputEvent(int mouseX, int mouseY, int button, Type type) {
    public enum Type {
        MOUSE_CLICK,
        MOUSE_RELEASE,
        SCROLL,
        KEY,
        CHAR
    }
}
