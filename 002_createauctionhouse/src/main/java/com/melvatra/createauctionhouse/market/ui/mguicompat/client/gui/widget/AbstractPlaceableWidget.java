/*
 * Stores a widget's integer bounds for subclasses to draw from and lets LayoutContext test whether
 * the pointer falls inside them.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.client.gui.layout.LayoutContext;

import net.minecraft.util.Mth;

/**
 * Default placement helper backed on integer bounds.
 */
public abstract class AbstractPlaceableWidget implements Widget {
    protected int bx;
    protected int by;
    protected int bw;
    protected int bh;

    public void setBounds(int x, int y, int w, int h) {
        bx = x;
        by = y;
        // Position is stored as given, but the size is clamped: w = -5 stores 0 and w = 20000
        // stores 10000.
        bw = Mth.clamp(w, 0, 10000);
        bh = Mth.clamp(h, 0, 10000);
    }

    public final int bx() {
        return bx;
    }

    public final int by() {
        return by;
    }

    public final int bw() {
        return bw;
    }

    public final int bh() {
        return bh;
    }

    public final boolean contains(LayoutContext ctx) {
        return ctx.contains(bx, by, bw, bh);
    }
}
