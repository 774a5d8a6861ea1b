package com.prilano.just_enough_crafting_tree.client.screen;
import com.prilano.just_enough_crafting_tree.client.screen.layout.TreeLayoutEngine;
import com.prilano.just_enough_crafting_tree.client.screen.natural.NaturalRecipeProvider;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.MethodFilteredRecipeSource;
import com.prilano.just_enough_crafting_tree.recipe.NaturalCandidateProvider;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeMethod;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSource;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSources;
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
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;

public class JustEnoughCraftingTreeScreen extends Screen {
    private final RecipeComponent rootComponent;
    private JustEnoughCraftingTreeNode root;
    private final TreeLayoutEngine<JustEnoughCraftingTreeNode> treeLayoutEngine =
            new TreeLayoutEngine<>(20.0F, 90.0F, 18.0F);
    private final List<JustEnoughCraftingTreeNode> nodes = new ArrayList<>();

    private final JustEnoughCraftingTreePreferences preferences = JustEnoughCraftingTreePreferences.load();
    private final Map<Item, Integer> recipePreference = preferences.recipePreference();
    private final Map<String, Integer> recipePreferenceByComponent = new HashMap<>();
    private final Map<String, Item> ingredientPreference = preferences.ingredientPreference();
    private final Map<String, Integer> recipePreferenceByPath = new HashMap<>();
    private final Map<String, Item> ingredientPreferenceByPath = new HashMap<>();
    private final Map<String, Boolean> expandedState = new HashMap<>();
    private final Map<String, Set<String>> disabledRecipeMethodsByComponent =
            preferences.disabledRecipeMethodsByComponent();
    private final Map<String, Map<String, RecipeMethod>> recipeMethodsByComponent = new HashMap<>();
    private final Set<String> loadedMethodComponents = new HashSet<>();

    private NaturalCandidateProvider naturalProvider;
    private JustEnoughCraftingTreeBuilder treeBuilder;
    private RecipeSource activeRecipeSource;
    private int treeRevision;
    private float contentMinX;
    private float contentMaxX;
    private float contentMinY;
    private float contentMaxY;
    private float contentCenterX;
    private float contentCenterY;
    private float zoom = 1.0F;
    private float panX = 0.0F;
    private float panY = 0.0F;
    private boolean dragging;
    private int draggingButton = -1;
    private double dragDistanceX;
    private double dragDistanceY;
    private boolean sidePanelOpen = true;
    private boolean methodPanelOpen = true;
    private int methodPanelScroll;
    private JustEnoughCraftingTreeNode selectedNode;
    private JustEnoughCraftingTreeNode pendingClickNode;
    private final ArrayDeque<DeferredTreeLoadTask> deferredTreeLoadQueue = new ArrayDeque<>();
    private boolean deferredTreeLoadPending;
    private boolean deferredTreeLoadStarted;
    private boolean renderedAtLeastOnce;
    private String deferredTreeLoadSelectedPathKey;
    private Item deferredTreeLoadSelectedItem;
    private boolean deferredTreeLoadShouldCenter;
    private boolean deferredTreeLoadSelectionApplied;
    private int deferredTreeLoadDelayTicks;
    private int deferredTreeLoadCooldownTicks;
    private int deferredTreeLoadProcessed;
    private int deferredTreeLoadDiscovered;
    private String queuedFullExpandPathKey;
    private boolean expandAllRequestedAfterDeferredLoad;
    private int fpsCurrent;
    private int adaptiveLoadingThrottleTick;
    private boolean initialFocusApplied;

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (handleExpandAllConfirmationClick(mouseX, mouseY, button)) return true;
        TreeLayout layout = computeLayout();
        if (handleMethodPanelClick(layout, mouseX, mouseY, button)) return true;
        ToggleRect toggle = getToggleRect(layout);
        if (isInside(mouseX, mouseY, toggle.left, toggle.top, toggle.right, toggle.bottom)) {
            sidePanelOpen = !sidePanelOpen;
            return true;
        }

