/*
 * Builds a slash-separated path by walking parent links upward and prepending each ancestor's id.
 * For example, table under content under root gives root/content/table, and a null component gives
 * an empty string.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.diagnostics;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;

/** Builds readable component paths such as {@code root/content/table}. */
public final class ComponentPath {
    private ComponentPath() {
    }

    public static String of(GuiComponent component) {
        if (component == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(component.id());
        GuiComponent parent = component.parent();
        while (parent != null) {
            sb.insert(0, parent.id() + "/");
            parent = parent.parent();
        }
        return sb.toString();
    }
}
