/*
 * Twelve placements of an overlay around an inventory rectangle, declared clockwise from above the
 * top-left corner to beside the top-left of the left edge. Each constant carries a translation key
 * for display. next and previous step through that order with wraparound. resolveLeft and
 * resolveTop turn inventory bounds, overlay size and a gap into the overlay's top-left corner. Top
 * and bottom anchors sit outside the inventory above or below it, aligned along that edge. Left
 * and right anchors sit outside its sides, aligned within its height.
 */
package com.prilano.just_enough_crafting_tree.client.overlay;

enum TrackedCraftOverlayAnchor {
    TOP_LEFT("screen.just_enough_crafting_tree.overlay_anchor.top_left"),
    TOP_CENTER("screen.just_enough_crafting_tree.overlay_anchor.top_center"),
    TOP_RIGHT("screen.just_enough_crafting_tree.overlay_anchor.top_right"),
    RIGHT_TOP("screen.just_enough_crafting_tree.overlay_anchor.right_top"),
    RIGHT_CENTER("screen.just_enough_crafting_tree.overlay_anchor.right_center"),
    RIGHT_BOTTOM("screen.just_enough_crafting_tree.overlay_anchor.right_bottom"),
    BOTTOM_RIGHT("screen.just_enough_crafting_tree.overlay_anchor.bottom_right"),
    BOTTOM_CENTER("screen.just_enough_crafting_tree.overlay_anchor.bottom_center"),
    BOTTOM_LEFT("screen.just_enough_crafting_tree.overlay_anchor.bottom_left"),
    LEFT_BOTTOM("screen.just_enough_crafting_tree.overlay_anchor.left_bottom"),
    LEFT_CENTER("screen.just_enough_crafting_tree.overlay_anchor.left_center"),
    LEFT_TOP("screen.just_enough_crafting_tree.overlay_anchor.left_top");

    /**
     * Cached once because values() returns a fresh array on every call.
     */
    private static final TrackedCraftOverlayAnchor[] VALUES = values();
    private final String translationKey;

    TrackedCraftOverlayAnchor(String translationKey) {
        this.translationKey = translationKey;
    }

    String translationKey() {
        return translationKey;
    }

    TrackedCraftOverlayAnchor next() {
        // Wraps past the last constant: LEFT_TOP (ordinal 11) gives (11 + 1) % 12 = 0, TOP_LEFT.
        return VALUES[(ordinal() + 1) % VALUES.length];
    }

    TrackedCraftOverlayAnchor previous() {
        // Adding the length before subtracting keeps the operand non-negative: TOP_LEFT gives (0 +
        // 12 - 1) % 12 = 11, LEFT_TOP.
        return VALUES[(ordinal() + VALUES.length - 1) % VALUES.length];
    }

    /**
     * Each constant satisfies at most one of these four side predicates.
     */
    boolean isTopAnchor() {
        return switch (this) {
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> true;
            default -> false;
        };
    }

    boolean isBottomAnchor() {
        return switch (this) {
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> true;
            default -> false;
        };
    }

    boolean isLeftAnchor() {
        return switch (this) {
            case LEFT_TOP, LEFT_CENTER, LEFT_BOTTOM -> true;
            default -> false;
        };
    }

    boolean isRightAnchor() {
        return switch (this) {
            case RIGHT_TOP, RIGHT_CENTER, RIGHT_BOTTOM -> true;
            default -> false;
        };
    }

    /**
     * These switch expressions have no default branch, so any added constant must be handled here
     * and in resolveTop. Example with left 100, right 276, width 80, gap 4: TOP_CENTER gives 100 +
     * 88 - 40 = 148, RIGHT_* gives 280, LEFT_* gives 16.
     */
    int resolveLeft(int inventoryLeft, int inventoryRight, int overlayWidth, int gap) {
        return switch (this) {
            case TOP_LEFT, BOTTOM_LEFT -> inventoryLeft;
            case TOP_CENTER, BOTTOM_CENTER -> inventoryLeft + (inventoryRight - inventoryLeft) / 2 - overlayWidth / 2;
            case TOP_RIGHT, BOTTOM_RIGHT -> inventoryRight - overlayWidth;
            case RIGHT_TOP, RIGHT_CENTER, RIGHT_BOTTOM -> inventoryRight + gap;
            case LEFT_TOP, LEFT_CENTER, LEFT_BOTTOM -> inventoryLeft - overlayWidth - gap;
        };
    }

    /**
     * Example with top 50, bottom 150, height 30, gap 4: TOP_* gives 16, RIGHT_CENTER gives 50 +
     * 50 - 15 = 85, RIGHT_BOTTOM gives 120, BOTTOM_* gives 154.
     */
    int resolveTop(int inventoryTop, int inventoryBottom, int overlayHeight, int gap) {
        return switch (this) {
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> inventoryTop - overlayHeight - gap;
            case RIGHT_TOP, LEFT_TOP -> inventoryTop;
            case RIGHT_CENTER, LEFT_CENTER -> inventoryTop + (inventoryBottom - inventoryTop) / 2 - overlayHeight / 2;
            case RIGHT_BOTTOM, LEFT_BOTTOM -> inventoryBottom - overlayHeight;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> inventoryBottom + gap;
        };
    }
}
