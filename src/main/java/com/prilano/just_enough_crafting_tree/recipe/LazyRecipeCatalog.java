/*
 * Keeps a private, null-free copy of the references and a parallel cache array, and runs the
 * decoder on a reference only when page or all first reaches it. Each cache slot starts as
 * UNDECODED and is replaced by the decoded value, or by UNAVAILABLE when the decoder returns null
 * or throws a RuntimeException, so that reference is never decoded again. decodedCount counts
 * slots resolved this way. page, all and decodedCount are synchronized, so the cache and the
 * counter change under one lock.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Pages through recipe references, decoding each reference at most once.
 */
public final class LazyRecipeCatalog<R, T> {
    /**
     * Fresh private objects, so no decoded value can ever be identical to either sentinel.
     */
    private static final Object UNDECODED = new Object();
    private static final Object UNAVAILABLE = new Object();

    private final List<R> references;
    private final Function<R, T> decoder;
    private final Object[] cache;
    private int decodedCount;

    public LazyRecipeCatalog(List<? extends R> references, Function<R, T> decoder) {
        // The copy throws NullPointerException on any null reference, and later changes to the
        // caller's list do not reach the catalog.
        this.references = immutableCopy(Objects.requireNonNull(references, "references"));
        this.decoder = Objects.requireNonNull(decoder, "decoder");
        this.cache = new Object[this.references.size()];
        Arrays.fill(this.cache, UNDECODED);
    }

    public synchronized RecipePage<T> page(int offset, int pageSize) {
        return page(offset, pageSize, reference -> true);
    }

    /**
     * Filters raw references before decoding them, so rejected references are
     * never decoded.
     */
    public synchronized RecipePage<T> page(int offset, int pageSize, Predicate<? super R> referenceFilter) {
        if (offset < 0) throw new IllegalArgumentException("offset must be non-negative");
        if (pageSize < 0) throw new IllegalArgumentException("pageSize must be non-negative");
        Objects.requireNonNull(referenceFilter, "referenceFilter");
        int total = references.size();
        // Clamping stops an offset past the end from indexing out of range; the loop then does not
        // run and the page is empty.
        int cursor = Math.min(offset, total);
        // cursor never exceeds total, so this capacity is never negative.
        List<T> recipes = new ArrayList<>(Math.min(pageSize, total - cursor));
        List<Integer> indexes = new ArrayList<>(Math.min(pageSize, total - cursor));
        // The loop stops once pageSize recipes are kept, not after pageSize references, so
        // filtered or undecodable references make it scan further. With pageSize 2 and reference 1
        // failing to decode, it keeps 0 and 2 and stops with cursor 3.
        while (cursor < total && recipes.size() < pageSize) {
            R reference = references.get(cursor);
            if (referenceFilter.test(reference)) {
                T recipe = decode(cursor);
                if (recipe != null) {
                    recipes.add(recipe);
                    indexes.add(cursor);
                }
            }
            cursor++;
        }
        // A caller can resume from nextOffset. When the offset was past the end, the original
        // offset is returned instead of total.
        int nextOffset = offset > total ? offset : cursor;
        return new RecipePage<>(recipes, indexes, offset, nextOffset, total);
    }

    public synchronized List<T> all() {
        List<T> recipes = new ArrayList<>(references.size());
        for (int index = 0; index < references.size(); index++) {
            T recipe = decode(index);
            if (recipe != null) recipes.add(recipe);
        }
        return immutableCopy(recipes);
    }

    /**
     * Needs no lock because the reference list is fixed after construction.
     */
    public int referenceCount() { return references.size(); }
    public synchronized int decodedCount() { return decodedCount; }

    private T decode(int index) {
        Object cached = cache[index];
        if (cached == UNDECODED) {
            try {
                T decoded = decoder.apply(references.get(index));
                // A null result is stored as UNAVAILABLE so the slot does not look undecoded and
                // get retried.
                cached = decoded == null ? UNAVAILABLE : decoded;
            } catch (RuntimeException ignored) {
                cached = UNAVAILABLE;
            }
            cache[index] = cached;
            decodedCount++;
        }
        return cached == UNAVAILABLE ? null : (T) cached;
    }

    private static <E> List<E> immutableCopy(List<? extends E> values) {
        List<E> copy = new ArrayList<>(values.size());
        for (E value : values) copy.add(Objects.requireNonNull(value));
        return Collections.unmodifiableList(copy);
    }
}
