/*
 * Lays children out top to bottom inside its padded content area and skips children that do not
 * take part in layout. Each participating child before the last is measured at the full inner
 * width and given that height. The last participating child gets all the height left over, but
 * never less than minFillHeight. Measuring reports the column height plus minFillHeight, capped by
 * a positive maximum height.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;

import java.util.List;

/** Column that fills the viewport: fixed children measured, last child takes remaining space. */
public final class FillColumnLayout extends GuiComponent {
    private final int gapToken;
    private final List<GuiComponent> children;
    private final int minFillHeight;

    public FillColumnLayout(String id, int gapToken, List<GuiComponent> children) {
        // Defaults the minimum height of the fill child to 80.
        this(id, gapToken, children, 80);
    }

    public FillColumnLayout(String id, int gapToken, List<GuiComponent> children, int minFillHeight) {
        super(id);
        this.gapToken = gapToken;
        this.children = children;
        this.minFillHeight = minFillHeight;
        for (GuiComponent c : children) {
            c.setParent(this);
        }
    }

    /**
     * Uses gap token 6 over the given rows; the last row becomes the fill row.
     */
    public static FillColumnLayout shell(String id, GuiComponent... rows) {
        return new FillColumnLayout(id, 6, List.of(rows));
    }

    @Override
    protected List<GuiComponent> children() {
        return children;
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints lc, int maxWidth, int maxHeight) {
        int gap = ctx.spacing(gapToken);
        Size col = FlexLayout.measureColumn(ctx, lc, maxWidth, maxHeight, gap, children);
        // A non-positive maxHeight means no cap. If the column is 100 high with the default 80, a
        // maxHeight of 150 gives min(150,180) = 150, while 0 or -1 gives 180.
        return Size.of(col.width(), Math.min(maxHeight > 0 ? maxHeight : col.height() + minFillHeight, col.height() + minFillHeight));
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        int gap = ctx.spacing(gapToken);
        Bounds inner = ConstraintsResolver.contentBounds(available, constraints());
        int y = inner.y();
        int remaining = Math.max(0, inner.height());
        int last = lastVisibleIndex();
        for (int i = 0; i < children.size(); i++) {
            GuiComponent c = children.get(i);
            if (!c.participatesInLayout()) {
                continue;
            }
            boolean fill = i == last;
            if (fill) {
                // The fill child can run past the inner bottom: with 30 left and the default 80,
                // it is given 80.
                int h = Math.max(minFillHeight, remaining);
                c.layout(ctx, new Bounds(inner.x(), y, inner.width(), h));
                break;
            }
            // A max height of -1 leaves the child's height unbounded. This component's own
            // constraints are passed to the child.
            Size sz = c.measure(ctx, constraints(), inner.width(), -1);
            // A fixed child is at least 1 high and otherwise limited to the remaining height.
            int h = Math.min(remaining, Math.max(1, sz.height()));
            c.layout(ctx, new Bounds(inner.x(), y, inner.width(), h));
            y += h + gap;
            // A gap is charged after every fixed child, so the fill child starts one gap below the
            // last fixed child.
            remaining -= h + gap;
        }
        applyLayout(available);
    }

    private int lastVisibleIndex() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i).participatesInLayout()) {
                return i;
            }
        }
        // If no child participates, this returns the last index, and the loop skips that child, so
        // nothing fills. An empty list gives -1.
        return children.isEmpty() ? -1 : children.size() - 1;
    }
}
