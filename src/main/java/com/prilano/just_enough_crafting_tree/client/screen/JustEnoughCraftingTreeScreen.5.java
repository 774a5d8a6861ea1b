package com.prilano.just_enough_crafting_tree.client.screen;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipePage;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

public class JustEnoughCraftingTreeScreen extends Screen {
    private JustEnoughCraftingTreeNode root;
    private final List<JustEnoughCraftingTreeNode> nodes = new ArrayList<>();
    private final Map<String, Boolean> expandedState = new HashMap<>();
    private JustEnoughCraftingTreeBuilder treeBuilder;

    private float contentCenterX;
    private float contentCenterY;

    private float zoom = 1F;

    private float panX = 0F;


    private float panY = 0F;


    private boolean sidePanelOpen = true;


    private boolean methodPanelOpen = true;


    private JustEnoughCraftingTreeNode selectedNode;


    private String queuedFullExpandPathKey;
    private final ArrayDeque<ProgressiveRebuildTask> progressiveRebuildQueue = new ArrayDeque<>();
    private JustEnoughCraftingTreeNode progressiveRebuildRoot;
    private String progressiveSelectedPathKey;
    private Item progressiveSelectedItem;
    private int progressiveRebuildProcessed;

    private int progressiveRebuildDiscovered;
    private long nextLoadingLayoutRefreshNanos;
    private record NodeToggleHit(JustEnoughCraftingTreeNode node, boolean expandFully) {
    }

