/*
 * Chooses where a popover sits next to its anchor. resolve builds one candidate rectangle for the
 * preferred placement and one for each fallback, scores how well each fits inside the viewport
 * margin, keeps the best one, and finally clamps it into the viewport.
 */
package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;

import java.util.ArrayList;
import java.util.List;

/** Resolves popover bounds from anchor + placement while keeping the panel in the viewport. */
public final class PopoverAnchorLayout {

    private PopoverAnchorLayout() {
    }

    public static Bounds resolve(PopoverSpec spec, int contentHeight, int viewportWidth, int viewportHeight, int margin) {
        // With MATCH_ANCHOR the width equals the anchor width; otherwise it is the content width,
        // but never narrower than the anchor.
        int width = spec.widthPolicy() == PopoverWidthPolicy.MATCH_ANCHOR
                ? spec.anchorBounds().width()
                : Math.max(spec.anchorBounds().width(), spec.contentWidth());
        // Height is at least 1 and capped by the spec's maxHeight.
        int height = Math.min(spec.maxHeight(), Math.max(1, contentHeight));
        List<PopoverPlacement> tries = new ArrayList<>();
        tries.add(spec.preferredPlacement());
        tries.addAll(spec.fallbackPlacements());
        Bounds best = Bounds.EMPTY;
        int bestScore = Integer.MIN_VALUE;
        for (PopoverPlacement placement : tries) {
            Bounds candidate = place(spec.anchorBounds(), placement, width, height);
            int score = fitScore(candidate, viewportWidth, viewportHeight, margin);
            // The comparison is strict, so on a tie the placement tried earlier wins, and the
            // preferred placement comes first.
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return clamp(best, margin, viewportWidth, viewportHeight);
    }

    private static Bounds place(Bounds anchor, PopoverPlacement placement, int width, int height) {
        return switch (placement) {
            case BELOW_START -> new Bounds(anchor.x(), anchor.bottom(), width, height);
            case ABOVE_START -> new Bounds(anchor.x(), anchor.y() - height, width, height);
            case BELOW_END -> new Bounds(anchor.right() - width, anchor.bottom(), width, height);
            case ABOVE_END -> new Bounds(anchor.right() - width, anchor.y() - height, width, height);
        };
    }

    private static int fitScore(Bounds b, int vw, int vh, int margin) {
        int visible = 0;
        if (b.y() >= margin) {
            visible++;
        }
        if (b.bottom() <= vh - margin) {
            visible++;
        }
        if (b.x() >= margin) {
            visible++;
        }
        if (b.right() <= vw - margin) {
            visible++;
        }
        // Example: viewport height 240 and margin 8; a candidate below the anchor spanning y
        // 100..160 passes all four edge tests, so it scores 400-80=320. One above it spanning y
        // -20..40 fails the top test and scores 300-200=100.
        return visible * 100 - Math.abs(b.bottom() - vh);
    }

    private static Bounds clamp(Bounds b, int margin, int vw, int vh) {
        // When the rectangle is wider than the space left inside the margins, the outer max wins
        // and x becomes the margin. Example: vw 200, margin 8, width 80 and x 150 give x 112.
        int x = Math.max(margin, Math.min(b.x(), vw - margin - b.width()));
        int y = Math.max(margin, Math.min(b.y(), vh - margin - b.height()));
        return new Bounds(x, y, b.width(), b.height());
    }
}
