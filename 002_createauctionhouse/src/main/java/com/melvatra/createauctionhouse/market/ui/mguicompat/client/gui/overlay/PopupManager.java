/*
 * Keeps a stack of popup bodies with the newest on top, and builds a widget for the top entry
 * alone. Each change to the stack fires the callback given at construction. buildRoot returns a
 * fresh layer on every call, and clicking outside that layer pops the top entry through closeTop.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.overlay;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.EmptyWidget;
import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget.Widget;

import java.util.ArrayDeque;
import java.util.Deque;

/** 维护弹窗栈：后打开的在栈顶，只有栈顶弹窗被构建展示。 */
public final class PopupManager {

    private final Runnable onStackChanged;
    private final Deque<PopupEntry> stack = new ArrayDeque<>();

    public PopupManager(Runnable onStackChanged) {
        this.onStackChanged = onStackChanged;
    }

    public record PopupEntry(Widget body, boolean modal) {}

    public void open(Widget body, boolean modal) {
        stack.push(new PopupEntry(body, modal));
        onStackChanged.run();
    }

    /**
     * On an empty stack this does nothing and the change callback is not fired; closeAll follows
     * the same rule.
     */
    public void closeTop() {
        if (!stack.isEmpty()) {
            stack.pop();
            onStackChanged.run();
        }
    }

    public void closeAll() {
        if (!stack.isEmpty()) {
            stack.clear();
            onStackChanged.run();
        }
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public Widget buildRoot(LayoutContext ctx) {
        if (stack.isEmpty()) {
            return EmptyWidget.INSTANCE;
        }
        PopupEntry top = stack.peek();
        return new PopupLayerWidget(top.modal(), top.body(), this::closeTop);
    }
}
