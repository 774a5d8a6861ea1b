/*
 * Answers which loaded game recipes produce a given item, and which recipe methods exist, using
 * the recipe manager passed in. Each lookup scans every loaded recipe and keeps those with an
 * output of the item. Each kept recipe becomes a candidate with input slots, output slots, a
 * method key and label, and an inferred station item. Inputs come from the recipe's ingredients
 * first, then from smithing fields, then from a reflective search of commonly named members. Extra
 * outputs come from a similar reflective search. Full per-item results sit in a small LRU cache
 * that is cleared whenever the loaded recipe count changes.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SmithingRecipe;

public final class VanillaRecipeSource implements RecipeSource, RecipeMethodCatalog {
    private final RecipeManager recipeManager;
    private final HolderLookup.Provider lookup;
    /**
     * Bounds the number of cached items and also sizes the map's initial capacity.
     */
    private static final int MAX_CACHED_OUTPUTS = 96;
    // Access-ordered map that evicts the least recently used output once full.
    private final Map<Item, List<RecipeCandidate>> byOutput = new LinkedHashMap<>(MAX_CACHED_OUTPUTS, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Item, List<RecipeCandidate>> eldest) {
            // This is checked after each insertion, so the map never holds more than
            // MAX_CACHED_OUTPUTS entries. Because the map is access-ordered, hits from both get
            // and computeIfAbsent count as use.
            return size() > MAX_CACHED_OUTPUTS;
        }
    };
    /**
     * No real recipe count is -1, so the first lookup always clears the cache and records the
     * current count.
     */
    private int lastRecipeCount = -1;

    /**
     * The lookup provider is only used to resolve each recipe's primary result item.
     */
    public VanillaRecipeSource(RecipeManager recipeManager, HolderLookup.Provider lookup) {
        this.recipeManager = recipeManager;
        this.lookup = lookup;
    }

    /**
     * A null or non-item component gets an empty list. Otherwise the full, unlimited result is
     * computed once per item and the same immutable list is returned until the item is evicted or
     * the recipe count changes.
     */
    @Override
    public List<RecipeCandidate> getRecipesFor(RecipeComponent component) {
        if (component == null || !component.isItem()) {
            return List.of();
        }
        ensureCacheFresh();
        // The single-argument collectForOutput passes limit 0, which means collect every match.
        return byOutput.computeIfAbsent(component.item(), item -> collectForOutput(item));
    }

    /**
     * A limit of zero or less falls back to the full cached lookup. A cached list is cut down, so
     * 10 cached candidates with limit 3 give a copy of the first 3.
     */
    @Override
    public List<RecipeCandidate> getRecipesFor(RecipeComponent component, int limit) {
        if (component == null || !component.isItem()) {
            return List.of();
        }
        if (limit <= 0) {
            return getRecipesFor(component);
        }
        ensureCacheFresh();
        List<RecipeCandidate> cached = byOutput.get(component.item());
        if (cached != null) {
            return cached.size() <= limit ? cached : List.copyOf(cached.subList(0, limit));
        }
        // A partial scan is not stored, so a truncated list never stands in for the full result in
        // the cache.
        return collectForOutput(component.item(), limit);
    }

    // Drops cached results whenever the number of loaded recipes changes.
    private void ensureCacheFresh() {
        // Freshness is judged by the size of the recipe collection alone.
        int recipeCount = recipeManager.getRecipes().size();
        if (recipeCount != lastRecipeCount) {
            byOutput.clear();
            lastRecipeCount = recipeCount;
        }
    }

    private List<RecipeCandidate> collectForOutput(Item outputItem) {
        return collectForOutput(outputItem, 0);
    }

    /**
     * Recipes are visited in the manager's iteration order, and a limit of 0 or less collects all
     * matches. An exception or linkage error raised while converting one recipe is logged at debug
     * level, and the scan then moves on to the next recipe.
     */
    private List<RecipeCandidate> collectForOutput(Item outputItem, int limit) {
        List<RecipeCandidate> matches = new ArrayList<>();
        for (RecipeHolder<?> recipeEntry : recipeManager.getRecipes()) {
            Recipe<?> recipe = recipeEntry.value();
            try {
                List<ItemStack> outputs = outputsFor(recipe);
                ItemStack selectedOutput = outputFor(outputs, outputItem);
                if (selectedOutput.isEmpty()) {
                continue;
                }
                RecipeCandidate candidate = toCandidate(recipe, outputs, selectedOutput);
                if (candidate == null) {
                    continue;
                }
                matches.add(candidate);
                // With limit 2, the loop breaks right after the second match is added.
                if (limit > 0 && matches.size() >= limit) {
                    break;
                }
            } catch (RuntimeException | LinkageError exception) {
                JustEnoughCraftingTree.LOGGER.debug("Skipping unstable vanilla recipe {} for {}",
                        recipeEntry.id(),
                        BuiltInRegistries.ITEM.getKey(outputItem),
                        exception);
            }
        }
        // An immutable copy is returned, so callers cannot alter a list that may be sitting in the
        // cache.
        return List.copyOf(matches);
    }

    /**
     * outputsFor puts the primary result first, so the primary wins when several outputs share the
     * item.
     */
    private static ItemStack outputFor(List<ItemStack> outputs, Item outputItem) {
        for (ItemStack output : outputs) {
            if (!output.isEmpty() && output.is(outputItem)) {
                return output;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * The two input fallbacks run only while the input list is still empty. The method key is
     * "vanilla:" plus the recipe type id, or the label when the type has no registry key, and
     * PlayerCraftingGrid then adjusts it per category. getRecipeMethods builds keys the same way,
     * so candidates line up with listed methods.
     */
    private RecipeCandidate toCandidate(Recipe<?> recipe, List<ItemStack> outputs, ItemStack selectedOutput) {
        if (selectedOutput.isEmpty()) {
            return null;
        }
        int outputCount = outputCountFor(outputs, selectedOutput.getItem());
        List<RecipeSlot> outputSlots = outputSlots(outputs);
        List<RecipeSlot> inputs = new ArrayList<>();
        for (Ingredient ingredient : recipe.getIngredients()) {
            if (ingredient == null) {
                continue;
            }
            RecipeSlot slot = toSlot(ingredient);
            if (slot != null) {
                inputs.add(slot);
            }
        }
        // When getIngredients gives no usable slot for a smithing recipe, its template, base and
        // addition fields are read directly, in that order.
        if (inputs.isEmpty() && recipe instanceof SmithingRecipe) {
            appendSmithingInputs(inputs, recipe);
        }
        // This last resort also runs when the smithing fields yielded nothing.
        if (inputs.isEmpty()) {
            appendReflectiveInputs(inputs, recipe);
        }
        ResourceLocation methodId = recipeTypeId(recipe);
        PlayerCraftingGrid.CraftingCategory craftingCategory = PlayerCraftingGrid.classify(methodId == null ? null : methodId.toString(), recipe);
        String baseLabel = recipeTypeLabel(methodId);
        String label = PlayerCraftingGrid.methodLabel(baseLabel, craftingCategory);
        String baseMethodKey = "vanilla:" + (methodId == null ? baseLabel : methodId.toString());
        String methodKey = PlayerCraftingGrid.methodKey(baseMethodKey, craftingCategory);
        // The same label is passed both first and last, and the provider name is the literal
        // "Vanilla".
        return new RecipeCandidate(
                label,
                outputCount,
                outputSlots,
                inputs,
                inferStations(recipe, methodId, craftingCategory),
                null,
                methodKey,
                "Vanilla",
                label);
    }

    private static void appendSmithingInputs(List<RecipeSlot> inputs, Recipe<?> recipe) {
        appendSmithingInput(inputs, recipe, "template");
        appendSmithingInput(inputs, recipe, "base");
        appendSmithingInput(inputs, recipe, "addition");
    }

    /**
     * A field that is missing, not an Ingredient, or null adds nothing.
     */
    private static void appendSmithingInput(List<RecipeSlot> inputs, Recipe<?> recipe, String fieldName) {
        Ingredient ingredient = smithingIngredient(recipe, fieldName);
        if (ingredient == null) {
            return;
        }
        RecipeSlot slot = toSlot(ingredient);
        if (slot != null) {
            inputs.add(slot);
        }
    }

    // Reads an Ingredient field by name, searching up the class hierarchy.
    private static Ingredient smithingIngredient(Recipe<?> recipe, String fieldName) {
        Class<?> current = recipe.getClass();
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                // A same-named field of another type ends the search instead of moving up to
                // superclasses.
                if (!Ingredient.class.isAssignableFrom(field.getType())) {
                    return null;
                }
                // A RuntimeException thrown by setAccessible is not caught here. It reaches
                // collectForOutput's catch, which skips the whole recipe.
                field.setAccessible(true);
                return field.get(recipe) instanceof Ingredient ingredient ? ingredient : null;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (IllegalAccessException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Each non-empty stack becomes a single-count option, and the slot count is the largest stack
     * count, never below 1. Options of 1 and 4 stacks give a count of 4. An ingredient with no
     * non-empty stacks gives null.
     */
    private static RecipeSlot toSlot(Ingredient ingredient) {
        ItemStack[] stacks = ingredient.getItems();
        if (stacks == null || stacks.length == 0) {
            return null;
        }
        List<ItemStack> options = new ArrayList<>();
        int countPerCraft = 1;
        for (ItemStack stack : stacks) {
            if (stack.isEmpty()) {
                continue;
            }
            countPerCraft = Math.max(countPerCraft, stack.getCount());
            options.add(ItemStacks.singleCopy(stack));
        }
        return options.isEmpty() ? null : new RecipeSlot(unique(options), countPerCraft);
    }

    /**
     * Keeps the first stack seen for each item, comparing items by the hash code of their registry
     * key. Lists of zero or one element are returned unchanged.
     */
    private static List<ItemStack> unique(List<ItemStack> stacks) {
        if (stacks.size() <= 1) {
            return stacks;
        }
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        List<ItemStack> unique = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            int hash = BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode();
            if (seen.add(hash)) {
                unique.add(stack);
            }
        }
        return unique;
    }

    /**
     * The copy keeps the stored output apart from the stack the recipe handed back.
     */
    private ItemStack resultFor(Recipe<?> recipe) {
        ItemStack result = recipe.getResultItem(lookup);
        return result.isEmpty() ? ItemStack.EMPTY : result.copy();
    }

    // Primary result plus any extra outputs exposed through commonly named members.
    private List<ItemStack> outputsFor(Recipe<?> recipe) {
        List<ItemStack> outputs = new ArrayList<>();
        ItemStack primary = resultFor(recipe);
        if (!primary.isEmpty()) {
            outputs.add(primary);
        }
        // Reflectively found outputs come after the primary. When they repeat the primary's item,
        // uniqueStacks drops them, so the primary's count wins.
        appendStacksFromNamedMembers(outputs, recipe, List.of(
                "getOutputs",
                "getResults",
                "getOutputItems",
                "getResultItems"), List.of(
                "outputs",
                "results",
                "output",
                "result"));
        return uniqueStacks(outputs);
    }

    /**
     * Each non-empty output becomes a fixed one-option slot carrying its count, raised to 1 when
     * lower.
     */
    private static List<RecipeSlot> outputSlots(List<ItemStack> outputs) {
        if (outputs.isEmpty()) {
            return List.of();
        }
        List<RecipeSlot> slots = new ArrayList<>(outputs.size());
        for (ItemStack output : outputs) {
            if (!output.isEmpty()) {
                slots.add(new RecipeSlot(List.of(ItemStacks.singleCopy(output)), Math.max(1, output.getCount())));
            }
        }
        return List.copyOf(slots);
    }

    /**
     * Returns the count of the first output of the item. Failing that, the fallback only changes
     * while it is still 1, so it ends as the first count above 1 among non-empty outputs, or 1.
     * For outputs [A x1, B x3] and an absent item, the result is 3.
     */
    private static int outputCountFor(List<ItemStack> outputs, Item item) {
        int fallback = 1;
        for (ItemStack output : outputs) {
            if (output.isEmpty()) {
                continue;
            }
            if (fallback == 1) {
                fallback = Math.max(1, output.getCount());
            }
            if (output.is(item)) {
                return Math.max(1, output.getCount());
            }
        }
        return fallback;
    }

    /**
     * Items are compared by registry-key hash, or by the item's own hash when there is no key. A
     * list of zero or one element goes straight to List.copyOf, without the empty check or the
     * per-stack copy below.
     */
    private static List<ItemStack> uniqueStacks(List<ItemStack> stacks) {
        if (stacks.size() <= 1) {
            return List.copyOf(stacks);
        }
        LinkedHashSet<Integer> seen = new LinkedHashSet<>();
        List<ItemStack> unique = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            int hash = id == null ? stack.getItem().hashCode() : id.hashCode();
            // Empty stacks are skipped before their hash is recorded.
            if (!stack.isEmpty() && seen.add(hash)) {
                unique.add(stack.copy());
            }
        }
        return List.copyOf(unique);
    }

    /**
     * Values of the named getters and fields are gathered first. Each is then walked with one
     * shared visited set, so an object reached through several members adds its slots only once.
     */
    private static void appendReflectiveInputs(List<RecipeSlot> inputs, Recipe<?> recipe) {
        List<Object> rawInputs = new ArrayList<>();
        appendObjectsFromNamedMembers(rawInputs, recipe, List.of(
                "getInputs",
                "getIngredients",
                "getIngredient",
                "getInput"), List.of(
                "inputs",
                "ingredients",
                "ingredient",
                "input"));
        // Identity-based, so objects that are equal but distinct are still each visited.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Object raw : rawInputs) {
            appendInputSlots(inputs, raw, 0, visited);
        }
    }

    /**
     * Recursively flattens ingredients, stacks, items, optionals, iterables and arrays into slots,
     * down to depth 4. Any other object has its item or stack members probed.
     */
    private static void appendInputSlots(List<RecipeSlot> inputs, Object raw, int depth, Set<Object> visited) {
        // Returns on null, on depth above 4, or on any non-String object already visited. Strings
        // bypass the visited check and go on to the branches below.
        if (raw == null || depth > 4 || !(raw instanceof String || raw.getClass().isPrimitive() || visited.add(raw))) {
            return;
        }
        if (raw instanceof Ingredient ingredient) {
            RecipeSlot slot = toSlot(ingredient);
            if (slot != null) {
                inputs.add(slot);
            }
        } else if (raw instanceof ItemStack stack) {
            if (!stack.isEmpty()) {
                // Unlike ingredient slots, a raw stack keeps its own count as the per-craft count.
                inputs.add(new RecipeSlot(List.of(ItemStacks.singleCopy(stack)), Math.max(1, stack.getCount())));
            }
        } else if (raw instanceof Item item && item != Items.AIR) {
            inputs.add(new RecipeSlot(List.of(ItemStacks.singleCopy(new ItemStack(item))), 1));
        } else if (raw instanceof Optional<?> optional) {
            optional.ifPresent(value -> appendInputSlots(inputs, value, depth + 1, visited));
        } else if (raw instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                appendInputSlots(inputs, child, depth + 1, visited);
            }
        } else if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int i = 0; i < length; i++) {
                appendInputSlots(inputs, Array.get(raw, i), depth + 1, visited);
            }
        } else {
            // Depth is not raised here; the helper passes depth + 1 to each value it finds.
            appendObjectsFromNamedMembersToInputs(inputs, raw, depth, visited);
        }
    }

    /**
     * "items" is listed as both a method and a field name, so both values may be collected. The
     * visited set then stops the same object from being walked twice.
     */
    private static void appendObjectsFromNamedMembersToInputs(List<RecipeSlot> inputs, Object target, int depth, Set<Object> visited) {
        List<Object> values = new ArrayList<>();
        appendObjectsFromNamedMembers(values, target, List.of(
                "getItems",
                "getStacks",
                "items",
                "stacks"), List.of(
                "items",
                "stacks"));
        for (Object value : values) {
            appendInputSlots(inputs, value, depth + 1, visited);
        }
    }

    /**
     * Entry point that starts a fresh visited set for one top-level search.
     */
    private static void appendStacksFromNamedMembers(List<ItemStack> stacks, Object target, List<String> methodNames, List<String> fieldNames) {
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        appendStacksFromNamedMembers(stacks, target, methodNames, fieldNames, visited);
    }

    /**
     * The visited set is shared with the caller, so nested probes from appendStacks cannot revisit
     * an object and loop.
     */
    private static void appendStacksFromNamedMembers(List<ItemStack> stacks, Object target, List<String> methodNames, List<String> fieldNames, Set<Object> visited) {
        List<Object> values = new ArrayList<>();
        appendObjectsFromNamedMembers(values, target, methodNames, fieldNames);
        for (Object value : values) {
            appendStacks(stacks, value, 0, visited);
        }
    }

    // Collects the values of any of the named no-arg methods and fields present on the target.
    private static void appendObjectsFromNamedMembers(List<Object> values, Object target, List<String> methodNames, List<String> fieldNames) {
        if (target == null) {
            return;
        }
        for (String methodName : methodNames) {
            Method method = findNoArgMethod(target.getClass(), methodName);
            if (method != null) {
                try {
                    // Invocation failures are swallowed and the member is treated as absent. A
                    // method that returns null adds null, which the walkers then ignore.
                    values.add(method.invoke(target));
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                }
            }
        }
        for (String fieldName : fieldNames) {
            Field field = findField(target.getClass(), fieldName);
            if (field != null) {
                try {
                    // Same handling as for methods: a read that fails is skipped, and a null value
                    // is dropped later.
                    values.add(field.get(target));
                } catch (IllegalAccessException | RuntimeException ignored) {
                }
            }
        }
    }

    /**
     * Mirrors appendInputSlots but collects plain stacks with their full counts, each copied.
     * Unknown objects are probed for stack-like members only at depth 0 or 1.
     */
    private static void appendStacks(List<ItemStack> stacks, Object raw, int depth, Set<Object> visited) {
        if (raw == null || depth > 4 || !(raw instanceof String || raw.getClass().isPrimitive() || visited.add(raw))) {
            return;
        }
        if (raw instanceof ItemStack stack) {
            if (!stack.isEmpty()) {
                stacks.add(stack.copy());
            }
        } else if (raw instanceof Item item && item != Items.AIR) {
            // A bare item becomes a one-count stack.
            stacks.add(new ItemStack(item));
        } else if (raw instanceof Optional<?> optional) {
            optional.ifPresent(value -> appendStacks(stacks, value, depth + 1, visited));
        } else if (raw instanceof Iterable<?> iterable) {
            for (Object child : iterable) {
                appendStacks(stacks, child, depth + 1, visited);
            }
        } else if (raw.getClass().isArray()) {
            int length = Array.getLength(raw);
            for (int i = 0; i < length; i++) {
                appendStacks(stacks, Array.get(raw, i), depth + 1, visited);
            }
        } else if (depth < 2) {
            appendStacksFromNamedMembers(stacks, raw, List.of(
                    "getStack",
                    "getItemStack",
                    "getItem",
                    "stack",
                    "itemStack"), List.of(
                    "stack",
                    "itemStack",
                    "item"), visited);
        }
    }

    /**
     * Searches the class and then its superclasses, not interfaces. A RuntimeException from
     * setAccessible ends the search with null.
     */
    private static Method findNoArgMethod(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Method method = current.getDeclaredMethod(name);
                if (method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    return method;
                }
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException inaccessible) {
                return null;
            }
        }
        return null;
    }

    /**
     * The most specific class's field wins when a superclass declares the same name.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(name);
                // setAccessible lets private members be read. It may throw at runtime; such a
                // member is treated as absent.
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException inaccessible) {
                return null;
            }
        }
        return null;
    }

    /**
     * One entry per distinct method key, in the order its first recipe appears. Unlike candidate
     * lookups, this always scans the full recipe list and does not use the cache.
     */
    @Override
    public List<RecipeMethod> getRecipeMethods() {
        Map<String, RecipeMethod> methods = new LinkedHashMap<>();
        for (RecipeHolder<?> recipeEntry : recipeManager.getRecipes()) {
            Recipe<?> recipe = recipeEntry.value();
            ResourceLocation id = recipeTypeId(recipe);
            PlayerCraftingGrid.CraftingCategory craftingCategory = PlayerCraftingGrid.classify(id == null ? null : id.toString(), recipe);
            String baseLabel = recipeTypeLabel(id);
            String label = PlayerCraftingGrid.methodLabel(baseLabel, craftingCategory);
            String key = PlayerCraftingGrid.methodKey("vanilla:" + (id == null ? baseLabel : id.toString()), craftingCategory);
            // putIfAbsent keeps the label of the first recipe seen for each key.
            methods.putIfAbsent(key, new RecipeMethod(key, "Vanilla", label));
        }
        return List.copyOf(methods.values());
    }

    /**
     * Null when the recipe's type has no key in the recipe type registry. Callers then fall back
     * to the generic label.
     */
    private static ResourceLocation recipeTypeId(Recipe<?> recipe) {
        return BuiltInRegistries.RECIPE_TYPE.getKey(recipe.getType());
    }

    private static String recipeTypeLabel(ResourceLocation id) {
        return id == null ? "Recipe" : prettify(id.getPath());
    }

    /**
     * An unregistered type gets no station. Otherwise the station from the type path, or none,
     * goes through PlayerCraftingGrid for the crafting category. A type path of "crafting" gives a
     * crafting table.
     */
    private static List<RecipeSlot> inferStations(Recipe<?> recipe, ResourceLocation id, PlayerCraftingGrid.CraftingCategory craftingCategory) {
        if (id == null) {
            return List.of();
        }
        String path = id.getPath().toLowerCase(Locale.ROOT);
        Item station = stationForPath(path);
        List<RecipeSlot> stations = station == null
                ? List.of()
                : List.of(new RecipeSlot(List.of(ItemStacks.singleCopy(new ItemStack(station))), 1));
        return PlayerCraftingGrid.normalizeStations(craftingCategory, stations);
    }

    /**
     * Order matters because several keywords can match one path. "blast" is tested before "smelt"
     * and "furnace", so "blast_furnace" maps to a blast furnace. "craft" is tested first of all.
     */
    private static Item stationForPath(String path) {
        if (path.contains("craft")) {
            return Items.CRAFTING_TABLE;
        }
        if (path.contains("stonecut")) {
            return Items.STONECUTTER;
        }
        if (path.contains("blast")) {
            return Items.BLAST_FURNACE;
        }
        if (path.contains("smok")) {
            return Items.SMOKER;
        }
        if (path.contains("campfire")) {
            return Items.CAMPFIRE;
        }
        if (path.contains("smith")) {
            return Items.SMITHING_TABLE;
        }
        if (path.contains("smelt") || path.contains("furnace")) {
            return Items.FURNACE;
        }
        return null;
    }

    // Turns "some_recipe_type" into "Some Recipe Type".
    private static String prettify(String path) {
        // Null or blank input falls back to the generic label.
        if (path == null || path.isBlank()) {
            return "Recipe";
        }
        String[] parts = path.split("_");
        StringBuilder builder = new StringBuilder(path.length());
        for (String part : parts) {
            // Empty parts from leading or doubled underscores are skipped, so "_a__b" becomes "A
            // B".
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            // Only the first letter is uppercased, and the rest of each part keeps its case.
            builder.append(part.substring(0, 1).toUpperCase(Locale.ROOT));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        // A path of only underscores, such as "__", splits into no parts and is returned as given.
        return builder.isEmpty() ? path : builder.toString();
    }
}
