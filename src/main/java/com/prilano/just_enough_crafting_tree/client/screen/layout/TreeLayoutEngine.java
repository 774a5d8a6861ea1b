/*
 * Lays out a tree from left to right for drawing. Each depth level moves right by a fixed spacing,
 * and each node sits at the vertical centre of the band its subtree fills. layout runs two passes.
 * The first works bottom-up and stores every subtree's height on its node. The second works
 * top-down, reads those heights back to set x and y, and feeds each placed node into an
 * accumulator that tracks the bounding box. A collapsed node counts as one node, so its
 * descendants are neither measured nor placed. The result is an unmodifiable snapshot of the
 * placed nodes and their bounds.
 */
package com.prilano.just_enough_crafting_tree.client.screen.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class TreeLayoutEngine<N extends TreeLayoutNode<N>> {
    public static final float DEFAULT_NODE_SIZE = 20f;
    public static final float DEFAULT_LEVEL_SPACING = 90f;
    public static final float DEFAULT_VERTICAL_SPACING = 18f;

    /**
     * The width and height of each node. Both x and y bounds are padded by half of it.
     */
    private final float nodeSize;
    /**
     * The horizontal distance between the centres of a parent and its children.
     */
    private final float levelSpacing;
    /**
     * The gap between the bands of adjacent sibling subtrees.
     */
    private final float verticalSpacing;

    public TreeLayoutEngine() {
        this(DEFAULT_NODE_SIZE, DEFAULT_LEVEL_SPACING, DEFAULT_VERTICAL_SPACING);
    }

    /**
     * nodeSize must be positive, while the spacings may be zero so that neighbours touch. A NaN or
     * infinite value throws IllegalArgumentException.
     */
    public TreeLayoutEngine(float nodeSize, float levelSpacing, float verticalSpacing) {
        this.nodeSize = requirePositiveFinite(nodeSize, "nodeSize");
        this.levelSpacing = requireNonNegativeFinite(levelSpacing, "levelSpacing");
        this.verticalSpacing = requireNonNegativeFinite(verticalSpacing, "verticalSpacing");
    }

    /**
     * A null root returns the shared empty Result with all-zero bounds. Otherwise the root's band
     * starts at top 0 with its centre at x 0.
     */
    public Result<N> layout(N root) {
        if (root == null) {
            return Result.empty();
        }

        // This must run before positioning, because positionAndCollect reads the subtree height of
        // every node and of its children.
        computeSubtreeHeight(root);

        LayoutAccumulator<N> accumulator = new LayoutAccumulator<>();
        positionAndCollect(root, 0f, 0f, accumulator);
        return accumulator.toResult();
    }

    private float computeSubtreeHeight(N node) {
        List<N> children = node.getChildren();

        // A leaf or collapsed node takes exactly one node height, whatever its children are.
        if (!node.isExpanded() || children.isEmpty()) {
            node.setSubtreeHeight(nodeSize);
            return nodeSize;
        }

        float height = 0f;
        for (N child : children) {
            height += computeSubtreeHeight(child);
        }
        // The band holds the child bands plus one gap between each pair. For example, three leaf
        // children with the default sizes give 3*20 + 2*18 = 96.
        height += verticalSpacing * (children.size() - 1);
        height = Math.max(nodeSize, height);

        node.setSubtreeHeight(height);
        return height;
    }

    private void positionAndCollect(N node, float x, float top, LayoutAccumulator<N> accumulator) {
        // This centres the node in its band. With a band of 96 at top 0, the parent's y is 48, and
        // its leaf children at tops 0, 38 and 76 get y values 10, 48 and 86.
        float y = top + node.getSubtreeHeight() / 2f;

        node.setX(x);
        node.setY(y);
        // Passing half the node size makes the bounds cover the node edges, not just the centres.
        accumulator.add(node, x, y, nodeSize / 2f);

        // The children of a collapsed node keep their previous coordinates and are left out of the
        // result.
        if (!node.isExpanded()) {
            return;
        }

        float childTop = top;
        for (N child : node.getChildren()) {
            positionAndCollect(child, x + levelSpacing, childTop, accumulator);
            // This moves the next sibling past this child's stored band and one gap.
            childTop += child.getSubtreeHeight() + verticalSpacing;
        }
    }

    private static float requirePositiveFinite(float value, String name) {
        if (!Float.isFinite(value) || value <= 0f) {
            throw new IllegalArgumentException(name + " must be finite and greater than zero");
        }
        return value;
    }

    private static float requireNonNegativeFinite(float value, String name) {
        if (!Float.isFinite(value) || value < 0f) {
            throw new IllegalArgumentException(name + " must be finite and non-negative");
        }
        return value;
    }

    /**
     * An immutable layout snapshot. The nodes are listed in pre-order, with each parent before its
     * children and siblings in getChildren order.
     */
    public static final class Result<N> {
        /**
         * A single instance is shared across all type arguments. The unchecked cast in empty()
         * works because this list holds no elements.
         */
        private static final Result<?> EMPTY = new Result<>(
                Collections.emptyList(),
                0f,
                0f,
                0f,
                0f,
                0f,
                0f
        );

        private final List<N> nodes;
        private final float minX;
        private final float maxX;
        private final float minY;
        private final float maxY;
        private final float centerX;
        private final float centerY;

        public Result(
                List<N> nodes,
                float minX,
                float maxX,
                float minY,
                float maxY,
                float centerX,
                float centerY
        ) {
            // Copying detaches the result from the caller's list, and any null entry throws
            // NullPointerException.
            Objects.requireNonNull(nodes, "nodes");
            List<N> nodesCopy = new ArrayList<>(nodes.size());
            for (N node : nodes) {
                nodesCopy.add(Objects.requireNonNull(node, "nodes contains null"));
            }

            this.nodes = Collections.unmodifiableList(nodesCopy);
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.centerX = centerX;
            this.centerY = centerY;
        }

        @SuppressWarnings("unchecked")
        private static <N> Result<N> empty() {
            return (Result<N>) EMPTY;
        }

        public List<N> nodes() {
            return nodes;
        }

        public float minX() {
            return minX;
        }

        public float maxX() {
            return maxX;
        }

        public float minY() {
            return minY;
        }

        public float maxY() {
            return maxY;
        }

        public float centerX() {
            return centerX;
        }

        public float centerY() {
            return centerY;
        }

        /**
         * Float.compare treats NaN as equal to NaN but 0.0 as different from -0.0, and
         * floatToIntBits in hashCode matches that.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }

            if (!(other instanceof Result<?>)) {
                return false;
            }

            Result<?> that = (Result<?>) other;
            return nodes.equals(that.nodes)
                    && Float.compare(minX, that.minX) == 0
                    && Float.compare(maxX, that.maxX) == 0
                    && Float.compare(minY, that.minY) == 0
                    && Float.compare(maxY, that.maxY) == 0
                    && Float.compare(centerX, that.centerX) == 0
                    && Float.compare(centerY, that.centerY) == 0;
        }

        @Override
        public int hashCode() {
            int result = nodes.hashCode();
            result = 31 * result + Float.floatToIntBits(minX);
            result = 31 * result + Float.floatToIntBits(maxX);
            result = 31 * result + Float.floatToIntBits(minY);
            result = 31 * result + Float.floatToIntBits(maxY);
            result = 31 * result + Float.floatToIntBits(centerX);
            result = 31 * result + Float.floatToIntBits(centerY);
            return result;
        }

        @Override
        public String toString() {
            return "Result["
                    + "nodes=" + nodes
                    + ", minX=" + minX
                    + ", maxX=" + maxX
                    + ", minY=" + minY
                    + ", maxY=" + maxY
                    + ", centerX=" + centerX
                    + ", centerY=" + centerY
                    + ']';
        }
    }

    private static final class LayoutAccumulator<N> {
        private final List<N> nodes = new ArrayList<>();
        /**
         * The starting infinities let the first add set every bound. layout always adds the root
         * before calling toResult.
         */
        private float minX = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;

        private void add(N node, float x, float y, float halfNodeSize) {
            nodes.add(node);
            minX = Math.min(minX, x - halfNodeSize);
            maxX = Math.max(maxX, x + halfNodeSize);
            minY = Math.min(minY, y - halfNodeSize);
            maxY = Math.max(maxY, y + halfNodeSize);
        }

        /**
         * The centre is the midpoint of the box. For example, a lone root at (0, 10) with size 20
         * spans x from -10 to 10 and y from 0 to 20, so its centre is (0, 10).
         */
        private Result<N> toResult() {
            return new Result<>(
                    nodes,
                    minX,
                    maxX,
                    minY,
                    maxY,
                    (minX + maxX) / 2f,
                    (minY + maxY) / 2f
            );
        }
    }
}
