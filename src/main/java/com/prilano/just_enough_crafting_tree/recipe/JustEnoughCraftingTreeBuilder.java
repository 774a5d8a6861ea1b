/*
 * Builds crafting trees: each node takes a component, picks one recipe from a RecipeSource (with
 * natural candidates from an optional provider placed ahead of it or used in its place), and gets
 * child nodes for the recipe's grouped ingredients and its stations, with amounts scaled by the
 * number of crafts needed. The recipe and ingredient option a node shows come first from stored
 * preferences keyed by component, path key or item, and otherwise from RecipePlanRanker, which is
 * fed by a bounded recursive cost estimate. Path keys combine the parent key, the slot kind, the
 * slot index and a hash of the slot's options, so preferences and expansion flags attach to one
 * position in the tree. Each build resets a cycle guard, an expansion counter and a timer held in
 * instance fields, while LRU caches of recipe lists and item costs persist across builds. Tree
 * depth, expanded nodes per build, scored recipes, cost depth and cost evaluations are all capped
 * so a build stays bounded.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public class JustEnoughCraftingTreeBuilder {
    /**
     * Maximum tree depth: a node at this depth is returned as a bare leaf with no recipes, and
     * sanitizeTrackingPathKey accepts path keys with at most MAX_DEPTH + 2 slashes.
     */
    public static final int MAX_DEPTH = 28;
    /**
     * A candidate whose label has this prefix and which has no inputs and no stations is treated
     * as natural by isNaturalCandidate.
     */
    public static final String NATURAL_RECIPE_PREFIX = "just_enough_crafting_tree:natural/";
    /**
     * Label of the generic natural candidate; addNaturalCandidates drops existing entries with
     * this label when the provider supplies candidates of its own.
     */
    public static final String NATURAL_GENERIC_ID = NATURAL_RECIPE_PREFIX + "generic";
    /**
     * Only the first this-many candidates of a list are ranked in pickRecipe, so later ones can be
     * listed but are never picked automatically.
     */
    private static final int MAX_RECIPES_FOR_SCORING = 16;
    /**
     * Recursion depth of the cost estimate; at this depth an item or recipe is priced with
     * RecipeQuantityMath.unknownCost instead of being explored further.
     */
    private static final int MAX_COST_RECIPE_DEPTH = 5;
    /**
     * Number of source recipes, taken from the first page, that are considered when estimating one
     * item's cost.
     */
    private static final int MAX_COST_RECIPES_PER_ITEM = 12;
    /**
     * Ingredient options priced per slot; prioritizeCostOptions cuts larger slots down to the
     * best-scoring this-many.
     */
    private static final int MAX_COST_OPTIONS_PER_SLOT = 8;
    // Cost evaluations allowed while scoring one candidate recipe; once spent, the cost is reported as unknown.
    private static final int MAX_COST_RECIPE_EVALUATIONS_PER_CANDIDATE = 192;
    /**
     * Page size for light lookups in buildNode; it also sets the width of the window centred on a
     * preferred recipe index.
     */
    private static final int LIGHT_RECIPE_LOOKUP_LIMIT = MAX_RECIPES_FOR_SCORING;
    /**
     * Default page size used by displayCandidates when no positive limit is given.
     */
    public static final int RECIPE_PAGE_SIZE = 20;
    /**
     * Cap on the number of nodes whose children are built in one build call; once it is reached,
     * nodes that would expand are left collapsed.
     */
    private static final int MAX_EXPANDED_NODES_PER_BUILD = 320;

    private final RecipeSource recipeSource;
    /**
     * Preferred recipe index per item, the last fallback in preferredRecipeIndex.
     */
    private final Map<Item, Integer> recipePreference;
    /**
     * Preferred recipe index per component stable key, checked first in preferredRecipeIndex.
     */
    private final Map<String, Integer> recipePreferenceByComponent;
    /**
     * Preferred ingredient per slot, keyed by optionsKey of the slot's item stacks, a sorted
     * "|"-joined id list, so the order of the options does not matter.
     */
    private final Map<String, Item> ingredientPreference;
    /**
     * Preferred recipe index per tree path key, checked when no component preference exists.
     */
    private final Map<String, Integer> recipePreferenceByPath;
    /**
     * Preferred ingredient per child path key, checked before the options-keyed preference when a
     * display option is picked.
     */
    private final Map<String, Item> ingredientPreferenceByPath;
    /**
     * Expansion flags per path key; when expansion is not forced, only an explicit TRUE expands a
     * node.
     */
    private final Map<String, Boolean> expandedPreference;
    /**
     * May be null, in which case no natural candidates are produced.
     */
    private final NaturalCandidateProvider naturalProvider;
    /**
     * Items that count as naturally obtainable whatever their name or tags, unless naturalDeny
     * also holds them, since the deny set is checked first.
     */
    private final Set<Item> naturalAllow;
    private final Set<Item> naturalDeny;
    /**
     * Item cost estimates keyed by costCacheKey; entries survive across builds, and results at or
     * above INCOMPLETE_COST are never stored.
     */
    private final Map<String, Integer> itemCostCache = lruMap(512);
    /**
     * Items whose cost is being estimated further up the current recursion; meeting one of them
     * again yields an unusable cost instead of endless recursion.
     */
    private final Set<Item> costStack = new HashSet<>();
    /**
     * Raw source recipe lists per component stable key, with empty results included.
     */
    private final Map<String, List<RecipeCandidate>> baseRecipeCache = lruMap(64);
    /**
     * Deduplicated and ordered source recipes per stable key, without natural candidates.
     */
    private final Map<String, List<RecipeCandidate>> baseDisplayRecipeCache = lruMap(64);
    /**
     * Deduplicated and ordered natural candidates per item, with empty lists included.
     */
    private final Map<Item, List<RecipeCandidate>> naturalDisplayRecipeCache = lruMap(64);
    /**
     * Recipes used for cost estimation per item, limited to MAX_COST_RECIPES_PER_ITEM.
     */
    private final Map<Item, List<RecipeCandidate>> craftRecipeCache = lruMap(512);
    /**
     * Nodes expanded in the current build, compared against MAX_EXPANDED_NODES_PER_BUILD and reset
     * when each build starts.
     */
    private int expandedNodesBuilt;
    /**
     * Remaining cost evaluations, reset before each candidate is ranked and decremented by
     * consumeCostEvaluation.
     */
    private int remainingCostEvaluations;
    /**
     * Start time of the current build, read only for the debug timing log.
     */
    private long buildStartedAtNanos;

    /**
     * Builder with no preferences, no natural provider and empty allow and deny sets.
     */
    public JustEnoughCraftingTreeBuilder(RecipeSource recipeSource) {
        this(recipeSource, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(), null, Set.of(), Set.of());
    }

    /**
     * Caches built with this drop their least recently accessed entry once size exceeds
     * maxEntries; with 64, adding a 65th distinct key pushes out the entry left untouched the
     * longest.
     */
    private static <K, V> Map<K, V> lruMap(int maxEntries) {
        // Access-ordered map: keep touched entries warm while bounding the number of retained entries.
        return new LinkedHashMap<>(Math.max(16, maxEntries), 0.75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        };
    }

    /**
     * Same as the full constructor, with an empty component-keyed recipe preference.
     */
    public JustEnoughCraftingTreeBuilder(RecipeSource recipeSource, Map<Item, Integer> recipePreference, Map<String, Item> ingredientPreference,
                                         Map<String, Integer> recipePreferenceByPath,
                                         Map<String, Item> ingredientPreferenceByPath,
                                         Map<String, Boolean> expandedPreference, NaturalCandidateProvider naturalProvider,
                                         Set<Item> naturalAllow, Set<Item> naturalDeny) {
        this(recipeSource, recipePreference, Map.of(), ingredientPreference, recipePreferenceByPath,
                ingredientPreferenceByPath, expandedPreference, naturalProvider, naturalAllow, naturalDeny);
    }

    /**
     * The preference maps are stored as given and read with get, so they must not be null; only
     * the natural allow and deny sets are replaced by empty sets when null.
     */
    public JustEnoughCraftingTreeBuilder(RecipeSource recipeSource, Map<Item, Integer> recipePreference,
                                         Map<String, Integer> recipePreferenceByComponent,
                                         Map<String, Item> ingredientPreference,
                                         Map<String, Integer> recipePreferenceByPath,
                                         Map<String, Item> ingredientPreferenceByPath,
                                         Map<String, Boolean> expandedPreference, NaturalCandidateProvider naturalProvider,
                                         Set<Item> naturalAllow, Set<Item> naturalDeny) {
        this.recipeSource = recipeSource;
        this.recipePreference = recipePreference;
        this.recipePreferenceByComponent = recipePreferenceByComponent;
        this.ingredientPreference = ingredientPreference;
        this.recipePreferenceByPath = recipePreferenceByPath;
        this.ingredientPreferenceByPath = ingredientPreferenceByPath;
        this.expandedPreference = expandedPreference;
        this.naturalProvider = naturalProvider;
        this.naturalAllow = naturalAllow == null ? Set.of() : naturalAllow;
        this.naturalDeny = naturalDeny == null ? Set.of() : naturalDeny;
    }

    /**
     * Wraps the stack as an item component and builds the tree from it.
     */
    public JustEnoughCraftingTreeNode build(ItemStack stack) {
        return build(RecipeComponent.item(stack));
    }

    /**
     * Builds the whole tree using paged recipe lookups.
     */
    public JustEnoughCraftingTreeNode build(RecipeComponent component) {
        return build(component, true);
    }

    /**
     * Follows exactly the same path as build(RecipeComponent), including the lookup mode.
     */
    public JustEnoughCraftingTreeNode buildLight(RecipeComponent component) {
        return build(component, true);
    }

    /**
     * Resets per-build state, puts an unknown placeholder in place of a null component and raises
     * the root amount to at least 1. Forced expansion depth -1 makes every node's expansion follow
     * expandedPreference, and the root starts with an empty ancestor path.
     */
    private JustEnoughCraftingTreeNode build(RecipeComponent component, boolean lightRecipes) {
        // Cleared so that no item stays marked as in progress from an earlier call.
        this.costStack.clear();
        this.expandedNodesBuilt = 0;
        this.buildStartedAtNanos = System.nanoTime();
        RecipeComponent rootComponent = component == null ? RecipeComponent.unknown("unknown", "Unknown", 1, ItemStack.EMPTY) : component;
        JustEnoughCraftingTreeNode built = buildNode(rootComponent, Math.max(1, rootComponent.amount()), 0, new HashSet<>(), false, rootPathKey(rootComponent), -1, lightRecipes);
        // Elapsed time is only computed when debug logging is enabled.
        if (JustEnoughCraftingTree.LOGGER.isDebugEnabled()) {
            long elapsedMs = (System.nanoTime() - this.buildStartedAtNanos) / 1_000_000L;
            JustEnoughCraftingTree.LOGGER.debug("JECT tree {} built in {} ms with {} expanded nodes ({})",
                    rootComponent.stableKey(), elapsedMs, this.expandedNodesBuilt, lightRecipes ? "light" : "full");
        }
        return built;
    }

    // Rebuilds a tracked node one level deep, keeping its per-craft count and craft multiplier.
    public JustEnoughCraftingTreeNode buildTrackingNodeLevel(JustEnoughCraftingTreeNode source, Set<String> ancestorPath) {
        return buildTrackingNodeLevel(source, ancestorPath, true);
    }

    public JustEnoughCraftingTreeNode buildTrackingNodeLevelLight(JustEnoughCraftingTreeNode source, Set<String> ancestorPath) {
        return buildTrackingNodeLevel(source, ancestorPath, true);
    }

    /**
     * Rebuilds one node as a temporary root. The caller's ancestor keys seed the cycle guard, so
     * the subtree still refuses components that sit above it, and forced expansion depth 1 expands
     * this node while its children come back as unloaded stubs. Returns null for a null source.
     */
    private JustEnoughCraftingTreeNode buildTrackingNodeLevel(JustEnoughCraftingTreeNode source, Set<String> ancestorPath, boolean lightRecipes) {
        if (source == null) return null;
        this.costStack.clear();
        this.expandedNodesBuilt = 0;
        this.buildStartedAtNanos = System.nanoTime();
        Set<String> path = new HashSet<>();
        // Copied so that buildNode adding this node's key does not change the caller's set.
        if (ancestorPath != null) path.addAll(ancestorPath);
        // Oversized or overly deep path keys fall back to the root key.
        String pathKey = sanitizeTrackingPathKey(source.getPathKey());
        if (pathKey.isBlank()) pathKey = rootPathKey(source.getComponent());
        // Depth 0 makes the MAX_DEPTH cap count from this node and makes it load its recipes as a
        // root does.
        JustEnoughCraftingTreeNode trackedRoot = buildNode(source.getComponent(), Math.max(1, source.getCount()), 0,
                path, source.isStation(), pathKey, 1, lightRecipes);
        // buildNode always sets the multiplier to 1 and sets neither a per-craft count nor the
        // slot's options (its parent sets those), so all of them are copied back from the tracked source.
        trackedRoot.setCountPerCraft(source.getCountPerCraft());
        trackedRoot.setCraftMultiplier(source.getCraftMultiplier());
        trackedRoot.setIngredientOptions(source.getIngredientOptions());
        trackedRoot.setComponentOptions(source.getComponentOptions());
        trackedRoot.setSelectedIngredientIndex(source.getSelectedIngredientIndex());
        return trackedRoot;
    }

    /**
     * Builds one node and, if it is expanded, its subtree. count is how many of the component the
     * parent needs; path holds ancestor stable keys for cycle detection; forcedExpansionDepth is
     * the number of levels still to expand regardless of preference, with -1 meaning follow
     * expandedPreference.
     */
    private JustEnoughCraftingTreeNode buildNode(RecipeComponent component, int count, int depth, Set<String> path, boolean station, String pathKey, int forcedExpansionDepth, boolean lightRecipes) {
        JustEnoughCraftingTreeNode node = new JustEnoughCraftingTreeNode(component, count, station);
        node.setCraftMultiplier(1);
        node.setPathKey(pathKey);
        // A node at the depth cap is returned with no recipes and no expansion flags.
        if (depth >= MAX_DEPTH) return node;
        // add returns false when this component is already on the ancestor path, so a cycle ends
        // in a plain leaf; otherwise the key stays in path for every descendant.
        if (!path.add(component.stableKey())) return node;

        // buildTrackingNodeLevel passes 1, so its root is expanded and its children, which receive
        // 0, are not.
        boolean expanded = forcedExpansionDepth >= 0 ? forcedExpansionDepth > 0 : Boolean.TRUE.equals(expandedPreference.get(pathKey));
        node.setExpanded(expanded);
        // Below the root, a collapsed node skips recipe lookup entirely and is marked unhydrated;
        // it is still flagged expandable unless it is a non-item station. The root always loads
        // its recipes, even when collapsed.
        if (depth > 0 && (forcedExpansionDepth == 0 || !expanded)) {
            node.setRecipesHydrated(false);
            node.setExpandable(!station || component.isItem());
            return node;
        }

        Integer preferredSourceIndex = preferredRecipeIndex(component, pathKey);
        List<RecipeCandidate> ordered;
        RecipePage<RecipeCandidate> page = null;
        if (lightRecipes) {
            // Centres the page on the preferred index: with preferred index 30 and limit 16 the
            // page starts at 22 and covers source indexes 22 to 37. With no preference it starts
            // at 0.
            int pageOffset = preferredSourceIndex == null ? 0 : Math.max(0, preferredSourceIndex - LIGHT_RECIPE_LOOKUP_LIMIT / 2);
            page = displayPage(component, depth, pageOffset, LIGHT_RECIPE_LOOKUP_LIMIT);
            ordered = page.recipes();
            node.setRecipePage(page);
        } else {
            // The full unpaged list is used when lightRecipes is false.
            ordered = getDisplayCandidates(component, depth);
            node.setRecipes(ordered);
            node.setRecipesHydrated(true);
        }
        RecipeCandidate recipe = null;
        // In light mode a stored preference wins if it falls inside the fetched page and is not
        // hard-rejected; otherwise ranking decides.
        if (page != null && preferredSourceIndex != null) {
            int localIndex = page.localIndexOfSourceIndex(preferredSourceIndex);
            if (localIndex >= 0) {
                RecipeCandidate preferred = ordered.get(localIndex);
                if (hardRejectPenalty(preferred, component, path) != Integer.MAX_VALUE) recipe = preferred;
            }
        }
        // Ranking only sees the candidates in ordered, so in light mode a recipe outside the
        // fetched page is never picked automatically.
        if (recipe == null) recipe = pickRecipe(ordered, component, path, pathKey, count);
        // With no usable recipe the node keeps its recipe list but has no chosen recipe and no
        // children.
        if (recipe == null) return node;
        node.setRecipe(recipe);
        // The index is local to ordered, which in light mode is the page rather than the whole
        // source list.
        int selectedIndex = ordered.indexOf(recipe);
        if (selectedIndex >= 0) node.setSelectedRecipeIndex(selectedIndex);
        node.setExpandable(hasExpandableChildren(recipe));
        if (!node.isExpanded() || !node.isExpandable()) {
            return node;
        }
        // Past the per-build budget the node keeps its chosen recipe but is reported collapsed and
        // gets no children.
        if (this.expandedNodesBuilt >= MAX_EXPANDED_NODES_PER_BUILD) {
            node.setExpanded(false);
            return node;
        }
        this.expandedNodesBuilt++;

        int outputCount = Math.max(1, recipe.outputCount());
        // Example: 10 needed from a recipe making 4 per craft gives 3 crafts, and an ingredient
        // used 2 per craft then needs 6.
        int crafts = RecipeQuantityMath.ceilDivPositive(count, outputCount);
        // Only positive depths count down; -1 passes through unchanged, so preference-driven
        // expansion continues at every level.
        int childForcedExpansionDepth = forcedExpansionDepth > 0 ? forcedExpansionDepth - 1 : forcedExpansionDepth;
        List<JustEnoughCraftingTreeNode> stationNodes = new ArrayList<>();
        // Stations are built first but added after the ingredients, so a node's children list
        // ingredients before stations. Station nodes request 1 whatever the number of crafts.
        for (int stationIndex = 0; stationIndex < recipe.stationSlots().size(); stationIndex++) {
            RecipeSlot stationSlot = recipe.stationSlots().get(stationIndex);
            List<RecipeComponent> options = stationSlot.components();
            // An empty station slot produces no node.
            if (options.isEmpty()) continue;
            String stationPathKey = childPathKey(pathKey, "station", stationIndex, options);
            int displayIndex = pickDisplayOptionIndex(options, path, stationPathKey);
            RecipeComponent display = options.get(displayIndex);
            // Each child gets its own copy of the ancestor path, so siblings cannot block one
            // another and only real ancestors cut a cycle.
            JustEnoughCraftingTreeNode stationNode = buildNode(display, 1, depth + 1, new HashSet<>(path), true, stationPathKey, childForcedExpansionDepth, lightRecipes);
            stationNode.setCountPerCraft(1);
            stationNode.setCraftMultiplier(1);
            stationNode.setIngredientOptions(stationSlot.options());
            stationNode.setComponentOptions(options);
            stationNode.setSelectedIngredientIndex(displayIndex);
            stationNodes.add(stationNode);
        }
        // Input slots are grouped by RecipeCandidateAlgorithms; each group becomes one child whose
        // per-craft amount is the group's total.
        List<RecipeCandidateAlgorithms.IngredientGroup<RecipeComponent>> groupedInputs = groupInputSlots(recipe.inputSlots());
        int ingredientIndex = 0;
        for (RecipeCandidateAlgorithms.IngredientGroup<RecipeComponent> group : groupedInputs) {
            // A group total of 0 still requests one per craft.
            int perCraft = Math.max(1, group.totalPerCraft());
            int required = RecipeQuantityMath.cappedMultiply(crafts, perCraft);
            // The ingredient index counts groups, not raw slots, so a change in grouping shifts
            // later path keys.
            String ingredientPathKey = childPathKey(pathKey, "ingredient", ingredientIndex++, group.options());
            int displayIndex = pickDisplayOptionIndex(group.options(), path, ingredientPathKey);
            RecipeComponent display = group.options().get(displayIndex);
            JustEnoughCraftingTreeNode child = buildNode(display, required, depth + 1, new HashSet<>(path), false, ingredientPathKey, childForcedExpansionDepth, lightRecipes);
            child.setCountPerCraft(perCraft);
            child.setCraftMultiplier(crafts);
            // One stack per component option (EMPTY for non-items), so the selected index fits both lists.
            child.setIngredientOptions(group.options().stream().map(option -> option.isItem() ? option.displayStack() : ItemStack.EMPTY).toList());
            child.setComponentOptions(group.options());
            child.setSelectedIngredientIndex(displayIndex);
            node.addChild(child);
        }
        for (JustEnoughCraftingTreeNode stationNode : stationNodes) {
            node.addChild(stationNode);
        }
        return node;
    }

    /**
     * A root's path key is its component's stable key; childPathKey appends one segment per level
     * below it.
     */
    private String rootPathKey(RecipeComponent component) {
        return component.stableKey();
    }

    /**
     * Example: the second ingredient group under parent key P gets "P/ingredient:1:" followed by
     * the options hash, which keeps the key apart when another recipe puts different items at the
     * same index.
     */
    private String childPathKey(String parentPathKey, String kind, int index, List<RecipeComponent> options) {
        return parentPathKey + "/" + kind + ":" + index + ":" + compactOptionsKey(options);
    }

    /**
     * Counts slashes as segment separators; a null or blank key, a key longer than 4096 characters
     * or one with more than MAX_DEPTH + 2 slashes comes back blank.
     */
    private String sanitizeTrackingPathKey(String pathKey) {
        if (pathKey == null || pathKey.isBlank()) return "";
        int segments = 0;
        for (int i = 0; i < pathKey.length(); i++) {
            if (pathKey.charAt(i) == '/') segments++;
        }
        return pathKey.length() <= 4096 && segments <= MAX_DEPTH + 2 ? pathKey : "";
    }

    private String compactOptionsKey(List<RecipeComponent> options) {
        // Hashes the options' stable keys in list order with 64-bit FNV-1a, so the same options in
        // another order give a different key.
        long hash = 0xcbf29ce484222325L;
        for (RecipeComponent component : options) {
            if (component == null) continue;
            String key = component.stableKey();
            for (int i = 0; i < key.length(); i++) {
                hash ^= key.charAt(i);
                hash *= 1099511628211L;
            }
            // Mixing in 0xff after each option makes ["ab","c"] and ["a","bc"] hash differently;
            // null entries add nothing.
            hash ^= 0xffL;
            hash *= 1099511628211L;
        }
        // Unsigned base 36 keeps the segment short and free of the '/' and ':' used as separators.
        return Long.toUnsignedString(hash, 36);
    }

    private boolean hasExpandableChildren(RecipeCandidate recipe) {
        return RecipeCandidateAlgorithms.hasExpandableChildren(recipe);
    }

    /**
     * Ranks at most the first MAX_RECIPES_FOR_SCORING candidates with RecipePlanRanker, so the
     * tail of the ordered list is never scored. Returns null for an empty list. currentItem is
     * null for non-item components, which makes planCost use its simpler cost.
     */
    private RecipeCandidate pickRecipe(List<RecipeCandidate> candidates, RecipeComponent current, Set<String> path, String pathKey, int requestedCount) {
        if (candidates.isEmpty()) return null;
        List<RecipeCandidate> scoringPool = candidates.size() > MAX_RECIPES_FOR_SCORING ? candidates.subList(0, MAX_RECIPES_FOR_SCORING) : candidates;
        Item currentItem = current == null || !current.isItem() ? null : current.item();
        return RecipePlanRanker.select(scoringPool, (candidate, orderIndex) -> {
            // Each candidate gets a fresh budget, so an expensive earlier candidate cannot starve
            // later ones.
            this.remainingCostEvaluations = MAX_COST_RECIPE_EVALUATIONS_PER_CANDIDATE;
            return planCost(candidate, currentItem, path, Math.max(1, requestedCount));
        });
    }

    /**
     * Produces the ranking record: validity, completeness, soft penalty, acquisition cost, method
     * penalty, complexity and signature. A null candidate, or one hard-rejected for the current
     * item, is invalid.
     */
    private RecipePlanRanker.PlanCost planCost(RecipeCandidate candidate, Item current, Set<String> path, int requestedCount) {
        String stableKey = recipeSignature(candidate);
        if (candidate == null || (current != null && hardRejectPenalty(candidate, current, path) == Integer.MAX_VALUE)) {
            return RecipePlanRanker.PlanCost.invalid(stableKey);
        }
        // For non-items the cost is complexity times crafts: 2 input groups plus 1 station give 3,
        // and 10 requested at 4 per craft need 3 crafts, so 9. Items get the recursive estimate
        // starting at depth 0.
        int acquisitionCost = current == null
                ? RecipeQuantityMath.cappedMultiply(recipeComplexity(candidate),
                RecipeQuantityMath.ceilDivPositive(requestedCount, candidate.outputCount()))
                : estimateRecipeCost(candidate, current, path, 0, requestedCount);
        // MAX_VALUE from the estimate means some required part was reached only through a cycle or
        // had no usable option.
        if (acquisitionCost == Integer.MAX_VALUE) return RecipePlanRanker.PlanCost.invalid(stableKey);
        // The completeness flag is false only when the estimate ran out of budget and returned
        // exactly INCOMPLETE_COST.
        return new RecipePlanRanker.PlanCost(true, acquisitionCost != RecipeQuantityMath.INCOMPLETE_COST,
                current == null ? 0 : softRecipePenalty(candidate, current), acquisitionCost,
                plannerMethodPenalty(candidate), recipeComplexity(candidate), stableKey);
    }

    /**
     * Natural candidates carry no method penalty; others use the standard priority with the
     * natural flag off.
     */
    private int plannerMethodPenalty(RecipeCandidate candidate) {
        return isNaturalCandidate(candidate) ? 0 : RecipeMethodCostPolicy.standardPriority(
                candidate.methodKey(), candidate.label(), false, isSpecialRecipe(candidate));
    }

    /**
     * Counts ingredient groups rather than raw input slots, plus station slots.
     */
    private int recipeComplexity(RecipeCandidate candidate) {
        return groupInputSlots(candidate.inputSlots()).size() + candidate.stationSlots().size();
    }

    /**
     * Lookup order is component key, then path key, then item, so a component preference applies
     * wherever the component appears and overrides a path-specific one.
     */
    private Integer preferredRecipeIndex(RecipeComponent component, String pathKey) {
        Integer preferred = recipePreferenceByComponent.get(component.stableKey());
        if (preferred == null) preferred = recipePreferenceByPath.get(pathKey);
        if (preferred == null && component.isItem()) preferred = recipePreference.get(component.item());
        return preferred;
    }

    /**
     * First page of RECIPE_PAGE_SIZE display candidates; a negative depth is treated as the root.
     */
    public List<RecipeCandidate> displayCandidates(RecipeComponent component, int depth) {
        return component == null ? List.of() : displayPage(component, Math.max(0, depth), 0, RECIPE_PAGE_SIZE).recipes();
    }

    /**
     * A non-positive limit falls back to RECIPE_PAGE_SIZE; depth is not clamped here, but
     * displayPage treats any depth at or below 0 as the root.
     */
    public List<RecipeCandidate> displayCandidates(RecipeComponent component, int depth, int limit) {
        if (component == null) return List.of();
        int boundedLimit = limit <= 0 ? RECIPE_PAGE_SIZE : limit;
        return displayPage(component, depth, 0, boundedLimit).recipes();
    }

    /**
     * Serves one page of the virtual list made of natural candidates followed by source recipes.
     * Naturally obtainable items always get the natural prefix; other items use it only at the
     * root and only when the source has nothing. A null component or non-positive page size yields
     * an empty page, and a negative offset is clamped to 0.
     */
    public RecipePage<RecipeCandidate> displayPage(RecipeComponent component, int depth, int offset, int pageSize) {
        if (component == null || pageSize <= 0) return RecipePage.empty();
        int safeOffset = Math.max(0, offset);
        if (component.isItem() && isNaturallyObtainable(component.item())) {
            List<RecipeCandidate> natural = getNaturalCandidates(component.item());
            // Naturally obtainable items list their natural candidates ahead of the source's recipes.
            if (!natural.isEmpty()) return pageWithNaturalPrefix(component, natural, safeOffset, pageSize);
        }
        RecipePage<RecipeCandidate> page = sourcePage(component, safeOffset, pageSize);
        // At the root, an item without source recipes falls back to its natural candidates.
        if (page.totalSize() == 0 && page.recipes().isEmpty() && depth <= 0) {
            if (component.isItem()) {
                List<RecipeCandidate> natural = getNaturalCandidates(component.item());
                if (!natural.isEmpty()) return pageWithNaturalPrefix(component, natural, safeOffset, pageSize);
            }
        }
        return page;
    }

    /**
     * Any runtime failure in the source yields an empty page, so a failing lookup does not abort a
     * build. The offset is clamped to 0 and the size raised to at least 1.
     */
    private RecipePage<RecipeCandidate> sourcePage(RecipeComponent component, int offset, int pageSize) {
        try {
            return recipeSource.getRecipePage(component, Math.max(0, offset), Math.max(1, pageSize));
        } catch (RuntimeException ignored) {
            return RecipePage.empty();
        }
    }

    /**
     * Indexes below naturalCount are natural candidates and index naturalCount + i is source index
     * i. Example: 3 natural, offset 0, size 20 gives natural 0 to 2, then a source page from
     * offset 0 of size 17 with its source indexes shifted by 3.
     */
    private RecipePage<RecipeCandidate> pageWithNaturalPrefix(RecipeComponent component,
            List<RecipeCandidate> natural, int offset, int pageSize) {
        int naturalCount = natural.size();
        List<RecipeCandidate> recipes = new ArrayList<>(pageSize);
        List<Integer> sourceIndexes = new ArrayList<>(pageSize);
        // An offset past the natural list skips it: with 3 natural and offset 5, no natural entry
        // is taken and the source is read from index 2.
        int cursor = offset;
        if (cursor < naturalCount) {
            int naturalEnd = Math.min(naturalCount, cursor + pageSize);
            for (int i = cursor; i < naturalEnd; i++) {
                recipes.add(natural.get(i));
                sourceIndexes.add(i);
            }
            cursor = naturalEnd;
        }
        int remaining = pageSize - recipes.size();
        int delegateOffset = Math.max(0, cursor - naturalCount);
        if (remaining == 0) {
            // The page is filled by natural candidates alone, so only the source's total count is needed.
            int delegateCount = sourceCount(component);
            // If the count lookup fails and returns -1, the code falls through and fetches a
            // one-recipe source page only to learn the total size.
            if (delegateCount >= 0) return new RecipePage<>(recipes, sourceIndexes, offset, cursor, naturalCount + delegateCount);
        }
        RecipePage<RecipeCandidate> delegatePage =
                sourcePage(component, delegateOffset, Math.max(1, remaining));
        if (remaining > 0) {
            int copyCount = Math.min(remaining, delegatePage.recipes().size());
            for (int i = 0; i < copyCount; i++) {
                recipes.add(delegatePage.recipes().get(i));
                sourceIndexes.add(naturalCount + delegatePage.sourceIndexAt(i));
            }
        }
        int totalSize = naturalCount + delegatePage.totalSize();
        // When natural candidates filled the page, the next offset is the end of that run;
        // otherwise it is the source's next offset shifted past the natural part, never before
        // offset.
        int nextOffset = remaining > 0 ? naturalCount + delegatePage.nextOffset() : cursor;
        return new RecipePage<>(recipes, sourceIndexes, offset, Math.max(offset, nextOffset), totalSize);
    }

    /**
     * Returns -1 when the source throws, linkage errors included; pageWithNaturalPrefix then
     * fetches a page to learn the total.
     */
    private int sourceCount(RecipeComponent component) {
        try {
            return recipeSource.getRecipeCount(component);
        } catch (RuntimeException | LinkageError ignored) {
            return -1;
        }
    }

    /**
     * Caches found and empty results alike, so a component without recipes is asked for once per
     * cache lifetime; a null from the source counts as empty, and the stored list is an immutable
     * copy.
     */
    private List<RecipeCandidate> getBaseCandidates(RecipeComponent component) {
        String key = component.stableKey();
        List<RecipeCandidate> cached = baseRecipeCache.get(key);
        if (cached != null) return cached;
        List<RecipeCandidate> found;
        try {
            found = recipeSource.getRecipesFor(component);
        } catch (RuntimeException ignored) {
            found = List.of();
        }
        if (found == null || found.isEmpty()) {
            baseRecipeCache.put(key, List.of());
            return List.of();
        }
        List<RecipeCandidate> safeCopy = List.copyOf(found);
        baseRecipeCache.put(key, safeCopy);
        return safeCopy;
    }

    /**
     * Unpaged list. Non-items get source recipes only. Items get natural candidates added when
     * naturally obtainable, or at the root when the source has none; the combined list is
     * deduplicated and reordered, so natural entries need not stay first.
     */
    private List<RecipeCandidate> getDisplayCandidates(RecipeComponent component, int depth) {
        List<RecipeCandidate> base = getDisplayCandidatesWithoutNatural(component);
        if (!component.isItem()) return base;
        Item item = component.item();
        boolean naturalAllowed = isNaturallyObtainable(item);
        if (!naturalAllowed && (!base.isEmpty() || depth > 0)) return base;

        List<RecipeCandidate> natural = getNaturalCandidates(item);
        if (natural.isEmpty()) return base;
        List<RecipeCandidate> withNatural = new ArrayList<>(natural.size() + base.size());
        withNatural.addAll(natural);
        withNatural.addAll(base);
        List<RecipeCandidate> ordered = orderCandidates(deduplicateCandidates(withNatural));
        return List.copyOf(ordered);
    }

    private List<RecipeCandidate> getNaturalCandidates(Item item) {
        List<RecipeCandidate> cached = naturalDisplayRecipeCache.get(item);
        if (cached != null) return cached;
        // Starting from an empty list leaves only the provider's candidates.
        List<RecipeCandidate> natural = orderCandidates(deduplicateCandidates(addNaturalCandidates(List.of(), item)));
        List<RecipeCandidate> immutable = List.copyOf(natural);
        naturalDisplayRecipeCache.put(item, immutable);
        return immutable;
    }

    private List<RecipeCandidate> getDisplayCandidatesWithoutNatural(RecipeComponent component) {
        String key = component.stableKey();
        List<RecipeCandidate> cached = baseDisplayRecipeCache.get(key);
        if (cached != null) return cached;
        List<RecipeCandidate> ordered = orderCandidates(deduplicateCandidates(getBaseCandidates(component)));
        List<RecipeCandidate> immutable = List.copyOf(ordered);
        baseDisplayRecipeCache.put(key, immutable);
        return immutable;
    }

    /**
     * Only the first MAX_COST_RECIPES_PER_ITEM source recipes, without natural candidates, feed
     * the cost estimate; this cache is separate from the display caches.
     */
    private List<RecipeCandidate> getCraftCandidates(Item item) {
        List<RecipeCandidate> cached = craftRecipeCache.get(item);
        if (cached != null) return cached;
        RecipePage<RecipeCandidate> page = sourcePage(RecipeComponent.item(new ItemStack(item)), 0, MAX_COST_RECIPES_PER_ITEM);
        List<RecipeCandidate> ordered = orderCandidates(deduplicateCandidates(page.recipes()));
        List<RecipeCandidate> immutable = List.copyOf(ordered);
        craftRecipeCache.put(item, immutable);
        return immutable;
    }

    /**
     * Duplicates are found by RecipeCandidateAlgorithms using stable keys and merged in pairs by
     * chooseDuplicateRepresentative.
     */
    private List<RecipeCandidate> deduplicateCandidates(List<RecipeCandidate> candidates) {
        return RecipeCandidateAlgorithms.deduplicate(
                candidates,
                RecipeComponent::stableKey,
                this::chooseDuplicateRepresentative);
    }

    /**
     * The preferred candidate is the one with a renderer; failing that, the smaller output count;
     * then more station slots; then more input slots; a full tie keeps existing. The result
     * combines data from both.
     */
    private RecipeCandidate chooseDuplicateRepresentative(RecipeCandidate existing, RecipeCandidate candidate) {
        boolean existingHasRenderer = existing.renderer() != null;
        boolean candidateHasRenderer = candidate.renderer() != null;
        RecipeCandidate preferred = existing;
        if (candidateHasRenderer != existingHasRenderer) {
            preferred = candidateHasRenderer ? candidate : existing;
        } else if (candidate.outputCount() < existing.outputCount()) {
            preferred = candidate;
        } else if (candidate.outputCount() > existing.outputCount()) {
            preferred = existing;
        } else if (candidate.stationSlots().size() > existing.stationSlots().size()) {
            preferred = candidate;
        } else if (candidate.inputSlots().size() > existing.inputSlots().size()) {
            preferred = candidate;
        }
        RecipeCandidate secondary = preferred == existing ? candidate : existing;
        // Inputs come from whichever candidate has more slots, the preferred one on a tie.
        List<RecipeSlot> inputs = preferred.inputSlots().size() >= secondary.inputSlots().size()
                ? preferred.inputSlots()
                : secondary.inputSlots();
        List<RecipeSlot> outputs = mergeOutputSlots(preferred.outputSlots(), secondary.outputSlots());
        List<RecipeSlot> stations = mergeStationSlots(preferred.stationSlots(), secondary.stationSlots());
        // Label, output count and method fields always come from the preferred candidate, even
        // when its inputs were replaced.
        return new RecipeCandidate(preferred.label(), preferred.outputCount(), outputs, inputs, stations,
                preferred.renderer() != null ? preferred.renderer() : secondary.renderer(),
                preferred.methodKey(), preferred.methodGroup(), preferred.methodLabel());
    }

    /**
     * Sorts by stable keys and the standard method priority; only non-natural candidates can be
     * flagged special.
     */
    private List<RecipeCandidate> orderCandidates(List<RecipeCandidate> candidates) {
        return RecipeCandidateAlgorithms.order(
                candidates,
                RecipeComponent::stableKey,
                recipe -> {
                    boolean natural = isNaturalCandidate(recipe);
                    return RecipeMethodCostPolicy.standardPriority(recipe.methodKey(), recipe.label(),
                            natural, !natural && isSpecialRecipe(recipe));
                });
    }

    /**
     * Signature passed to RecipePlanRanker with each cost.
     */
    private String recipeSignature(RecipeCandidate recipe) {
        return RecipeCandidateAlgorithms.recipeSignature(recipe, RecipeComponent::stableKey);
    }

    /**
     * Keeps left's order and appends each right slot that has no equivalent; if either side is
     * empty the other is returned unchanged.
     */
    private List<RecipeSlot> mergeOutputSlots(List<RecipeSlot> left, List<RecipeSlot> right) {
        if (left.isEmpty()) return right;
        if (right.isEmpty()) return left;
        List<RecipeSlot> merged = new ArrayList<>(left);
        for (RecipeSlot slot : right) if (!containsEquivalentSlot(merged, slot)) merged.add(slot);
        return List.copyOf(merged);
    }

    /**
     * Equivalent means equal countPerCraft, equal option count and every candidate component
     * present; a null or empty candidate never matches, so such slots are always appended.
     */
    private boolean containsEquivalentSlot(List<RecipeSlot> slots, RecipeSlot candidate) {
        if (candidate == null || candidate.components().isEmpty()) return false;
        for (RecipeSlot slot : slots) {
            if (slot.countPerCraft() == candidate.countPerCraft()
                    && slot.components().size() == candidate.components().size()
                    && slot.components().containsAll(candidate.components())) return true;
        }
        return false;
    }

    /**
     * Collapses both station lists into a single slot offering every distinct non-null option from
     * both sides, left ones first, with the largest count per craft seen and at least 1.
     */
    private List<RecipeSlot> mergeStationSlots(List<RecipeSlot> left, List<RecipeSlot> right) {
        if (left.isEmpty()) return right;
        if (right.isEmpty()) return left;
        List<RecipeComponent> options = new ArrayList<>();
        int countPerCraft = 1;
        appendStationOptions(options, left);
        appendStationOptions(options, right);
        for (RecipeSlot slot : left) countPerCraft = Math.max(countPerCraft, slot.countPerCraft());
        for (RecipeSlot slot : right) countPerCraft = Math.max(countPerCraft, slot.countPerCraft());
        // When neither side has a usable option, the longer original list is kept, the left one on
        // a tie.
        if (options.isEmpty()) return left.size() >= right.size() ? left : right;
        RecipeSlot merged = RecipeSlot.fromComponents(List.copyOf(options));
        // fromComponents supplies options and components; the slot is rebuilt so it carries the
        // combined count per craft.
        return List.of(new RecipeSlot(merged.options(), countPerCraft, merged.components()));
    }

    /**
     * Deduplicates with equals, so the first occurrence keeps its position.
     */
    private void appendStationOptions(List<RecipeComponent> merged, List<RecipeSlot> slots) {
        for (RecipeSlot slot : slots) {
            for (RecipeComponent option : slot.components()) {
                if (option != null && !merged.contains(option)) merged.add(option);
            }
        }
    }

    private int hardRejectPenalty(RecipeCandidate candidate, RecipeComponent current, Set<String> path) {
        return RecipeCandidateAlgorithms.hardRejectPenalty(candidate, current, path, RecipeComponent::stableKey);
    }

    private boolean isProductiveSelfRecipe(RecipeCandidate candidate, RecipeComponent current) {
        return RecipeCandidateAlgorithms.isProductiveSelfRecipe(candidate, current, RecipeComponent::stableKey);
    }

    /**
     * Wraps the item as a component; a null item stays null.
     */
    private int hardRejectPenalty(RecipeCandidate candidate, Item current, Set<String> path) {
        return hardRejectPenalty(candidate, current == null ? null : RecipeComponent.item(new ItemStack(current)), path);
    }

    /**
     * Adds penalties based on label words and registry paths. Example: iron_ingot made from
     * iron_block by a non-heating method gets 60 for the method and 250 for the same-root block
     * input, 310 in total.
     */
    private int softRecipePenalty(RecipeCandidate candidate, Item current) {
        String label = (candidate.methodKey() + " " + candidate.label()).toLowerCase(Locale.ROOT);
        String currentPath = itemPath(current);
        int penalty = 0;

        // Ingot targets are penalised for crushing, milling or washing methods and for any
        // non-heating method.
        boolean transformToIngot = currentPath.endsWith("_ingot");
        if (transformToIngot && (label.contains("crush") || label.contains("mill") || label.contains("wash"))) {
            penalty += 200;
        }
        if (transformToIngot && !RecipeMethodCostPolicy.isHeating(candidate.methodKey(), candidate.label())) {
            penalty += 60;
        }

        if (label.contains("pack") || label.contains("unpack") || label.contains("compress") || label.contains("decompress")) {
            penalty += 150;
        }
        if (label.contains("repair") || label.contains("reparation") || label.contains("salvage") || label.contains("recycle")) {
            penalty += 400;
        }

        String currentRoot = materialRoot(current);
        // Penalties are added per option, so a heating recipe whose slot lists three ore variants
        // adds 30.
        for (RecipeSlot slot : candidate.inputSlots()) {
            for (ItemStack option : slot.options()) {
                if (option.isEmpty()) continue;
                String inputPath = itemPath(option.getItem());
                if (transformToIngot && RecipeMethodCostPolicy.isHeating(candidate.methodKey(), candidate.label())
                        && (inputPath.endsWith("_ore") || inputPath.contains("_ore_"))) {
                    penalty += 10;
                }

                // Matching material roots: iron_nugget and iron_ingot both reduce to "iron", which
                // costs 120, while a block input of the same root costs 250 instead.
                if (materialRoot(option.getItem()).equals(currentRoot)) {
                    if (inputPath.endsWith("_block") || inputPath.endsWith("_storage_block")) {
                        penalty += 250;
                    } else if (isStorageTransformForm(current) && isStorageTransformForm(option.getItem())) {
                        penalty += 120;
                    }
                }
            }
        }
        return Math.max(0, penalty);
    }

    /**
     * Special means a label with repair-type words or any damaged input stack.
     */
    private boolean isSpecialRecipe(RecipeCandidate candidate) {
        if (candidate == null) return false;
        String label = candidate.label().toLowerCase(Locale.ROOT);
        if (label.contains("repair") || label.contains("reparation") || label.contains("salvage") || label.contains("recycle")) return true;
        for (RecipeSlot slot : candidate.inputSlots()) {
            for (ItemStack option : slot.options()) {
                if (!option.isEmpty() && option.isDamaged()) return true;
            }
        }
        return false;
    }

    private List<RecipeCandidateAlgorithms.IngredientGroup<RecipeComponent>> groupInputSlots(List<RecipeSlot> slots) {
        return RecipeCandidateAlgorithms.groupInputSlots(slots, RecipeComponent::stableKey);
    }

    /**
     * Estimates the cost of making requestedCount of current with candidate: ingredient costs,
     * plus operation cost times crafts, plus station costs added once rather than per craft. The
     * depth cap yields unknownCost, natural candidates cost 1 per item, and a spent budget yields
     * INCOMPLETE_COST.
     */
    private int estimateRecipeCost(RecipeCandidate candidate, Item current, Set<String> path, int depth, int requestedCount) {
        int quantity = Math.max(1, requestedCount);
        if (depth >= MAX_COST_RECIPE_DEPTH) return RecipeQuantityMath.unknownCost(quantity);
        if (isNaturalCandidate(candidate)) return quantity;
        // Checked after the natural shortcut, so natural candidates use no budget.
        if (!consumeCostEvaluation()) return RecipeQuantityMath.INCOMPLETE_COST;

        int crafts = RecipeQuantityMath.ceilDivPositive(quantity, candidate.outputCount());
        int cost = 0;
        RecipeComponent currentComponent = current == null ? null : RecipeComponent.item(new ItemStack(current));
        boolean productiveSelfRecipe = isProductiveSelfRecipe(candidate, currentComponent);
        for (RecipeCandidateAlgorithms.IngredientGroup<RecipeComponent> group : groupInputSlots(candidate.inputSlots())) {
            int required = RecipeQuantityMath.cappedMultiply(crafts, Math.max(1, group.totalPerCraft()));
            // In a recipe RecipeCandidateAlgorithms judges to be a productive self recipe, a group
            // holding only the item itself is priced as unknown, because estimateItemCost would
            // return MAX_VALUE for it and reject the whole recipe.
            int ingredientCost = productiveSelfRecipe && isDirectSelfOnlyGroup(group, currentComponent)
                    ? RecipeQuantityMath.unknownCost(required)
                    : estimateIngredientGroupCost(group, current, path, depth + 1, required);
            cost = RecipeQuantityMath.cappedAdd(cost, ingredientCost);
            // Any sum at or above INCOMPLETE_COST stops the estimate and is passed up unchanged.
            if (cost >= RecipeQuantityMath.INCOMPLETE_COST) return cost;
        }
        cost = RecipeQuantityMath.cappedAdd(cost, RecipeQuantityMath.cappedMultiply(crafts,
                RecipeMethodCostPolicy.recipeOperationCost(candidate.methodKey(), candidate.label())));
        if (cost >= RecipeQuantityMath.INCOMPLETE_COST) return cost;
        // Stations are added once, not multiplied by crafts.
        for (RecipeSlot station : candidate.stationSlots()) {
            cost = RecipeQuantityMath.cappedAdd(cost, estimateStationCost(station, current, path, depth + 1));
            if (cost >= RecipeQuantityMath.INCOMPLETE_COST) return cost;
        }
        return cost;
    }

    private boolean isDirectSelfOnlyGroup(RecipeCandidateAlgorithms.IngredientGroup<RecipeComponent> group, RecipeComponent current) {
        return RecipeCandidateAlgorithms.isDirectSelfOnlyGroup(group, current, RecipeComponent::stableKey);
    }

    /**
     * Returns false once the budget is zero without letting it go negative.
     */
    private boolean consumeCostEvaluation() {
        if (remainingCostEvaluations <= 0) return false;
        remainingCostEvaluations--;
        return true;
    }

    /**
     * Player crafting grid stations cost 0. Otherwise the cheapest item option at quantity 1 is
     * used, falling back to raw stack options when no component was priced.
     */
    private int estimateStationCost(RecipeSlot station, Item current, Set<String> path, int depth) {
        if (station == null || PlayerCraftingGrid.isPlayerCraftingSlot(station)) return 0;
        int best = Integer.MAX_VALUE;
        boolean hasUnknownOption = false;
        for (RecipeComponent component : station.components()) {
            if (component != null && component.isItem()) {
                best = Math.min(best, estimateItemCost(component.item(), current, path, depth, 1));
            } else if (component != null) {
                hasUnknownOption = true;
            }
        }
        if (best == Integer.MAX_VALUE) {
            for (ItemStack option : station.options()) {
                if (option != null && !option.isEmpty()) {
                    best = Math.min(best, estimateItemCost(option.getItem(), current, path, depth, 1));
                }
            }
        }
        if (best == RecipeQuantityMath.INCOMPLETE_COST) return RecipeQuantityMath.INCOMPLETE_COST;
        // Nothing priced: 8 when a non-item option exists or there are no components, else
        // MAX_VALUE, which makes the recipe unusable.
        if (best == Integer.MAX_VALUE)
            return hasUnknownOption || station.components().isEmpty() ? 8 : Integer.MAX_VALUE;
        // Caps a station's contribution at 16, so a station whose best option costs 40 adds 16.
        return Math.min(16, best);
    }

    /**
     * Prices a group at its cheapest option. An empty group is unusable; a group of non-item
     * options only, or one whose item options all fail while a non-item option exists, gets
     * unknownCost.
     */
    private int estimateIngredientGroupCost(RecipeCandidateAlgorithms.IngredientGroup<RecipeComponent> group, Item current, Set<String> path, int depth, int requestedCount) {
        if (group == null || group.options().isEmpty()) return Integer.MAX_VALUE;
        List<ItemStack> options = itemOptions(group.options());
        boolean hasUnknownOption = group.options().stream()
                .anyMatch(component -> component != null && !component.isItem());
        if (options.isEmpty()) return hasUnknownOption ? RecipeQuantityMath.unknownCost(requestedCount) : Integer.MAX_VALUE;
        // A stored preference is used only when its cost is usable; otherwise every option is
        // tried.
        Item preferred = ingredientPreference.get(optionsKey(options));
        if (preferred != null) {
            int preferredCost = estimateItemCost(preferred, current, path, depth, requestedCount);
            if (preferredCost != Integer.MAX_VALUE) return preferredCost;
        }
        int best = Integer.MAX_VALUE;
        for (ItemStack option : prioritizeCostOptions(options, path)) {
            if (option.isEmpty()) continue;
            int cost = estimateItemCost(option.getItem(), current, path, depth, requestedCount);
            if (cost < best) best = cost;
        }
        return best == Integer.MAX_VALUE && hasUnknownOption
                ? RecipeQuantityMath.unknownCost(requestedCount) : best;
    }

    /**
     * Estimates one item's cost. The item being made and tree ancestors are unusable, naturally
     * obtainable items cost 1 each, and the rest take the cheapest of their craft candidates plus
     * soft penalty.
     */
    private int estimateItemCost(Item item, Item current, Set<String> path, int depth, int requestedCount) {
        int quantity = Math.max(1, requestedCount);
        if (depth >= MAX_COST_RECIPE_DEPTH) return RecipeQuantityMath.unknownCost(quantity);
        // item == current catches an ingredient equal to the item being made; path covers tree
        // ancestors.
        if (item == current || path.contains(RecipeComponent.item(new ItemStack(item)).stableKey())) return Integer.MAX_VALUE;
        if (isNaturallyObtainable(item)) return quantity;
        // Depth, quantity and the ancestor set are all part of the key, since each changes the
        // result.
        String cacheKey = costCacheKey(item, path, depth, quantity);
        Integer cached = itemCostCache.get(cacheKey);
        if (cached != null) return cached;

        // Guards against cycles among items reached only inside the estimate, which are not on the
        // tree path.
        if (!costStack.add(item)) return Integer.MAX_VALUE;
        List<RecipeCandidate> candidates = getCraftCandidates(item);
        // An item with no source recipes is priced as unknown and cached.
        if (candidates.isEmpty()) {
            costStack.remove(item);
            int unknown = RecipeQuantityMath.unknownCost(quantity);
            itemCostCache.put(cacheKey, unknown);
            return unknown;
        }
        int best = Integer.MAX_VALUE;
        for (RecipeCandidate candidate : candidates) {
            int cost = estimateRecipeCost(candidate, item, path, depth + 1, quantity);
            // The soft penalty is added only to complete costs so marker values stay exact.
            if (cost < RecipeQuantityMath.INCOMPLETE_COST) {
                cost = RecipeQuantityMath.cappedAdd(cost, softRecipePenalty(candidate, item));
            }
            if (cost < best) best = cost;
        }
        costStack.remove(item);
        // Results at or above INCOMPLETE_COST can reflect a spent budget or the current costStack,
        // so they are not cached.
        if (best < RecipeQuantityMath.INCOMPLETE_COST) itemCostCache.put(cacheKey, best);
        return best;
    }

    /**
     * Sorting the ancestors makes the key independent of HashSet iteration order.
     */
    private String costCacheKey(Item item, Set<String> path, int depth, int requestedCount) {
        List<String> ancestors = new ArrayList<>(path);
        ancestors.sort(String::compareTo);
        return BuiltInRegistries.ITEM.getKey(item) + "|" + depth + "|" + requestedCount + "|" + String.join(",", ancestors);
    }

    /**
     * Slots of up to 8 options are returned unchanged; larger ones are sorted by optionScore with
     * empty stacks last, and the first 8 are kept, ties keeping their original order since
     * List.sort is stable.
     */
    private List<ItemStack> prioritizeCostOptions(List<ItemStack> options, Set<String> path) {
        if (options.size() <= MAX_COST_OPTIONS_PER_SLOT) return options;
        List<ItemStack> sorted = new ArrayList<>(options);
        sorted.sort((left, right) -> {
            if (left.isEmpty() && right.isEmpty()) return 0;
            if (left.isEmpty()) return 1;
            if (right.isEmpty()) return -1;
            int leftScore = optionScore(left.getItem(), path);
            int rightScore = optionScore(right.getItem(), path);
            return Integer.compare(leftScore, rightScore);
        });
        return sorted.subList(0, MAX_COST_OPTIONS_PER_SLOT);
    }

    /**
     * Order of choice: a player crafting component; then the path preference; then the
     * options-keyed preference; then the lowest optionScore, with non-items scoring 0 and the
     * earliest winning ties. Falls back to 0 when every option is null.
     */
    private int pickDisplayOptionIndex(List<RecipeComponent> options, Set<String> path, String pathKey) {
        for (int i = 0; i < options.size(); i++) {
            if (PlayerCraftingGrid.isPlayerCraftingComponent(options.get(i))) return i;
        }
        Item preferred = ingredientPreferenceByPath.get(pathKey);
        if (preferred == null) preferred = ingredientPreference.get(optionsKey(itemOptions(options)));
        if (preferred != null) {
            for (int i = 0; i < options.size(); i++) {
                RecipeComponent option = options.get(i);
                // A preferred item that is not among the options is ignored.
                if (option != null && option.isItem() && option.item() == preferred) return i;
            }
        }
        int bestIndex = -1;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < options.size(); i++) {
            RecipeComponent option = options.get(i);
            if (option == null) continue;
            int score = option.isItem() ? optionScore(option.item(), path) : 0;
            if (score < bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        return bestIndex >= 0 ? bestIndex : 0;
    }

    /**
     * Lower is better. Leaving the natural bonus aside, oak_log scores -20 and stripped_oak_wood
     * scores 90 + 40 = 130; an ancestor gets MAX_VALUE / 2, which puts it behind any normal score.
     */
    private int optionScore(Item item, Set<String> path) {
        if (path.contains(RecipeComponent.item(new ItemStack(item)).stableKey())) return Integer.MAX_VALUE / 2;
        int score = 0;
        String itemPath = itemPath(item);
        if (isNaturallyObtainable(item)) score -= 120;
        if (itemPath.contains("stripped")) score += 90;
        if (itemPath.contains("waxed") || itemPath.contains("weathered") || itemPath.contains("oxidized") || itemPath.contains("exposed")) score += 80;
        if (itemPath.endsWith("_wood") || itemPath.endsWith("_hyphae")) score += 40;
        if (itemPath.endsWith("_log") || itemPath.endsWith("_stem")) score -= 20;
        return score;
    }

    /**
     * Order-independent key: non-empty stacks give their registry id, components give their stable
     * key, anything else is ignored, and the ids are sorted and joined with "|".
     */
    private String optionsKey(List<?> options) {
        List<String> ids = new ArrayList<>(options.size());
        for (Object option : options) {
            if (option instanceof ItemStack stack && !stack.isEmpty()) {
                ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            } else if (option instanceof RecipeComponent component) {
                ids.add(component.stableKey());
            }
        }
        ids.sort(String::compareTo);
        return String.join("|", ids);
    }

    /**
     * Display stacks of item components only, with nulls and non-items dropped; the result is
     * immutable.
     */
    private List<ItemStack> itemOptions(List<RecipeComponent> components) {
        List<ItemStack> stacks = new ArrayList<>();
        for (RecipeComponent component : components) {
            if (component == null || !component.isItem()) continue;
            stacks.add(component.displayStack());
        }
        return List.copyOf(stacks);
    }

    /**
     * Returns candidates unchanged when there is no provider or it yields nothing; otherwise keeps
     * every candidate except generic natural ones and appends the provider's candidates.
     */
    private List<RecipeCandidate> addNaturalCandidates(List<RecipeCandidate> candidates, Item item) {
        List<RecipeCandidate> natural = new ArrayList<>();
        if (naturalProvider != null) natural.addAll(naturalProvider.getCandidates(item));
        if (natural.isEmpty()) return candidates;
        List<RecipeCandidate> withNatural = new ArrayList<>(candidates.size() + natural.size());
        for (RecipeCandidate candidate : candidates) {
            if (!(isNaturalCandidate(candidate) && NATURAL_GENERIC_ID.equals(candidate.label()))) {
                withNatural.add(candidate);
            }
        }
        withNatural.addAll(natural);
        return withNatural;
    }

    /**
     * A prefixed label alone is not enough: a prefixed candidate with inputs or stations counts as
     * an ordinary recipe.
     */
    private boolean isNaturalCandidate(RecipeCandidate candidate) {
        return candidate.label().startsWith(NATURAL_RECIPE_PREFIX) && candidate.inputSlots().isEmpty() && candidate.stationSlots().isEmpty();
    }

    /**
     * Checks run in order: deny set, allow set, blacklisted words, name rules, then block tags.
     * Examples: raw_iron and deepslate_iron_ore are natural, while iron_ingot is rejected by the
     * blacklist.
     */
    private boolean isNaturallyObtainable(Item item) {
        if (naturalDeny.contains(item)) return false;
        if (naturalAllow.contains(item)) return true;
        String path = itemPath(item);
        if (isBlacklistedNatural(path)) return false;
        if (path.startsWith("raw_") && !path.contains("crushed") && !path.contains("dust")) return true;
        if (path.endsWith("_ore") || path.contains("_ore_")) return true;
        if (path.contains("obsidian") || path.contains("magma") || path.contains("netherrack") || path.contains("cobblestone")) return true;
        // Any other block item counts as natural when its block is in one of the listed tags.
        if (item instanceof BlockItem blockItem) {
            Block block = blockItem.getBlock();
            Holder<Block> entry = BuiltInRegistries.BLOCK.wrapAsHolder(block);
            return entry.is(BlockTags.BASE_STONE_OVERWORLD)
                    || entry.is(BlockTags.STONE_ORE_REPLACEABLES)
                    || entry.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                    || entry.is(BlockTags.DIRT)
                    || entry.is(BlockTags.SAND)
                    || entry.is(BlockTags.LOGS)
                    || entry.is(BlockTags.LEAVES)
                    || entry.is(BlockTags.NYLIUM)
                    || entry.is(BlockTags.LOGS_THAT_BURN)
                    || path.endsWith("_ore")
                    || path.contains("_ore_")
                    || path.startsWith("raw_")
                    || path.contains("obsidian")
                    || path.contains("magma")
                    || path.contains("netherrack")
                    || path.contains("cobblestone");
        }
        return false;
    }

    /**
     * Plain substring checks on the lower-cased path, so any path containing "rod" or "ingot" is
     * rejected, whatever the rest of its name.
     */
    private boolean isBlacklistedNatural(String path) {
        String lower = path.toLowerCase(Locale.ROOT);
        return lower.contains("dust")
                || lower.contains("powder")
                || lower.contains("crushed")
                || lower.contains("dirty")
                || lower.contains("nugget")
                || lower.contains("ingot")
                || lower.contains("plate")
                || lower.contains("sheet")
                || lower.contains("gear")
                || lower.contains("rod")
                || lower.contains("wire")
                || lower.contains("fragment")
                || lower.contains("shard")
                || lower.contains("chunk");
    }

    private boolean isStorageTransformForm(Item item) {
        return isStorageTransformPath(itemPath(item));
    }

    /**
     * True for ingot, nugget or block forms; false for null.
     */
    static boolean isStorageTransformPath(String path) {
        if (path == null) return false;
        return path.endsWith("_ingot") || path.endsWith("_nugget") || path.endsWith("_block") || path.endsWith("_storage_block");
    }

    /**
     * Lower-cased registry path with the namespace dropped, so the name rules treat items of the
     * same name from different namespaces alike.
     */
    private String itemPath(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).getPath().toLowerCase(Locale.ROOT);
    }

    /**
     * Repeatedly strips one known prefix and one known suffix per pass until nothing changes.
     * Example: deepslate_iron_ore loses deepslate_ and then _ore in the first pass, leaving
     * "iron"; raw_iron_block also becomes "iron".
     */
    private String materialRoot(Item item) {
        String root = itemPath(item);
        String[] prefixes = {"raw_", "stripped_", "waxed_", "weathered_", "exposed_", "oxidized_", "deepslate_", "nether_"};
        String[] suffixes = {"_storage_block", "_block", "_ingot", "_nugget", "_ore", "_raw", "_plate", "_sheet", "_dust", "_crushed", "_fragment", "_shard", "_chunk", "_chunks", "_powder"};
        boolean changed;
        do {
            changed = false;
            for (String prefix : prefixes) {
                // The length check keeps a path equal to a prefix, such as "raw_", from becoming
                // empty.
                if (root.startsWith(prefix) && root.length() > prefix.length()) {
                    root = root.substring(prefix.length());
                    changed = true;
                    break;
                }
            }
            // "_storage_block" is tried before "_block", so the longer suffix is removed in one
            // piece.
            for (String suffix : suffixes) {
                if (root.endsWith(suffix) && root.length() > suffix.length()) {
                    root = root.substring(0, root.length() - suffix.length());
                    changed = true;
                    break;
                }
            }
        } while (changed);
        return root;
    }
}