    private record ProgressiveRebuildTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }


    private static final class ToggleRect {
        private final int left;
        private final int top;
        private final int right;
        private final int bottom;

        private ToggleRect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    private static final class TreeLayout {
        private int outerLeft;
        private int outerTop;
        private int outerRight;
        private int outerBottom;

        private int methodWidth;
        private int methodLeft;
        private int methodTop;
        private int methodRight;
        private int methodBottom;

        private int sideWidth;
        private int sideLeft;
        private int sideTop;
        private int sideRight;
        private int sideBottom;

        private int treeLeft;
        private int treeTop;
        private int treeRight;
        private int treeBottom;
        private float offsetX;
        private float offsetY;
    }

    private record ViewAnchor(String pathKey, float screenX, float screenY) {
    }

    private record ViewBounds(float left, float top, float right, float bottom) {
    }

    private TreeLayout computeLayout() {
        TreeLayout layout = new TreeLayout();
        layout.outerLeft = 12;
        layout.outerTop = 12;
        layout.outerRight = this.width - 12;
        // Reserve room for the bottom button row
        layout.outerBottom = this.height - 12 - 20;

        layout.methodWidth = this.methodPanelOpen ? getMethodPanelWidth() : 0;
        layout.methodLeft = layout.outerLeft;
        layout.methodTop = layout.outerTop;
        layout.methodRight = layout.methodLeft + layout.methodWidth;
        layout.methodBottom = layout.outerBottom;

        layout.sideWidth = this.sidePanelOpen ? getSidePanelWidth() : 0;
        layout.sideLeft = layout.outerRight - layout.sideWidth;
        layout.sideTop = layout.outerTop;
        layout.sideRight = layout.outerRight;
        layout.sideBottom = layout.outerBottom;

        layout.treeLeft = this.methodPanelOpen ? layout.methodRight + 10 : layout.outerLeft;
        layout.treeTop = layout.outerTop;
        layout.treeRight = this.sidePanelOpen ? layout.sideLeft - 10 : layout.outerRight;
        layout.treeBottom = layout.outerBottom;
        // Clamped to at least 1 so a window narrower than both panels still yields a positive
        // size.
        float treeWidth = Math.max(1, layout.treeRight - layout.treeLeft);
        float treeHeight = Math.max(1, layout.treeBottom - layout.treeTop);
        // Centres the content in the tree area: contentCenterX maps to the middle of the tree
        // area, then pan shifts it. With treeLeft 100, width 400, pan 0, centre 50 and zoom 2,
        // offsetX = 100 + 200 - 100 = 200.
        layout.offsetX = layout.treeLeft + treeWidth / 2F + this.panX - this.contentCenterX * this.zoom;
        layout.offsetY = layout.treeTop + treeHeight / 2F + this.panY - this.contentCenterY * this.zoom;

        return layout;
    }

    private ViewAnchor captureViewAnchor(JustEnoughCraftingTreeNode node) {
        if (node == null || root == null) return null;
        TreeLayout layout = computeLayout();

        return new ViewAnchor(node.getPathKey(),
                layout.offsetX + node.getX() * zoom,
                layout.offsetY + node.getY() * zoom);
    }

    private void computeLayoutPreservingView(JustEnoughCraftingTreeNode anchorNode) {
        // The anchor must be captured before computeLayout(root) moves node coordinates, otherwise
        // the restored pan would match the new layout instead of the old view.
        ViewAnchor anchor = captureViewAnchor(anchorNode);
        computeLayout(root);
        restoreViewAnchor(anchor, anchorNode);
    }

    private void refreshLayoutDuringLoading(boolean preserveView) {
        long now = System.nanoTime();
        if (now < nextLoadingLayoutRefreshNanos || root == null) return;
        // Throttle relayouts to at most one every 100 ms while loading
        nextLoadingLayoutRefreshNanos = now + 100_000_000L;
        if (preserveView) {
            computeLayoutPreservingView(selectedNode == null ? root : selectedNode);
        } else {
            computeLayout(root);
        }
    }
    private void restoreViewAnchor(ViewAnchor anchor, JustEnoughCraftingTreeNode fallbackNode) {
        if (anchor == null || root == null) return;
        JustEnoughCraftingTreeNode node = null;
        // Look the node up by path key first because a relayout or rebuild may have replaced the
        // node objects; the passed node is only a fallback.
        if (anchor.pathKey() != null && !anchor.pathKey().isBlank()) {
            node = findFirstNodeByPathKey(anchor.pathKey());
        }
        if (node == null) node = fallbackNode;
        if (node == null) return;
        TreeLayout layout = computeLayout();
        float treeWidth = Math.max(1F, layout.treeRight - layout.treeLeft);
        float treeHeight = Math.max(1F, layout.treeBottom - layout.treeTop);
        // Solve offsetX + node.x * zoom == anchor.screenX for panX, using the same offset formula
        // as computeLayout, so the anchored node lands back on the screen point it had before the
        // relayout.
        this.panX = anchor.screenX()
                - (layout.treeLeft + treeWidth / 2F)
                - (node.getX() - contentCenterX) * zoom;
        this.panY = anchor.screenY()
                - (layout.treeTop + treeHeight / 2F)
                - (node.getY() - contentCenterY) * zoom;
    }

    private ViewBounds visibleViewBounds(TreeLayout layout) {
        // Guards the divisions below against a zoom of zero; the 48-unit margin keeps nodes just
        // outside the edge counted as visible.
        float safeZoom = Math.max(zoom, 0.0001F);
        return new ViewBounds(
                (layout.treeLeft - layout.offsetX) / safeZoom - 48F,
                (layout.treeTop - layout.offsetY) / safeZoom - 48F,
                (layout.treeRight - layout.offsetX) / safeZoom + 48F,
                (layout.treeBottom - layout.offsetY) / safeZoom + 48F);
    }
    private boolean nodeIntersects(JustEnoughCraftingTreeNode node, ViewBounds bounds) {
        float left = node.getX() - 10F;
        // The right edge runs past the node box to cover the expand toggle (8 wide, 2 gap) and the
        // full-expand toggle (12 wide) plus padding, matching the offsets used in findToggleHit.
        float right = node.getX()
                + 10F
                + 8F
                + 2F
                + 12F
                + 4F;
        float top = node.getY() - 10F;
        float bottom = node.getY() + 10F;
        return right >= bounds.left() && left <= bounds.right()
                && bottom >= bounds.top() && top <= bounds.bottom();
    }

    private boolean connectorIntersects(JustEnoughCraftingTreeNode parent,
                                        JustEnoughCraftingTreeNode child,
                                        ViewBounds bounds) {
        float padding = 20F;
        float left = Math.min(parent.getX(), child.getX()) - padding;
        float right = Math.max(parent.getX(), child.getX()) + padding;
        float top = Math.min(parent.getY(), child.getY()) - padding;
        float bottom = Math.max(parent.getY(), child.getY()) + padding;
        return right >= bounds.left() && left <= bounds.right()
                && bottom >= bounds.top() && top <= bounds.bottom();
    }

    private ToggleRect getToggleRect(TreeLayout layout) {
        int size = 14;
        // Placed inside the side panel when it is open, or at the outer right edge when it is
        // closed.
        int left = this.sidePanelOpen ? layout.sideRight - 10 - size : layout.outerRight - size - 4;
        int top = layout.outerTop + 6;
        return new ToggleRect(left, top, left + size, top + size);
    }

    private ToggleRect getMethodToggleRect(TreeLayout layout) {
        int size = 14;
        int left = this.methodPanelOpen ? layout.methodRight - 10 - size : layout.outerLeft + 4;
        // Moved lower when the method panel is closed.
        int top = this.methodPanelOpen ? layout.outerTop + 6 : layout.outerTop + 24;
        return new ToggleRect(left, top, left + size, top + size);
    }

    private JustEnoughCraftingTreeNode findClickedNode(TreeLayout layout, double mouseX, double mouseY) {
        if (mouseX < layout.treeLeft || mouseX > layout.treeRight || mouseY < layout.treeTop || mouseY > layout.treeBottom) {
            return null;
        }
        return this.findHoveredNode(mouseX, mouseY, layout.offsetX, layout.offsetY);
    }


    private NodeToggleHit findToggleHit(TreeLayout layout, double mouseX, double mouseY) {
        // Toggles are not interactive when zoomed out this far
        if (this.zoom < 0.35F) return null;
        if (mouseX < layout.treeLeft || mouseX > layout.treeRight || mouseY < layout.treeTop || mouseY > layout.treeBottom) {
            return null;
        }

        // Convert screen coordinates to tree space so the hit boxes can be tested against unzoomed
        // node positions.
        double treeMouseX = (mouseX - layout.offsetX) / this.zoom;
        double treeMouseY = (mouseY - layout.offsetY) / this.zoom;
        int size = 8;

        for (JustEnoughCraftingTreeNode node : nodes) {
            if (!this.isNodeToggleVisible(node)) continue;
            float left = node.getX() - 10F;
            float top = node.getY() - 10F;
            // The toggle sits 2 units right of the 20-unit node box; the full-expand toggle
            // follows after another 2-unit gap.
            float toggleX = left + 20F + 2F;
            float y = top + 6F;

            if (treeMouseX >= toggleX && treeMouseX <= toggleX + size
                    && treeMouseY >= y && treeMouseY <= y + size) {
                return new NodeToggleHit(node, false);
            }

            float fullToggleX = toggleX + size + 2F;
            float fullToggleW = 12F;
            if (treeMouseX >= fullToggleX && treeMouseX <= fullToggleX + fullToggleW
                    && treeMouseY >= y && treeMouseY <= y + size) {
                return new NodeToggleHit(node, true);
            }
        }
        return null;
    }

    private void toggleNode(JustEnoughCraftingTreeNode toggleNode) {
        if (toggleNode == null) return;
        ViewAnchor anchor = captureViewAnchor(toggleNode);
        // Read before clearing queued work, so a rebuild that was running can be restarted after
        // the toggle.
        boolean rebuildWasRunning = isProgressiveRebuildRunning();
        clearQueuedFullExpand();
        clearQueuedExpandAll();
        boolean next = !toggleNode.isExpanded();
        toggleNode.setExpanded(next);
        String togglePathKey = toggleNode.getPathKey();
        // Only expanded paths are stored; a missing key means collapsed, which is how the
        // progressive rebuild reads it.
        if (next) expandedState.put(togglePathKey, true);
        else expandedState.remove(togglePathKey);
        syncExpandedPreference();
        // Children are loaded lazily, so expanding a node with none yet fetches one level first.
        if (next && toggleNode.getChildren().isEmpty()) {
            loadNodeChildren(toggleNode);
            selectedNode = toggleNode;
            computeLayout(root);
        } else {
            computeLayout(root);
        }
        restoreViewAnchor(anchor, toggleNode);
        if (rebuildWasRunning) scheduleProgressiveRebuild();
    }

    private void loadNodeChildren(JustEnoughCraftingTreeNode node) {
        if (node == null || treeBuilder == null) return;
        // LinkedHashSet keeps the root-to-node order of the ancestor component keys passed to the
        // builder.
        Set<String> ancestorPath = new LinkedHashSet<>();
        collectAncestorPath(root, node, ancestorPath);
        loadNodeChildren(node, ancestorPath);
    }

    private void loadNodeChildren(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
        if (node == null || treeBuilder == null) return;

        JustEnoughCraftingTreeNode loaded = treeBuilder.buildTrackingNodeLevelLight(
                node, ancestorPath == null ? Set.of() : ancestorPath);
        if (loaded != null) copyLoadedNodeState(node, loaded);
    }

    private void ensureNodeDetailsLoaded(JustEnoughCraftingTreeNode node) {
        // Skipped when recipes are already present, so details load at most once per node.
        if (node == null || treeBuilder == null || !node.getRecipes().isEmpty()) return;
        ViewAnchor anchor = captureViewAnchor(node);
        loadNodeChildren(node);
        if (root != null) {
            computeLayout(root);
            restoreViewAnchor(anchor, node);
        }
    }

    private boolean collectAncestorPath(JustEnoughCraftingTreeNode current,
                                        JustEnoughCraftingTreeNode target,
                                        Set<String> path) {
        if (current == null || target == null) return false;
        if (current == target) return true;

        // Backtracking search: the key is added on the way down and removed when this branch does
        // not contain the target, so the set ends holding only the ancestors of the target, never
        // the target itself.
        String componentKey = current.getComponent().stableKey();
        path.add(componentKey);
        for (JustEnoughCraftingTreeNode child : current.getChildren()) {
            if (collectAncestorPath(child, target, path)) return true;
        }
        path.remove(componentKey);
        return false;
    }

    private void copyLoadedNodeState(JustEnoughCraftingTreeNode target,
                                     JustEnoughCraftingTreeNode loaded) {
        target.setRecipe(loaded.getRecipe());
        target.setRecipePage(loaded.getRecipePage());
        target.setRecipesHydrated(loaded.areRecipesHydrated());
        target.setSelectedRecipeIndex(loaded.getSelectedRecipeIndex());
        target.setExpandable(loaded.isExpandable());
        target.setIngredientOptions(loaded.getIngredientOptions());
        target.setComponentOptions(loaded.getComponentOptions());
        target.setSelectedIngredientIndex(loaded.getSelectedIngredientIndex());
        target.setCountPerCraft(loaded.getCountPerCraft());
        target.setCraftMultiplier(loaded.getCraftMultiplier());
        // Children are replaced in place so the target node object, and anything holding it, stays
        // valid.
        target.getChildren().clear();
        target.getChildren().addAll(loaded.getChildren());
        collectRecipeMethods(target);
    }

    private boolean loadRecipePage(JustEnoughCraftingTreeNode node, int offset, int preferredSourceIndex) {
        if (node == null || treeBuilder == null) return false;
        RecipeCandidate currentRecipe = node.getRecipe();
        int fallbackIndex = node.getSelectedRecipeIndex();
        RecipePage<RecipeCandidate> page = treeBuilder.displayPage(
                node.getComponent(),
                nodeDepth(node),
                Math.max(0, offset),
                20);
        node.setRecipePage(page);
        List<RecipeCandidate> recipes = page.recipes();
        if (recipes.isEmpty()) {
            node.setRecipe(null);
            return false;
        }

        // Prefer the recipe at the requested source index; if that is not on this page, fall back
        // to one matching the previous recipe, then to the clamped old index.
        int selectedIndex = page.localIndexOfSourceIndex(preferredSourceIndex);
        if (selectedIndex < 0) selectedIndex = findMatchingRecipeIndex(recipes, currentRecipe, fallbackIndex);
        node.setSelectedRecipeIndex(selectedIndex);
        node.setRecipe(recipes.get(node.getSelectedRecipeIndex()));
        collectRecipeMethods(node);
        invalidateMethodPanelRows();
        return true;
    }

    private boolean selectAdjacentRecipe(JustEnoughCraftingTreeNode node, int direction) {
        if (node == null || direction == 0 || node.getRecipes().isEmpty()) return false;
        int selected = node.getSelectedRecipeIndex();
        // signum limits each step to one recipe whatever the magnitude of direction.
        int localTarget = selected + Integer.signum(direction);
        if (localTarget >= 0 && localTarget < node.getRecipes().size()) {
            selectRecipe(node, localTarget);
            return true;
        }
        RecipePage<RecipeCandidate> page = node.getRecipePage();
        // Stepping past either end of the loaded page loads the neighbouring page of 20.
        if (direction > 0 && page.hasNext()) {
            int sourceTarget = page.nextOffset();
            if (loadRecipePage(node, sourceTarget, sourceTarget) && !node.getRecipes().isEmpty()) {
                int target = node.getRecipePage().localIndexOfSourceIndex(sourceTarget);
                selectRecipe(node, target >= 0 ? target : 0);
                return true;
            }
        } else if (direction < 0 && page.hasPrevious()) {
            // An empty page has no source indexes, so the requested offset stands in for the first
            // index.
            int firstSourceIndex = page.sourceIndexes().isEmpty() ? page.requestedOffset() : page.sourceIndexes().get(0);
            int sourceTarget = Math.max(0, firstSourceIndex - 1);
            // Load the page that ends on the recipe just before the current page
            int previousOffset = Math.max(0, sourceTarget - 20 + 1);
            if (loadRecipePage(node, previousOffset, sourceTarget) && !node.getRecipes().isEmpty()) {
                int target = node.getRecipePage().localIndexOfSourceIndex(sourceTarget);
                // If the target is not found, select the last recipe when stepping backwards.
                selectRecipe(node, target >= 0 ? target : node.getRecipes().size() - 1);
                return true;
            }
        }
        return false;
    }

    private int findMatchingRecipeIndex(List<RecipeCandidate> recipes,
                                        RecipeCandidate currentRecipe,
                                        int fallbackIndex) {
        // Returns 0 on an empty list; callers must check emptiness before indexing.
        if (recipes.isEmpty()) return 0;
        String currentKey = recipeMatchKey(currentRecipe);
        // A null recipe gives a blank key, which skips matching and goes to the fallback index.
        if (!currentKey.isBlank()) {
            for (int index = 0; index < recipes.size(); index++) {
                if (currentKey.equals(recipeMatchKey(recipes.get(index)))) return index;
            }
        }
        // The old index may be past the end of a shorter page, so it is clamped into range.
        return Mth.clamp(fallbackIndex, 0, recipes.size() - 1);
    }

    private String recipeMatchKey(RecipeCandidate recipe) {
        if (recipe == null) return "";
        StringBuilder builder = new StringBuilder();
        builder.append(recipe.methodKey())
                .append('|').append(recipe.label())
                .append('|').append(recipe.outputCount())
                .append('|');
        appendRecipeSlotsKey(builder, recipe.outputSlots());
        builder.append('|');
        appendRecipeSlotsKey(builder, recipe.inputSlots());
        builder.append('|');
        appendRecipeSlotsKey(builder, recipe.stationSlots());
        return builder.toString();
    }

    private void appendRecipeSlotsKey(StringBuilder builder, List<RecipeSlot> slots) {
        for (RecipeSlot slot : slots) {
            builder.append('[').append(slot.countPerCraft()).append(':');
            List<String> ids = new ArrayList<>();
            for (RecipeComponent component : slot.components()) {
                if (component != null) ids.add(component.stableKey());
            }
            // Sorted so the key does not depend on component order
            ids.sort(String::compareTo);
            builder.append(String.join(",", ids)).append(']');
        }
    }


    private int nodeDepth(JustEnoughCraftingTreeNode node) {
        String pathKey = node == null ? null : node.getPathKey();
        // Depth is the count of '/' separators in the path key; a missing or blank key counts as
        // depth 0.
        if (pathKey == null || pathKey.isBlank()) return 0;
        int depth = 0;
        for (int index = 0; index < pathKey.length(); index++) {
            if (pathKey.charAt(index) == '/') depth++;
        }
        return depth;
    }

    private boolean isTreeConstructionRunning() {
        return isDeferredTreeLoadRunning() || isProgressiveRebuildRunning() || isExpandAllRunning()
                || (queuedFullExpandPathKey != null && !queuedFullExpandPathKey.isBlank());
    }

    private void scheduleProgressiveRebuild() {
        cancelProgressiveRebuild();
        if (root == null || treeBuilder == null) return;
        progressiveSelectedPathKey = selectedNode == null ? null : selectedNode.getPathKey();
        progressiveSelectedItem = selectedNode != null && selectedNode.isItemComponent()
                ? selectedNode.getStack().getItem()
                : null;
        // The rebuild works on a fresh shallow copy of the root, so the displayed tree is
        // unchanged while the new one fills in.
        progressiveRebuildRoot = shallowRebuildNode(root);
        progressiveRebuildRoot.setExpanded(true);
        progressiveRebuildQueue.addLast(new ProgressiveRebuildTask(progressiveRebuildRoot, Set.of()));
        progressiveRebuildProcessed = 0;
        // The root is counted as discovered before any task is processed.
        progressiveRebuildDiscovered = 1;
    }

    private JustEnoughCraftingTreeNode shallowRebuildNode(JustEnoughCraftingTreeNode source) {
        JustEnoughCraftingTreeNode copy = new JustEnoughCraftingTreeNode(
                source.getComponent(), source.getCount(), source.isStation());
        copy.setCountPerCraft(source.getCountPerCraft());
        copy.setCraftMultiplier(source.getCraftMultiplier());
        copy.setExpandable(source.isExpandable());
        copy.setExpanded(source.isExpanded());
        copy.setPathKey(source.getPathKey());
        copy.setIngredientOptions(source.getIngredientOptions());
        copy.setComponentOptions(source.getComponentOptions());
        copy.setSelectedIngredientIndex(source.getSelectedIngredientIndex());
        return copy;
    }

    private void processProgressiveRebuild() {
        if (!isProgressiveRebuildRunning()) return;
        if (treeBuilder == null) {
            cancelProgressiveRebuild();
            return;
        }
        // Each tick is bounded both by a time budget and by a node count so the screen stays
        // responsive; the loop stops at whichever limit comes first.
        long deadline = System.nanoTime() + adaptiveLoadingBudgetNs(2_500_000L);
        int maxNodesThisTick = adaptiveLoadingNodesPerTick(3);
        int processedThisTick = 0;

        while (processedThisTick < maxNodesThisTick && !progressiveRebuildQueue.isEmpty()) {
            ProgressiveRebuildTask task = progressiveRebuildQueue.removeFirst();
            progressiveRebuildProcessed++;
            processedThisTick++;

            JustEnoughCraftingTreeNode target = task.node();
            if (target != null) {
                // The root is always loaded; other nodes are loaded only if their path was saved
                // as expanded.
                boolean shouldLoad = target == progressiveRebuildRoot
                        || Boolean.TRUE.equals(expandedState.get(target.getPathKey()));
                target.setExpanded(shouldLoad);
                if (shouldLoad) {
                    JustEnoughCraftingTreeNode loaded = treeBuilder.buildTrackingNodeLevelLight(
                            target, task.ancestorPath());
                    if (loaded != null) {
                        copyLoadedNodeState(target, loaded);
                        // Set again after copying because the loaded state may have come back
                        // collapsed.
                        target.setExpanded(true);
                        enqueueExpandedChildren(target, task.ancestorPath());
                    }
                }
            }

            // The deadline is checked after each node, so at least one node is handled per tick
            // even on an exhausted budget.
            if (System.nanoTime() >= deadline) break;
        }

        // Finishes only once the queue drains; a tick stopped by the budget leaves the remaining
        // tasks for the next call.
        if (progressiveRebuildQueue.isEmpty()) finishProgressiveRebuild();
    }

}
