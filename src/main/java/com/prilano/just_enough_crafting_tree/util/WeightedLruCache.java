/*
 * Caches values under a total weight limit instead of an entry count, and drops least recently
 * used entries first. Each entry's weight comes from the weigher when it is stored. The weight is
 * kept with the value so that eviction and replacement can subtract it without calling the weigher
 * again. Every public method is synchronized and shares the running currentWeight total. An entry
 * heavier than the whole limit is never stored.
 */
package com.prilano.just_enough_crafting_tree.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToLongBiFunction;
import java.util.function.ToLongFunction;

public final class WeightedLruCache<K, V> {
    private final long maxWeight;
    private final ToLongBiFunction<? super K, ? super V> weigher;
    /**
     * The access-order flag makes get move a key to the end, so iteration starts at the least
     * recently used entry, which eviction relies on.
     */
    private final LinkedHashMap<K, WeightedValue<V>> entries = new LinkedHashMap<>(16, 0.75F, true);
    private long currentWeight;

    public WeightedLruCache(long maxWeight, ToLongBiFunction<? super K, ? super V> weigher) {
        if (maxWeight < 0) {
            throw new IllegalArgumentException("maxWeight must be non-negative");
        }
        this.maxWeight = maxWeight;
        this.weigher = Objects.requireNonNull(weigher, "weigher");
    }

    public WeightedLruCache(long maxWeight, ToLongFunction<? super V> weigher) {
        this(maxWeight, valueWeigher(weigher));
    }

    public synchronized V get(K key) {
        Objects.requireNonNull(key, "key");
        WeightedValue<V> entry = this.entries.get(key);
        return entry == null ? null : entry.value;
    }

    public synchronized V put(K key, V value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        long weight = this.weigher.applyAsLong(key, value);
        if (weight < 0) {
            throw new IllegalArgumentException("Entry weight must be non-negative");
        }
        // An oversized value leaves any existing mapping in place, and the current value is
        // returned through peek so that its recency is not bumped.
        if (weight > this.maxWeight) {
            return peek(key);
        }

        // The old entry is taken out before eviction so that its weight is not counted twice and
        // the eviction loop cannot remove the key being replaced.
        WeightedValue<V> previous = this.entries.remove(key);
        if (previous != null) {
            this.currentWeight -= previous.weight;
        }
        evictUntilFits(weight);
        this.entries.put(key, new WeightedValue<>(value, weight));
        this.currentWeight += weight;
        return previous == null ? null : previous.value;
    }

    public synchronized void clear() {
        this.entries.clear();
        this.currentWeight = 0;
    }

    public synchronized int size() {
        return this.entries.size();
    }

    public synchronized long currentWeight() {
        return this.currentWeight;
    }

    private void evictUntilFits(long newWeight) {
        Iterator<Map.Entry<K, WeightedValue<V>>> iterator = this.entries.entrySet().iterator();
        // Writing the test as maxWeight minus newWeight avoids overflow, and put guarantees that
        // difference is not negative; with max 10, current 8 and new 5, entries are evicted until
        // current is at most 5.
        while (this.currentWeight > this.maxWeight - newWeight && iterator.hasNext()) {
            WeightedValue<V> evicted = iterator.next().getValue();
            this.currentWeight -= evicted.weight;
            iterator.remove();
        }
    }

    // Looks up the value by iterating, so the access order is left unchanged.
    private V peek(K key) {
        for (Map.Entry<K, WeightedValue<V>> entry : this.entries.entrySet()) {
            if (Objects.equals(entry.getKey(), key)) {
                return entry.getValue().value;
            }
        }
        return null;
    }

    private static <K, V> ToLongBiFunction<K, V> valueWeigher(ToLongFunction<? super V> weigher) {
        Objects.requireNonNull(weigher, "weigher");
        // The key is ignored, so equal values weigh the same under any key.
        return (key, value) -> weigher.applyAsLong(value);
    }

    private static final class WeightedValue<V> {
        private final V value;
        private final long weight;

        private WeightedValue(V value, long weight) {
            this.value = value;
            this.weight = weight;
        }
    }
}
