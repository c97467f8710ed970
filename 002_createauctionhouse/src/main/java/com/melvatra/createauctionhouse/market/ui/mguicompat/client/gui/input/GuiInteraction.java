/*
 * Callback contract for interactive GUI elements: every method has a default, so an implementer
 * overrides only the events it handles. The boolean handlers return false by default, meaning the
 * event was not consumed. onPeerClicked and onGlobalBlur both fall back to blur().
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.input;

/**
 * 輸入互動契約。
 */
public interface GuiInteraction {

    /** 失焦時清理內部狀態(選取、游標、開合)。預設 no-op。 */
    default void blur() { }

    /** 同級元素被點擊時被通知。預設行為：自身失焦。 */
    default void onPeerClicked(GuiInteraction active) {
        blur();
    }

    /** 全域失焦時觸發。預設行為：自身失焦。 */
    default void onGlobalBlur() { blur(); }

    /**
     * 滑鼠點擊事件。回 {@code true} 代表已消化事件。
     */
    default boolean mouseClicked(double mouseX, double mouseY, int button) { return false; }

    default boolean charTyped(char codePoint, int modifiers) { return false; }

    default boolean keyPressed(int key, int scanCode, int modifiers) { return false; }

    default boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return false;
    }
}
