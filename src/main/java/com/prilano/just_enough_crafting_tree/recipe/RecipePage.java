/*
 * Holds one visible page of a recipe list. For each recipe on the page it keeps that recipe's
 * index in the full list, along with the requested offset, the next offset and the full list size,
 * so callers can page back and forth and map a page entry back to the full list. The constructor
 * copies both lists and checks their lengths, the offsets and the index ranges. fromCandidates
 * builds a consistent page by slicing a list, and empty hands out one shared page with no recipes.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Immutable bridge between the complete recipe list and one visible page.
 * Source indices preserve the full-list recipe index even when candidates are copied.
 */
public final class RecipePage<T> {
    /**
     * Shared by every empty() call; its requestedOffset and totalSize of 0 make hasPrevious and
     * hasNext both false.
     */
    private static final RecipePage<?> EMPTY =
        new RecipePage<>(Collections.emptyList(), Collections.emptyList(), 0, 0, 0);

    private final List<T> recipes;
    private final List<Integer> sourceIndexes;
    private final int requestedOffset;
    private final int nextOffset;
    private final int totalSize;

    public RecipePage(List<? extends T> recipes, List<Integer> sourceIndexes,
                      int requestedOffset, int nextOffset, int totalSize) {
        // Both lists are copied before any check runs, so the checks apply to the stored copies
        // rather than to lists the caller can still change; a null element throws
        // NullPointerException inside immutableCopy.
        this.recipes = immutableCopy(Objects.requireNonNull(recipes, "recipes"));
        this.sourceIndexes = immutableCopy(Objects.requireNonNull(sourceIndexes, "sourceIndexes"));
        if (this.recipes.size() != this.sourceIndexes.size()) {
            throw new IllegalArgumentException("recipes and sourceIndexes must have the same size");
        }
        if (requestedOffset < 0) {
            throw new IllegalArgumentException("requestedOffset must be non-negative");
        }
        if (nextOffset < requestedOffset) {
            throw new IllegalArgumentException("nextOffset must not precede requestedOffset");
        }
        if (totalSize < 0) {
            throw new IllegalArgumentException("totalSize must be non-negative");
        }
        // Every source index must point into the full list, so when totalSize is 0 only a page
        // with no recipes is accepted.
        for (int i = 0; i < this.sourceIndexes.size(); i++) {
            int sourceIndex = this.sourceIndexes.get(i);
            if (sourceIndex < 0 || sourceIndex >= totalSize) {
                throw new IllegalArgumentException("sourceIndexes[" + i
                    + "] must be between 0 (inclusive) and totalSize (exclusive)");
            }
        }
        this.requestedOffset = requestedOffset;
        this.nextOffset = nextOffset;
        this.totalSize = totalSize;
    }

    public static <T> RecipePage<T> empty() {
        @SuppressWarnings("unchecked")
        RecipePage<T> empty = (RecipePage<T>) EMPTY;
        return empty;
    }

    /**
     * Slices the range from offset up to offset + pageSize, clamped to the list end. For 10
     * candidates, offset 8 and pageSize 5: start is 8, end is 10, the source indexes are 8 and 9,
     * nextOffset is 10, and hasNext is false.
     */
    public static <T> RecipePage<T> fromCandidates(List<? extends T> candidates, int offset, int pageSize) {
        Objects.requireNonNull(candidates, "candidates");
        if (offset < 0) {
            throw new IllegalArgumentException("offset must be non-negative");
        }
        if (pageSize < 0) {
            throw new IllegalArgumentException("pageSize must be non-negative");
        }
        int totalSize = candidates.size();
        // An offset past the end gives start equal to end, which is an empty page whose
        // requestedOffset still records the offset asked for.
        int start = Math.min(offset, totalSize);
        // The sum is taken in long so that a pageSize such as Integer.MAX_VALUE cannot wrap to a
        // negative end.
        int end = (int) Math.min((long) totalSize, (long) offset + (long) pageSize);
        List<T> copiedRecipes = immutableCopy(candidates.subList(start, end));
        List<Integer> copiedSources = new ArrayList<>(copiedRecipes.size());
        for (int sourceIndex = start; sourceIndex < end; sourceIndex++) {
            copiedSources.add(sourceIndex);
        }
        // Math.max keeps nextOffset at or above offset when offset lies past the end, which the
        // constructor requires.
        return new RecipePage<>(copiedRecipes, copiedSources, offset, Math.max(offset, end), totalSize);
    }

    public List<T> recipes() { return recipes; }
    public List<Integer> sourceIndexes() { return sourceIndexes; }
    public int requestedOffset() { return requestedOffset; }
    public int nextOffset() { return nextOffset; }
    public int totalSize() { return totalSize; }
    public boolean hasPrevious() { return requestedOffset > 0; }
    public boolean hasNext() { return nextOffset < totalSize; }
    public int sourceIndexAt(int localIndex) { return sourceIndexes.get(localIndex); }
    /**
     * Returns -1 when that source index is not on this page, as List.indexOf does.
     */
    public int localIndexOfSourceIndex(int sourceIndex) { return sourceIndexes.indexOf(sourceIndex); }

    /**
     * Rejects null elements and wraps a private ArrayList, so neither the returned lists nor the
     * caller's original list can change the page.
     */
    private static <E> List<E> immutableCopy(List<? extends E> values) {
        List<E> copy = new ArrayList<>(values.size());
        for (E value : values) {
            copy.add(Objects.requireNonNull(value));
        }
        return Collections.unmodifiableList(copy);
    }

    @Override public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof RecipePage)) return false;
        RecipePage<?> other = (RecipePage<?>) object;
        return requestedOffset == other.requestedOffset
            && nextOffset == other.nextOffset
            && totalSize == other.totalSize
            && recipes.equals(other.recipes)
            && sourceIndexes.equals(other.sourceIndexes);
    }

    @Override public int hashCode() {
        int result = recipes.hashCode();
        result = 31 * result + sourceIndexes.hashCode();
        result = 31 * result + Integer.hashCode(requestedOffset);
        result = 31 * result + Integer.hashCode(nextOffset);
        return 31 * result + Integer.hashCode(totalSize);
    }

    @Override public String toString() {
        return "RecipePage[recipes=" + recipes
            + ", sourceIndexes=" + sourceIndexes
            + ", requestedOffset=" + requestedOffset
            + ", nextOffset=" + nextOffset
            + ", totalSize=" + totalSize + "]";
    }
}