        NodeToggleHit toggleHit = findToggleHit(layout, mouseX, mouseY);
        if (toggleHit != null) {
            if (toggleHit.expandFully()) {
                expandNodeFully(toggleHit.node());
            } else {
                toggleNode(toggleHit.node());
            }
            return true;
        }

        if (sidePanelOpen && handleDetailsClick(mouseX, mouseY, button)) return true;
        if (sidePanelOpen && isInside(mouseX, mouseY, layout.sideLeft, layout.sideTop, layout.sideRight, layout.sideBottom)) {
            return true;
        }

        if (button == 0 || button == 1) {
            dragging = true;
            draggingButton = button;
            dragDistanceX = 0.0D;
            dragDistanceY = 0.0D;
            if (button == 0) {
                pendingClickNode = findClickedNode(layout, mouseX, mouseY);
            } else {
                pendingClickNode = null;
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isExpandAllConfirmationOpen()) {
            dragging = false;
            pendingClickNode = null;
            return true;
        }
        if (dragging && button == draggingButton) {
            dragging = false;
            // A drag counts as moved once it covers 4 pixels or more, since 4² = 16. A shorter
            // left drag is treated as a click and selects the node that was under the cursor on
            // press.
            boolean moved = (dragDistanceX * dragDistanceX + dragDistanceY * dragDistanceY) >= 16.0D;
            if (button == 0 && !moved) {
                selectedNode = pendingClickNode;
                ensureNodeDetailsLoaded(selectedNode);
            }
            pendingClickNode = null;
            draggingButton = -1;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double offsetX, double offsetY) {
        if (isExpandAllConfirmationOpen()) return true;
        if (dragging && button == draggingButton && (draggingButton == 0 || draggingButton == 1)) {
            panX += (float) offsetX;
            panY += (float) offsetY;
            // Absolute offsets are summed on each axis, so dragging back and forth still counts as
            // movement.
            dragDistanceX += Math.abs(offsetX);
            dragDistanceY += Math.abs(offsetY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, offsetX, offsetY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return mouseScrolled(mouseX, mouseY, 0.0D, amount);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isExpandAllConfirmationOpen()) return true;
        if (verticalAmount == 0.0D) return false;
        TreeLayout layout = computeLayout();
        if (methodPanelOpen && isInside(mouseX, mouseY, layout.methodLeft, layout.methodTop, layout.methodRight, layout.methodBottom)) {
            int rows = buildMethodPanelRows().size();
            // Each row is 14 pixels, with 10 pixels of bottom padding. There is always at least
            // one visible row.
            int visibleRows = Math.max(1, (layout.methodBottom - methodRowsTop(layout) - 10) / 14);
            int maximumScroll = Math.max(0, rows - visibleRows);
            // Each wheel notch scrolls 3 rows, and the scroll position stays between 0 and the
            // number of rows that don't fit.
            methodPanelScroll = Mth.clamp(methodPanelScroll - (int) Math.signum(verticalAmount) * 3, 0, maximumScroll);
            return true;
        }
        double anchorX = mouseX;
        double anchorY = mouseY;
        // When the cursor is outside the tree area, zoom anchors on the centre of the tree area
        // instead.
        if (mouseX < layout.treeLeft || mouseX > layout.treeRight || mouseY < layout.treeTop || mouseY > layout.treeBottom) {
            anchorX = (layout.treeLeft + layout.treeRight) / 2.0D;
            anchorY = (layout.treeTop + layout.treeBottom) / 2.0D;
        }
        // Each notch zooms by a factor of 1.2. Zoom is clamped between 0.05 and 10, and when the
        // clamp leaves it unchanged the event is left unhandled.
        float factor = (float) Math.pow(1.2000000476837158D, verticalAmount);
        float nextZoom = Mth.clamp(zoom * factor, 0.05F, 10.0F);
        if (nextZoom == zoom) return false;
        zoomAround(layout, anchorX, anchorY, nextZoom);
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * When the recipe source changes, the builder is dropped and the tree reloads while keeping
     * the selected path. Deferred loading runs before the other queues, and those queues wait
     * until it finishes.
     */
    @Override
    public void tick() {
        super.tick();
        Minecraft client = Minecraft.getInstance();
        recordPerformanceSample(client);
        if (client.level != null) {
            RecipeSource currentSource = RecipeSources.fromClient(client);
            if (activeRecipeSource != null && activeRecipeSource != currentSource) {
                treeBuilder = null;
                scheduleDeferredTreeLoad(selectedNode == null ? null : selectedNode.getPathKey(), null, false);
            }
        }
        boolean runLoadingWork = shouldRunAdaptiveLoadingWork();
        if (runLoadingWork) {
            processDeferredTreeLoad();
        }
        // Runs on every tick regardless of throttling, so an expand-all request is taken up even
        // while loading is slowed down.
        processDeferredExpandAllRequest();
        if (!isDeferredTreeLoadRunning() && runLoadingWork) {
            processQueuedFullExpand();
            processQueuedExpandAll();
            processProgressiveRebuild();
        }
    }

    /**
     * Returns true on every tick when there is no queued work or FPS is at or above target.
     * Otherwise it returns true only once every 3 ticks, or every 8 when FPS is more than 15 below
     * target.
     */
    private boolean shouldRunAdaptiveLoadingWork() {
        if (!hasQueuedLoadingWork()) {
            adaptiveLoadingThrottleTick = 0;
            return true;
        }

        int delayTicks = adaptiveLoadingDelayTicks();
        if (delayTicks <= 1) {
            adaptiveLoadingThrottleTick = 0;
            return true;
        }

        adaptiveLoadingThrottleTick = (adaptiveLoadingThrottleTick + 1) % delayTicks;
        return adaptiveLoadingThrottleTick == 0;
    }

    private boolean hasQueuedLoadingWork() {
        return isDeferredTreeLoadRunning()
                || isProgressiveRebuildRunning()
                || isExpandAllRunning()
                || expandAllRequestedAfterDeferredLoad
                || queuedFullExpandPathKey != null && !queuedFullExpandPathKey.isBlank();
    }

    private int adaptiveLoadingDelayTicks() {
        int fps = adaptiveFpsSample();
        int target = preferences.treeLoadingTargetFps();
        // The threshold is kept at least 1, so a target of 15 or less never makes every sample
        // count as far below target.
        if (fps < Math.max(1, target - 15)) {
            return 8;
        }
        if (fps < target) {
            return 3;
        }
        return 1;
    }

    /**
     * Below target FPS only one node is loaded per tick. Within 10 of target it loads one fewer
     * than normal. Above that it adds one node per 10 extra FPS, capped at 10; for example, normal
     * 3, target 60 and FPS 95 give 3 + 2 = 5.
     */
    private int adaptiveLoadingNodesPerTick(int normal) {
        int fps = adaptiveFpsSample();
        int target = preferences.treeLoadingTargetFps();
        if (fps < target) {
            return 1;
        }
        if (fps < target + 10) {
            return Math.max(1, normal - 1);
        }
        int bonus = Math.max(0, (fps - target - 10) / 10);
        int scaled = normal + bonus;
        return Mth.clamp(scaled, normal, 10);
    }

    private long adaptiveLoadingBudgetNs(long normalBudget) {
        int fps = adaptiveFpsSample();
        int target = preferences.treeLoadingTargetFps();
        if (fps < target) {
            return Math.max(250_000L, Math.min(normalBudget, 750_000L));
        }
        if (fps < target + 10) {
            return Math.max(500_000L, normalBudget / 2L);
        }
        int bonus = Math.max(0, (fps - target - 10) / 10);
        long scaled = normalBudget + bonus * 350_000L;
        return Math.max(normalBudget, Math.min(4_000_000L, scaled));
    }

    /**
     * Uses the lower of the current FPS and the recent average, so one fast frame cannot speed
     * loading up. The result is always at least 1.
     */
    private int adaptiveFpsSample() {
        int current = fpsCurrent > 0 ? fpsCurrent : Math.max(1, Minecraft.getInstance().getFps());
        FpsStats stats = currentFpsStats();
        return Math.max(1, Math.min(current, stats.average()));
    }

    private void buildTree() {
        scheduleDeferredTreeLoad(null, null, false);
    }

    /**
     * Builds the tree synchronously, cancelling any deferred, progressive or expand-all work
     * first. Selection falls back from the focus path to the focus item, then the root item, then
     * the root.
     */
    private void rebuildTree(String focusPathKey, Item focusItem) {
        clearDeferredTreeLoad();
        cancelProgressiveRebuild();
        clearQueuedExpandAll();
        Minecraft client = Minecraft.getInstance();
        if (!ensureTreeBuilder(client)) return;
        String selectedPathKey = focusPathKey != null ? focusPathKey : selectedNode != null ? selectedNode.getPathKey() : null;
        Item selectedItem = focusItem != null ? focusItem : selectedNode != null && selectedNode.isItemComponent() ? selectedNode.getStack().getItem() : rootComponent.item();
        root = treeBuilder.buildLight(rootComponent);
        nodes.clear();
        if (root != null) {
            collectRecipeMethods(root);
            computeLayout(root);
            captureBranchPreferences(root);
        }
        if (selectedPathKey != null && root != null) {
            selectedNode = findFirstNodeByPathKey(selectedPathKey);
        }
        if (selectedNode == null && selectedItem != null && root != null) {
            selectedNode = findFirstNodeByItem(selectedItem);
        }
        if (selectedNode == null) {
            selectedNode = root;
        }
    }

    /**
     * Returns false and clears the root when there is no level or player. The builder is recreated
     * whenever the recipe source changes, and cached method data is discarded at the same time.
     * The filtered source reads the shared disabled-methods map directly.
     */
    private boolean ensureTreeBuilder(Minecraft client) {
        if (client == null || client.level == null || client.player == null) {
            root = null;
            return false;
        }
        if (naturalProvider == null && rootComponent.isItem()) {
            naturalProvider = new NaturalRecipeProvider(client);
        }
        RecipeSource currentSource = RecipeSources.fromClient(client);
        if (treeBuilder == null || activeRecipeSource != currentSource) {
            if (activeRecipeSource != currentSource) {
                recipeMethodsByComponent.clear();
                loadedMethodComponents.clear();
                invalidateMethodPanelRows();
            }
            activeRecipeSource = currentSource;
            RecipeSource filteredSource = new MethodFilteredRecipeSource(currentSource, disabledRecipeMethodsByComponent);
            treeBuilder = new JustEnoughCraftingTreeBuilder(
                    filteredSource,
                    recipePreference,
                    recipePreferenceByComponent,
                    ingredientPreference,
                    recipePreferenceByPath,
                    ingredientPreferenceByPath,
                    expandedState,
                    naturalProvider,
                    preferences.naturalAllow(),
                    preferences.naturalDeny());
        }
        return true;
    }

    /**
     * Replaces any running load, rebuild or queued expansion with a fresh deferred load. A
     * placeholder root is shown at once. The two-tick delay lets the placeholder draw before any
     * loading work starts.
     */
    private void scheduleDeferredTreeLoad(String focusPathKey, Item focusItem, boolean centerWhenLoaded) {
        cancelProgressiveRebuild();
        clearQueuedFullExpand();
        clearQueuedExpandAll();
        clearDeferredTreeLoad();
        deferredTreeLoadPending = true;
        deferredTreeLoadSelectedPathKey = focusPathKey;
        // When no focus item is given, this falls back to the root component's item, so selection
        // can still find a matching node.
        deferredTreeLoadSelectedItem = focusItem != null ? focusItem : rootComponent.item();
        deferredTreeLoadShouldCenter = centerWhenLoaded;
        deferredTreeLoadDelayTicks = 2;
        setupPlaceholderRoot();
    }

    /**
     * A single expanded root node with multiplier 1 and an amount of at least 1, keyed by the root
     * component's stable key. It matches the path key a real tree would give its root.
     */
    private void setupPlaceholderRoot() {
        JustEnoughCraftingTreeNode placeholder = new JustEnoughCraftingTreeNode(rootComponent, Math.max(1, rootComponent.amount()), false);
        placeholder.setPathKey(rootComponent.stableKey());
        placeholder.setExpanded(true);
        placeholder.setCraftMultiplier(1);
        root = placeholder;
        selectedNode = placeholder;
        nodes.clear();
        computeLayout(root);
    }

    /**
     * Runs from tick() and builds the tree breadth-first in small slices, so a large tree never
     * stalls a frame. It waits until the screen has rendered once, then counts down the initial
     * delay, then any cooldown. Each pass stops at whichever limit comes first: the node cap, the
     * nanosecond deadline or an empty queue.
     */
    private void processDeferredTreeLoad() {
        if (!deferredTreeLoadPending || !renderedAtLeastOnce) return;
        if (deferredTreeLoadDelayTicks > 0) {
            deferredTreeLoadDelayTicks--;
            return;
        }
        if (deferredTreeLoadCooldownTicks > 0) {
            deferredTreeLoadCooldownTicks--;
            return;
        }
        if (!ensureTreeBuilder(Minecraft.getInstance())) return;
        if (root == null) {
            setupPlaceholderRoot();
        }
        // The base budget is 1.2 ms. When FPS is below target it drops to at most 0.75 ms, never
        // under 0.25 ms. With FPS 30 or more above target it rises by 0.35 ms per 10 FPS, capped
        // at 4 ms.
        long deadline = System.nanoTime() + adaptiveLoadingBudgetNs(1_200_000L);
        int maxNodesThisTick = adaptiveLoadingNodesPerTick(3);
        int processedThisTick = 0;
        // The first pass loads the root on its own and counts it as discovered and processed. Its
        // children are queued with an empty ancestor set, because the root has no ancestors.
        if (!deferredTreeLoadStarted) {
            deferredTreeLoadStarted = true;
            deferredTreeLoadDiscovered = 1;
            loadDeferredTreeNode(root, Set.of());
            deferredTreeLoadProcessed++;
            processedThisTick++;
            enqueueDeferredTreeLoadChildren(root, Set.of());
            tryApplyDeferredTreeLoadSelection();
        }
        while (processedThisTick < maxNodesThisTick && !deferredTreeLoadQueue.isEmpty() && System.nanoTime() < deadline) {
            DeferredTreeLoadTask task = deferredTreeLoadQueue.removeFirst();
            deferredTreeLoadProcessed++;
            processedThisTick++;
            JustEnoughCraftingTreeNode target = task.node();
            // A null task still counts toward this tick's node cap, so a run of nulls cannot spin
            // past the limit.
            if (target == null) continue;
            // Only branches recorded as expanded are loaded. A branch collapsed since it was
            // queued is marked collapsed and skipped.
            if (!Boolean.TRUE.equals(expandedState.get(target.getPathKey()))) {
                target.setExpanded(false);
                continue;
            }
            loadDeferredTreeNode(target, task.ancestorPath());
            enqueueDeferredTreeLoadChildren(target, task.ancestorPath());
        }
        if (root != null) {
            refreshLayoutDuringLoading(false);
            tryApplyDeferredTreeLoadSelection();
        }
        // The load finishes only after the first pass has run and the queue has drained. Until
        // then the placeholder or partial tree stays visible.
        if (deferredTreeLoadStarted && deferredTreeLoadQueue.isEmpty()) {
            finishDeferredTreeLoad();
        } else if (processedThisTick > 0) {
            // This always sets the cooldown to 0, so no ticks are skipped between slices beyond
            // the adaptive throttle.
            deferredTreeLoadCooldownTicks = Math.max(0, 0);
        }
    }

    /**
     * The node is marked expanded before its children load and again afterwards. Its path key is
     * stored in expandedState so its queued children are treated as open. A null or blank key is
     * not stored.
     */
    private void loadDeferredTreeNode(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
        if (node == null) return;
        node.setExpanded(true);
        String pathKey = node.getPathKey();
        if (pathKey != null && !pathKey.isBlank()) {
            expandedState.put(pathKey, true);
        }
        loadNodeChildren(node, ancestorPath);
        node.setExpanded(true);
    }

    /**
     * Children inherit the parent's ancestors plus the parent's component key. Each task gets its
     * own immutable copy, so sibling tasks never share a mutable set.
     */
    private void enqueueDeferredTreeLoadChildren(JustEnoughCraftingTreeNode parent, Set<String> ancestorPath) {
        if (parent == null) return;
        Set<String> childAncestors = new LinkedHashSet<>(ancestorPath);
        String parentKey = parent.getComponent().stableKey();
        if (parentKey != null && !parentKey.isBlank()) {
            childAncestors.add(parentKey);
        }
        for (JustEnoughCraftingTreeNode child : parent.getChildren()) {
            if (child == null || !child.isExpandable()) continue;
            boolean shouldLoad = Boolean.TRUE.equals(expandedState.get(child.getPathKey()));
            child.setExpanded(shouldLoad);
            if (!shouldLoad) continue;
            // Discovery is capped at 10000 queued nodes. Past that cap, expanded children keep
            // their flag but are not loaded in this run.
            if (deferredTreeLoadDiscovered >= 10000) continue;
            deferredTreeLoadQueue.addLast(new DeferredTreeLoadTask(child, Set.copyOf(childAncestors)));
            deferredTreeLoadDiscovered++;
        }
    }

    /**
     * Prefers the node matching the saved path key, then the first node with the saved item, then
     * the root. This runs again after every slice, so a target that loads late can still be picked
     * up.
     */
    private void tryApplyDeferredTreeLoadSelection() {
        if (deferredTreeLoadSelectionApplied || root == null) return;
        JustEnoughCraftingTreeNode target = findFirstNodeByPathKey(deferredTreeLoadSelectedPathKey);
        if (target == null && deferredTreeLoadSelectedItem != null) {
            target = findFirstNodeByItem(deferredTreeLoadSelectedItem);
        }
        if (target == null) {
            target = root;
        }
        selectedNode = target;
        // When centering is requested, keep retrying until a node other than the root is found.
        if (deferredTreeLoadShouldCenter && !initialFocusApplied && target != root) {
            centerOnNode(target);
            initialFocusApplied = true;
            deferredTreeLoadSelectionApplied = true;
        } else if (!deferredTreeLoadShouldCenter || target != root) {
            deferredTreeLoadSelectionApplied = true;
        }
        if (deferredTreeLoadSelectionApplied) {
            ensureNodeDetailsLoaded(selectedNode);
        }
    }

    private void finishDeferredTreeLoad() {
        if (root != null) {
            computeLayout(root);
        }
        tryApplyDeferredTreeLoadSelection();
        captureBranchPreferences(root);
        clearDeferredTreeLoad();
    }

    private boolean isDeferredTreeLoadRunning() {
        return deferredTreeLoadPending;
    }

    private void clearDeferredTreeLoad() {
        deferredTreeLoadQueue.clear();
        deferredTreeLoadPending = false;
        deferredTreeLoadStarted = false;
        deferredTreeLoadSelectedPathKey = null;
        deferredTreeLoadSelectedItem = null;
        deferredTreeLoadShouldCenter = false;
        deferredTreeLoadSelectionApplied = false;
        deferredTreeLoadDelayTicks = 0;
        deferredTreeLoadCooldownTicks = 0;
        deferredTreeLoadProcessed = 0;
        deferredTreeLoadDiscovered = 0;
    }

    /**
     * Replaces the visible node list and content bounds in one step. It bumps treeRevision so
     * anything cached against the previous layout can tell it is stale.
     */
    private void computeLayout(JustEnoughCraftingTreeNode node) {
        TreeLayoutEngine.Result<JustEnoughCraftingTreeNode> result = treeLayoutEngine.layout(node);
        nodes.clear();
        nodes.addAll(result.nodes());
        contentMinX = result.minX();
        contentMaxX = result.maxX();
        contentMinY = result.minY();
        contentMaxY = result.maxY();
        contentCenterX = result.centerX();
        contentCenterY = result.centerY();
        treeRevision++;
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

    private record FpsStats(int average, int minimum, int maximum) {
    }

    private record NodeToggleHit(JustEnoughCraftingTreeNode node, boolean expandFully) {}

    private record DeferredTreeLoadTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {}
}
