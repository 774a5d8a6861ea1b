/*
 * Saves and restores tracked crafting-tree windows as pretty-printed JSON in the platform config
 * directory. save turns each WindowState into plain Persisted* mirror objects: a recursive node
 * tree, the active recipe with its slots, and components, with every item stored as a registry id
 * string. load runs the reverse path, resolving ids through the item registry and silently
 * dropping nodes, options and preferences that no longer resolve. Each node keeps only its active
 * recipe, so restored nodes are marked as not hydrated. I/O and JSON parse failures are logged and
 * not propagated.
 */
package com.prilano.just_enough_crafting_tree.client.overlay;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeNode;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponentType;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

final class TrackedCraftWindowPersistence {
    /**
     * Gson reads and writes the private fields of the Persisted* classes by name, so a field's
     * name is its JSON key. Renaming a field means older files fall back to that field's
     * initializer value.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class initializes, so the platform config directory must already be
     * available by then.
     */
    private static final Path FILE = PlatformServices.getConfigDir()
            .resolve("just_enough_crafting_tree_tracked_windows.json");

    private TrackedCraftWindowPersistence() {
    }

    /**
     * A null or empty list deletes the file instead of writing an empty document, so the next load
     * sees no file and returns no windows. Entries that are null or have no root are skipped.
     */
    static void save(List<WindowState> windows) {
        if (windows == null || windows.isEmpty()) {
            try {
                Files.deleteIfExists(FILE);
            } catch (IOException exception) {
                JustEnoughCraftingTree.LOGGER.warn("Failed to clear tracked windows file {}", FILE, exception);
            }
            return;
        }

        PersistedState state = new PersistedState();
        for (WindowState window : windows) {
            if (window == null || window.root() == null) {
                continue;
            }
            state.windows.add(toPersistedWindow(window));
        }

        try {
            // Creating the parent directories lets the first save succeed when the config folder
            // does not exist yet.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(state, writer);
            }
        } catch (IOException exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to save tracked windows to {}", FILE, exception);
        }
    }

    /**
     * Returns an immutable list; windows whose root cannot be rebuilt are dropped without error.
     * An unreadable file or malformed JSON loads as no windows.
     */
    static List<WindowState> load() {
        // A missing file means nothing was saved or the last save cleared the windows.
        if (!Files.exists(FILE)) {
            return List.of();
        }

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty input, which is handled on the next line like a file
            // with no windows.
            PersistedState state = GSON.fromJson(reader, PersistedState.class);
            if (state == null || state.windows.isEmpty()) {
                return List.of();
            }
            List<WindowState> restored = new ArrayList<>();
            for (PersistedWindow persisted : state.windows) {
                WindowState window = fromPersistedWindow(persisted);
                if (window != null) {
                    restored.add(window);
                }
            }
            // Windows whose root could not be rebuilt were skipped above, so the result can be
            // shorter than the stored list.
            return List.copyOf(restored);
        } catch (IOException | JsonParseException exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to load tracked windows from {}", FILE, exception);
            return List.of();
        }
    }

    /**
     * Converts one window to its persisted form, storing items as registry ids and copying the
     * path sets and preference maps as they are. ancestorItemIds is not written here, and all
     * ancestor keys go into ancestorComponentKeys.
     */
    private static PersistedWindow toPersistedWindow(WindowState window) {
        PersistedWindow persisted = new PersistedWindow();
        persisted.root = toNode(window.root());
        persisted.completedPaths.addAll(window.completedPaths());
        persisted.ancestorComponentKeys.addAll(window.ancestorComponentKeys());

        // An absent or empty source stack leaves the id null, which fromPersistedWindow turns back
        // into ItemStack.EMPTY.
        if (window.sourceTreeRootStack() != null && !window.sourceTreeRootStack().isEmpty()) {
            persisted.sourceTreeRootItemId = itemId(window.sourceTreeRootStack().getItem());
        }

        persisted.sourceRecipePreferenceByPath.putAll(window.sourceRecipePreferenceByPath());
        // Entries with a null key or item are skipped, because both sides must be written as
        // strings.
        for (Map.Entry<String, Item> entry : window.sourceIngredientPreferenceByPath().entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            persisted.sourceIngredientPreferenceByPath.put(entry.getKey(), itemId(entry.getValue()));
        }

        persisted.left = window.left();
        persisted.top = window.top();
        persisted.positionInitialized = window.positionInitialized();
        persisted.scale = window.scale();
        persisted.minimized = window.minimized();
        return persisted;
    }

    /**
     * Returns null when there is no root or the root cannot be rebuilt, and load then drops the
     * whole window.
     */
    private static WindowState fromPersistedWindow(PersistedWindow persisted) {
        if (persisted == null || persisted.root == null) {
            return null;
        }

        JustEnoughCraftingTreeNode root = fromNode(persisted.root);
        if (root == null) {
            return null;
        }

        // The LinkedHashSet merges stored keys with keys derived from ancestorItemIds, so an id
        // whose key is already present adds no duplicate.
        Set<String> ancestorKeys = new LinkedHashSet<>(persisted.ancestorComponentKeys);
        // Each readable ancestor item id becomes the stable key of a single-item component, the
        // same key form that save writes into ancestorComponentKeys.
        for (String itemId : persisted.ancestorItemIds) {
            Item item = parseItem(itemId);
            if (item != null) {
                ancestorKeys.add(RecipeComponent.item(new ItemStack(item)).stableKey());
            }
        }

        ItemStack sourceRoot = ItemStack.EMPTY;
        Item sourceRootItem = parseItem(persisted.sourceTreeRootItemId);
        if (sourceRootItem != null) {
            sourceRoot = new ItemStack(sourceRootItem);
        }

        // Preferences whose item id no longer resolves are dropped, so that path simply has no
        // ingredient preference after loading.
        Map<String, Item> restoredIngredientPreference = new HashMap<>();
        for (Map.Entry<String, String> entry : persisted.sourceIngredientPreferenceByPath.entrySet()) {
            Item item = parseItem(entry.getValue());
            if (entry.getKey() != null && item != null) {
                restoredIngredientPreference.put(entry.getKey(), item);
            }
        }

        // The copies make every collection in the returned record immutable.
        return new WindowState(
                root,
                Set.copyOf(persisted.completedPaths),
                Set.copyOf(ancestorKeys),
                sourceRoot,
                Map.copyOf(persisted.sourceRecipePreferenceByPath),
                Map.copyOf(restoredIngredientPreference),
                persisted.left,
                persisted.top,
                persisted.positionInitialized,
                persisted.scale,
                persisted.minimized);
    }

    /**
     * Serializes the node and its whole subtree recursively, so recursion depth equals tree depth.
     */
    private static PersistedNode toNode(JustEnoughCraftingTreeNode node) {
        PersistedNode persisted = new PersistedNode();
        persisted.component = toComponent(node.getComponent());
        // The plain item id is written only for item components and serves as fromNode's fallback
        // if the component itself cannot be rebuilt.
        if (node.isItemComponent()) {
            persisted.itemId = itemId(node.getStack().getItem());
        }
        persisted.count = node.getCount();
        persisted.station = node.isStation();
        persisted.countPerCraft = node.getCountPerCraft();
        persisted.craftMultiplier = node.getCraftMultiplier();
        persisted.expandable = node.isExpandable();
        persisted.expanded = node.isExpanded();
        persisted.selectedIngredientIndex = node.getSelectedIngredientIndex();
        persisted.selectedRecipeIndex = node.getSelectedRecipeIndex();
        persisted.pathKey = node.getPathKey();

        // Empty stacks are skipped because they have no item id to store.
        for (ItemStack option : node.getIngredientOptions()) {
            if (!option.isEmpty()) {
                persisted.ingredientOptions.add(itemId(option.getItem()));
            }
        }
        for (RecipeComponent option : node.getComponentOptions()) {
            persisted.componentOptions.add(toComponent(option));
        }

        // Only the active recipe is stored, not the full candidate list.
        RecipeCandidate activeRecipe = activeRecipe(node);
        // With no direct recipe and an empty candidate list, recipes stays empty and the restored
        // node gets no recipe.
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
            for (RecipeComponent component : slot.components()) {
                serialized.components.add(toComponent(component));
            }
            persisted.add(serialized);
        }
        return persisted;
    }

    /**
     * Rebuilds a node from its component, or failing that from its plain item id. When neither
     * resolves it returns null, and the caller discards that node together with its entire
     * subtree.
     */
    private static JustEnoughCraftingTreeNode fromNode(PersistedNode persisted) {
        RecipeComponent component = fromComponent(persisted.component);
        if (component == null) {
            Item item = parseItem(persisted.itemId);
            component = item == null ? null : RecipeComponent.item(new ItemStack(item));
        }
        if (component == null) {
            return null;
        }

        // The count is clamped to at least 1, so a stored 0 or -3 loads as 1.
        JustEnoughCraftingTreeNode node = new JustEnoughCraftingTreeNode(component, Math.max(1, persisted.count), persisted.station);
        node.setCountPerCraft(persisted.countPerCraft);
        node.setCraftMultiplier(persisted.craftMultiplier);
        node.setExpandable(persisted.expandable);
        node.setExpanded(persisted.expanded);
        node.setPathKey(persisted.pathKey);
        node.setIngredientOptions(fromStacks(persisted.ingredientOptions));
        // Files without component options get one item component for each restored ingredient
        // option instead.
        if (persisted.componentOptions == null || persisted.componentOptions.isEmpty()) {
            List<RecipeComponent> itemComponents = new ArrayList<>();
            for (ItemStack option : node.getIngredientOptions()) {
                itemComponents.add(RecipeComponent.item(option));
            }
            node.setComponentOptions(itemComponents);
        } else {
            node.setComponentOptions(fromComponents(persisted.componentOptions));
        }
        // The stored index is applied without checking it against the option list, which may have
        // shrunk if some ids no longer resolve.
        node.setSelectedIngredientIndex(persisted.selectedIngredientIndex);

        List<RecipeCandidate> restoredRecipes = new ArrayList<>();
        if (persisted.recipes != null && !persisted.recipes.isEmpty()) {
            // Clamps the stored index into the list. For example, selectedRecipeIndex 3 with one
            // stored recipe gives min(3, 0) = 0, and -1 gives 0. Save writes at most one recipe,
            // so this normally picks index 0.
            int persistedIndex = Math.max(0, Math.min(persisted.selectedRecipeIndex, persisted.recipes.size() - 1));
            RecipeCandidate recipe = fromRecipe(persisted.recipes.get(persistedIndex));
            if (recipe != null) {
                restoredRecipes.add(recipe);
            }
        }

        // The node ends up holding at most the single saved recipe, at index 0. Recipes hydrated
        // is set to false because this is not the full candidate list that existed before saving.
        node.setRecipes(List.copyOf(restoredRecipes));
        node.setSelectedRecipeIndex(0);
        if (!restoredRecipes.isEmpty()) {
            node.setRecipe(restoredRecipes.get(0));
        }
        node.setRecipesHydrated(false);

        // Children that fail to restore are left out, so the remaining siblings keep their stored
        // order.
        for (PersistedNode child : persisted.children) {
            JustEnoughCraftingTreeNode restoredChild = fromNode(child);
            if (restoredChild != null) {
                node.addChild(restoredChild);
            }
        }
        return node;
    }

    /**
     * A recipe without a label cannot be rebuilt and is dropped. An output count below 1 is raised
     * to 1.
     */
    private static RecipeCandidate fromRecipe(PersistedRecipe persisted) {
        if (persisted.label == null) {
            return null;
        }
        return new RecipeCandidate(
                persisted.label,
                Math.max(1, persisted.outputCount),
                fromSlots(persisted.outputSlots),
                fromSlots(persisted.inputSlots),
                fromSlots(persisted.stationSlots));
    }

    /**
     * Picks the recipe that toNode saves. The directly set recipe wins; otherwise the selected
     * entry of the candidate list is used, clamped into range. For example, index 5 with two
     * candidates gives 1, and -1 gives 0.
     */
    private static RecipeCandidate activeRecipe(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return null;
        }

        RecipeCandidate directRecipe = node.getRecipe();
        if (directRecipe != null) {
            return directRecipe;
        }

        List<RecipeCandidate> recipes = node.getRecipes();
        if (recipes.isEmpty()) {
            return null;
        }

        int selectedIndex = Math.max(0, Math.min(node.getSelectedRecipeIndex(), recipes.size() - 1));
        return recipes.get(selectedIndex);
    }

    /**
     * Slots with readable components are rebuilt from those components, and the stored option ids
     * are then ignored. Other slots are rebuilt from their item ids. countPerCraft is clamped to
     * at least 1 either way.
     */
    private static List<RecipeSlot> fromSlots(List<PersistedSlot> persistedSlots) {
        List<RecipeSlot> slots = new ArrayList<>(persistedSlots.size());
        for (PersistedSlot persisted : persistedSlots) {
            List<RecipeComponent> components = fromComponents(persisted.components);
            if (components.isEmpty()) {
                slots.add(new RecipeSlot(fromStacks(persisted.options), Math.max(1, persisted.countPerCraft)));
            } else {
                // This RecipeSlot is used only to derive the options list from the components; its
                // own count is replaced on the next line.
                RecipeSlot source = RecipeSlot.fromComponents(components);
                slots.add(new RecipeSlot(source.options(), Math.max(1, persisted.countPerCraft), components));
            }
        }
        return List.copyOf(slots);
    }

    /**
     * A null component yields the default PersistedComponent, with type UNKNOWN and uid "unknown".
     * Because that uid is not blank, fromComponent rebuilds it as an UNKNOWN component rather than
     * rejecting it.
     */
    private static PersistedComponent toComponent(RecipeComponent component) {
        PersistedComponent persisted = new PersistedComponent();
        if (component == null) {
            return persisted;
        }
        persisted.type = component.type().name();
        persisted.ingredientTypeUid = component.ingredientTypeUid();
        persisted.ingredientUid = component.ingredientUid();
        persisted.displayName = component.displayName();
        persisted.amount = component.amount();
        persisted.data = component.data();
        ItemStack display = component.displayStack();
        if (!display.isEmpty()) {
            persisted.displayItemId = itemId(display.getItem());
        }
        return persisted;
    }

    /**
     * A missing or blank ingredientUid returns null, which makes fromNode fall back to the node's
     * plain item id.
     */
    private static RecipeComponent fromComponent(PersistedComponent persisted) {
        if (persisted == null || persisted.ingredientUid == null || persisted.ingredientUid.isBlank()) {
            return null;
        }
        Item displayItem = parseItem(persisted.displayItemId);
        ItemStack displayStack = displayItem == null ? ItemStack.EMPTY : new ItemStack(displayItem);
        RecipeComponentType type;
        try {
            // An unknown or null type name falls back to UNKNOWN instead of failing the whole
            // load.
            type = RecipeComponentType.valueOf(persisted.type);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            type = RecipeComponentType.UNKNOWN;
        }
        // An item component whose display item still resolves is rebuilt through
        // RecipeComponent.item, so its other fields come from that factory and not from the file.
        // An ITEM whose item is gone falls through to the generic constructor with an empty
        // display stack.
        if (type == RecipeComponentType.ITEM && !displayStack.isEmpty()) {
            return RecipeComponent.item(displayStack);
        }
        return new RecipeComponent(type, persisted.ingredientTypeUid, persisted.ingredientUid, persisted.displayName,
                Math.max(1, persisted.amount), persisted.data, displayStack);
    }

    private static List<RecipeComponent> fromComponents(List<PersistedComponent> persistedComponents) {
        if (persistedComponents == null || persistedComponents.isEmpty()) {
            return List.of();
        }
        List<RecipeComponent> components = new ArrayList<>(persistedComponents.size());
        for (PersistedComponent persisted : persistedComponents) {
            RecipeComponent component = fromComponent(persisted);
            if (component != null) {
                components.add(component);
            }
        }
        return List.copyOf(components);
    }

    /**
     * Ids that no longer resolve are skipped, so every later option moves down one position in the
     * returned list.
     */
    private static List<ItemStack> fromStacks(List<String> itemIds) {
        List<ItemStack> stacks = new ArrayList<>(itemIds.size());
        for (String itemId : itemIds) {
            Item item = parseItem(itemId);
            if (item != null) {
                stacks.add(ItemStacks.singleCopy(new ItemStack(item)));
            }
        }
        return List.copyOf(stacks);
    }

    /**
     * Writes the item's registry key in its string form, which parseItem reads back.
     */
    private static String itemId(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /**
     * Returns null for a null, blank, malformed or unregistered id, so every caller treats a
     * removed item as simply absent.
     */
    private static Item parseItem(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        ResourceLocation id = ResourceLocation.tryParse(itemId);
        // Checking containsKey first makes an unknown id return null instead of whatever the
        // registry's get returns for a missing key.
        return id == null || !BuiltInRegistries.ITEM.containsKey(id)
                ? null
                : BuiltInRegistries.ITEM.get(id);
    }

    private static final class PersistedState {
        private final List<PersistedWindow> windows = new ArrayList<>();
    }

    /**
     * Field initializers act as defaults for keys missing from the file. For example, a window
     * saved without a scale loads at 1.0.
     */
    private static final class PersistedWindow {
        private PersistedNode root;
        private final Set<String> completedPaths = new HashSet<>();
        private final List<String> ancestorComponentKeys = new ArrayList<>();
        /**
         * Read only by fromPersistedWindow, where each id is converted into an ancestor component
         * key.
         */
        private final List<String> ancestorItemIds = new ArrayList<>();
        private String sourceTreeRootItemId;
        private final Map<String, Integer> sourceRecipePreferenceByPath = new HashMap<>();
        private final Map<String, String> sourceIngredientPreferenceByPath = new HashMap<>();
        private double left;
        private double top;
        private boolean positionInitialized;
        private float scale = 1.0F;
        private boolean minimized;
    }

    /**
     * itemId is the fallback identity when the component cannot be rebuilt. expanded defaults to
     * true and pathKey to an empty string when their keys are absent.
     */
    private static final class PersistedNode {
        private String itemId;
        private PersistedComponent component;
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
        private final List<PersistedComponent> componentOptions = new ArrayList<>();
        /**
         * Save writes at most one entry here. Load clamps selectedRecipeIndex into this list and
         * keeps only the entry it selects.
         */
        private final List<PersistedRecipe> recipes = new ArrayList<>();
        private final List<PersistedNode> children = new ArrayList<>();
    }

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
        private final List<PersistedComponent> components = new ArrayList<>();
    }

    /**
     * These defaults apply when a key is absent. Because the default ingredientUid is "unknown"
     * and not blank, a component with no stored uid still loads, as an UNKNOWN component.
     */
    private static final class PersistedComponent {
        private String type = RecipeComponentType.UNKNOWN.name();
        private String ingredientTypeUid = "unknown";
        private String ingredientUid = "unknown";
        private String displayName = "Unknown";
        private int amount = 1;
        private String data = "";
        private String displayItemId;
    }

    /**
     * The in-memory form that callers pass to save and receive from load. Records returned by load
     * hold immutable sets and maps, and an empty sourceTreeRootStack when no source root was
     * stored.
     */
    record WindowState(JustEnoughCraftingTreeNode root,
                       Set<String> completedPaths,
                       Set<String> ancestorComponentKeys,
                       ItemStack sourceTreeRootStack,
                       Map<String, Integer> sourceRecipePreferenceByPath,
                       Map<String, Item> sourceIngredientPreferenceByPath,
                       double left,
                       double top,
                       boolean positionInitialized,
                       float scale,
                       boolean minimized) {
    }
}
