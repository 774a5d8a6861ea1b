package com.prilano.just_enough_crafting_tree.client.screen;

import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.PlayerCraftingGrid;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipePage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class JustEnoughCraftingTreeScreen extends Screen {
    private JustEnoughCraftingTreeNode root;
    private final JustEnoughCraftingTreePreferences preferences = JustEnoughCraftingTreePreferences.load();
    private final Map<Item, Integer> recipePreference = preferences.recipePreference();
    private final Map<String, Integer> recipePreferenceByComponent = new HashMap<>();
    private final Map<String, Item> ingredientPreference = preferences.ingredientPreference();
    private final Map<String, Integer> recipePreferenceByPath = new HashMap<>();
    private final Map<String, Item> ingredientPreferenceByPath = new HashMap<>();
    private final Map<String, Boolean> expandedState = new HashMap<>();
    private JustEnoughCraftingTreeBuilder treeBuilder;
    private boolean sidePanelOpen = true;
    private JustEnoughCraftingTreeNode selectedNode;
    private String queuedFullExpandPathKey;
    private Item queuedFullExpandItem;
    private final Map<String, String> queuedFullExpandBranch = new HashMap<>();
    private final ArrayDeque<ExpandAllTask> queuedExpandAll = new ArrayDeque<>();
    private final Set<String> queuedExpandAllNodes = new HashSet<>();
    private final ArrayDeque<ProgressiveRebuildTask> progressiveRebuildQueue = new ArrayDeque<>();
    private JustEnoughCraftingTreeNode progressiveRebuildRoot;
    private String progressiveSelectedPathKey;
    private Item progressiveSelectedItem;
    private int progressiveRebuildProcessed;
    private int progressiveRebuildDiscovered;
    private String expandAllSelectedPathKey;
    private Item expandAllSelectedItem;
    private int expandAllProcessed;
    private int expandAllDiscovered;
    private boolean expandAllRequestedAfterDeferredLoad;
    private boolean expandAllLaunchConfirmed;

    private void enqueueExpandedChildren(JustEnoughCraftingTreeNode parent, Set<String> ancestorPath) {
        // Each child gets its own copy of the ancestor chain with the parent's key added; the
        // caller's set is not modified.
        Set<String> childAncestors = new LinkedHashSet<>(ancestorPath);
        childAncestors.add(parent.getComponent().stableKey());

        for (JustEnoughCraftingTreeNode child : parent.getChildren()) {
            // Only children the user had expanded before, and that can still expand, are reopened.
            boolean shouldExpand = child.isExpandable() && Boolean.TRUE.equals(expandedState.get(child.getPathKey()));
            child.setExpanded(shouldExpand);
            // Caps the number of nodes a progressive rebuild will visit.
            if (shouldExpand && progressiveRebuildDiscovered < 10000) {
                progressiveRebuildQueue.addLast(new ProgressiveRebuildTask(child, Set.copyOf(childAncestors)));
                progressiveRebuildDiscovered++;
            }
        }
    }

    private void finishProgressiveRebuild() {
        JustEnoughCraftingTreeNode rebuiltRoot = progressiveRebuildRoot;
        String selectedPathKey = progressiveSelectedPathKey;
        Item selectedItem = progressiveSelectedItem;
        // The anchor is taken from the tree still on screen, before it is replaced, so the view
        // can be kept in place after the swap.
        ViewAnchor anchor = captureViewAnchor(selectedNode == null ? root : selectedNode);
        // Reads the rebuild fields into locals first because cancelling clears them.
        cancelProgressiveRebuild();

        if (rebuiltRoot != null) {
            root = rebuiltRoot;
            computeLayout(root);
            // Selection is restored by path key, then by item, then falls back to the root, so a
            // selection is never left null while a rebuilt root exists.
            selectedNode = findFirstNodeByPathKey(selectedPathKey);
            if (selectedNode == null && selectedItem != null) {
                selectedNode = findFirstNodeByItem(selectedItem);
            }
            if (selectedNode == null) {
                selectedNode = root;
            }
            restoreViewAnchor(anchor, selectedNode);
            ensureNodeDetailsLoaded(selectedNode);
            // Branch preferences are captured from the finished tree so later rebuilds follow the
            // same choices.
            captureBranchPreferences(root);
        }
    }

    private boolean isProgressiveRebuildRunning() {
        return progressiveRebuildRoot != null;
    }

    private void cancelProgressiveRebuild() {
        progressiveRebuildQueue.clear();
        progressiveRebuildRoot = null;
        progressiveSelectedPathKey = null;
        progressiveSelectedItem = null;
        progressiveRebuildProcessed = 0;
        progressiveRebuildDiscovered = 0;
    }

    private void startExpandAll() {
        // The first call only opens the confirmation; the work starts on a later call once the
        // launch has been confirmed.
        if (!expandAllLaunchConfirmed) {
            openExpandAllConfirmation();
            return;
        }

        closeExpandAllConfirmation();

        if (root == null) {
            clearQueuedExpandAll();
            return;
        }

        // While a deferred tree load is running, all other queued work is dropped and the request
        // is remembered; processDeferredExpandAllRequest starts it when the load ends.
        if (isDeferredTreeLoadRunning()) {
            clearQueuedFullExpand();
            cancelProgressiveRebuild();
            // clearQueuedExpandAll resets both flags, so they are set again just after it.
            clearQueuedExpandAll();
            expandAllLaunchConfirmed = true;
            expandAllRequestedAfterDeferredLoad = true;
            return;
        }

        beginExpandAll();
    }

    private void processDeferredExpandAllRequest() {
        if (!expandAllRequestedAfterDeferredLoad || isDeferredTreeLoadRunning()) {
            return;
        }

        // A request whose confirmation was withdrawn in the meantime is discarded rather than
        // started.
        if (!expandAllLaunchConfirmed) {
            expandAllRequestedAfterDeferredLoad = false;
            return;
        }

        beginExpandAll();
    }

    private void beginExpandAll() {
        // Expand-all needs a tree builder; if none exists and one cannot be created, the request
        // is dropped.
        if (root == null || treeBuilder == null && !ensureTreeBuilder(Minecraft.getInstance())) {
            clearQueuedExpandAll();
            return;
        }
        clearQueuedFullExpand();
        cancelProgressiveRebuild();
        // Clearing resets the deferred-request flag and confirmation, so this must run before the
        // new selection and root task are recorded.
        clearQueuedExpandAll();
        expandAllRequestedAfterDeferredLoad = false;
        expandAllSelectedPathKey = selectedNode == null ? null : selectedNode.getPathKey();
        // The item is kept as a fallback for restoring the selection when the path key no longer
        // matches any node after expansion.
        expandAllSelectedItem = selectedNode != null && selectedNode.isItemComponent() ? selectedNode.getStack().getItem() : null;
        String rootKey = expandAllQueueKey(root);
        if (!rootKey.isBlank()) {
            queuedExpandAllNodes.add(rootKey);
        }
        queuedExpandAll.addLast(new ExpandAllTask(root, Set.of()));
        expandAllProcessed = 0;
        // Starts at 1 to count the root task, which also makes isExpandAllRunning report true.
        expandAllDiscovered = 1;
    }

    private void processQueuedExpandAll() {
        if (!isExpandAllRunning()) {
            return;
        }
        if (root == null || treeBuilder == null) {
            clearQueuedExpandAll();
            return;
        }

        // Work is limited both by node count and by a time budget per tick.
        long deadline = System.nanoTime() + adaptiveLoadingBudgetNs(2500000L);
        // At least a few nodes per tick, and the loop stops early when the time budget runs out,
        // so a large tree is expanded over several ticks.
        int maxNodesThisTick = adaptiveLoadingNodesPerTick(3);
        int processedThisTick = 0;
        while (processedThisTick < maxNodesThisTick && !queuedExpandAll.isEmpty()) {
            ExpandAllTask task = queuedExpandAll.removeFirst();

            expandAllProcessed++;
            processedThisTick++;
            JustEnoughCraftingTreeNode target = task.node();
            if (target != null) {
                String pathKey = target.getPathKey();
                if (pathKey != null && !pathKey.isBlank()) {
                    expandedState.put(pathKey, true);
                }
                target.setExpanded(true);
                boolean needsRecipes = target.getRecipes().isEmpty();
                // Children are loaded when the node has no recipes yet, or when it can expand but
                // has no children; a node that already has both keeps its current children.
                if ((target.isExpandable() || needsRecipes) && (target.getChildren().isEmpty() || needsRecipes)) {
                    loadNodeChildren(target, task.ancestorPath());
                }
                // Set again after loading, so the node stays expanded whatever state loading left
                // it in.
                target.setExpanded(true);
                enqueueExpandAllChildren(target, task.ancestorPath());
            }

            // The deadline is checked after a node is processed, so each tick handles at least one
            // node.
            if (System.nanoTime() >= deadline) {
                break;
            }
        }

        if (root != null) {
            // Layout is refreshed every tick so partial progress is visible while loading
            // continues.
            refreshLayoutDuringLoading(true);
        }

        // The final layout, selection restore and preference save happen only once the queue
        // drains.
        if (queuedExpandAll.isEmpty()) {
            finishQueuedExpandAll();
        }
    }

    private void enqueueExpandAllChildren(JustEnoughCraftingTreeNode parent, Set<String> ancestorPath) {
        Set<String> childAncestors = new LinkedHashSet<>(ancestorPath);
        String parentKey = parent.getComponent().stableKey();
        if (parentKey != null && !parentKey.isBlank()) {
            childAncestors.add(parentKey);
        }

        for (JustEnoughCraftingTreeNode child : parent.getChildren()) {
            if (child == null || !isNodeToggleVisible(child)) {
                continue;
            }
            String componentKey = child.getComponent().stableKey();
            // A component that already appears among its ancestors would recurse forever.
            if (componentKey != null && !componentKey.isBlank() && childAncestors.contains(componentKey)) {
                child.setExpanded(false);
                child.setExpandable(false);
                String pathKey = child.getPathKey();
                if (pathKey != null && !pathKey.isBlank()) {
                    expandedState.remove(pathKey);
                }
                continue;
            }
            String queueKey = expandAllQueueKey(child);
            // The add also serves as the duplicate check: a node whose key is already queued is
            // skipped, and only the first occurrence of each key is visited.
            if (!queueKey.isBlank()
                    && queuedExpandAllNodes.add(queueKey)
                    && expandAllDiscovered < 10000) {
                queuedExpandAll.addLast(new ExpandAllTask(child, Set.copyOf(childAncestors)));
                expandAllDiscovered++;
            }
        }
    }

    private String expandAllQueueKey(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            // A blank key means "do not track"; callers skip queueing and deduplication for it.
            return "";
        }
        String pathKey = node.getPathKey();
        if (pathKey != null && !pathKey.isBlank()) {
            return pathKey;
        }
        String componentKey = node.getComponent().stableKey();
        return componentKey == null || componentKey.isBlank()
                ? ""
                : componentKey + "@" + System.identityHashCode(node);
    }

    private void finishQueuedExpandAll() {
        String selectedPathKey = expandAllSelectedPathKey;
        Item selectedItem = expandAllSelectedItem;
        ViewAnchor anchor = captureViewAnchor(selectedNode == null ? root : selectedNode);
        clearQueuedExpandAll();
        // Expanded state is persisted only at the end, not per node, so an interrupted expand-all
        // saves nothing.
        syncExpandedPreference();
        preferences.save();
        if (root != null) {
            computeLayout(root);
            if (selectedPathKey != null) {
                selectedNode = findFirstNodeByPathKey(selectedPathKey);
            }
            if (selectedNode == null && selectedItem != null) {
                selectedNode = findFirstNodeByItem(selectedItem);
            }
            if (selectedNode == null) {
                selectedNode = root;
            }
            restoreViewAnchor(anchor, selectedNode);
        }
    }

    private boolean isExpandAllRunning() {
        // Expand-all counts as running while the discovered counter is positive; beginExpandAll
        // sets it to 1 and clearQueuedExpandAll resets it to 0.
        return expandAllDiscovered > 0;
    }

    private boolean canRequestExpandAll() {
        // Blocks a second request while one is queued or waiting for a deferred load to finish.
        return root != null && !isExpandAllRunning() && !expandAllRequestedAfterDeferredLoad;
    }

    private void clearQueuedExpandAll() {
        queuedExpandAll.clear();
        queuedExpandAllNodes.clear();
        expandAllSelectedPathKey = null;
        expandAllSelectedItem = null;
        expandAllProcessed = 0;
        expandAllDiscovered = 0;
        expandAllRequestedAfterDeferredLoad = false;
        // Clearing also drops the confirmation, so every new expand-all has to be confirmed again.
        expandAllLaunchConfirmed = false;
    }

    private void expandNodeFully(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return;
        }

        clearQueuedFullExpand();
        clearQueuedExpandAll();
        queuedFullExpandPathKey = node.getPathKey();
        queuedFullExpandItem = node.getStack().getItem();
        // If the node has nothing left to expand along its single path, the result is saved at
        // once instead of queuing work.
        if (findNextCollapsedExpandableNodeOnSinglePath(node) == null) {
            finishQueuedFullExpand();
            return;
        }
        // The first step runs immediately; later steps come from further calls to
        // processQueuedFullExpand.
        processQueuedFullExpand();
    }

    private void processQueuedFullExpand() {
        if (queuedFullExpandPathKey == null || queuedFullExpandPathKey.isBlank() || root == null) {
            return;
        }

        // The node is looked up again by path key because the tree may have been rebuilt since the
        // expansion was queued.
        JustEnoughCraftingTreeNode queuedRoot = findFirstNodeByPathKey(queuedFullExpandPathKey);
        if (queuedRoot == null) {
            clearQueuedFullExpand();
            return;
        }

        JustEnoughCraftingTreeNode nextNode = findNextCollapsedExpandableNodeOnSinglePath(queuedRoot);

        if (nextNode == null) {
            finishQueuedFullExpand();
            return;
        }

        // A node that was already marked expanded everywhere would be returned again forever, so
        // no change ends the walk.
        if (!markNodeExpanded(nextNode)) {
            finishQueuedFullExpand();
            return;
        }

        if (nextNode.getChildren().isEmpty()) {
            loadNodeChildren(nextNode);
        }

        // One node is expanded per call, so a deep chain is opened step by step.
        computeLayoutPreservingView(queuedRoot);
    }

    /**
     * Follows a single chain downward: returns the first collapsed node that can toggle, or null
     * when the chain ends or passes through a collapsed node that cannot toggle.
     */
    private JustEnoughCraftingTreeNode findNextCollapsedExpandableNodeOnSinglePath(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return null;
        }

        if (isNodeToggleVisible(node) && !node.isExpanded()) {
            return node;
        }

        if (!node.isExpanded()) {
            return null;
        }

        JustEnoughCraftingTreeNode preferredChild = resolveQueuedFullExpandChild(node);
        return preferredChild == null ? null : findNextCollapsedExpandableNodeOnSinglePath(preferredChild);
    }

    private JustEnoughCraftingTreeNode resolveQueuedFullExpandChild(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return null;
        }

        String parentPathKey = node.getPathKey();
        if (parentPathKey == null || parentPathKey.isBlank()) {
            // Without a path key the choice cannot be remembered, so it is recomputed on every
            // call.
            return chooseQueuedFullExpandChild(node);
        }

        // Once a branch has been chosen for a parent, keep following it.
        String chosenChildPathKey = queuedFullExpandBranch.get(parentPathKey);
        if (chosenChildPathKey != null) {
            for (JustEnoughCraftingTreeNode child : node.getChildren()) {
                if (chosenChildPathKey.equals(child.getPathKey())) {
                    return child;
                }
            }
            // A remembered child that no longer exists ends the walk rather than switching to
            // another branch.
            return null;
        }

        JustEnoughCraftingTreeNode chosenChild = chooseQueuedFullExpandChild(node);
        if (chosenChild != null) {
            queuedFullExpandBranch.put(parentPathKey, chosenChild.getPathKey());
        }
        return chosenChild;
    }

    /**
     * Prefers ingredient children over station children; within each group the first usable child
     * in list order wins.
     */
    private JustEnoughCraftingTreeNode chooseQueuedFullExpandChild(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return null;
        }

        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            if (!child.isStation() && subtreeCanParticipateInQueuedExpand(child)) {
                return child;
            }
        }

        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            if (child.isStation() && subtreeCanParticipateInQueuedExpand(child)) {
                return child;
            }
        }

        return null;
    }

    /**
     * A subtree qualifies if the node itself can toggle, or it is expanded and some descendant
     * can.
     */
    private boolean subtreeCanParticipateInQueuedExpand(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return false;
        }

        if (isNodeToggleVisible(node)) {
            return true;
        }

        if (!node.isExpanded()) {
            return false;
        }

        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            if (subtreeCanParticipateInQueuedExpand(child)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true only if either the stored state or the node itself changed.
     */
    private boolean markNodeExpanded(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return false;
        }

        boolean changed = false;
        String pathKey = node.getPathKey();
        if (pathKey != null && !pathKey.isBlank() && !Boolean.TRUE.equals(expandedState.get(pathKey))) {
            expandedState.put(pathKey, true);
            changed = true;
        }
        if (!node.isExpanded()) {
            node.setExpanded(true);
            changed = true;
        }
        return changed;
    }

    private void finishQueuedFullExpand() {
        ViewAnchor anchor = captureViewAnchor(selectedNode == null ? root : selectedNode);
        clearQueuedFullExpand();
        syncExpandedPreference();
        preferences.save();
        if (root != null) {
            computeLayout(root);
            restoreViewAnchor(anchor, selectedNode == null ? root : selectedNode);
        }
    }

    private void clearQueuedFullExpand() {
        queuedFullExpandPathKey = null;
        queuedFullExpandItem = null;
        queuedFullExpandBranch.clear();
    }

    private boolean isNodeToggleVisible(JustEnoughCraftingTreeNode node) {
        // A node with children shows a toggle even when marked not expandable.
        return node != null && (node.isExpandable() || !node.getChildren().isEmpty());
    }

    /**
     * Empty stacks are left out and ids are sorted, so the same set of options gives the same key
     * in any order, e.g. "b" and "a" both give "a|b".
     */
    private String optionsKey(List<ItemStack> options) {
        List<String> ids = new ArrayList<>(options.size());
        for (ItemStack stack : options) {
            if (!stack.isEmpty()) {
                ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
            }
        }
        ids.sort(String::compareTo);
        return String.join("|", ids);
    }

    private boolean handleDetailsClick(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }

        if (!this.sidePanelOpen) {
            return false;
        }

        JustEnoughCraftingTreeNode active = this.selectedNode;
        if (active == null) {
            return false;
        }

        List<RecipeCandidate> recipes = active.getRecipes();
        RecipePage<RecipeCandidate> activePage = active.getRecipePage();
        boolean multipleRecipes = recipes.size() > 1 || activePage.hasPrevious() || activePage.hasNext();

        int sideWidth = this.getSidePanelWidth();
        int sideLeft = this.width - 12 - sideWidth;
        int sideTop = 12;
        int sideRight = this.width - 12;
        int sideBottom = this.height - 12;
        if (!this.isInside(mouseX, mouseY, sideLeft, sideTop, sideRight, sideBottom)) {
            return false;
        }

        int x = sideLeft + 10;
        int y = sideTop + 10;
        int controlsTop = y + 16;
        if (handlePlanControlsClick(mouseX, mouseY, active, x, controlsTop)) {
            return true;
        }
        y = planControlsBottom(active, controlsTop);

        List<ItemStack> options = active.getIngredientOptions();
        if (options.size() > 1) {
            // Slots are 22 pixels apart with 20 pixels of padding; at least one slot is always
            // clickable, e.g. a 130 wide panel gives 5 slots.
            int maxVisible = Math.max(1, (sideRight - sideLeft - 20) / 22);
            int visible = Math.min(options.size(), maxVisible);
            for (int i = 0; i < visible; i++) {
                int slotX = x + i * 22;
                int slotY = y;
                if (this.isInside(mouseX, mouseY, slotX, slotY, slotX + 18, slotY + 18)) {
                    ItemStack choice = options.get(i);
                    List<RecipeComponent> componentOptions = active.getComponentOptions();
                    RecipeComponent choiceComponent = i < componentOptions.size() ? componentOptions.get(i) : null;
                    // Choosing the player crafting grid removes the stored ingredient preference
                    // instead of storing a new one.
                    if (PlayerCraftingGrid.isPlayerCraftingComponent(choiceComponent)) {
                        this.ingredientPreferenceByPath.remove(active.getPathKey());
                        this.ingredientPreference.remove(this.optionsKey(options));
                        this.preferences.save();
                        // Dropping the builder forces the next load to build with the updated
                        // preferences.
                        this.treeBuilder = null;
                        scheduleDeferredTreeLoad(active.getPathKey(), null, false);
                    } else if (!choice.isEmpty()) {
                        this.ingredientPreferenceByPath.put(active.getPathKey(), choice.getItem());
                        this.ingredientPreference.put(this.optionsKey(options), choice.getItem());
                        this.preferences.save();
                        this.treeBuilder = null;
                        scheduleDeferredTreeLoad(active.getPathKey(), choice.getItem(), false);
                    }
                    return true;
                }
            }
            // The options row takes 24 pixels before the recipe list begins.
            y += 24;
        }

        if (!multipleRecipes) {
            return false;
        }

        int methodY = y;
        Mth.clamp(active.getSelectedRecipeIndex(), 0, recipes.size() - 1);
        MethodNavigation navigation = this.computeMethodNavigation(sideRight, methodY, active);
        if (this.isInside(mouseX, mouseY, navigation.prevX, navigation.arrowY, navigation.prevX + navigation.arrowSize, navigation.arrowY + navigation.arrowSize)) {
            return this.selectAdjacentRecipe(active, -1);
        }
        if (this.isInside(mouseX, mouseY, navigation.nextX, navigation.arrowY, navigation.nextX + navigation.arrowSize, navigation.arrowY + navigation.arrowSize)) {
            return this.selectAdjacentRecipe(active, 1);
        }

        int layoutLeft = sideLeft + 10;
        int layoutTop = methodY + 18;
        int layoutBottom = sideBottom - 10;
        int methodX = layoutLeft;
        int methodYBase = layoutTop;
        // Recipe slots are 22 pixels apart starting 18 below the navigation row; at least one is
        // checked.
        int maxVisible = Math.max(1, (layoutBottom - layoutTop) / 22);
        int visible = Math.min(recipes.size(), maxVisible);
        for (int i = 0; i < visible; i++) {
            int slotY = methodYBase + i * 22;
            if (this.isInside(mouseX, mouseY, methodX, slotY, methodX + 18, slotY + 18)) {
                this.selectRecipe(active, i);
                return true;
            }
        }
        return false;
    }

    private void selectRecipe(JustEnoughCraftingTreeNode node, int recipeIndex) {
        if (node == null || node.getRecipes().isEmpty()) {
            return;
        }
        ViewAnchor anchor = captureViewAnchor(node);
        this.clearQueuedFullExpand();
        // The index is clamped into the recipe list, so an out-of-range index picks the first or
        // last recipe.
        int selectedIndex = Mth.clamp(recipeIndex, 0, node.getRecipes().size() - 1);
        node.setSelectedRecipeIndex(selectedIndex);
        // Preferences store the recipe's source index rather than its position in the list shown.
        int sourceIndex = node.getSelectedRecipeSourceIndex();
        recipePreferenceByComponent.put(node.getComponent().stableKey(), sourceIndex);
        recipePreferenceByPath.put(node.getPathKey(), sourceIndex);
        if (node.isItemComponent()) {
            recipePreference.put(node.getStack().getItem(), sourceIndex);
        }
        // Choices made below this node belonged to the old recipe, so they are dropped before
        // children are reloaded.
        clearDescendantPreferences(node.getPathKey());
        loadNodeChildren(node);
        selectedNode = node;
        if (root != null) {
            computeLayout(root);
            restoreViewAnchor(anchor, node);
        }
        preferences.save();
        // A progressive rebuild follows so other nodes using the same preferences pick up the new
        // recipe.
        scheduleProgressiveRebuild();
    }

    private void clearDescendantPreferences(String pathKey) {
        if (pathKey == null || pathKey.isBlank()) {
            return;
        }

        // The slash ensures that only true descendants are removed, e.g. "a/b" clears "a/b/c" but
        // not "a/bc".
        String prefix = pathKey + "/";
        recipePreferenceByPath.keySet().removeIf(key -> key.startsWith(prefix));
        ingredientPreferenceByPath.keySet().removeIf(key -> key.startsWith(prefix));
        expandedState.keySet().removeIf(key -> key.startsWith(prefix));
        syncExpandedPreference();
    }

    private boolean isInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        // Edges are inclusive on all sides.
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    private record ProgressiveRebuildTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record ExpandAllTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record MethodNavigation(String page, int arrowSize, int prevX, int nextX, int arrowY) {
    }

    private record ViewAnchor(String pathKey, float screenX, float screenY) {
    }
}
