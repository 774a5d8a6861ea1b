/*
 * Supplies crafting recipes from EMI to the mod's recipe tree, reaching EMI only through
 * reflection. On first use it resolves EMI's recipe manager, recipe, category, ingredient and
 * stack methods, and it is usable only when all required ones are found. For an item component it
 * asks EMI for the recipes producing that item and turns each into a RecipeCandidate with a label,
 * an output count, input slots and station slots. Results are cached per item in one shared
 * instance whose cache is cleared each time createIfAvailable hands it out.
 */
package com.prilano.just_enough_crafting_tree.integration.emi;

import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSource;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class EmiRecipeSource implements RecipeSource {
    private static final Object INIT_LOCK = new Object();
    private static volatile boolean initAttempted;
    /**
     * True only when every method listed in ensureInitialized's check was found; the getAmount
     * lookup on EMI stacks is optional.
     */
    private static volatile boolean available;

    private static Method emiApiGetRecipeManagerMethod;
    private static Method emiStackOfItemStackMethod;
    private static Method recipeManagerGetRecipesByOutputMethod;
    private static Method recipeGetOutputsMethod;
    private static Method recipeGetInputsMethod;
    private static Method recipeGetCatalystsMethod;
    private static Method recipeGetCategoryMethod;
    private static Method categoryGetNameMethod;
    private static Method ingredientGetEmiStacksMethod;
    private static Method ingredientGetAmountMethod;
    private static Method emiStackGetItemStackMethod;
    private static Method emiStackGetAmountMethod;
    /**
     * The single instance returned by every successful createIfAvailable call.
     */
    private static volatile EmiRecipeSource cachedInstance;

    /**
     * Per-item cache, cleared whenever a recipe source is built anew (a world joined or its
     * recipes reloaded). It is a plain HashMap, so concurrent getRecipesFor calls are not guarded.
     */
    private final Map<Item, List<RecipeCandidate>> byItem = new HashMap<>();

    private EmiRecipeSource() {
    }

    /**
     * Returns null when EMI is missing or incomplete. Otherwise returns the shared instance,
     * emptying its per-item cache when it already existed, so each call starts with fresh lookups.
     */
    public static RecipeSource createIfAvailable() {
        ensureInitialized();
        if (!available) {
            return null;
        }
        EmiRecipeSource current = cachedInstance;
        if (current != null) {
            current.byItem.clear();
            return current;
        }
        // Second check under the lock keeps two first callers from creating two instances.
        synchronized (INIT_LOCK) {
            if (cachedInstance == null) {
                cachedInstance = new EmiRecipeSource();
            }
            return cachedInstance;
        }
    }

    @Override
    public List<RecipeCandidate> getRecipesFor(RecipeComponent component) {
        // Non-item components, and items with an empty display stack, have no EMI recipes here.
        ItemStack stack = component.isItem() ? component.displayStack() : ItemStack.EMPTY;
        if (stack.isEmpty()) {
            return List.of();
        }
        Item item = stack.getItem();
        // Empty results are cached too, so an item without recipes is not queried again until the
        // cache is cleared.
        return byItem.computeIfAbsent(item, this::collectRecipesForItem);
    }

    private List<RecipeCandidate> collectRecipesForItem(Item outputItem) {
        if (!available) {
            return List.of();
        }

        try {
            // getRecipeManager is static, hence the null receiver.
            Object manager = emiApiGetRecipeManagerMethod.invoke(null);
            if (manager == null) {
                return List.of();
            }

            // EMI is queried with a plain one-item stack of the output, so any extra data on the
            // component's display stack plays no part in the lookup.
            ItemStack target = new ItemStack(outputItem);
            Object emiStack = emiStackOfItemStackMethod.invoke(null, target);
            if (emiStack == null) {
                return List.of();
            }

            Object recipesObj = recipeManagerGetRecipesByOutputMethod.invoke(manager, emiStack);
            if (!(recipesObj instanceof List<?> recipes) || recipes.isEmpty()) {
                return List.of();
            }

            List<RecipeCandidate> candidates = new ArrayList<>();
            // Recipes that toCandidate cannot convert are skipped instead of failing the whole
            // list.
            for (Object recipe : recipes) {
                RecipeCandidate candidate = toCandidate(recipe, outputItem);
                if (candidate != null) {
                    candidates.add(candidate);
                }
            }
            // The cached list is immutable, so callers cannot change what later lookups return.
            return List.copyOf(candidates);
        } catch (ReflectiveOperationException ignored) {
            return List.of();
        }
    }

    /**
     * Returns null when the recipe is null, lists no outputs, or no output count can be found.
     */
    private RecipeCandidate toCandidate(Object recipe, Item outputItem) throws ReflectiveOperationException {
        if (recipe == null) {
            return null;
        }

        List<?> outputs = invokeList(recipeGetOutputsMethod, recipe);
        if (outputs.isEmpty()) {
            return null;
        }

        int outputCount = resolveOutputCount(outputs, outputItem);
        if (outputCount <= 0) {
            return null;
        }

        List<RecipeSlot> inputs = convertIngredients(invokeList(recipeGetInputsMethod, recipe));
        // EMI catalysts become the candidate's stations, converted the same way as inputs.
        List<RecipeSlot> stations = convertIngredients(invokeList(recipeGetCatalystsMethod, recipe));
        String label = resolveLabel(recipe);

        return new RecipeCandidate(label, outputCount, inputs, stations);
    }

    /**
     * Uses the category name's text, trying Component.getString, then a reflective getString, then
     * toString; null, blank or failing lookups fall back to "EMI".
     */
    private String resolveLabel(Object recipe) {
        try {
            Object category = recipeGetCategoryMethod.invoke(recipe);
            if (category == null) {
                return "EMI";
            }

            Object name = categoryGetNameMethod.invoke(category);
            if (name instanceof Component component) {
                String value = component.getString();
                if (!value.isBlank()) {
                    return value;
                }
            }

            if (name == null) {
                return "EMI";
            }

            // Covers name objects that are not Minecraft Components but still offer a public
            // getString.
            Method getString = findMethod(name.getClass(), "getString");
            if (getString != null) {
                Object value = getString.invoke(name);
                if (value instanceof String text && !text.isBlank()) {
                    return text;
                }
            }

            String text = name.toString();
            if (text.isBlank()) {
                return "EMI";
            }
            return text;
        } catch (ReflectiveOperationException e) {
            return "EMI";
        }
    }

    // Prefers the count of the matching output, then the first non-empty output, then raw EMI amounts
    private int resolveOutputCount(List<?> outputs, Item outputItem) {
        // Example: outputs are 2 sticks then 4 planks. For planks, fallback becomes 2, then the
        // planks match and 4 is returned; for torches nothing matches and 2 is returned. Counts
        // below 1 are raised to 1.
        int fallback = 0;
        for (Object emiStack : outputs) {
            ItemStack stack = toItemStack(emiStack);
            if (stack.isEmpty()) {
                continue;
            }
            if (fallback == 0) {
                fallback = Math.max(1, stack.getCount());
            }
            if (!stack.is(outputItem)) {
                continue;
            }
            return Math.max(1, stack.getCount());
        }

        if (fallback > 0) {
            return fallback;
        }

        // Reached only when no output converts to a non-empty item stack; returns the first
        // positive raw amount, clamped, or 0 if there is none or the amount method is missing.
        for (Object emiStack : outputs) {
            long amount = invokeLong(emiStackGetAmountMethod, emiStack, 0L);
            if (amount > 0L) {
                return clampCount(amount);
            }
        }
        return 0;
    }

    /**
     * Each ingredient with at least one item option becomes one slot; null ingredients and those
     * without item stacks are dropped, so slot positions need not match EMI's.
     */
    private List<RecipeSlot> convertIngredients(List<?> ingredients) {
        if (ingredients.isEmpty()) {
            return List.of();
        }

        List<RecipeSlot> slots = new ArrayList<>();
        for (Object ingredient : ingredients) {
            if (ingredient == null) {
                continue;
            }

            List<?> emiStacks = invokeList(ingredientGetEmiStacksMethod, ingredient);
            if (emiStacks.isEmpty()) {
                continue;
            }

            List<ItemStack> options = new ArrayList<>();
            for (Object emiStack : emiStacks) {
                ItemStack option = toItemStack(emiStack);
                if (option.isEmpty()) {
                    continue;
                }
                // Options are kept as single copies, and options with the same item and components
                // are listed only once.
                option = ItemStacks.singleCopy(option);
                if (containsStack(options, option)) {
                    continue;
                }
                options.add(option);
            }

            if (options.isEmpty()) {
                continue;
            }

            // Defaults to one item when the amount method is missing or returns a non-number;
            // clampCount then maps 0 or less to 1.
            long amount = invokeLong(ingredientGetAmountMethod, ingredient, 1L);
            slots.add(new RecipeSlot(options, clampCount(amount)));
        }

        return slots;
    }

    private static boolean containsStack(List<ItemStack> stacks, ItemStack candidate) {
        for (ItemStack stack : stacks) {
            if (ItemStack.isSameItemSameComponents(stack, candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fits an EMI long amount into an int count of at least 1, e.g. 0 gives 1 and 5,000,000,000
     * gives Integer.MAX_VALUE.
     */
    private static int clampCount(long count) {
        if (count <= 0L) {
            return 1;
        }
        if (count > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) count;
    }

    /**
     * Returns a copy, so callers may change the stack without touching the one EMI returned;
     * failures and empty stacks give EMPTY.
     */
    private static ItemStack toItemStack(Object emiStack) {
        if (emiStack == null || emiStackGetItemStackMethod == null) {
            return ItemStack.EMPTY;
        }
        try {
            Object raw = emiStackGetItemStackMethod.invoke(emiStack);
            if (!(raw instanceof ItemStack stack) || stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            return stack.copy();
        } catch (ReflectiveOperationException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Returns the fallback when the method or target is null, the call fails, or the result is not
     * a Number.
     */
    private static long invokeLong(Method method, Object target, long fallback) {
        if (method == null || target == null) {
            return fallback;
        }
        try {
            Object value = method.invoke(target);
            if (!(value instanceof Number number)) {
                return fallback;
            }
            return number.longValue();
        } catch (ReflectiveOperationException ignored) {
            return fallback;
        }
    }

    /**
     * Returns the list EMI gives back as is, or an empty list when the method or target is null,
     * the result is not a List, or the call fails.
     */
    private static List<?> invokeList(Method method, Object target) {
        if (method == null || target == null) {
            return List.of();
        }
        try {
            Object value = method.invoke(target);
            if (value instanceof List<?> list) {
                return list;
            }
            return List.of();
        } catch (ReflectiveOperationException ignored) {
            return List.of();
        }
    }

    // EMI is an optional dependency, so its API is resolved reflectively once
    private static void ensureInitialized() {
        if (initAttempted) {
            return;
        }

        synchronized (INIT_LOCK) {
            if (initAttempted) {
                return;
            }

            // Set before the lookup, so a failed or partial lookup is not retried for the life of
            // the class.
            initAttempted = true;
            try {
                Class<?> emiApiClass = Class.forName("dev.emi.emi.api.EmiApi");
                Class<?> emiStackClass = Class.forName("dev.emi.emi.api.stack.EmiStack");
                Class<?> recipeManagerClass = Class.forName("dev.emi.emi.api.recipe.EmiRecipeManager");
                Class<?> recipeClass = Class.forName("dev.emi.emi.api.recipe.EmiRecipe");
                Class<?> categoryClass = Class.forName("dev.emi.emi.api.recipe.EmiRecipeCategory");
                Class<?> ingredientClass = Class.forName("dev.emi.emi.api.stack.EmiIngredient");

                emiApiGetRecipeManagerMethod = findMethod(emiApiClass, "getRecipeManager");
                emiStackOfItemStackMethod = findMethod(emiStackClass, "of", ItemStack.class);
                recipeManagerGetRecipesByOutputMethod = findMethod(
                        recipeManagerClass,
                        "getRecipesByOutput",
                        emiStackClass
                );
                recipeGetOutputsMethod = findMethod(recipeClass, "getOutputs");
                recipeGetInputsMethod = findMethod(recipeClass, "getInputs");
                recipeGetCatalystsMethod = findMethod(recipeClass, "getCatalysts");
                recipeGetCategoryMethod = findMethod(recipeClass, "getCategory");
                categoryGetNameMethod = findMethod(categoryClass, "getName");
                ingredientGetEmiStacksMethod = findMethod(ingredientClass, "getEmiStacks");
                ingredientGetAmountMethod = findMethod(ingredientClass, "getAmount");
                emiStackGetItemStackMethod = findMethod(emiStackClass, "getItemStack");
                emiStackGetAmountMethod = findMethod(emiStackClass, "getAmount");

                // emiStackGetAmountMethod is left out because invokeLong already falls back when
                // it is null.
                available = emiApiGetRecipeManagerMethod != null
                        && emiStackOfItemStackMethod != null
                        && recipeManagerGetRecipesByOutputMethod != null
                        && recipeGetOutputsMethod != null
                        && recipeGetInputsMethod != null
                        && recipeGetCatalystsMethod != null
                        && recipeGetCategoryMethod != null
                        && categoryGetNameMethod != null
                        && ingredientGetEmiStacksMethod != null
                        && ingredientGetAmountMethod != null
                        && emiStackGetItemStackMethod != null;
            } catch (ClassNotFoundException ignored) {
                available = false;
            }
        }
    }

    /**
     * Looks up a public method, inherited ones included, and gives null instead of throwing when
     * it is missing.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            Method method = type.getMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
