/*
 * Merges several lists into one read-only list by taking one element from each non-empty list in
 * turn, and builds two- or three-tier orderings by joining separately interleaved groups end to
 * end. Every public method ends in interleave and then immutableCopy, so a null element anywhere
 * makes the call throw a NullPointerException.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public final class RecipeReferenceInterleaver {
    private RecipeReferenceInterleaver() {
    }

    public static <T> List<T> interleave(List<? extends List<? extends T>> methodBuckets) {
        // A null outer list throws at once; null inner lists are tolerated below.
        Objects.requireNonNull(methodBuckets, "groups");

        ArrayDeque<Iterator<? extends T>> active = new ArrayDeque<>();
        int totalCapacity = 0;

        for (List<? extends T> methodBucket : methodBuckets) {
            // Skipping null and empty buckets guarantees every queued iterator has at least one
            // element, which the unconditional next() in the loop relies on.
            if (methodBucket == null || methodBucket.isEmpty()) {
                continue;
            }

            active.addLast(methodBucket.iterator());
            totalCapacity += methodBucket.size();
        }

        List<T> output = new ArrayList<>(totalCapacity);

        // Round-robin: take one element from each bucket in turn until all are drained.
        while (!active.isEmpty()) {
            // Buckets [a1,a2,a3], [b1], [c1,c2] yield a1, b1, c1, a2, c2, a3: each iterator goes
            // back to the end of the queue only while it still has elements.
            Iterator<? extends T> bucketIterator = active.removeFirst();
            output.add(bucketIterator.next());

            if (bucketIterator.hasNext()) {
                active.addLast(bucketIterator);
            }
        }

        return immutableCopy(output);
    }

    public static <T> List<T> headsThenTails(
        List<? extends List<? extends T>> heads,
        List<? extends List<? extends T>> tails
    ) {
        List<T> orderedHeads = interleave(heads);
        List<T> orderedTails = interleave(tails);

        // The shortcut returns the tails list as is, which interleave has already made
        // unmodifiable.
        if (orderedHeads.isEmpty()) {
            return orderedTails;
        }

        if (orderedTails.isEmpty()) {
            return orderedHeads;
        }

        List<T> output = new ArrayList<>(orderedHeads.size() + orderedTails.size());
        output.addAll(orderedHeads);
        output.addAll(orderedTails);
        return immutableCopy(output);
    }

    public static <T> List<T> prioritizedHeadsThenTails(
        List<? extends List<? extends T>> prioritizedHeads,
        List<? extends List<? extends T>> heads,
        List<? extends List<? extends T>> tails
    ) {
        // Each tier is interleaved only within itself, so every prioritized element precedes every
        // head, and every head precedes every tail.
        List<T> priority = interleave(prioritizedHeads);
        List<T> orderedHeads = interleave(heads);
        List<T> orderedTails = interleave(tails);
        List<T> output = new ArrayList<>(priority.size() + orderedHeads.size() + orderedTails.size());
        output.addAll(priority);
        output.addAll(orderedHeads);
        output.addAll(orderedTails);
        return immutableCopy(output);
    }

    /**
     * Copies into a fresh list rather than wrapping, so later changes to the caller's list do not
     * show through; null elements throw.
     */
    private static <T> List<T> immutableCopy(List<? extends T> values) {
        Objects.requireNonNull(values, "values");

        List<T> copy = new ArrayList<>(values.size());

        for (T value : values) {
            copy.add(Objects.requireNonNull(value, "value"));
        }

        return Collections.unmodifiableList(copy);
    }
}
