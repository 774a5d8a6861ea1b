/*
 * Answers recipe queries for a component by asking the JEI runtime for recipes whose output
 * matches it, and keeps one lazy catalog per component key in a weighted LRU cache. Each lookup
 * walks recipe types in a fixed priority order and wraps each recipe in a cheap handle. The
 * handles are reordered so vanilla crafting and cooking heads come first. A full RecipeCandidate,
 * with its slots, stations and layout renderer, is built only when a handle is converted, and the
 * handle then memoizes it. The sorted type list and the per-type category map are filled once and
 * never cleared here. The same type list feeds getRecipeMethods, which splits vanilla crafting
 * into 2x2 and 3x3 entries.
 */
package com.prilano.just_enough_crafting_tree.integration.jei;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.recipe.LazyRecipeCatalog;
import com.prilano.just_enough_crafting_tree.recipe.PlayerCraftingGrid;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeMethod;
import com.prilano.just_enough_crafting_tree.recipe.RecipeMethodCatalog;
import com.prilano.just_enough_crafting_tree.recipe.RecipePage;
import com.prilano.just_enough_crafting_tree.recipe.RecipeReferenceInterleaver;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSource;
import com.prilano.just_enough_crafting_tree.util.WeightedLruCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public final class JeiRecipeSource implements RecipeSource, RecipeMethodCatalog {
    /**
     * Weight budget for byOutput: the weigher charges each catalog its reference count, with a
     * floor of 1, so a component with no recipes still costs one unit.
     */
    private static final int MAX_CACHED_RECIPE_REFS = 32_768;
    private final IRecipeManager recipeManager;
    private final IJeiHelpers helpers;
    private final IIngredientManager ingredientManager;
    /**
     * Keyed by RecipeComponent.stableKey(), so two components with equal keys share one catalog.
     */
    private final WeightedLruCache<String, LazyRecipeCatalog<JeiRecipeHandle, RecipeCandidate>> byOutput = new WeightedLruCache<>(
            MAX_CACHED_RECIPE_REFS,
            catalog -> Math.max(1, catalog.referenceCount()));
    /**
     * Can hold null values for types with no category, which is why categoryFor tests containsKey
     * instead of checking get() for null.
     */
    private final Map<RecipeType<?>, IRecipeCategory<?>> categoriesByType = new LinkedHashMap<>();
    /**
     * Null until the first recipeTypes() call, then an immutable list reused for the rest of this
     * instance's life.
     */
    private List<RecipeType<?>> sortedRecipeTypes;
    /**
     * Hit and miss counters are only read by the debug log line in collectHandles.
     */
    private long cacheHits;
    private long cacheMisses;

    /**
     * Captures the three runtime services once, so a later runtime change in JeiRuntimeHolder does
     * not reach an existing instance.
     */
    private JeiRecipeSource(IJeiRuntime runtime) {
        this.recipeManager = runtime.getRecipeManager();
        this.helpers = runtime.getJeiHelpers();
        this.ingredientManager = runtime.getIngredientManager();
    }

    /**
     * Returns null when no runtime is registered, so callers must treat null as "JEI not
     * available".
     */
    public static RecipeSource createIfAvailable() {
        IJeiRuntime runtime = JeiRuntimeHolder.getRuntime();
        return runtime == null ? null : new JeiRecipeSource(runtime);
    }

    @Override
    public List<RecipeCandidate> getRecipesFor(RecipeComponent component) {
        if (component == null) {
            return List.of();
        }
        return catalogFor(component).all();
    }

    @Override
    public List<RecipeCandidate> getRecipesFor(RecipeComponent component, int limit) {
        // A zero or negative limit means no limit; otherwise the result is the first page of that
        // size.
        return limit <= 0 ? getRecipesFor(component) : getRecipePage(component, 0, limit).recipes();
    }

    @Override
    public RecipePage<RecipeCandidate> getRecipePage(RecipeComponent component, int offset, int pageSize) {
        // A null component or a non-positive page size returns an empty page without touching the
        // cache; a negative offset is clamped to 0.
        return component == null || pageSize <= 0
                ? RecipePage.empty()
                : catalogFor(component).page(Math.max(0, offset), pageSize);
    }

    @Override
    public RecipePage<RecipeCandidate> getRecipePageExcludingMethods(
            RecipeComponent component,
            int offset,
            int pageSize,
            Set<String> excludedMethodKeys) {
        if (component == null || pageSize <= 0) {
            return RecipePage.empty();
        }
        // A null exclusion set counts as empty. The filtered path tests each handle's precomputed
        // methodKey, so deciding whether to exclude a recipe never needs its candidate.
        Set<String> excluded = excludedMethodKeys == null ? Set.of() : excludedMethodKeys;
        return excluded.isEmpty()
                ? getRecipePage(component, offset, pageSize)
                : catalogFor(component).page(
                        Math.max(0, offset),
                        pageSize,
                        handle -> !excluded.contains(handle.methodKey));
    }

    @Override
    public int getRecipeCount(RecipeComponent component) {
        // Counts handles, including any whose later conversion in toCandidate returns null.
        return component == null ? 0 : catalogFor(component).referenceCount();
    }

    /**
     * On a miss, the handles are collected eagerly while conversion stays deferred. An empty
     * handle list is cached too, so a component with no recipes is not queried again until it is
     * evicted.
     */
    private LazyRecipeCatalog<JeiRecipeHandle, RecipeCandidate> catalogFor(RecipeComponent component) {
        String key = component.stableKey();
        LazyRecipeCatalog<JeiRecipeHandle, RecipeCandidate> catalog = byOutput.get(key);
        if (catalog != null) {
            cacheHits++;
            return catalog;
        }
        cacheMisses++;
        catalog = new LazyRecipeCatalog<>(collectHandles(component), JeiRecipeHandle::toCandidate);
        byOutput.put(key, catalog);
        return catalog;
    }

    private List<JeiRecipeHandle> collectHandles(RecipeComponent requestedOutput) {
        Optional<IFocus<?>> focusOptional = createOutputFocus(requestedOutput);
        // Without a focus there is nothing to query; the empty list returned here still gets
        // cached by catalogFor.
        if (focusOptional.isEmpty()) {
            return List.of();
        }

        long started = System.nanoTime();
        IFocus<?> focus = focusOptional.get();
        List<List<JeiRecipeHandle>> handlesByMethod = new ArrayList<>();
        // Walking types in priority order keeps handlesByMethod in that order, and the head and
        // tail split below preserves it.
        for (RecipeType<?> type : recipeTypes()) {
            IRecipeCategory<?> category = categoryFor(type);
            if (category == null) {
                continue;
            }
            List<JeiRecipeHandle> methodHandles = new ArrayList<>();
            // A failure in one type skips only that type. Handles that forEach had already added
            // before the throw are kept.
            try {
                recipeManager.createRecipeLookup(type)
                        .limitFocus(List.of(focus))
                        .get()
                        .forEach(recipe -> methodHandles.add(new JeiRecipeHandle(type, category, recipe, requestedOutput)));
            } catch (RuntimeException | LinkageError ignored) {
            }
            if (!methodHandles.isEmpty()) {
                handlesByMethod.add(methodHandles);
            }
        }

        // Splits each type's list into a head and a tail. For example, minecraft:smelting with 5
        // recipes puts 3 into coreMethodHeads and 2 into methodTails. A modded create:pressing
        // type with 4 recipes puts 1 into otherMethodHeads and 3 into methodTails.
        List<List<JeiRecipeHandle>> coreMethodHeads = new ArrayList<>();
        List<List<JeiRecipeHandle>> otherMethodHeads = new ArrayList<>();
        List<List<JeiRecipeHandle>> methodTails = new ArrayList<>();
        for (List<JeiRecipeHandle> methodHandles : handlesByMethod) {
            // get(0) is safe because only non-empty lists were added to handlesByMethod.
            int headCount = Math.min(methodHandles.size(), methodHeadCount(methodHandles.get(0).type));
            // subList returns views over methodHandles, and the interleaver's result is copied
            // into a new list below.
            List<JeiRecipeHandle> heads = methodHandles.subList(0, headCount);
            if (isCorePlanningMethod(methodHandles.get(0).type)) {
                coreMethodHeads.add(heads);
            } else {
                otherMethodHeads.add(heads);
            }
            if (headCount < methodHandles.size()) {
                methodTails.add(methodHandles.subList(headCount, methodHandles.size()));
            }
        }
        List<JeiRecipeHandle> handles = new ArrayList<>(
                RecipeReferenceInterleaver.prioritizedHeadsThenTails(coreMethodHeads, otherMethodHeads, methodTails));

        // The costly layout scan runs only for items, and only when the focused lookup found
        // nothing at all.
        if (handles.isEmpty() && requestedOutput.isItem()) {
            handles.addAll(collectHandlesBySpecialLayoutScan(requestedOutput));
        }

        // The start time is always taken, but elapsed time is only computed and logged when debug
        // logging is on.
        if (JustEnoughCraftingTree.LOGGER.isDebugEnabled()) {
            long elapsedMs = (System.nanoTime() - started) / 1_000_000L;
            JustEnoughCraftingTree.LOGGER.debug(
                    "JECT JEI lookup {}: {} recipes in {} ms (cache {}/{})",
                    requestedOutput.stableKey(),
                    handles.size(),
                    elapsedMs,
                    cacheHits,
                    cacheMisses);
        }
        return List.copyOf(handles);
    }

    /**
     * Items are focused directly as vanilla item stacks. Other components go through
     * JeiIngredientConverter, and a component it cannot resolve yields an empty Optional. Any
     * failure also becomes an empty Optional.
     */
    private Optional<IFocus<?>> createOutputFocus(RecipeComponent component) {
        try {
            if (component.isItem()) {
                ItemStack stack = component.displayStack();
                return Optional.of(helpers.getFocusFactory().createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack));
            }
            Optional<ITypedIngredient<?>> typed = JeiIngredientConverter.resolve(ingredientManager, component);
            return typed.map(value -> helpers.getFocusFactory().createFocus(RecipeIngredientRole.OUTPUT, value));
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    /**
     * Builds a layout for every recipe of each matching type, with an empty focus, and keeps a
     * recipe when any of its output slots matches. Types are limited by shouldScanLayoutsForOutput
     * because the work grows with the whole recipe list of each type.
     */
    private List<JeiRecipeHandle> collectHandlesBySpecialLayoutScan(RecipeComponent requestedOutput) {
        List<JeiRecipeHandle> handles = new ArrayList<>();
        for (RecipeType<?> type : recipeTypes()) {
            IRecipeCategory<?> category = categoryFor(type);
            if (category == null || !shouldScanLayoutsForOutput(type, category)) {
                continue;
            }
            try {
                recipeManager.createRecipeLookup(type)
                        .get()
                        .forEach(recipe -> {
                            Optional<IRecipeLayoutDrawable<?>> layout = createLayout(category, recipe);
                            if (layout.isPresent() && layoutContainsOutput(layout.get(), requestedOutput)) {
                                handles.add(new JeiRecipeHandle(type, category, recipe, requestedOutput));
                            }
                        });
            } catch (RuntimeException | LinkageError ignored) {
            }
        }
        return handles;
    }

    /**
     * List.sort is stable, so types with equal priority keep the runtime's order. If fetching the
     * types fails, an empty list is cached, and this instance then finds no recipes and no
     * methods.
     */
    private List<RecipeType<?>> recipeTypes() {
        if (sortedRecipeTypes != null) {
            return sortedRecipeTypes;
        }
        try {
            List<RecipeType<?>> recipeTypes = new ArrayList<>(helpers.getAllRecipeTypes().toList());
            recipeTypes.sort((left, right) -> Integer.compare(typePriority(left), typePriority(right)));
            sortedRecipeTypes = List.copyOf(recipeTypes);
        } catch (RuntimeException | LinkageError ignored) {
            sortedRecipeTypes = List.of();
        }
        return sortedRecipeTypes;
    }

    /**
     * Memoizes misses as null, so a type without a category is looked up only once. includeHidden
     * lets hidden categories still supply recipes.
     */
    private IRecipeCategory<?> categoryFor(RecipeType<?> type) {
        if (categoriesByType.containsKey(type)) {
            return categoriesByType.get(type);
        }
        IRecipeCategory<?> category;
        try {
            category = recipeManager.createRecipeCategoryLookup()
                    .limitTypes(List.of(type))
                    .includeHidden()
                    .get()
                    .findFirst()
                    .orElse(null);
        } catch (RuntimeException | LinkageError ignored) {
            category = null;
        }
        categoriesByType.put(type, category);
        return category;
    }

    @Override
    public List<RecipeMethod> getRecipeMethods() {
        List<RecipeMethod> methods = new ArrayList<>();
        for (RecipeType<?> type : recipeTypes()) {
            IRecipeCategory<?> category = categoryFor(type);
            if (category == null) {
                continue;
            }
            String label = resolveLabel(category);
            if (isStandardCraftingType(type)) {
                methods.add(recipeMethod(type, label, PlayerCraftingGrid.CraftingCategory.PLAYER_2X2));
                methods.add(recipeMethod(type, label, PlayerCraftingGrid.CraftingCategory.GRID_3X3));
            } else {
                methods.add(recipeMethod(type, label, PlayerCraftingGrid.CraftingCategory.OTHER));
            }
        }
        methods.sort((left, right) -> {
            // Ranks are only 0 or 1, so the subtraction cannot overflow.
            int groupCompare = groupRank(left.group()) - groupRank(right.group());
            if (groupCompare != 0) {
                return groupCompare;
            }
            int byGroup = left.group().compareToIgnoreCase(right.group());
            return byGroup != 0 ? byGroup : left.label().compareToIgnoreCase(right.label());
        });
        return List.copyOf(methods);
    }

    private static int groupRank(String group) {
        return "Vanilla".equalsIgnoreCase(group) ? 0 : 1;
    }

    /**
     * Wraps the raw-typed call so that any failure building a layout becomes an empty Optional.
     */
    private Optional<IRecipeLayoutDrawable<?>> createLayout(IRecipeCategory<?> category, Object recipe) {
        try {
            return createLayoutUnchecked(category, recipe);
        } catch (RuntimeException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    /**
     * The raw cast is needed because a wildcard category cannot take an Object recipe directly.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Optional<IRecipeLayoutDrawable<?>> createLayoutUnchecked(IRecipeCategory<?> category, Object recipe) {
        return recipeManager.createRecipeLayoutDrawable((IRecipeCategory) category, recipe, helpers.getFocusFactory().getEmptyFocusGroup());
    }

    /**
     * Returns true at the first output ingredient that matches. A conversion or slot failure ends
     * the search with false.
     */
    private boolean layoutContainsOutput(IRecipeLayoutDrawable<?> layout, RecipeComponent requestedOutput) {
        try {
            for (IRecipeSlotView slot : layout.getRecipeSlotsView().getSlotViews(RecipeIngredientRole.OUTPUT)) {
                for (ITypedIngredient<?> typed : slot.getAllIngredients().toList()) {
                    RecipeComponent component = JeiIngredientConverter.toComponent(ingredientManager, typed);
                    if (matches(component, requestedOutput)) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException | LinkageError ignored) {
        }
        return false;
    }

    /**
     * Components also match when both are items referring to the same item object, even if their
     * stable keys differ.
     */
    private static boolean matches(RecipeComponent left, RecipeComponent right) {
        if (left == null || right == null) {
            return false;
        }
        if (left.stableKey().equals(right.stableKey())) {
            return true;
        }
        return left.isItem()
                && right.isItem()
                && left.item() == right.item();
    }

    /**
     * A type with no uid gets 10, the lowest priority.
     */
    private static int typePriority(RecipeType<?> type) {
        ResourceLocation uid = type.getUid();
        return uid == null ? 10 : typePriority(uid.getNamespace(), uid.getPath());
    }

    /**
     * Matching ignores case, and a null namespace or path is treated as empty. Examples:
     * minecraft:crafting gives 0; minecraft:blasting gives 2 through cookingTypePriority;
     * minecraft:stonecutting gives 5; modx:mechanical_crafting gives 6, because only the minecraft
     * namespace earns 0; modx:crushing gives 7; anything else gives 10.
     */
    static int typePriority(String namespace, String recipePath) {
        String normalizedNamespace = namespace == null ? "" : namespace.toLowerCase(Locale.ROOT);
        String path = recipePath == null ? "" : recipePath.toLowerCase(Locale.ROOT);
        if ("minecraft".equals(normalizedNamespace) && "crafting".equals(path)) {
            return 0;
        }
        int cookingPriority = cookingTypePriority(path);
        if (cookingPriority >= 0) {
            return cookingPriority;
        }
        if (path.contains("stonecut") || path.contains("smith")) {
            return 5;
        }
        if (path.contains("craft")) {
            return 6;
        }
        if (path.contains("press") || path.contains("mix") || path.contains("crush") || path.contains("grind")) {
            return 7;
        }
        return 10;
    }

    private static boolean isCorePlanningMethod(RecipeType<?> type) {
        ResourceLocation uid = type.getUid();
        return uid != null && isCorePlanningMethod(uid.getNamespace(), uid.getPath());
    }

    /**
     * True only in the minecraft namespace, for crafting or a cooking-like path. For example,
     * minecraft:smoking is true, while modx:smelting is false.
     */
    static boolean isCorePlanningMethod(String namespace, String recipePath) {
        String normalizedNamespace = namespace == null ? "" : namespace.toLowerCase(Locale.ROOT);
        String path = recipePath == null ? "" : recipePath.toLowerCase(Locale.ROOT);
        return "minecraft".equals(normalizedNamespace)
                && ("crafting".equals(path) || cookingTypePriority(path) >= 0);
    }

    /**
     * Ignores the namespace, so a modded type whose path looks like cooking also contributes three
     * head recipes instead of one.
     */
    private static int methodHeadCount(RecipeType<?> type) {
        ResourceLocation uid = type.getUid();
        String path = uid == null ? "" : uid.getPath().toLowerCase(Locale.ROOT);
        return cookingTypePriority(path) >= 0 ? 3 : 1;
    }

    /**
     * Check order matters: "blast" comes before "smelt"/"furnace", so blast_furnace ranks 2, not
     * 1. The results 1 to 4 fall between crafting at 0 and stonecutting/smithing at 5, and -1
     * means "not cooking".
     */
    private static int cookingTypePriority(String path) {
        if (path.contains("blast")) {
            return 2;
        }
        if (path.contains("smok")) {
            return 3;
        }
        if (path.contains("smelt") || path.contains("furnace")) {
            return 1;
        }
        return path.contains("cook") ? 4 : -1;
    }

    /**
     * Searches the lowercased uid and title together. If reading the uid throws, the title is not
     * read, and both stay empty, so the type is not scanned.
     */
    private static boolean shouldScanLayoutsForOutput(RecipeType<?> type, IRecipeCategory<?> category) {
        String uid = "";
        String title = "";
        try {
            uid = type.getUid().toString();
            title = category.getTitle().getString();
        } catch (RuntimeException | LinkageError ignored) {
        }
        String text = (uid + " " + title).toLowerCase(Locale.ROOT);
        return text.contains("mutation")
                || text.contains("breeding")
                || text.contains("mating")
                || text.contains("offspring");
    }

    /**
     * Only an exact uid of minecraft:crafting counts, so modded crafting types get a single OTHER
     * method.
     */
    private static boolean isStandardCraftingType(RecipeType<?> type) {
        ResourceLocation uid = type == null ? null : type.getUid();
        return uid != null && "minecraft:crafting".equals(uid.toString());
    }

    private static PlayerCraftingGrid.CraftingCategory craftingCategory(RecipeType<?> type, Object recipe) {
        ResourceLocation uid = type == null ? null : type.getUid();
        return PlayerCraftingGrid.classify(uid == null ? null : uid.toString(), recipe);
    }

    /**
     * The base key is "jei:" plus the uid, for example "jei:minecraft:crafting". The fallback
     * label is used only when the uid is null. PlayerCraftingGrid then qualifies the key with the
     * crafting category.
     */
    private static String methodKey(
            RecipeType<?> type,
            String fallbackLabel,
            PlayerCraftingGrid.CraftingCategory craftingCategory) {
        ResourceLocation uid = type.getUid();
        String baseKey = "jei:" + (uid == null ? fallbackLabel : uid.toString());
        return PlayerCraftingGrid.methodKey(baseKey, craftingCategory);
    }

    /**
     * A null uid or the minecraft namespace gives the group "Vanilla". Any other namespace is
     * prettified, so "create" becomes "Create".
     */
    private static RecipeMethod recipeMethod(
            RecipeType<?> type,
            String label,
            PlayerCraftingGrid.CraftingCategory craftingCategory) {
        ResourceLocation uid = type.getUid();
        String group = uid == null || "minecraft".equals(uid.getNamespace())
                ? "Vanilla"
                : prettify(uid.getNamespace());
        String key = methodKey(type, label, craftingCategory);
        return new RecipeMethod(key, group, PlayerCraftingGrid.methodLabel(label, craftingCategory));
    }

    /**
     * A blank title or a failure reading it both give "JEI".
     */
    private static String resolveLabel(IRecipeCategory<?> category) {
        try {
            String label = category.getTitle().getString();
            return label == null || label.isBlank() ? "JEI" : label;
        } catch (RuntimeException | LinkageError ignored) {
            return "JEI";
        }
    }

    /**
     * Treats '-' and '_' as word breaks and upper-cases only the first letter of each word. For
     * example, "more-red_stuff" becomes "More Red Stuff". Input made only of separators, such as
     * "__", leaves the builder empty, so the original string is returned.
     */
    private static String prettify(String value) {
        if (value == null || value.isBlank()) {
            return "Modded";
        }
        String[] parts = value.replace('-', '_').split("_");
        StringBuilder builder = new StringBuilder(value.length());
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)));
            if (part.length() > 1) {
                builder.append(part.substring(1));
            }
        }
        return builder.length() == 0 ? value : builder.toString();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private final class JeiRecipeHandle {
        private final RecipeType<?> type;
        private final IRecipeCategory<?> category;
        private final Object recipe;
        private final RecipeComponent requestedOutput;
        private final PlayerCraftingGrid.CraftingCategory craftingCategory;
        private final String methodKey;
        // Memoized conversion result. It stays null after a failed conversion, so a failure is
        // retried on the next call.
        private RecipeCandidate cached;

        private JeiRecipeHandle(RecipeType<?> type, IRecipeCategory<?> category, Object recipe, RecipeComponent requestedOutput) {
            this.type = type;
            this.category = category;
            this.recipe = recipe;
            this.requestedOutput = requestedOutput;
            this.craftingCategory = craftingCategory(type, recipe);
            ResourceLocation uid = type.getUid();
            // When the uid is present, methodKey ignores this label. When the uid is null, the
            // category title is used, as getRecipeMethods does, so the keys on both sides match.
            String fallbackLabel = uid == null ? JeiRecipeSource.resolveLabel(category) : "JEI";
            this.methodKey = JeiRecipeSource.methodKey(type, fallbackLabel, craftingCategory);
        }

        private RecipeCandidate toCandidate() {
            if (cached != null) {
                return cached;
            }
            Optional<IRecipeLayoutDrawable<?>> layoutOptional = createLayout(category, recipe);
            if (layoutOptional.isEmpty()) {
                return null;
            }
            try {
                IRecipeLayoutDrawable<?> initialLayout = layoutOptional.get();
                IRecipeSlotsView slotsView = initialLayout.getRecipeSlotsView();

                // Rebuilt from the current title so the candidate's key, group and label match the
                // entries that getRecipeMethods produces for this type.
                RecipeMethod method = recipeMethod(type, resolveLabel(), craftingCategory);
                String label = method.label();
                List<RecipeSlot> outputs = convertSlots(slotsView.getSlotViews(RecipeIngredientRole.OUTPUT), false);
                // When the label looks like crafting, every input slot with no convertible
                // ingredients still gets a placeholder, keeping the input list the same length as
                // the slot list.
                List<RecipeSlot> inputs = convertSlots(slotsView.getSlotViews(RecipeIngredientRole.INPUT), isCraftingCategory(label));
                List<RecipeSlot> stations = convertSlots(slotsView.getSlotViews(RecipeIngredientRole.CATALYST), false);
                // Falls back to the type-wide catalysts when the layout itself shows none.
                if (stations.isEmpty()) {
                    stations = convertStationsFromLookup();
                }
                stations = PlayerCraftingGrid.normalizeStations(craftingCategory, stations);

                int outputCount = resolveOutputCount(outputs, requestedOutput);
                // The renderer receives the layout already built here, along with what it needs to
                // build another.
                cached = new RecipeCandidate(label, outputCount, outputs, inputs, stations,
                        new JeiRecipeLayoutRenderer(recipeManager, helpers, category, recipe, initialLayout),
                        method.key(), method.group(), method.label());
                return cached;
            } catch (RuntimeException | LinkageError ignored) {
                return null;
            }
        }

        // Ingredients in a slot are deduplicated with equals. A slot that ends up empty is dropped
        // unless preserveEmpty is set. A failure partway through a slot keeps the components
        // collected before it.
        private List<RecipeSlot> convertSlots(List<IRecipeSlotView> slotViews, boolean preserveEmpty) {
            List<RecipeSlot> slots = new ArrayList<>(slotViews.size());
            for (IRecipeSlotView slotView : slotViews) {
                List<RecipeComponent> components = new ArrayList<>();
                try {
                    for (ITypedIngredient<?> typed : slotView.getAllIngredients().toList()) {
                        RecipeComponent component = JeiIngredientConverter.toComponent(ingredientManager, typed);
                        if (component != null && !components.contains(component)) {
                            components.add(component);
                        }
                    }
                } catch (RuntimeException | LinkageError ignored) {
                }

                if (!components.isEmpty()) {
                    slots.add(RecipeSlot.fromComponents(components));
                } else if (preserveEmpty) {
                    // The placeholder has no components and a count of 1.
                    slots.add(new RecipeSlot(List.of(), 1));
                }
            }
            return List.copyOf(slots);
        }

        // Every catalyst registered for the type is converted, with nulls and duplicates removed,
        // and placed in a single slot.
        private List<RecipeSlot> convertStationsFromLookup() {
            try {
                List<RecipeComponent> components = recipeManager.createRecipeCatalystLookup(type)
                        .get()
                        .map(typed -> JeiIngredientConverter.toComponent(ingredientManager, typed))
                        .filter(component -> component != null)
                        .distinct()
                        .toList();
                return components.isEmpty() ? List.of() : List.of(RecipeSlot.fromComponents(components));
            } catch (RuntimeException | LinkageError ignored) {
                return List.of();
            }
        }

        // Uses the amount of the first output component that matches the requested output, with a
        // floor of 1. With no match, it uses the largest countPerCraft among the output slots,
        // also at least 1. For example, output slots counting 2 and 3, neither of which matches,
        // give 3.
        private int resolveOutputCount(List<RecipeSlot> outputs, RecipeComponent requested) {
            int fallback = 1;
            for (RecipeSlot slot : outputs) {
                fallback = Math.max(fallback, slot.countPerCraft());
                for (RecipeComponent component : slot.components()) {
                    if (matches(component, requested)) {
                        return Math.max(1, component.amount());
                    }
                }
            }
            return fallback;
        }

        private String resolveLabel() {
            try {
                return JeiRecipeSource.resolveLabel(category);
            } catch (RuntimeException | LinkageError ignored) {
                return "JEI";
            }
        }

        // Matches substrings of the lowercased label. For example, "Crafting" and "Workbench"
        // match, while "Smelting" does not.
        private boolean isCraftingCategory(String label) {
            String lower = label.toLowerCase(Locale.ROOT);
            return lower.contains("craft")
                    || lower.contains("etabli")
                    || lower.contains("fabrication")
                    || lower.contains("workbench")
                    || lower.contains("table");
        }
    }
}
