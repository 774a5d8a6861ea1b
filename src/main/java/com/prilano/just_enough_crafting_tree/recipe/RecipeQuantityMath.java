/*
 * Integer cost arithmetic that saturates instead of overflowing and keeps the two highest values
 * as markers. Integer.MAX_VALUE wins over everything except a zero factor, INCOMPLETE_COST wins
 * next, and ordinary results stop at INCOMPLETE_COST - 1, so they never equal a marker.
 */
package com.prilano.just_enough_crafting_tree.recipe;

/** Shared bounded quantity arithmetic for recipe costs. */
public final class RecipeQuantityMath {
    /** Marker cost for incomplete paths; kept as-is by the capped operations. */
    public static final int INCOMPLETE_COST = Integer.MAX_VALUE - 1;
    /** Cost charged per requested unit when the real cost is unknown. */
    public static final int UNKNOWN_COST_PER_UNIT = 32;

    private RecipeQuantityMath() {}

    public static int cappedAdd(int left, int right) {
        if (left == Integer.MAX_VALUE || right == Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (left == INCOMPLETE_COST || right == INCOMPLETE_COST) return INCOMPLETE_COST;
        // Negative inputs count as 0; 2,000,000,000 + 2,000,000,000 gives Integer.MAX_VALUE - 2.
        long total = (long) Math.max(0, left) + Math.max(0, right);
        return total >= INCOMPLETE_COST ? INCOMPLETE_COST - 1 : (int) total;
    }

    public static int cappedMultiply(int left, int right) {
        // Zero is checked first, so zero times either marker is 0.
        if (left == 0 || right == 0) return 0;
        if (left == Integer.MAX_VALUE || right == Integer.MAX_VALUE) return Integer.MAX_VALUE;
        if (left == INCOMPLETE_COST || right == INCOMPLETE_COST) return INCOMPLETE_COST;
        long total = (long) Math.max(0, left) * Math.max(0, right);
        return total >= INCOMPLETE_COST ? INCOMPLETE_COST - 1 : (int) total;
    }

    public static int ceilDivPositive(int requestedCount, int outputCount) {
        long request = Math.max(1, requestedCount);
        long output = Math.max(1, outputCount);
        // Ceiling division without floating point: 10 requested at 4 per craft gives 1 + 9 / 4 = 3
        // crafts.
        long crafts = 1L + (request - 1L) / output;
        return (int) Math.min((long) INCOMPLETE_COST - 1L, crafts);
    }

    public static int unknownCost(int requestedCount) {
        return cappedMultiply(UNKNOWN_COST_PER_UNIT, Math.max(1, requestedCount));
    }
}
