/*
 * Builds and caches the recipe lookup the client uses, combining JEI, EMI and vanilla recipe
 * sources in that priority order. fromClient keeps one combined source while the level object, its
 * recipe count and the JEI runtime generation stay the same. When any of them changes, it clears
 * the old source's memory cache and rebuilds. The combined source answers from a bounded in-memory
 * cache, then an optional on-disk cache, then the first delegate that returns usable candidates,
 * merging duplicates from that delegate. The static cache fields are read and written without
 * synchronization.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.integration.emi.EmiRecipeSource;
import com.prilano.just_enough_crafting_tree.integration.jei.JeiRecipeSource;
import com.prilano.just_enough_crafting_tree.integration.jei.JeiRuntimeHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;

public final class RecipeSources {
    /**
     * Shared no-op source returned when nothing can be resolved; identity comparisons against it
     * mark the cache as not built.
     */
    private static final RecipeSource EMPTY = outputItem -> List.of();

    /**
     * Together with the fields below, this forms the cache key: the level compared by identity,
     * its recipe count, and the JEI generation. A value of -1 means never built or unknown.
     */
    private static RecipeSource cachedClientSource = EMPTY;
    private static Object cachedLevel;
    private static int cachedRecipeCount = -1;
    /**
     * Records whether the cached source includes a JEI delegate, so JEI becoming available later
     * is noticed even when the generation is unchanged.
     */
    private static boolean cachedHasJei;
    private static long cachedJeiGeneration = -1L;

    private RecipeSources() {
    }

    /**
     * Returns the cached source when level, recipe count and JEI generation all match, and
     * otherwise rebuilds it. Without a level, the old source is released and EMPTY returned, and
     * the current JEI generation is still recorded.
     */
    public static RecipeSource fromClient(Minecraft client) {
        if (client == null || client.level == null) {
            releaseCachedSource("client level unavailable");
            cachedClientSource = EMPTY;
            cachedLevel = null;
            cachedRecipeCount = -1;
            cachedHasJei = false;
            cachedJeiGeneration = JeiRuntimeHolder.getGeneration();
            return EMPTY;
        }

        RecipeManager recipeManager = client.level.getRecipeManager();
        // The recipe count acts as a cheap reload check: a reload that changes the count forces a
        // rebuild. A missing manager is recorded as -1.
        int recipeCount = recipeManager == null ? -1 : recipeManager.getRecipes().size();
        // In the staleness test below, && short-circuits, so the createJeiSource probe only runs
        // when every other key matches and the cached source lacks JEI. The probed source is
        // discarded; it only proves JEI is usable now.
        long jeiGeneration = JeiRuntimeHolder.getGeneration();
        // The cached source was built without JEI, but JEI has become available since.
        boolean staleOptionalDelegate = cachedClientSource != EMPTY
                && cachedLevel == client.level
                && cachedRecipeCount == recipeCount
                && cachedJeiGeneration == jeiGeneration
                && !cachedHasJei
                && PlatformServices.isModLoaded("jei")
                && createJeiSource() != null;
        // Reuse requires a non-EMPTY cached source, so an EMPTY result is rebuilt on the next
        // call.
        if (cachedClientSource != EMPTY
                && cachedLevel == client.level
                && cachedRecipeCount == recipeCount
                && cachedJeiGeneration == jeiGeneration
                && !staleOptionalDelegate) {
            return cachedClientSource;
        }

        // Clears the outgoing combined source's memory cache before it is replaced.
        releaseCachedSource("recipe/runtime reload");
        List<RecipeSource> delegates = new ArrayList<>();
        boolean hasJei = false;
        // Delegate order sets priority, JEI then EMI then vanilla, because lookups stop at the
        // first delegate with results.
        if (PlatformServices.isModLoaded("jei")) {
            RecipeSource jei = createJeiSource();
            if (jei != null) {
                delegates.add(jei);
                hasJei = true;
            }
        }
        RecipeSource emi = PlatformServices.isModLoaded("emi") ? EmiRecipeSource.createIfAvailable() : null;
        if (emi != null) {
            delegates.add(emi);
        }
        if (recipeManager != null) {
            delegates.add(new VanillaRecipeSource(recipeManager, client.level.registryAccess()));
        }
        if (delegates.isEmpty()) {
            cachedClientSource = EMPTY;
            cachedLevel = client.level;
            cachedRecipeCount = recipeCount;
            cachedHasJei = false;
            cachedJeiGeneration = jeiGeneration;
            return EMPTY;
        }
        // The disk cache is created only when JEI is absent, so create always receives false here;
        // with JEI present, candidates are resolved live.
        RecipePersistentCache persistentCache = hasJei ? null : RecipePersistentCache.create(recipeManager, hasJei);
        // Prewarm is passed as false, so tickPrewarm on this source returns at once.
        cachedClientSource = new CombinedRecipeSource(delegates, false, persistentCache);
        cachedLevel = client.level;
        cachedRecipeCount = recipeCount;
        cachedHasJei = hasJei;
        cachedJeiGeneration = jeiGeneration;
        return cachedClientSource;
    }

    /**
     * Calling fromClient every tick also keeps the cached source in step with level and reload
     * changes before prewarming advances.
     */
    public static void onClientTick(Minecraft client) {
        if (fromClient(client) instanceof CombinedRecipeSource combined) {
            combined.tickPrewarm();
        }
    }

    /**
     * Only a CombinedRecipeSource holds caches; EMPTY needs no release.
     */
    private static void releaseCachedSource(String reason) {
        if (cachedClientSource instanceof CombinedRecipeSource combined) {
            int cleared = combined.clearCaches();
            JustEnoughCraftingTree.LOGGER.debug("JECT cleared {} cached recipe outputs ({})", cleared, reason);
        }
    }

    /**
     * Returns null when JEI setup fails. LinkageError is caught too, so a missing or mismatched
     * JEI class such as NoClassDefFoundError does not escape to the client.
     */
    private static RecipeSource createJeiSource() {
        try {
            return JeiRecipeSource.createIfAvailable();
        } catch (RuntimeException ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        }
    }

    /**
     * Merges several recipe sources behind one lookup, caching full per-output results and
     * exposing the first delegate's recipe methods.
     */
    private static final class CombinedRecipeSource implements RecipeSource, RecipeMethodCatalog {
        private static final int MAX_PREWARM_LOOKUPS_PER_TICK = 1;
        private static final long PREWARM_BUDGET_NS = 500_000L;
        private static final int PREWARM_TICK_INTERVAL = 8;
        private static final int MAX_CACHED_OUTPUTS = 64;
        private final List<RecipeSource> delegates;
        private final boolean prewarmEnabled;
        private final RecipePersistentCache persistentCache;
        /**
         * Access-ordered LinkedHashMap used as an LRU cache keyed by component stableKey. Each get
         * moves an entry to the end, and inserting a 65th entry evicts the least recently used
         * one. Empty lists are stored too, so misses are remembered.
         */
        private final Map<String, List<RecipeCandidate>> byOutputCache = new LinkedHashMap<>(MAX_CACHED_OUTPUTS, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, List<RecipeCandidate>> eldest) {
                return size() > MAX_CACHED_OUTPUTS;
            }
        };
        /**
         * Items to prewarm in registry order, excluding air. prewarmIndex is the next position,
         * and prewarmTickGate counts calls between batches.
         */
        private final List<Item> prewarmQueue = new ArrayList<>();
        private int prewarmIndex;
        private int prewarmTickGate;

        private CombinedRecipeSource(List<RecipeSource> delegates, boolean prewarmEnabled, RecipePersistentCache persistentCache) {
            // Copies the delegates so later changes to the caller's list cannot alter lookup
            // order.
            this.delegates = List.copyOf(delegates);
            this.prewarmEnabled = prewarmEnabled;
            this.persistentCache = persistentCache;
            if (prewarmEnabled) {
                for (Item item : BuiltInRegistries.ITEM) {
                    if (item == Items.AIR) {
                        continue;
                    }
                    prewarmQueue.add(item);
                }
            }
        }

        /**
         * Resolves in three tiers: memory cache, then the disk cache for item components, then the
         * delegates. A disk hit must be non-empty after sanitizing to count, and is then stored in
         * memory so the next call skips the disk read.
         */
        @Override
        public List<RecipeCandidate> getRecipesFor(RecipeComponent component) {
            if (component == null) {
                return List.of();
            }
            String outputKey = component.stableKey();
            List<RecipeCandidate> cached = byOutputCache.get(outputKey);
            if (cached != null) {
                return cached;
            }
            Item output = component.item();
            if (persistentCache != null && output != null) {
                List<RecipeCandidate> persisted = sanitizeCandidates(persistentCache.read(output));
                if (persisted != null && !persisted.isEmpty()) {
                    byOutputCache.put(outputKey, persisted);
                    return persisted;
                }
            }
            return resolveAndCache(outputKey, output, component);
        }

        /**
         * A non-positive limit means no limit. Otherwise the first page of that size is returned,
         * which may resolve and cache the full list.
         */
        @Override
        public List<RecipeCandidate> getRecipesFor(RecipeComponent component, int limit) {
            return limit <= 0 ? getRecipesFor(component) : getRecipePage(component, 0, limit).recipes();
        }

        /**
         * With a disk cache, a miss resolves the full list so paging works from cached data.
         * Without one, pages come straight from the first delegate reporting a non-zero total or a
         * non-empty page, and nothing is cached.
         */
        @Override
        public RecipePage<RecipeCandidate> getRecipePage(RecipeComponent component, int offset, int pageSize) {
            if (component == null || pageSize <= 0) {
                return RecipePage.empty();
            }
            String outputKey = component.stableKey();
            List<RecipeCandidate> cached = byOutputCache.get(outputKey);
            if (cached != null) {
                return RecipePage.fromCandidates(cached, offset, pageSize);
            }
            Item output = component.item();
            if (persistentCache != null && output != null) {
                List<RecipeCandidate> persisted = sanitizeCandidates(persistentCache.read(output));
                if (persisted != null && !persisted.isEmpty()) {
                    return RecipePage.fromCandidates(persisted, offset, pageSize);
                }
                // A miss resolves the full list once, which caches it in memory and on disk.
                return RecipePage.fromCandidates(resolveAndCache(outputKey, output, component), offset, pageSize);
            }
            // A delegate that throws, including linkage errors, is skipped and the next one tried.
            for (RecipeSource delegate : delegates) {
                try {
                    RecipePage<RecipeCandidate> page = delegate.getRecipePage(component, offset, pageSize);
                    if (page.totalSize() > 0 || !page.recipes().isEmpty()) {
                        return page;
                    }
                } catch (RuntimeException ignored) {
                } catch (LinkageError ignored) {
                }
            }
            return RecipePage.empty();
        }

        /**
         * Excluding results never touch either cache, since a cached list holds every method. A
         * null or empty exclusion set falls back to normal paging.
         */
        @Override
        public RecipePage<RecipeCandidate> getRecipePageExcludingMethods(RecipeComponent component, int offset, int pageSize, Set<String> excludedMethodKeys) {
            if (component == null || pageSize <= 0) {
                return RecipePage.empty();
            }
            if (excludedMethodKeys == null || excludedMethodKeys.isEmpty()) {
                return getRecipePage(component, offset, pageSize);
            }
            for (RecipeSource delegate : delegates) {
                try {
                    RecipePage<RecipeCandidate> page = delegate.getRecipePageExcludingMethods(component, offset, pageSize, excludedMethodKeys);
                    if (page.totalSize() > 0 || !page.recipes().isEmpty()) {
                        return page;
                    }
                } catch (RuntimeException ignored) {
                } catch (LinkageError ignored) {
                }
            }
            return RecipePage.empty();
        }

        /**
         * Returns the cached list size when present, otherwise the first non-negative count a
         * delegate reports; -1 means no delegate could give one.
         */
        @Override
        public int getRecipeCount(RecipeComponent component) {
            if (component == null) {
                return 0;
            }
            List<RecipeCandidate> cached = byOutputCache.get(component.stableKey());
            if (cached != null) {
                return cached.size();
            }
            for (RecipeSource delegate : delegates) {
                try {
                    int count = delegate.getRecipeCount(component);
                    if (count >= 0) {
                        return count;
                    }
                } catch (RuntimeException ignored) {
                } catch (LinkageError ignored) {
                }
            }
            return -1;
        }

        /**
         * Runs on every eighth call: the gate cycles 1..7 then 0, and only 0 proceeds. Each run
         * resolves at most one uncached item within 0.5 ms. Already cached items advance the index
         * without counting, so several can be passed in one run.
         */
        private void tickPrewarm() {
            if (!prewarmEnabled) {
                return;
            }
            prewarmTickGate = (prewarmTickGate + 1) % PREWARM_TICK_INTERVAL;
            if (prewarmTickGate != 0 || prewarmIndex >= prewarmQueue.size()) {
                return;
            }

            int lookups = 0;
            long start = System.nanoTime();
            while (prewarmIndex < prewarmQueue.size() && lookups < MAX_PREWARM_LOOKUPS_PER_TICK && System.nanoTime() - start <= PREWARM_BUDGET_NS) {
                Item item = prewarmQueue.get(prewarmIndex++);
                RecipeComponent component = RecipeComponent.item(new ItemStack(item));
                if (!byOutputCache.containsKey(component.stableKey())) {
                    getRecipesFor(component);
                    lookups++;
                }
            }
        }

        /**
         * Empties the memory cache and prewarm queue and returns how many outputs were dropped,
         * for logging. The queue is not refilled, so prewarming stops on a cleared source.
         */
        private int clearCaches() {
            int size = byOutputCache.size();
            byOutputCache.clear();
            prewarmQueue.clear();
            prewarmIndex = 0;
            return size;
        }

        /**
         * Takes methods from the first delegate that is a RecipeMethodCatalog and yields at least
         * one method. Their order is kept, and the first method seen for each key wins.
         */
        @Override
        public List<RecipeMethod> getRecipeMethods() {
            Map<String, RecipeMethod> methods = new LinkedHashMap<>();
            for (RecipeSource delegate : delegates) {
                if (!(delegate instanceof RecipeMethodCatalog catalog)) {
                    continue;
                }
                for (RecipeMethod method : catalog.getRecipeMethods()) {
                    if (method != null) {
                        methods.putIfAbsent(method.key(), method);
                    }
                }
                if (!methods.isEmpty()) {
                    break;
                }
            }
            return List.copyOf(methods.values());
        }

        /**
         * Results are cached in memory even when empty, so repeated misses skip the delegates, but
         * only non-empty lists are written to disk. Candidates with equal signatures are combined
         * by merge.
         */
        private List<RecipeCandidate> resolveAndCache(String outputKey, Item output, RecipeComponent component) {
            Map<String, RecipeCandidate> merged = new LinkedHashMap<>();
            // The first delegate that yields usable candidates wins; duplicates within it are merged.
            for (RecipeSource delegate : delegates) {
                List<RecipeCandidate> candidates;
                try {
                    candidates = delegate.getRecipesFor(component);
                } catch (RuntimeException ignored) {
                    continue;
                } catch (LinkageError ignored) {
                    continue;
                }
                // A null result is treated like a failure, and the next delegate is tried.
                if (candidates == null) {
                    continue;
                }
                List<RecipeCandidate> usableCandidates = sanitizeCandidates(candidates);
                if (usableCandidates == null || usableCandidates.isEmpty()) {
                    continue;
                }
                for (RecipeCandidate candidate : usableCandidates) {
                    if (candidate == null) {
                        continue;
                    }
                    String key = signature(candidate);
                    RecipeCandidate existing = merged.get(key);
                    if (existing == null) {
                        merged.put(key, candidate);
                    } else {
                        merged.put(key, merge(existing, candidate));
                    }
                }
                if (!merged.isEmpty()) {
                    break;
                }
            }
            List<RecipeCandidate> resolved = sanitizeCandidates(List.copyOf(merged.values()));
            byOutputCache.put(outputKey, resolved);
            if (persistentCache != null && output != null && !resolved.isEmpty()) {
                persistentCache.write(output, resolved);
            }
            return resolved;
        }

        /**
         * Keeps a candidate if it has a renderer, any input slot with a non-null option, or no
         * station slots. So one with stations but no renderer and no usable inputs is dropped.
         * Null input stays null so callers can tell no answer from an empty one.
         */
        private static List<RecipeCandidate> sanitizeCandidates(List<RecipeCandidate> candidates) {
            if (candidates == null) {
                return null;
            }
            if (candidates.isEmpty()) {
                return List.of();
            }
            List<RecipeCandidate> sanitized = new ArrayList<>(candidates.size());
            for (RecipeCandidate candidate : candidates) {
                if (candidate == null) {
                    continue;
                }
                if (candidate.renderer() != null || hasAnyIngredientOptions(candidate.inputSlots()) || candidate.stationSlots().isEmpty()) {
                    sanitized.add(candidate);
                }
            }
            return List.copyOf(sanitized);
        }

        /**
         * Null slots and null options are ignored, so a slot holding only nulls counts as having
         * no options.
         */
        private static boolean hasAnyIngredientOptions(List<RecipeSlot> slots) {
            for (RecipeSlot slot : slots) {
                if (slot == null) {
                    continue;
                }
                for (RecipeComponent option : slot.components()) {
                    if (option != null) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Ranks duplicates: a renderer wins, then more station slots, then more input slots, then
         * the smaller output count. Example: neither has a renderer, both have 1 station, inputs 3
         * versus 2, so the 3-input candidate is preferred.
         */
        private static boolean prefer(RecipeCandidate candidate, RecipeCandidate existing) {
            boolean candidateHasRenderer = candidate.renderer() != null;
            boolean existingHasRenderer = existing.renderer() != null;
            if (candidateHasRenderer != existingHasRenderer) {
                return candidateHasRenderer;
            }
            if (candidate.stationSlots().size() != existing.stationSlots().size()) {
                return candidate.stationSlots().size() > existing.stationSlots().size();
            }
            if (candidate.inputSlots().size() != existing.inputSlots().size()) {
                return candidate.inputSlots().size() > existing.inputSlots().size();
            }
            return candidate.outputCount() < existing.outputCount();
        }

        /**
         * Label, output count, method fields and renderer come from the preferred candidate, with
         * the renderer falling back to the other. Input slots come from whichever has more, ties
         * going to the preferred one. Output and station slots are combined.
         */
        private static RecipeCandidate merge(RecipeCandidate existing, RecipeCandidate candidate) {
            RecipeCandidate preferred = prefer(candidate, existing) ? candidate : existing;
            RecipeCandidate secondary = preferred == existing ? candidate : existing;
            List<RecipeSlot> inputs = preferred.inputSlots().size() >= secondary.inputSlots().size()
                    ? preferred.inputSlots()
                    : secondary.inputSlots();
            List<RecipeSlot> outputs = mergeOutputSlots(preferred.outputSlots(), secondary.outputSlots());
            List<RecipeSlot> stations = mergeStationSlots(preferred.stationSlots(), secondary.stationSlots());
            return new RecipeCandidate(
                    preferred.label(),
                    preferred.outputCount(),
                    outputs,
                    inputs,
                    stations,
                    preferred.renderer() != null ? preferred.renderer() : secondary.renderer(),
                    preferred.methodKey(),
                    preferred.methodGroup(),
                    preferred.methodLabel()
            );
        }

        /**
         * Appends right-hand slots not equivalent to one already present; an empty side returns
         * the other list as is.
         */
        private static List<RecipeSlot> mergeOutputSlots(List<RecipeSlot> left, List<RecipeSlot> right) {
            if (left.isEmpty()) {
                return right;
            }
            if (right.isEmpty()) {
                return left;
            }
            List<RecipeSlot> merged = new ArrayList<>(left);
            for (RecipeSlot slot : right) {
                if (!containsEquivalentSlot(merged, slot)) {
                    merged.add(slot);
                }
            }
            return List.copyOf(merged);
        }

        /**
         * Equivalent means the same countPerCraft and the same options in any order, checked by
         * size plus containment. A null or option-less candidate slot is never equivalent, so it
         * is always appended.
         */
        private static boolean containsEquivalentSlot(List<RecipeSlot> slots, RecipeSlot candidate) {
            if (candidate == null || candidate.components().isEmpty()) {
                return false;
            }
            for (RecipeSlot slot : slots) {
                if (slot.countPerCraft() != candidate.countPerCraft()) {
                    continue;
                }
                if (slot.components().size() != candidate.components().size()) {
                    continue;
                }
                boolean allMatched = true;
                for (RecipeComponent option : candidate.components()) {
                    if (!slot.components().contains(option)) {
                        allMatched = false;
                        break;
                    }
                }
                if (allMatched) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Collapses all station slots into one slot offering the union of options in first-seen
         * order, with the largest countPerCraft and at least 1. Example: left [A x1], right [A x1,
         * B x2] gives one slot {A, B} x2. If no slot has any option, the longer list is kept.
         */
        private static List<RecipeSlot> mergeStationSlots(List<RecipeSlot> left, List<RecipeSlot> right) {
            if (left.isEmpty()) {
                return right;
            }
            if (right.isEmpty()) {
                return left;
            }
            List<RecipeComponent> options = new ArrayList<>();
            int countPerCraft = 1;
            appendStationOptions(options, left);
            appendStationOptions(options, right);
            for (RecipeSlot slot : left) {
                countPerCraft = Math.max(countPerCraft, slot.countPerCraft());
            }
            for (RecipeSlot slot : right) {
                countPerCraft = Math.max(countPerCraft, slot.countPerCraft());
            }
            if (options.isEmpty()) {
                return left.size() >= right.size() ? left : right;
            }
            // Options and components come from the slot RecipeSlot.fromComponents builds, which is
            // then rebuilt with the merged count.
            RecipeSlot merged = RecipeSlot.fromComponents(List.copyOf(options));
            return List.of(new RecipeSlot(merged.options(), countPerCraft, merged.components()));
        }

        private static void appendStationOptions(List<RecipeComponent> merged, List<RecipeSlot> slots) {
            for (RecipeSlot slot : slots) {
                for (RecipeComponent option : slot.components()) {
                    if (option != null && !merged.contains(option)) {
                        merged.add(option);
                    }
                }
            }
        }

        /**
         * Returns the first delegate's usable candidates trimmed to limit, without caching or
         * merging.
         */
        private List<RecipeCandidate> resolveLimited(RecipeComponent component, int limit) {
            for (RecipeSource delegate : delegates) {
                List<RecipeCandidate> candidates;
                try {
                    candidates = delegate.getRecipesFor(component, limit);
                } catch (RuntimeException ignored) {
                    continue;
                } catch (LinkageError ignored) {
                    continue;
                }
                List<RecipeCandidate> usableCandidates = sanitizeCandidates(candidates);
                if (usableCandidates != null && !usableCandidates.isEmpty()) {
                    return limitedCopy(usableCandidates, limit);
                }
            }
            return List.of();
        }

        /**
         * A limit of zero or less keeps everything. Example: 10 candidates with limit 3 give the
         * first 3.
         */
        private static List<RecipeCandidate> limitedCopy(List<RecipeCandidate> candidates, int limit) {
            if (candidates == null || candidates.isEmpty()) {
                return List.of();
            }
            return limit > 0 && candidates.size() > limit ? List.copyOf(candidates.subList(0, limit)) : List.copyOf(candidates);
        }

        /**
         * Dedup key made of label, output count, then output and input slots, shaped like
         * label|count|[n:keys]...|[n:keys].... Station slots, renderer and method fields are left
         * out, so candidates differing only there are merged.
         */
        private static String signature(RecipeCandidate candidate) {
            StringBuilder builder = new StringBuilder();
            builder.append(candidate.label()).append('|').append(candidate.outputCount()).append('|');
            appendSlots(builder, candidate.outputSlots());
            builder.append('|');
            appendSlots(builder, candidate.inputSlots());
            return builder.toString();
        }

        private static void appendSlots(StringBuilder builder, List<RecipeSlot> slots) {
            for (RecipeSlot slot : slots) {
                builder.append('[').append(slot.countPerCraft()).append(':');
                List<String> ids = new ArrayList<>();
                for (RecipeComponent option : slot.components()) {
                    if (option != null) {
                        ids.add(option.stableKey());
                    }
                }
                // Sorting makes the key independent of option order, so [1:a,b] and [1:b,a] match.
                ids.sort(String::compareTo);
                builder.append(String.join(",", ids)).append(']');
            }
        }
    }
}
