/*
 * Scrolls a row of coloured text segments leftward at 45 pixels per second of elapsed time. Each
 * tick re-reads the segments and advances a pixel offset by the time since the previous tick. It
 * also stores the offset and timestamp in static maps under the component id, which the
 * constructor reads back, so a rebuilt node with the same id resumes scrolling. Rendering lays the
 * segments end to end, wraps the offset by the run width and repeats the run inside a scissor. An
 * empty list shows a placeholder line instead.
 */
package com.melvatra.createauctionhouse.market.ui.widget;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiComponent;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.GuiContext;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Size;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.layout.LayoutConstraints;
import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.render.RoundRects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public final class MarqueeTickerNode extends GuiComponent {
    public record Segment(Component text, int color) {}

    private static final float SCROLL_PX_PER_SEC = 45f;
    private final Supplier<List<Segment>> segments;
    private List<Segment> cachedSegments = List.of();
    private float offsetPx;
    private long lastNanos = -1L;
    /**
     * Shared by every instance and keyed by id. These entries are written on each tick that has
     * segments.
     */
    private static final Map<String, Float> OFFSET_BY_ID = new HashMap<>();
    private static final Map<String, Long> NANOS_BY_ID = new HashMap<>();

    public MarqueeTickerNode(String id, Supplier<List<Segment>> segments) {
        super(id);
        this.segments = segments == null ? List::of : segments;
        this.offsetPx = OFFSET_BY_ID.getOrDefault(id, 0f);
        this.lastNanos = NANOS_BY_ID.getOrDefault(id, -1L);
        withConstraints(LayoutConstraints.builder()
                .grow(0f)
                .minSize(-1, 18)
                .prefSize(-1, 22)
                .maxSize(-1, 24)
                .shrinkAllowed(false)
                .build());
    }

    @Override
    protected Size measureSelf(GuiContext ctx, LayoutConstraints constraints, int maxWidth, int maxHeight) {
        // Height defaults to 17 without a preferred height. Width fills any positive maxWidth;
        // otherwise it uses the preferred width or 240, never below 120, so a prefWidth of 100
        // measures as 120.
        int h = constraints.prefHeight() >= 0 ? constraints.prefHeight() : 17;
        int w = maxWidth > 0 ? maxWidth : Math.max(120, constraints.prefWidth() >= 0 ? constraints.prefWidth() : 240);
        return Size.of(w, h);
    }

    @Override
    public void layout(GuiContext ctx, Bounds available) {
        applyLayout(available);
    }

    @Override
    public void tick(GuiContext ctx) {
        super.tick(ctx);
        cachedSegments = segments.get();
        // An empty list leaves lastNanos untouched, so the first tick after an empty stretch
        // counts the whole gap as elapsed time.
        if (cachedSegments.isEmpty()) return;
        long now = System.nanoTime();
        // On the first tick for an id, dt is 0, so scrolling starts without a jump.
        if (lastNanos < 0L) lastNanos = now;
        // A 50 ms tick moves the text 0.05 × 45 = 2.25 px. The float offset keeps fractional
        // progress between ticks.
        float dt = (now - lastNanos) / 1_000_000_000f;
        lastNanos = now;
        offsetPx += SCROLL_PX_PER_SEC * dt;
        OFFSET_BY_ID.put(id(), offsetPx);
        NANOS_BY_ID.put(id(), lastNanos);
        markLayoutDirty();
    }

    @Override
    protected void renderSelf(GuiGraphics graphics, GuiContext ctx) {
        Bounds b = bounds();
        // Slightly transparent base fill.
        RoundRects.fill(graphics, b.x(), b.y(), b.width(), b.height(), ctx.theme().radiusSmall(), 0xCC1A1220);
        // Falls back to the supplier when rendering happens before any tick has filled the cache.
        List<Segment> draw = cachedSegments.isEmpty() ? segments.get() : cachedSegments;
        if (draw.isEmpty()) {
            String empty = "No recent activity yet";
            graphics.drawString(ctx.font(), empty,
                    b.x() + 6,
                    b.y() + (b.height() - 9) / 2,
                    0xFFAAAAAA, false);
            return;
        }
        graphics.enableScissor(b.x(), b.y(), b.right(), b.bottom());
        String sep = "   ·   ";
        List<Integer> widths = new ArrayList<>();
        int cycle = 0;
        for (Segment seg : draw) {
            // Each width includes the trailing separator, so the cycle is the distance between
            // copies of the run.
            int w = ctx.font().width(seg.text()) + ctx.font().width(sep);
            widths.add(w);
            cycle += w;
        }
        // Keeps the modulo divisor positive when all the text measures zero width.
        cycle = Math.max(1, cycle);
        // base lies in (-cycle, 0], so an offset of 250 with a cycle of 200 gives -50.
        float base = -Mth.positiveModulo(offsetPx, cycle);
        int textY = b.y() + (b.height() - 9) / 2;
        // Copies follow one another leftward until the left edge is covered, so the text loops
        // without gaps even when it is shorter than the view; scissoring hides anything outside.
        for (int pass = 0; b.right() + base - (pass - 1) * cycle > b.x(); pass++) {
            // With bounds 0–300, cycle 200 and base -50, the passes start at 250, 50 and -150. A
            // fourth pass would end at -150, so the loop stops.
            float x = b.right() + base - pass * cycle;
            for (int i = 0; i < draw.size(); i++) {
                Segment seg = draw.get(i);
                graphics.drawString(ctx.font(), seg.text(), Math.round(x), textY, seg.color(), false);
                x += widths.get(i);
            }
        }
        graphics.disableScissor();
    }
}
