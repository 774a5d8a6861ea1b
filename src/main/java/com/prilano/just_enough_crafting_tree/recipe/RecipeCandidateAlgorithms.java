/*
 * Static helpers that inspect recipe candidates through generic slot and candidate views, using a
 * caller-supplied stableKey function to identify each option. Input slots with the same set of
 * option keys are merged into ingredient groups whose per-craft counts are summed. Slot lists are
 * rendered as sorted, order-insensitive signature strings, which back both the dedupe key used by
 * deduplicate and the final tie-break in order. The cycle checks compare option keys against the
 * current component and a set of keys already on the path, so a candidate is rejected when a slot
 * offers only cyclic options.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.ToIntFunction;

public final class RecipeCandidateAlgorithms {
    private RecipeCandidateAlgorithms() {
    }

    /**
     * Walks the slots in order and buckets each by its IngredientKey, so [A,B]:1 followed by
     * [B,A]:2 yields one group with total 3 whose options keep the first slot's order. Null slots,
     * empty slots and slots whose options are all null are skipped; a null list or one where
     * everything is skipped gives an empty list, and the LinkedHashMap keeps groups in first-seen
     * order.
     */
    public static <C, S extends RecipeSlotView<C>> List<IngredientGroup<C>> groupInputSlots(
            List<? extends S> slots,
            Function<C, String> stableKey
    ) {
        Map<IngredientKey, MutableIngredientGroup<C>> grouped = new LinkedHashMap<>();
        if (slots == null) {
            return Collections.emptyList();
        }
        for (S slot : slots) {
            if (slot == null || slot.components().isEmpty()) {
                continue;
            }
            List<C> options = slot.components();
            IngredientKey key = IngredientKey.fromOptions(options, stableKey);
            if (key.ids.isEmpty()) {
                continue;
            }
            MutableIngredientGroup<C> group = grouped.get(key);
            if (group == null) {
                group = new MutableIngredientGroup<>(options);
                grouped.put(key, group);
            }
            // Each slot adds at least 1, even when its count is zero or negative.
            group.add(slot.countPerCraft());
        }
        if (grouped.isEmpty()) {
            return Collections.emptyList();
        }
        List<IngredientGroup<C>> result = new ArrayList<>(grouped.size());
        for (MutableIngredientGroup<C> group : grouped.values()) {
            result.add(group.freeze());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Produces one '[ids:count]' block per slot with the ids sorted, so option order inside a slot
     * does not change the result but slot order does; options B,A with count 2 give [A,B:2].
     */
    public static <C, S extends RecipeSlotView<C>> String slotsSignature(
            List<? extends S> slots,
            Function<C, String> stableKey
    ) {
        StringBuilder signature = new StringBuilder();
        appendSlotsSignature(signature, slots, stableKey);
        return signature.toString();
    }

    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> String inputSignature(
            R recipe,
            Function<C, String> stableKey
    ) {
        return slotsSignature(recipe.inputSlots(), stableKey);
    }

    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> String outputSignature(
            R recipe,
            Function<C, String> stableKey
    ) {
        return slotsSignature(recipe.outputSlots(), stableKey);
    }

    /**
     * Joins the output, input and station signatures with '|' so the three sections stay apart; an
     * empty station list still leaves a trailing '|'.
     */
    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> String structureSignature(
            R recipe,
            Function<C, String> stableKey
    ) {
        StringBuilder signature = new StringBuilder();
        appendSlotsSignature(signature, recipe.outputSlots(), stableKey);
        signature.append('|');
        appendSlotsSignature(signature, recipe.inputSlots(), stableKey);
        signature.append('|');
        appendSlotsSignature(signature, recipe.stationSlots(), stableKey);
        return signature.toString();
    }

    /**
     * Prefixing the output count makes recipes with identical slots but different yields compare
     * as different.
     */
    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> String recipeSignature(
            R recipe,
            Function<C, String> stableKey
    ) {
        return new StringBuilder()
                .append(recipe.outputCount())
                .append('|')
                .append(structureSignature(recipe, stableKey))
                .toString();
    }

    /**
     * Lower-cases method key and label with Locale.ROOT, treating null as empty, then joins
     * method, label, output count, output and input signatures; station slots are not part of the
     * key, so candidates differing only in stations share a key.
     */
    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> String dedupeKey(
            R recipe,
            Function<C, String> stableKey
    ) {
        String label = recipe.label() == null ? "" : recipe.label().toLowerCase(Locale.ROOT);
        String method = recipe.methodKey() == null ? "" : recipe.methodKey().toLowerCase(Locale.ROOT);
        return method
                + "|"
                + label
                + "|"
                + recipe.outputCount()
                + "|"
                + outputSignature(recipe, stableKey)
                + "|"
                + inputSignature(recipe, stableKey);
    }

    /**
     * Lists of zero or one element come back as the same instance. Otherwise a new list holds one
     * entry per dedupe key in first-seen position; for a repeat, merger receives (kept, new) and
     * its result replaces the kept entry without moving it.
     */
    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> List<R> deduplicate(
            List<R> candidates,
            Function<C, String> stableKey,
            BinaryOperator<R> merger
    ) {
        if (candidates.size() < 2) {
            return candidates;
        }
        Map<String, R> unique = new LinkedHashMap<>();
        for (R candidate : candidates) {
            String key = dedupeKey(candidate, stableKey);
            R existing = unique.get(key);
            if (existing == null) {
                unique.put(key, candidate);
            } else {
                unique.put(key, merger.apply(existing, candidate));
            }
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * Returns a sorted copy, ascending by priority, then label ignoring case, then output count,
     * then full recipe signature; Collections.sort is stable, so exact ties keep their input
     * order.
     */
    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> List<R> order(
            List<R> candidates,
            Function<C, String> stableKey,
            ToIntFunction<R> priority
    ) {
        if (candidates.isEmpty()) {
            return Collections.emptyList();
        }
        List<R> ordered = new ArrayList<>(candidates);
        // Signatures are computed lazily and cached by object identity for this one sort, because
        // the comparator meets the same candidates many times.
        Map<R, String> signatures = new IdentityHashMap<>(ordered.size());
        Collections.sort(ordered, new Comparator<R>() {
            @Override
            public int compare(R left, R right) {
                int compared = Integer.compare(priority.applyAsInt(left), priority.applyAsInt(right));
                if (compared != 0) {
                    return compared;
                }
                compared = String.CASE_INSENSITIVE_ORDER.compare(left.label(), right.label());
                if (compared != 0) {
                    return compared;
                }
                compared = Integer.compare(left.outputCount(), right.outputCount());
                if (compared != 0) {
                    return compared;
                }
                return cachedRecipeSignature(left, signatures, stableKey).compareTo(cachedRecipeSignature(right, signatures, stableKey));
            }
        });
        return ordered;
    }

    /**
     * A slot counts even when its component list is empty, since only the slot lists themselves
     * are tested.
     */
    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> boolean hasExpandableChildren(R recipe) {
        return recipe != null && (!recipe.inputSlots().isEmpty() || !recipe.stationSlots().isEmpty());
    }

    /**
     * Returns 0 to accept or Integer.MAX_VALUE to reject; a null candidate is rejected, and null
     * or empty slots are ignored.
     */
    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> int hardRejectPenalty(
            R candidate,
            C current,
            Set<String> path,
            Function<C, String> stableKey
    ) {
        if (candidate == null) {
            return Integer.MAX_VALUE;
        }
        boolean productiveSelfRecipe = isProductiveSelfRecipe(candidate, current, stableKey);
        for (S slot : candidate.inputSlots()) {
            if (slot == null || slot.components().isEmpty()) {
                continue;
            }
            boolean hasAcyclicOption = hasAcyclicOption(slot, current, path, stableKey);
            // An input slot whose options are all cyclic rejects the recipe, unless the recipe is
            // productive for current and the slot holds only current, so a recipe that consumes
            // fewer of the item than it makes stays allowed.
            if (!hasAcyclicOption && (!productiveSelfRecipe || !isDirectSelfOnlySlot(slot, current, stableKey))) {
                return Integer.MAX_VALUE;
            }
        }
        // Station slots get no self-recipe exemption: any station slot with only cyclic options
        // rejects.
        for (S slot : candidate.stationSlots()) {
            if (slot == null || slot.components().isEmpty()) {
                continue;
            }
            if (!hasAcyclicOption(slot, current, path, stableKey)) {
                return Integer.MAX_VALUE;
            }
        }
        return 0;
    }

    /**
     * A null option counts as cyclic; otherwise an option is cyclic when its key equals current's
     * key or appears in path, which must therefore hold stable keys.
     */
    public static <C> boolean isCyclic(C option, C current, Set<String> path, Function<C, String> stableKey) {
        if (option == null) {
            return true;
        }
        String optionKey = stableKey.apply(option);
        return (current != null && optionKey.equals(stableKey.apply(current))) || path.contains(optionKey);
    }

    /**
     * Sums the counts, each at least 1, of input slots that hold only current, and needs the
     * recipe to output more than that sum. With output 2 and one self slot of 1 the sum is 1 and
     * the result is true; with output 1 the sum reaches 1 and it returns false early. No self slot
     * leaves the sum at 0, giving false.
     */
    public static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> boolean isProductiveSelfRecipe(
            R candidate,
            C current,
            Function<C, String> stableKey
    ) {
        if (candidate == null || current == null) {
            return false;
        }
        int requiredSeedCount = 0;
        for (S slot : candidate.inputSlots()) {
            if (isDirectSelfOnlySlot(slot, current, stableKey)) {
                requiredSeedCount = RecipeQuantityMath.cappedAdd(requiredSeedCount, Math.max(1, slot.countPerCraft()));
                if (requiredSeedCount >= candidate.outputCount()) {
                    return false;
                }
            }
        }
        return requiredSeedCount > 0 && candidate.outputCount() > requiredSeedCount;
    }

    public static <C, S extends RecipeSlotView<C>> boolean isDirectSelfOnlySlot(S slot, C current, Function<C, String> stableKey) {
        if (slot == null || current == null || slot.components().isEmpty()) {
            return false;
        }
        return containsOnlyCurrent(slot.components(), current, stableKey);
    }

    /**
     * Same test as isDirectSelfOnlySlot, applied to a grouped option list.
     */
    public static <C> boolean isDirectSelfOnlyGroup(IngredientGroup<C> group, C current, Function<C, String> stableKey) {
        if (group == null || current == null || group.options().isEmpty()) {
            return false;
        }
        return containsOnlyCurrent(group.options(), current, stableKey);
    }

    private static <C, S extends RecipeSlotView<C>> void appendSlotsSignature(
            StringBuilder signature,
            List<? extends S> slots,
            Function<C, String> stableKey
    ) {
        for (S slot : slots) {
            signature.append('[');
            List<String> ids = new ArrayList<>(slot.components().size());
            for (C option : slot.components()) {
                // Null options are dropped here, the same rule IngredientKey uses.
                if (option != null) {
                    ids.add(stableKey.apply(option));
                }
            }
            Collections.sort(ids);
            signature.append(join(ids));
            signature.append(':').append(slot.countPerCraft()).append(']');
        }
    }

    private static String join(List<String> values) {
        StringBuilder joined = new StringBuilder();
        for (int index = 0; index < values.size(); index++) {
            if (index > 0) {
                joined.append(',');
            }
            joined.append(values.get(index));
        }
        return joined.toString();
    }

    /**
     * The map passed in is the identity map created in order, so cached entries live only for one
     * sort.
     */
    private static <C, S extends RecipeSlotView<C>, R extends RecipeCandidateView<C, S>> String cachedRecipeSignature(
            R recipe,
            Map<R, String> signatures,
            Function<C, String> stableKey
    ) {
        String signature = signatures.get(recipe);
        if (signature == null) {
            signature = recipeSignature(recipe, stableKey);
            signatures.put(recipe, signature);
        }
        return signature;
    }

    /**
     * Stops at the first option that is not cyclic; a slot whose options are all null has none.
     */
    private static <C, S extends RecipeSlotView<C>> boolean hasAcyclicOption(
            S slot,
            C current,
            Set<String> path,
            Function<C, String> stableKey
    ) {
        for (C option : slot.components()) {
            if (!isCyclic(option, current, path, stableKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null entries are ignored; true only when at least one non-null option exists and every
     * non-null option shares current's key, so [current, null] passes but [current, other] fails.
     */
    private static <C> boolean containsOnlyCurrent(List<C> options, C current, Function<C, String> stableKey) {
        boolean foundSelf = false;
        String currentKey = stableKey.apply(current);
        for (C option : options) {
            if (option == null) {
                continue;
            }
            if (!stableKey.apply(option).equals(currentKey)) {
                return false;
            }
            foundSelf = true;
        }
        return foundSelf;
    }

    private static <E> List<E> immutableCopy(List<? extends E> values) {
        List<E> copy = new ArrayList<>(values.size());
        for (E value : values) {
            // Null entries are skipped, as the grouping key skips them.
            if (value != null) {
                copy.add(value);
            }
        }
        return Collections.unmodifiableList(copy);
    }

    /**
     * Immutable result of groupInputSlots: the first grouped slot's options without nulls, plus
     * the summed count. Equality and hash use both fields, with options compared by their own
     * equals.
     */
    public static final class IngredientGroup<C> {
        private final List<C> options;
        private final int totalPerCraft;

        private IngredientGroup(List<? extends C> options, int totalPerCraft) {
            this.options = immutableCopy(options);
            this.totalPerCraft = totalPerCraft;
        }

        public List<C> options() {
            return options;
        }

        public int totalPerCraft() {
            return totalPerCraft;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof IngredientGroup<?> other)) {
                return false;
            }
            return totalPerCraft == other.totalPerCraft && options.equals(other.options);
        }

        @Override
        public int hashCode() {
            return 31 * options.hashCode() + Integer.hashCode(totalPerCraft);
        }

        @Override
        public String toString() {
            return "IngredientGroup[options=" + options + ", totalPerCraft=" + totalPerCraft + "]";
        }
    }

    /**
     * Accumulates the count for one key while groupInputSlots runs; freeze turns it into the
     * public immutable group.
     */
    private static final class MutableIngredientGroup<C> {
        private final List<C> options;
        private int totalPerCraft;

        private MutableIngredientGroup(List<? extends C> options) {
            this.options = immutableCopy(options);
        }

        private void add(int perCraft) {
            int total = RecipeQuantityMath.cappedAdd(totalPerCraft, Math.max(1, perCraft));
            // Whatever cappedAdd returns, the stored total never exceeds 2147483645.
            totalPerCraft = Math.min(2147483645, total);
        }

        private IngredientGroup<C> freeze() {
            return new IngredientGroup<>(options, totalPerCraft);
        }
    }

    /**
     * Order-insensitive identity of a slot's options: its sorted non-null keys. Duplicates are
     * kept, so [A,A] and [A] are different keys. The list is not changed after construction, so
     * its hash is computed once.
     */
    private static final class IngredientKey {
        private final List<String> ids;
        private final int hash;

        private IngredientKey(List<String> ids) {
            this.ids = ids;
            this.hash = ids.hashCode();
        }

        private static <C> IngredientKey fromOptions(List<C> options, Function<C, String> stableKey) {
            List<String> ids = new ArrayList<>(options.size());
            for (C component : options) {
                if (component != null) {
                    ids.add(stableKey.apply(component));
                }
            }
            Collections.sort(ids);
            return new IngredientKey(ids);
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) {
                return true;
            }
            if (!(object instanceof IngredientKey other)) {
                return false;
            }
            return ids.equals(other.ids);
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}
