package com.melvatra.createauctionhouse.market.ui.mguicompat.framework.overlay.popover;

import com.melvatra.createauctionhouse.market.ui.mguicompat.framework.core.Bounds;

import java.util.List;

/**
 * What a popover needs to be placed and dismissed: its owner id, the anchor rectangle, the
 * placements to try in order, the width policy and size limits, and its dismissal rules.
 */
public record PopoverSpec(
        String ownerId,
        Bounds anchorBounds,
        PopoverPlacement preferredPlacement,
        List<PopoverPlacement> fallbackPlacements,
        PopoverWidthPolicy widthPolicy,
        int contentWidth,
        int maxHeight,
        boolean closeOnEscape,
        boolean closeOnOutsideClick,
        boolean blocksUnderlyingPointer
) {

    public PopoverSpec {
        // Null fallbacks mean none. The copy keeps later changes to the builder's or the caller's
        // list out of the spec.
        fallbackPlacements = fallbackPlacements == null ? List.of() : List.copyOf(fallbackPlacements);
    }

    /**
     * Defaults: below the anchor's start edge, then above it, then the end-aligned pair; anchor
     * width; content width of the anchor; 240 px high at most; closed by Escape and by an outside
     * click; pointer events outside still reach the tree.
     */
    public static Builder builder(String ownerId, Bounds anchorBounds) {
        return new Builder(ownerId, anchorBounds);
    }

    public static final class Builder {
        private final String ownerId;
        private final Bounds anchorBounds;
        private PopoverPlacement preferred = PopoverPlacement.BELOW_START;
        /**
         * Tried in this order when BELOW_START does not fit.
         */
        private List<PopoverPlacement> fallbacks = List.of(
                PopoverPlacement.ABOVE_START, PopoverPlacement.BELOW_END, PopoverPlacement.ABOVE_END);
        private PopoverWidthPolicy widthPolicy = PopoverWidthPolicy.MATCH_ANCHOR;
        private int contentWidth;
        private int maxHeight = 240;
        private boolean blocksUnderlyingPointer;

        private Builder(String ownerId, Bounds anchorBounds) {
            // Null owner and anchor become "" and EMPTY, so a missing anchor gives a content width
            // of 0.
            this.ownerId = ownerId == null ? "" : ownerId;
            this.anchorBounds = anchorBounds == null ? Bounds.EMPTY : anchorBounds;
            // Set after the null check on the anchor, from the anchor as stored.
            this.contentWidth = this.anchorBounds.width();
        }

        public Builder preferred(PopoverPlacement placement) {
            this.preferred = placement == null ? PopoverPlacement.BELOW_START : placement;
            return this;
        }

        public Builder fallbacks(List<PopoverPlacement> placements) {
            // Kept as given; the record constructor copies it at build time.
            this.fallbacks = placements == null ? List.of() : placements;
            return this;
        }

        public Builder widthPolicy(PopoverWidthPolicy policy) {
            this.widthPolicy = policy == null ? PopoverWidthPolicy.MATCH_ANCHOR : policy;
            return this;
        }

        public Builder contentWidth(int width) {
            this.contentWidth = Math.max(0, width);
            return this;
        }

        public Builder maxHeight(int height) {
            // At least 1 px, so a popover always has some height.
            this.maxHeight = Math.max(1, height);
            return this;
        }

        public Builder blocksUnderlyingPointer(boolean blocks) {
            this.blocksUnderlyingPointer = blocks;
            return this;
        }

        public PopoverSpec build() {
            // The builder always enables both dismissal rules; only the canonical constructor can
            // turn them off.
            return new PopoverSpec(ownerId, anchorBounds, preferred, fallbacks, widthPolicy, contentWidth,
                    maxHeight, true, true, blocksUnderlyingPointer);
        }
    }
}
