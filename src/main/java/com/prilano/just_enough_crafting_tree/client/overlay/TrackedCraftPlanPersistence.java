/*
 * Saves and restores the tracked crafting plan as pretty-printed JSON in the platform config
 * directory. save mirrors the node tree into plain PersistedNode/PersistedRecipe/PersistedSlot
 * objects and writes them with the completed path keys. Items are stored only as registry id
 * strings, and each node keeps just its active recipe. load reverses this recursively. Any node
 * whose item id is no longer registered is dropped along with its subtree, and restored nodes are
 * flagged as not recipe-hydrated. I/O and parse failures are logged, never thrown.
 */
package com.prilano.just_enough_crafting_tree.client.overlay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeNode;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class TrackedCraftPlanPersistence {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class initialises.
     */
    private static final Path FILE = PlatformServices.getConfigDir()
            .resolve("just_enough_crafting_tree_tracked_plan.json");
    private TrackedCraftPlanPersistence() {
    }

    /**
     * A null root means there is no plan, so the file is deleted. A failed delete or write is only
     * logged.
     */
    static void save(JustEnoughCraftingTreeNode root, Set<String> completedPaths) {
        if (root == null) {
            try {
                Files.deleteIfExists(FILE);
            } catch (IOException exception) {
                JustEnoughCraftingTree.LOGGER.warn("Failed to clear tracked plan file {}", FILE, exception);
            }
            return;
        }

        PersistedPlan data = new PersistedPlan();
        data.root = toNode(root);
        data.completedPaths.addAll(completedPaths);
        try {
            // Creates the config directory first, since the writer fails if it is missing. An
            // existing file is overwritten.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to save tracked plan to {}", FILE, exception);
        }
    }

    /**
     * Returns null when the file is missing, when it parses to nothing or has no root, when the
     * root item is unknown, or on I/O or JSON errors.
     */
    static LoadedPlan load() {
        if (!Files.exists(FILE)) {
            return null;
        }

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            PersistedPlan data = GSON.fromJson(reader, PersistedPlan.class);
            if (data == null || data.root == null) {
                return null;
            }
            JustEnoughCraftingTreeNode root = fromNode(data.root);
            // Copies the completed paths into a fresh HashSet handed to the caller.
            return root == null ? null : new LoadedPlan(root, new HashSet<>(data.completedPaths));
        } catch (IOException | JsonParseException exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to load tracked plan from {}", FILE, exception);
            return null;
        }
    }

    /**
     * Recursive over the whole tree. The node's stack is reduced to its item id, so no other stack
     * data survives.
     */
    private static PersistedNode toNode(JustEnoughCraftingTreeNode node) {
        PersistedNode persisted = new PersistedNode();
        persisted.itemId = itemId(node.getStack().getItem());
        persisted.count = node.getCount();
        persisted.station = node.isStation();
        persisted.countPerCraft = node.getCountPerCraft();
        persisted.craftMultiplier = node.getCraftMultiplier();
        persisted.expandable = node.isExpandable();
        persisted.expanded = node.isExpanded();
        persisted.selectedIngredientIndex = node.getSelectedIngredientIndex();
        persisted.selectedRecipeIndex = node.getSelectedRecipeIndex();
        persisted.pathKey = node.getPathKey();

        // Empty option stacks are not written.
        for (ItemStack option : node.getIngredientOptions()) {
            if (!option.isEmpty()) {
                persisted.ingredientOptions.add(itemId(option.getItem()));
            }
        }

        // At most one recipe is stored per node: the active one, or failing that the selected
        // entry of its list.
        RecipeCandidate activeRecipe = activeRecipe(node);
        if (activeRecipe != null) {
            persisted.recipes.add(toRecipe(activeRecipe));
        }

        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            persisted.children.add(toNode(child));
        }

        return persisted;
    }

    private static PersistedRecipe toRecipe(RecipeCandidate recipe) {
        PersistedRecipe persisted = new PersistedRecipe();
        persisted.label = recipe.label();
        persisted.outputCount = recipe.outputCount();
        persisted.outputSlots = toSlots(recipe.outputSlots());
        persisted.inputSlots = toSlots(recipe.inputSlots());
        persisted.stationSlots = toSlots(recipe.stationSlots());
        return persisted;
    }

    private static List<PersistedSlot> toSlots(List<RecipeSlot> slots) {
        List<PersistedSlot> persisted = new ArrayList<>(slots.size());
        for (RecipeSlot slot : slots) {
            PersistedSlot serialized = new PersistedSlot();
            serialized.countPerCraft = slot.countPerCraft();
            for (ItemStack option : slot.options()) {
                if (!option.isEmpty()) {
                    serialized.options.add(itemId(option.getItem()));
                }
            }
            persisted.add(serialized);
        }
        return persisted;
    }

    /**
     * Returns null for an unregistered item, which makes the caller skip this node and all its
     * children. Counts below 1 are raised to 1.
     */
    private static JustEnoughCraftingTreeNode fromNode(PersistedNode node) {
        Item item = parseItem(node.itemId);
        if (item == null) {
            return null;
        }

        JustEnoughCraftingTreeNode restored = new JustEnoughCraftingTreeNode(new ItemStack(item), Math.max(1, node.count), node.station);
        restored.setCountPerCraft(node.countPerCraft);
        restored.setCraftMultiplier(node.craftMultiplier);
        restored.setExpandable(node.expandable);
        restored.setExpanded(node.expanded);
        restored.setPathKey(node.pathKey);
        restored.setIngredientOptions(fromStacks(node.ingredientOptions));
        // Set after the options so the index applies to the restored option list.
        restored.setSelectedIngredientIndex(node.selectedIngredientIndex);

        List<RecipeCandidate> recipes = new ArrayList<>();
        if (node.recipes != null && !node.recipes.isEmpty()) {
            // Clamps the saved index into range. With the single recipe save writes, an index of 3
            // gives min(3, 0) = 0.
            int selectedRecipe = Math.max(0, Math.min(node.selectedRecipeIndex, node.recipes.size() - 1));
            RecipeCandidate restoredRecipe = fromRecipe(node.recipes.get(selectedRecipe));
            if (restoredRecipe != null) {
                recipes.add(restoredRecipe);
            }
        }
        // The restored node holds at most the one saved recipe, so its selection is reset to index
        // 0 to match.
        restored.setRecipes(List.copyOf(recipes));
        restored.setSelectedRecipeIndex(0);
        if (!recipes.isEmpty()) {
            restored.setRecipe(recipes.get(0));
        }
        // Marks that the recipe list holds only what was restored from the file.
        restored.setRecipesHydrated(false);

        for (PersistedNode child : node.children) {
            JustEnoughCraftingTreeNode restoredChild = fromNode(child);
            if (restoredChild != null) {
                restored.addChild(restoredChild);
            }
        }

        return restored;
    }

    /**
     * A recipe without a label cannot be rebuilt and is dropped, leaving the node with no recipe.
     * An output count below 1 becomes 1.
     */
    private static RecipeCandidate fromRecipe(PersistedRecipe recipe) {
        return recipe.label == null ? null : new RecipeCandidate(
                recipe.label,
                Math.max(1, recipe.outputCount),
                fromSlots(recipe.outputSlots),
                fromSlots(recipe.inputSlots),
                fromSlots(recipe.stationSlots)
        );
    }

    /**
     * Prefers the recipe set on the node, then falls back to the selected index clamped into the
     * candidate list.
     */
    private static RecipeCandidate activeRecipe(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return null;
        }

        RecipeCandidate active = node.getRecipe();
        if (active != null) {
            return active;
        }

        List<RecipeCandidate> recipes = node.getRecipes();
        if (recipes.isEmpty()) {
            return null;
        }

        int selectedRecipe = Math.max(0, Math.min(node.getSelectedRecipeIndex(), recipes.size() - 1));
        return recipes.get(selectedRecipe);
    }

    /**
     * countPerCraft below 1 is raised to 1. The returned list is unmodifiable.
     */
    private static List<RecipeSlot> fromSlots(List<PersistedSlot> slots) {
        List<RecipeSlot> restored = new ArrayList<>(slots.size());
        for (PersistedSlot slot : slots) {
            restored.add(new RecipeSlot(fromStacks(slot.options), Math.max(1, slot.countPerCraft)));
        }
        return List.copyOf(restored);
    }

    /**
     * Ids that are malformed or not registered are skipped silently, so the result can be shorter
     * than the input.
     */
    private static List<ItemStack> fromStacks(List<String> itemIds) {
        List<ItemStack> restored = new ArrayList<>(itemIds.size());
        for (String itemId : itemIds) {
            Item item = parseItem(itemId);
            if (item != null) {
                restored.add(ItemStacks.singleCopy(new ItemStack(item)));
            }
        }
        return List.copyOf(restored);
    }

    /**
     * Produces the registry key in "namespace:path" form.
     */
    private static String itemId(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /**
     * tryParse yields null for malformed text, and the containsKey check makes unregistered ids
     * return null as well.
     */
    private static Item parseItem(String itemId) {
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        return id == null || !BuiltInRegistries.ITEM.containsKey(id) ? null : BuiltInRegistries.ITEM.get(id);
    }

    record LoadedPlan(JustEnoughCraftingTreeNode root, Set<String> completedPaths) {
    }

    /**
     * Gson shape of the file. Field initialisers serve as defaults when a field is absent from the
     * JSON.
     */
    private static final class PersistedPlan {
        private PersistedNode root;
        private final Set<String> completedPaths = new HashSet<>();
    }

    /**
     * expanded defaults to true and both per-craft multipliers to 1 for files that omit those
     * fields.
     */
    private static final class PersistedNode {
        private String itemId;
        private int count;
        private boolean station;
        private int countPerCraft = 1;
        private int craftMultiplier = 1;
        private boolean expandable;
        private boolean expanded = true;
        private int selectedIngredientIndex;
        private int selectedRecipeIndex;
        private String pathKey = "";
        private final List<String> ingredientOptions = new ArrayList<>();
        private final List<PersistedRecipe> recipes = new ArrayList<>();
        private final List<PersistedNode> children = new ArrayList<>();
    }

    /**
     * Slot lists default to empty so fromSlots can iterate them when the JSON omits them.
     */
    private static final class PersistedRecipe {
        private String label;
        private int outputCount = 1;
        private List<PersistedSlot> outputSlots = List.of();
        private List<PersistedSlot> inputSlots = List.of();
        private List<PersistedSlot> stationSlots = List.of();
    }

    private static final class PersistedSlot {
        private int countPerCraft = 1;
        private final List<String> options = new ArrayList<>();
    }
}
