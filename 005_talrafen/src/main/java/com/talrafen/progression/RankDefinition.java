/*
 * An immutable rank entry; construction rejects any tier outside 1–10.
 */
package com.talrafen.progression;

public record RankDefinition(int tier, String id, String displayName, long unlockCost, long blocksRequired) {
    public RankDefinition {
        if (tier < 1 || tier > 10) {
            throw new IllegalArgumentException("tier must be 1–10, got " + tier);
        }
    }
}
