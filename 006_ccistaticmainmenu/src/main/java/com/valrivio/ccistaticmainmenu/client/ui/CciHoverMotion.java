/*
 * Keeps a smoothed 0–1 hover amount for each widget in a weak map, so an entry goes away once its
 * widget is collected. tick advances the amount and amount only reads it.
 */
package com.valrivio.ccistaticmainmenu.client.ui;

import java.util.WeakHashMap;

import net.minecraft.client.gui.components.AbstractWidget;

/**
 * Stores per-widget hover motion for arbitrary widgets on menu screens.
 */
public final class CciHoverMotion {
    private static final WeakHashMap<AbstractWidget, Float> HOVER = new WeakHashMap<>();

    private CciHoverMotion() {
    }

    public static float tick(AbstractWidget widget, boolean hovered, boolean active) {
        float current = HOVER.getOrDefault(widget, 0f);
        float next = CciButtonRenderer.updateHover(current, hovered && active && widget.visible, 0f);
        // Near-zero values are removed rather than stored, so idle widgets leave no entry and read
        // back as 0.
        if (next <= 0.001f) {
            HOVER.remove(widget);
            return 0f;
        }
        HOVER.put(widget, next);
        return next;
    }

    public static float amount(AbstractWidget widget) {
        return HOVER.getOrDefault(widget, 0f);
    }
}
