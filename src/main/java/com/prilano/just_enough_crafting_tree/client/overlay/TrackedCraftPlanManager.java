/*
 * Keeps a set of floating crafting-plan windows over a container screen, each holding its own copy
 * of a crafting tree rooted at one tracked node, and works out for each window the next step given
 * the items counted in the open menu. The single instance is driven from outside: the end-of-tick
 * call loads unexpanded tree levels a few nodes at a time within a time budget, the render call
 * builds per-window content and layout and draws the windows and then the dock, and the mouse
 * calls reuse the last rendered layouts for hit testing, dragging, zooming and dock reordering.
 * Plan status, content, layouts and inventory counts are cached per game tick and keyed by
 * revision counters, so any change to window state must go through invalidatePlanCache or
 * clearRenderedState. Windows are restored from persistence on first use and saved after each
 * state change.
 */
package com.prilano.just_enough_crafting_tree.client.overlay;

import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeNode;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeScreen;
import com.prilano.just_enough_crafting_tree.integration.jei.JeiComponentPresentation;
import com.prilano.just_enough_crafting_tree.mixin.HandledScreenAccessor;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.PlayerCraftingGrid;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponentType;
import com.prilano.just_enough_crafting_tree.recipe.RecipePage;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSources;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Singleton with a private constructor; every public entry point except getInstance first calls
 * ensureTrackedWindowsLoaded, directly or through an overload, so restored windows exist before
 * any query or change.
 */
public final class TrackedCraftPlanManager {
    private static final TrackedCraftPlanManager INSTANCE = new TrackedCraftPlanManager();

    /**
     * All sizes below are in unscaled content pixels. Slots in a row step by SLOT_SIZE + SLOT_GAP
     * = 24 pixels.
     */
    private static final int SLOT_SIZE = 18;
    private static final int SLOT_GAP = 6;
    private static final int WINDOW_MARGIN = 8;
    private static final int BODY_PADDING = 10;
    private static final int HEADER_HEIGHT = 20;
    private static final int HEADER_PADDING = 6;
    private static final int RECIPE_SIDE_GAP = 12;
    private static final int RECIPE_TEXT_GAP = 4;
    /**
     * The header control strip is CONTROL_COUNT * CONTROL_SIZE + (CONTROL_COUNT - 1) * CONTROL_GAP
     * = 5 * 14 + 4 * 2 = 78 pixels wide, and it is anchored HEADER_PADDING from the right edge.
     */
    private static final int CONTROL_SIZE = 14;
    private static final int CONTROL_GAP = 2;
    private static final int CONTROL_COUNT = 5;
    private static final int CONTROL_HIT_PADDING = 2;
    /**
     * The dock strip occupies the bottom DOCK_HEIGHT + DOCK_MARGIN = 38 screen pixels; windows are
     * clamped to stay above dockTop, for example above y 202 on a 240-pixel-high screen.
     */
    private static final int DOCK_MARGIN = 8;
    private static final int DOCK_HEIGHT = 30;
    private static final int DOCK_TAB_WIDTH = 28;
    private static final int DOCK_TAB_HEIGHT = 24;
    private static final int DOCK_TAB_GAP = 4;
    private static final int MIN_INVENTORY_TOP = 8;
    private static final int MIN_WINDOW_WIDTH = 164;
    /**
     * The requested window scale is kept between MIN_SCALE and MAX_SCALE and changes by SCALE_STEP
     * per zoom click or scroll notch; resolveScale may go lower, down to AUTO_FIT_MIN_SCALE and
     * below, when the content would not fit the screen.
     */
    private static final float DEFAULT_WINDOW_SCALE = 0.82f;
    private static final float MIN_SCALE = 0.45f;
    private static final float MAX_SCALE = 1.9f;
    private static final float SCALE_STEP = 0.1f;
    private static final float AUTO_FIT_MIN_SCALE = 0.22f;
    /**
     * Window i is drawn at depth OVERLAY_RENDER_Z + i * OVERLAY_LAYER_STEP_Z, so the third window
     * sits at 400 + 2 * 256 = 912 and the dock one step above the last window.
     */
    private static final float OVERLAY_RENDER_Z = 400.0f;
    private static final float OVERLAY_LAYER_STEP_Z = 256.0f;
    private static final int TARGET_FPS = 60;
    /**
     * Hydration limits per window and tick; updateHydrationSpeed picks the actual node count and
     * time budget from the frame rate within these bounds.
     */
    private static final int DEFAULT_HYDRATION_NODES_PER_TICK = 1;
    private static final int MAX_HYDRATION_NODES_PER_TICK = 4;
    private static final long DEFAULT_HYDRATION_BUDGET_NANOS = 750_000L;
    private static final long MIN_HYDRATION_BUDGET_NANOS = 250_000L;
    private static final long MAX_HYDRATION_BUDGET_NANOS = 2_000_000L;

    /**
     * Order of this list is the dock tab order and the base draw order; renderWindowOrder moves
     * only the focused window to the end, and findWindowContaining prefers later entries.
     */
    private final List<TrackedWindow> windows = new ArrayList<>();
    /**
     * Window being moved by its title bar, with the offset from the mouse to the window's top-left
     * corner captured at press time so the window does not jump under the cursor.
     */
    private TrackedWindow draggingWindow;
    private double dragOffsetX;
    private double dragOffsetY;
    /**
     * Dock tab pressed but not yet released. The start position lets a move of more than 3 pixels
     * turn the press into a reorder drag; without that move the release is handled as a tab click.
     */
    private TrackedWindow draggingDockWindow;
    private double dockDragStartX;
    private double dockDragStartY;
    private boolean dockDragMoved;
    /**
     * Id of the focused window; it may point to a minimized or removed window, so readers go
     * through focusedWindow, which falls back to the first visible one.
     */
    private String focusedWindowId;
    /**
     * Layouts and dock from the most recent frame, used by interactionState so clicks hit exactly
     * what was drawn. A width or height of -1 means nothing valid has been rendered.
     */
    private final Map<String, WindowLayout> lastRenderedLayouts = new HashMap<>();
    private DockLayout lastRenderedDockLayout;
    private int lastRenderedScreenWidth = -1;
    private int lastRenderedScreenHeight = -1;
    /**
     * Render state cached by tick, renderRevision and screen size; clearRenderedState increments
     * renderRevision, which forces the next frame to recompute.
     */
    private RenderState cachedRenderState;
    private long cachedRenderTick = Long.MIN_VALUE;
    private int cachedRenderRevision = Integer.MIN_VALUE;
    private int renderRevision;
    /**
     * Inventory counts shared by all windows for one tick. The map is unmodifiable, so callers
     * that consume counts copy it first.
     */
    private Map<Item, Integer> cachedInventoryCounts = Map.of();
    private long cachedInventoryTick = Long.MIN_VALUE;
    /**
     * restoredTrackedWindows makes the restore run once; restoringTrackedWindows blocks re-entrant
     * loading and any save while the restore is still running.
     */
    private boolean restoredTrackedWindows;
    private boolean restoringTrackedWindows;

    private TrackedCraftPlanManager() {
    }

    public static TrackedCraftPlanManager getInstance() {
        return INSTANCE;
    }

    public boolean hasPlan() {
        ensureTrackedWindowsLoaded();
        return !this.windows.isEmpty();
    }

    public void track(JustEnoughCraftingTreeNode node) {
        track(node, null, Set.of());
    }

    public void track(JustEnoughCraftingTreeNode node, JustEnoughCraftingTreeBuilder builder, Set<String> ancestorPath) {
        track(node, builder, ancestorPath, ItemStack.EMPTY, Map.of(), Map.of());
    }

    /**
     * Tracking a node whose path key is already a window root resets that window in place and
     * brings it to the front rather than adding a duplicate. With no builder the whole subtree is
     * deep-copied and never hydrated from here; with a builder only the node itself is copied and
     * its children are loaded lazily. The source maps are filtered to entries on the node's own
     * path before storing.
     */
    public void track(
            JustEnoughCraftingTreeNode node,
            JustEnoughCraftingTreeBuilder builder,
            Set<String> ancestorPath,
            ItemStack sourceTreeRootStack,
            Map<String, Integer> sourceRecipePreferenceByPath,
            Map<String, Item> sourceIngredientPreferenceByPath
    ) {
        ensureTrackedWindowsLoaded();
        if (node == null) {
            return;
        }

        TrackedWindow existingWindow = findWindowByRootPath(node.getPathKey());
        if (existingWindow != null) {
            resetWindow(existingWindow, node, builder, ancestorPath, sourceTreeRootStack, sourceRecipePreferenceByPath, sourceIngredientPreferenceByPath);
            existingWindow.minimized = false;
            focusWindow(existingWindow);
            saveTrackedWindows();
            return;
        }

        TrackedWindow window = new TrackedWindow(UUID.randomUUID().toString());
        resetWindow(window, node, builder, ancestorPath, sourceTreeRootStack, sourceRecipePreferenceByPath, sourceIngredientPreferenceByPath);
        this.windows.add(window);
        focusWindow(window);
        saveTrackedWindows();
    }

    /**
     * Drops every window and any drag in progress, then saves the now empty list so the cleared
     * state survives a restart.
     */
    public void clear() {
        ensureTrackedWindowsLoaded();
        this.windows.clear();
        this.draggingWindow = null;
        this.draggingDockWindow = null;
        this.focusedWindowId = null;
        clearRenderedState();
        saveTrackedWindows();
    }

    /**
     * Removes only windows whose root path equals the key exactly; a window that merely contains
     * the path as a descendant stays. Rendered state is cleared in every case, but the list is
     * saved only when something was removed.
     */
    public void removeTrackingRoot(String pathKey) {
        ensureTrackedWindowsLoaded();
        if (pathKey == null || pathKey.isBlank()) {
            return;
        }

        boolean removed = this.windows.removeIf(window -> window.root != null && pathKey.equals(window.root.getPathKey()));
        if (this.draggingWindow != null && this.draggingWindow.root != null && pathKey.equals(this.draggingWindow.root.getPathKey())) {
            this.draggingWindow = null;
        }
        if (this.draggingDockWindow != null && this.draggingDockWindow.root != null && pathKey.equals(this.draggingDockWindow.root.getPathKey())) {
            this.draggingDockWindow = null;
        }

        // Focus may have pointed at a removed window, so another visible window is chosen before
        // the next frame.
        if (removed) {
            ensureValidFocus();
        }
        clearRenderedState();
        if (removed) {
            saveTrackedWindows();
        }
    }

    public boolean isTrackingRoot(String pathKey) {
        ensureTrackedWindowsLoaded();
        return findWindowByRootPath(pathKey) != null;
    }

    public boolean containsPath(String pathKey) {
        ensureTrackedWindowsLoaded();
        return findWindowContaining(pathKey) != null;
    }

    public boolean isCompleted(String pathKey) {
        return isCompleted(pathKey, null);
    }

    /**
     * With a preferred root only that window is consulted; without one, the last window whose root
     * contains the path decides. A path is completed only when it belongs to that window's tree
     * and was marked there.
     */
    public boolean isCompleted(String pathKey, String preferredRootPathKey) {
        ensureTrackedWindowsLoaded();
        TrackedWindow window = findCompletionWindow(pathKey, preferredRootPathKey);
        return window != null && window.completedPaths.contains(pathKey);
    }

    public void toggleCompleted(String pathKey) {
        toggleCompleted(pathKey, null);
    }

    /**
     * Flips the mark: Set.add returns false when the path is already present, in which case it is
     * removed. The plan cache is invalidated so the next step is recomputed, and the change is
     * saved at once.
     */
    public void toggleCompleted(String pathKey, String preferredRootPathKey) {
        ensureTrackedWindowsLoaded();
        TrackedWindow window = findCompletionWindow(pathKey, preferredRootPathKey);
        if (window == null || !pathBelongsToWindow(window, pathKey)) {
            return;
        }
        if (!window.completedPaths.add(pathKey)) {
            window.completedPaths.remove(pathKey);
        }
        invalidatePlanCache(window);
        saveTrackedWindows();
    }

    /**
     * Returns the window whose tree owns the path, or null. For example, with preferred root "a"
     * the path "a/b" resolves to that window, while "ab" does not, because ownership requires the
     * root key or the root key followed by a slash.
     */
    private TrackedWindow findCompletionWindow(String pathKey, String preferredRootPathKey) {
        if (pathKey == null || pathKey.isBlank()) {
            return null;
        }

        TrackedWindow window;
        if (preferredRootPathKey != null && !preferredRootPathKey.isBlank()) {
            window = findWindowByRootPath(preferredRootPathKey);
        } else {
            window = findWindowContaining(pathKey);
        }

        return pathBelongsToWindow(window, pathKey) ? window : null;
    }

    private static boolean pathBelongsToWindow(TrackedWindow window, String pathKey) {
        return window != null && window.root != null && pathBelongsToRoot(window.root.getPathKey(), pathKey);
    }

    /**
     * Prefix test on path segments: "r/1" and "r" belong to root "r", but "r1" does not. Blank or
     * null keys never match.
     */
    static boolean pathBelongsToRoot(String rootPathKey, String pathKey) {
        return rootPathKey != null && !rootPathKey.isBlank()
                && pathKey != null && !pathKey.isBlank()
                && (pathKey.equals(rootPathKey) || pathKey.startsWith(rootPathKey + "/"));
    }

    /**
     * Negative indices are treated as 0, so depth never drops below OVERLAY_RENDER_Z.
     */
    static float overlayLayerDepth(int layerIndex) {
        return OVERLAY_RENDER_Z + Math.max(0, layerIndex) * OVERLAY_LAYER_STEP_Z;
    }

    static int inventoryAnchorTop(HandledScreenAccessor accessor) {
        return accessor.simpleCraftTree$getTop();
    }

    /**
     * Runs hydration for every window over a snapshot of the list, so the loop does not depend on
     * later changes to the window list.
     */
    public void onEndClientTick(Minecraft client) {
        ensureTrackedWindowsLoaded();
        if (this.windows.isEmpty()) {
            return;
        }

        for (TrackedWindow window : List.copyOf(this.windows)) {
            hydrateWindow(window, client);
        }
    }

    /**
     * Returns true when the click is consumed by the overlay. Any button focuses the topmost
     * window under the cursor; only the left button reaches header controls, title-bar dragging
     * and the dock. Controls are tested before the title bar because they sit inside the header.
     */
    public boolean handleInventoryClick(HandledScreenAccessor accessor, int screenWidth, int screenHeight, double mouseX, double mouseY, int button) {
        ensureTrackedWindowsLoaded();
        if (this.windows.isEmpty()) {
            return false;
        }

        RenderState renderState = interactionState(accessor, screenWidth, screenHeight, Minecraft.getInstance());
        // Interaction layouts are in draw order with the focused window last, so the reverse
        // search inside topmostLayoutAt finds the window that is visually on top.
        WindowLayout topWindow = topmostLayoutAt(renderState.windowLayouts, mouseX, mouseY);
        if (topWindow != null) {
            focusWindow(topWindow.window);
            if (button == 0) {
                WindowControl control = topWindow.controlAt(mouseX, mouseY);
                if (control != null) {
                    return handleWindowControl(control, accessor, topWindow, screenWidth, screenHeight, mouseX, mouseY);
                }
                if (topWindow.titleBarContains(mouseX, mouseY)) {
                    this.draggingWindow = topWindow.window;
                    this.dragOffsetX = mouseX - topWindow.left;
                    this.dragOffsetY = mouseY - topWindow.top;
                    return true;
                }
            }
            return topWindow.contains(mouseX, mouseY);
        }

        // The dock is only tested when no window covers the cursor, so a window overlapping the
        // dock takes the click.
        if (renderState.dockLayout != null) {
            DockTabLayout dockTab = renderState.dockLayout.tabAt(mouseX, mouseY);
            if (button == 0 && dockTab != null) {
                // A press on a tab only records a candidate drag; whether it becomes a click or a
                // reorder is decided by later drag and release events.
                this.draggingDockWindow = dockTab.window();
                this.dockDragStartX = mouseX;
                this.dockDragStartY = mouseY;
                this.dockDragMoved = false;
                return true;
            }
            // The add button opens a new tree screen for a chosen item; it returns false when no
            // item can be found, so the click passes through.
            if (button == 0 && renderState.dockLayout.addContains(mouseX, mouseY)) {
                return openSelectionSourceTree(Minecraft.getInstance(), accessor);
            }
        }

        return false;
    }

    /**
     * Handles left-button drags only. A pending dock-tab press takes priority over window
     * dragging, and both paths return true while they own the drag so the screen does not also
     * react to it.
     */
    public boolean handleInventoryDragged(HandledScreenAccessor accessor, int screenWidth, int screenHeight, double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        ensureTrackedWindowsLoaded();
        if (button != 0) {
            return false;
        }

        if (this.draggingDockWindow != null) {
            RenderState renderState = interactionState(accessor, screenWidth, screenHeight, Minecraft.getInstance());
            DockLayout dockLayout = renderState.dockLayout;
            if (dockLayout == null) {
                return false;
            }
            // The 3-pixel threshold on either axis separates a shaky click from a drag; once set,
            // dockDragMoved stays true until release.
            if (!this.dockDragMoved && (Math.abs(mouseX - this.dockDragStartX) > 3.0 || Math.abs(mouseY - this.dockDragStartY) > 3.0)) {
                this.dockDragMoved = true;
            }
            if (this.dockDragMoved) {
                // Tabs move only while the cursor stays inside the dock's reorder band. The
                // reorder is saved on release, and the render state is cleared only when the order
                // actually changed.
                if (dockLayout.reorderContains(mouseX, mouseY)) {
                    int targetIndex = dockLayout.targetIndexFor(mouseX, this.draggingDockWindow);
                    if (moveWindowToDockIndex(this.draggingDockWindow, targetIndex)) {
                        clearRenderedState();
                    }
                }
                return true;
            }
            // Before the threshold is crossed the drag is still swallowed so the tab press is not
            // passed to the screen.
            return true;
        }

        if (this.draggingWindow == null || this.draggingWindow.root == null) {
            return false;
        }

        RenderState renderState = interactionState(accessor, screenWidth, screenHeight, Minecraft.getInstance());
        WindowLayout layout = findLayout(renderState.windowLayouts, this.draggingWindow.id);
        if (layout == null) {
            return false;
        }

        // Keeps the window inside the side margins and above the dock. Math.max pins an oversize
        // window at the margin; for example, on a 400-pixel-wide screen a 150-pixel window can
        // range over left values 8 to 242.
        this.draggingWindow.left = Mth.clamp(mouseX - this.dragOffsetX, WINDOW_MARGIN, Math.max(WINDOW_MARGIN, screenWidth - layout.width - WINDOW_MARGIN));
        this.draggingWindow.top = Mth.clamp(mouseY - this.dragOffsetY, WINDOW_MARGIN, Math.max(WINDOW_MARGIN, dockTop(screenHeight) - layout.height - WINDOW_MARGIN));
        // Marking the position as set stops computeWindowLayout from re-running the default
        // placement over the dragged position.
        this.draggingWindow.positionInitialized = true;
        clearRenderedState();
        return true;
    }

    /**
     * Ends whichever drags are active. A dock press that never moved is treated as a tab click; a
     * moved tab or a dragged window is saved here, so positions are persisted once per drag rather
     * than on every move.
     */
    public boolean handleInventoryRelease(int button) {
        ensureTrackedWindowsLoaded();
        if (button != 0) {
            return false;
        }

        boolean handled = false;
        if (this.draggingDockWindow != null) {
            TrackedWindow releasedWindow = this.draggingDockWindow;
            boolean moved = this.dockDragMoved;
            this.draggingDockWindow = null;
            this.dockDragMoved = false;
            if (moved) {
                clearRenderedState();
                saveTrackedWindows();
            } else {
                handleDockTabClick(releasedWindow);
            }
            handled = true;
        }

        if (this.draggingWindow != null) {
            this.draggingWindow = null;
            saveTrackedWindows();
            handled = true;
        }
        return handled;
    }

    /**
     * Zooms the window under the cursor by one step, keeping the point under the cursor fixed.
     * Returns false when no window is under the cursor, so the scroll reaches the screen instead.
     */
    public boolean handleInventoryScroll(HandledScreenAccessor accessor, int screenWidth, int screenHeight, double mouseX, double mouseY, double amount) {
        ensureTrackedWindowsLoaded();
        if (this.windows.isEmpty() || amount == 0.0) {
            return false;
        }

        Minecraft client = Minecraft.getInstance();
        RenderState renderState = interactionState(accessor, screenWidth, screenHeight, client);
        WindowLayout topWindow = topmostLayoutAt(renderState.windowLayouts, mouseX, mouseY);
        if (topWindow == null) {
            return false;
        }
        return zoomWindowAround(accessor, screenWidth, screenHeight, topWindow.window, mouseX, mouseY, amount > 0.0 ? SCALE_STEP : -SCALE_STEP, client);
    }

    /**
     * Draws visible windows in render order, each in its own depth layer, and the dock one layer
     * above the last window. It also records the layouts just drawn so later mouse events hit-test
     * against the same geometry.
     */
    public void renderInventoryOverlay(GuiGraphics context, HandledScreenAccessor accessor, int screenWidth, int screenHeight, int mouseX, int mouseY) {
        ensureTrackedWindowsLoaded();
        if (this.windows.isEmpty()) {
            // Clearing here makes sure stale layouts from an earlier frame cannot capture clicks
            // once nothing is shown.
            clearRenderedState();
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            clearRenderedState();
            return;
        }

        RenderState renderState = currentRenderState(accessor, screenWidth, screenHeight, client);

        // The map is rebuilt every frame so it holds only windows that were drawn this frame.
        this.lastRenderedLayouts.clear();
        // flush is called before and after, so the screen's queued drawing and the overlay's
        // drawing are submitted separately.
        context.flush();
        context.pose().pushPose();
        try {
            int layerIndex = 0;
            for (WindowLayout windowLayout : renderState.windowLayouts) {
                this.lastRenderedLayouts.put(windowLayout.window.id, windowLayout);
                context.pose().pushPose();
                try {
                    context.pose().translate(0.0f, 0.0f, overlayLayerDepth(layerIndex));
                    renderWindow(context, client, windowLayout, mouseX, mouseY);
                } finally {
                    context.pose().popPose();
                }
                layerIndex++;
            }

            this.lastRenderedDockLayout = renderState.dockLayout;
            this.lastRenderedScreenWidth = screenWidth;
            this.lastRenderedScreenHeight = screenHeight;

            if (renderState.dockLayout != null) {
                context.pose().pushPose();
                try {
                    context.pose().translate(0.0f, 0.0f, overlayLayerDepth(layerIndex));
                    renderDock(context, client, renderState.dockLayout, mouseX, mouseY);
                } finally {
                    context.pose().popPose();
                }
            }
        } finally {
            context.pose().popPose();
            context.flush();
        }
    }

    /**
     * Processes queued nodes for one window within the per-tick node count and the nanosecond
     * budget. Skipped tasks, which are null nodes, stations, nodes that are no longer expandable,
     * or loads that return null, do not count toward the node limit but still check the deadline.
     * For example, at 2 nodes and 750 microseconds, a first load that takes 800 microseconds ends
     * the tick after one node. An empty queue ends loading but keeps the builder for later
     * requests.
     */
    private void hydrateWindow(TrackedWindow window, Minecraft client) {
        if (window == null || !window.loadingPlan || window.root == null || window.hydrationBuilder == null || client == null || client.player == null) {
            return;
        }

        // The limits are recomputed from the current frame rate every tick, so loading slows down
        // as soon as frames get slower.
        updateHydrationSpeed(window, client);
        long deadline = System.nanoTime() + window.hydrationBudgetNanos;
        int processed = 0;
        while (processed < window.hydrationNodesPerTick && !window.hydrationQueue.isEmpty()) {
            HydrationTask task = window.hydrationQueue.removeFirst();
            if (task.node() == null) {
                if (System.nanoTime() >= deadline) {
                    break;
                }
                continue;
            }
            // Removing the path key lets the same node be queued again if a later evaluation still
            // finds it unloaded.
            window.queuedPathKeys.remove(task.node().getPathKey());
            if (task.node().isStation() || !task.node().isExpandable()) {
                if (System.nanoTime() >= deadline) {
                    break;
                }
                continue;
            }

            JustEnoughCraftingTreeNode loaded = window.hydrationBuilder.buildTrackingNodeLevelLight(task.node(), task.ancestorPath());
            if (loaded == null) {
                if (System.nanoTime() >= deadline) {
                    break;
                }
                continue;
            }

            // The loaded level is merged into the window's own node object, and the plan is
            // invalidated so the next evaluation can see the new children and may queue deeper
            // nodes.
            mergeLoadedNode(task.node(), loaded);
            invalidatePlanCache(window);
            processed++;
            if (System.nanoTime() >= deadline) {
                break;
            }
        }

        if (window.hydrationQueue.isEmpty()) {
            clearHydration(window, false);
        }
    }

    /**
     * Maps a header button to its action. The zoom buttons return false when the scale is already
     * at its limit; every other control always consumes the click.
     */
    private boolean handleWindowControl(
            WindowControl control,
            HandledScreenAccessor accessor,
            WindowLayout layout,
            int screenWidth,
            int screenHeight,
            double mouseX,
            double mouseY
    ) {
        TrackedWindow window = layout.window;
        return switch (control) {
            case ZOOM_OUT -> zoomWindowAround(accessor, screenWidth, screenHeight, window, mouseX, mouseY, -SCALE_STEP, Minecraft.getInstance());
            case ZOOM_IN -> zoomWindowAround(accessor, screenWidth, screenHeight, window, mouseX, mouseY, SCALE_STEP, Minecraft.getInstance());
            case TREE -> {
                openCurrentStepInTree(Minecraft.getInstance(), window);
                yield true;
            }
            case MINIMIZE -> {
                window.minimized = true;
                this.draggingWindow = null;
                clearRenderedState();
                saveTrackedWindows();
                yield true;
            }
            case CLOSE -> {
                removeWindow(window);
                yield true;
            }
        };
    }

    /**
     * Changes the window scale and moves the window so the content point under the anchor stays
     * under it. For example, with left 100, scale 1.0 and anchor x 150, relativeX is 50; at the
     * new scale 1.1, left becomes 150 - 55 = 95. The fitted scale from the recomputed layout is
     * used, which can differ from the requested one on small screens.
     */
    private boolean zoomWindowAround(HandledScreenAccessor accessor, int screenWidth, int screenHeight, TrackedWindow window, double anchorX, double anchorY, float delta, Minecraft client) {
        if (window == null || client == null) {
            return false;
        }

        RenderState renderState = interactionState(accessor, screenWidth, screenHeight, client);
        WindowLayout currentLayout = findLayout(renderState.windowLayouts, window.id);
        if (currentLayout == null) {
            return false;
        }

        float previousScale = window.scale;
        window.scale = Mth.clamp(window.scale + delta, MIN_SCALE, MAX_SCALE);
        // Clamping at a bound leaves the value unchanged, so nothing is recomputed or saved when
        // zooming past the limit.
        if (previousScale == window.scale) {
            return false;
        }

        long tick = currentPlanTick(client);
        // Content is rebuilt for this tick to get the new layout size before the window is
        // repositioned.
        OverlayContent content = buildContent(window, client, inventoryCounts(client, tick), tick);
        WindowLayout updatedLayout = computeWindowLayout(window, accessor, screenWidth, screenHeight, content);
        // The divisor is kept above zero so a degenerate layout cannot produce infinite offsets.
        double relativeX = (anchorX - currentLayout.left) / Math.max(currentLayout.scale, 0.001f);
        double relativeY = (anchorY - currentLayout.top) / Math.max(currentLayout.scale, 0.001f);
        window.left = Mth.clamp(anchorX - relativeX * updatedLayout.scale, WINDOW_MARGIN, Math.max(WINDOW_MARGIN, screenWidth - updatedLayout.width - WINDOW_MARGIN));
        window.top = Mth.clamp(anchorY - relativeY * updatedLayout.scale, WINDOW_MARGIN, Math.max(WINDOW_MARGIN, dockTop(screenHeight) - updatedLayout.height - WINDOW_MARGIN));
        window.positionInitialized = true;
        focusWindow(window);
        clearRenderedState();
        saveTrackedWindows();
        return true;
    }

    /**
     * A click on a minimized tab restores and focuses it, a click on the focused visible tab
     * minimizes it and hands focus to another visible window, and any other tab is simply focused.
     */
    private void handleDockTabClick(TrackedWindow window) {
        if (window == null) {
            return;
        }

        TrackedWindow focused = focusedWindow();
        if (window.minimized) {
            window.minimized = false;
            focusWindow(window);
            clearRenderedState();
            saveTrackedWindows();
            return;
        }

        if (window == focused) {
            window.minimized = true;
            ensureValidFocus();
            clearRenderedState();
            saveTrackedWindows();
            return;
        }

        focusWindow(window);
        clearRenderedState();
        saveTrackedWindows();
    }

    /**
     * Returns true only when the order changed. For example, with [A, B, C] and A dragged to
     * target index 2, A is removed to give [B, C] and then inserted at 2, giving [B, C, A].
     */
    private boolean moveWindowToDockIndex(TrackedWindow window, int targetIndex) {
        if (window == null) {
            return false;
        }

        int currentIndex = this.windows.indexOf(window);
        if (currentIndex < 0) {
            return false;
        }

        // The clamp uses the size before removal, which is also the largest valid index after the
        // window is re-inserted.
        int clampedIndex = Mth.clamp(targetIndex, 0, this.windows.size() - 1);
        if (clampedIndex == currentIndex) {
            return false;
        }

        this.windows.remove(currentIndex);
        // The target index counts positions among the other tabs, so it applies to the list after removal.
        this.windows.add(Mth.clamp(clampedIndex, 0, this.windows.size()), window);
        return true;
    }

    /**
     * Chooses the item to open, in this order: the hovered slot's item, the focused window's root
     * stack, the main-hand item, then the off-hand item. When none is found it returns false and
     * no screen is opened.
     */
    private boolean openSelectionSourceTree(Minecraft client, HandledScreenAccessor accessor) {
        if (client == null) {
            return false;
        }

        ItemStack target = ItemStack.EMPTY;
        if (accessor != null) {
            Slot focused = accessor.simpleCraftTree$getFocusedSlot();
            if (focused != null && !focused.getItem().isEmpty()) {
                target = ItemStacks.singleCopy(focused.getItem());
            }
        }

        if (target.isEmpty()) {
            TrackedWindow focused = focusedWindow();
            if (focused != null && focused.root != null) {
                target = ItemStacks.singleCopy(focused.root.getStack());
            }
        }

        if (target.isEmpty() && client.player != null) {
            if (!client.player.getMainHandItem().isEmpty()) {
                target = ItemStacks.singleCopy(client.player.getMainHandItem());
            } else if (!client.player.getOffhandItem().isEmpty()) {
                target = ItemStacks.singleCopy(client.player.getOffhandItem());
            }
        }

        if (target.isEmpty()) {
            return false;
        }

        client.setScreen(new JustEnoughCraftingTreeScreen(target));
        return true;
    }

    /**
     * Reuses the layouts drawn in the last frame when the screen size matches, so hit tests match
     * what the player sees; otherwise it computes a fresh state. Layouts are reordered by the
     * current focus and minimized windows are left out, so a focus or minimize change since the
     * last frame is honoured immediately.
     */
    private RenderState interactionState(HandledScreenAccessor accessor, int screenWidth, int screenHeight, Minecraft client) {
        if (this.lastRenderedScreenWidth != screenWidth
                || this.lastRenderedScreenHeight != screenHeight
                || this.lastRenderedLayouts.isEmpty()) {
            return currentRenderState(accessor, screenWidth, screenHeight, client);
        }

        List<WindowLayout> interactionLayouts = new ArrayList<>();
        for (TrackedWindow window : renderWindowOrder()) {
            WindowLayout layout = this.lastRenderedLayouts.get(window.id);
            if (layout != null && !window.minimized) {
                interactionLayouts.add(layout);
            }
        }
        return new RenderState(interactionLayouts, this.lastRenderedDockLayout);
    }

    /**
     * Returns the cached state while the tick, renderRevision and screen size are unchanged.
     * Because clearRenderedState both increments the revision and resets the stored size to -1,
     * any state change forces a recompute on the next call.
     */
    private RenderState currentRenderState(HandledScreenAccessor accessor, int screenWidth, int screenHeight, Minecraft client) {
        long tick = currentPlanTick(client);
        if (this.cachedRenderState != null
                && this.cachedRenderTick == tick
                && this.cachedRenderRevision == this.renderRevision
                && this.lastRenderedScreenWidth == screenWidth
                && this.lastRenderedScreenHeight == screenHeight) {
            return this.cachedRenderState;
        }

        RenderState computed = computeRenderState(accessor, screenWidth, screenHeight, client, tick);
        this.cachedRenderState = computed;
        this.cachedRenderTick = tick;
        this.cachedRenderRevision = this.renderRevision;
        this.lastRenderedScreenWidth = screenWidth;
        this.lastRenderedScreenHeight = screenHeight;
        return computed;
    }

    /**
     * Each layout is computed twice: the first pass gives the scaled size and may place a new
     * window, then the stored position is clamped into the screen, and the second pass builds a
     * layout from the clamped position. Window positions can therefore change during rendering,
     * for example after a screen resize.
     */
    private RenderState computeRenderState(HandledScreenAccessor accessor, int screenWidth, int screenHeight, Minecraft client, long tick) {
        List<WindowLayout> windowLayouts = new ArrayList<>();
        int dockTop = dockTop(screenHeight);
        Map<Item, Integer> inventoryCounts = inventoryCounts(client, tick);

        for (TrackedWindow window : renderWindowOrder()) {
            if (window.root == null || window.minimized) {
                continue;
            }
            OverlayContent content = buildContent(window, client, inventoryCounts, tick);
            WindowLayout layout = computeWindowLayout(window, accessor, screenWidth, screenHeight, content);
            clampWindowPosition(window, layout, screenWidth, dockTop);
            layout = computeWindowLayout(window, accessor, screenWidth, screenHeight, content);
            windowLayouts.add(layout);
        }
        // The dock is shown whenever any window exists, including when every window is minimized,
        // so minimized windows can still be restored.
        DockLayout dockLayout = this.windows.isEmpty() ? null : computeDockLayout(screenWidth, screenHeight);
        return new RenderState(windowLayouts, dockLayout);
    }

    /**
     * Size is content size times fitted scale, rounded and at least 1. For example, content of 180
     * by 120 at 0.82 gives 148 by 98.
     */
    private WindowLayout computeWindowLayout(TrackedWindow window, HandledScreenAccessor accessor, int screenWidth, int screenHeight, OverlayContent content) {
        float scale = resolveScale(window, content, screenWidth, screenHeight);
        int width = Math.max(1, Math.round(content.width * scale));
        int height = Math.max(1, Math.round(content.height * scale));
        if (!window.positionInitialized) {
            initializeWindowPosition(window, accessor, screenWidth, screenHeight, width, height);
        }
        return new WindowLayout(window, content, (int) Math.round(window.left), (int) Math.round(window.top), width, height, scale);
    }

    /**
     * Places a new window centred above the container, 14 pixels above its top, with each later
     * window offset 26 pixels right and 18 pixels higher. For example, with container left 100,
     * width 176, window width 148 and index 0, baseLeft = 100 + 88 - 74 = 114.
     */
    private void initializeWindowPosition(TrackedWindow window, HandledScreenAccessor accessor, int screenWidth, int screenHeight, int width, int height) {
        int index = Math.max(0, this.windows.indexOf(window));
        int inventoryLeft = accessor.simpleCraftTree$getLeft();
        int inventoryTop = inventoryAnchorTop(accessor);
        int inventoryWidth = accessor.simpleCraftTree$getImageWidth();
        int dockTop = dockTop(screenHeight);
        double baseLeft = inventoryLeft + inventoryWidth / 2.0 - width / 2.0 + index * 26.0;
        double baseTop = inventoryTop - height - 14.0 - index * 18.0;
        window.left = Mth.clamp(baseLeft, WINDOW_MARGIN, Math.max(WINDOW_MARGIN, screenWidth - width - WINDOW_MARGIN));
        window.top = Mth.clamp(baseTop, WINDOW_MARGIN, Math.max(WINDOW_MARGIN, dockTop - height - WINDOW_MARGIN));
        window.positionInitialized = true;
    }

    private void clampWindowPosition(TrackedWindow window, WindowLayout layout, int screenWidth, int dockTop) {
        window.left = Mth.clamp(window.left, WINDOW_MARGIN, Math.max(WINDOW_MARGIN, screenWidth - layout.width - WINDOW_MARGIN));
        window.top = Mth.clamp(window.top, WINDOW_MARGIN, Math.max(WINDOW_MARGIN, dockTop - layout.height - WINDOW_MARGIN));
        window.positionInitialized = true;
    }

    /**
     * Fits the requested scale to the screen width and to the space above the dock. For example,
     * on a 427 by 240 screen with content of 200 by 150, the width limit is 411 / 200 = 2.055, the
     * height limit is 186 / 150 = 1.24, and the upper bound is 1.24, so a request of 0.82 stays
     * 0.82. The stored window scale is never changed here.
     */
    private float resolveScale(TrackedWindow window, OverlayContent content, int screenWidth, int screenHeight) {
        if (content.width <= 0 || content.height <= 0) {
            return DEFAULT_WINDOW_SCALE;
        }

        float requestedScale = window == null ? DEFAULT_WINDOW_SCALE : Mth.clamp(window.scale, MIN_SCALE, MAX_SCALE);
        float maxWidthScale = (screenWidth - WINDOW_MARGIN * 2.0f) / Math.max(1.0f, content.width);
        float maxHeightScale = (dockTop(screenHeight) - WINDOW_MARGIN * 2.0f) / Math.max(1.0f, content.height);
        float upperBound = Math.min(MAX_SCALE, Math.min(maxWidthScale, maxHeightScale));

        // When even AUTO_FIT_MIN_SCALE is too large, the request is ignored and the largest
        // fitting scale is used, never below 0.05.
        if (upperBound <= AUTO_FIT_MIN_SCALE) {
            return Math.max(0.05f, upperBound);
        }

        // Between 0.22 and 0.45 the lower bound drops to the upper bound, so the window is drawn
        // at exactly the largest fitting scale.
        float lowerBound = Math.min(MIN_SCALE, upperBound);
        return Mth.clamp(requestedScale, lowerBound, upperBound);
    }

    private int dockTop(int screenHeight) {
        return screenHeight - DOCK_HEIGHT - DOCK_MARGIN;
    }

    /**
     * The total width counts n tabs, the gaps between them, one more gap and the add button. For
     * example, 3 windows give 3 * 28 + 2 * 4 + 4 + 28 = 124, so on a 427-pixel-wide screen the
     * dock starts at x 151. Tabs start 3 pixels below dockTop, which centres the 24-pixel tabs in
     * the 30-pixel strip.
     */
    private DockLayout computeDockLayout(int screenWidth, int screenHeight) {
        int itemCount = this.windows.size();
        int totalWidth = itemCount * DOCK_TAB_WIDTH
                + Math.max(0, itemCount - 1) * DOCK_TAB_GAP
                + DOCK_TAB_GAP
                + DOCK_TAB_WIDTH;
        int left = Math.max(WINDOW_MARGIN, (screenWidth - totalWidth) / 2);
        int top = dockTop(screenHeight);
        List<DockTabLayout> tabs = new ArrayList<>(itemCount);
        TrackedWindow focused = focusedWindow();
        int currentLeft = left;
        for (TrackedWindow window : this.windows) {
            boolean active = window == focused && !window.minimized;
            tabs.add(new DockTabLayout(window, currentLeft, top + 3, DOCK_TAB_WIDTH, DOCK_TAB_HEIGHT, active));
            currentLeft += DOCK_TAB_WIDTH + DOCK_TAB_GAP;
        }
        int addLeft = currentLeft;
        return new DockLayout(tabs, addLeft, top + 3, DOCK_TAB_WIDTH, DOCK_TAB_HEIGHT);
    }

    /**
     * Moves the focused window to the end and keeps the others in dock order. With fewer than two
     * windows or no visible focus, the backing list itself is returned, so callers must not modify
     * the result.
     */
    private List<TrackedWindow> renderWindowOrder() {
        if (this.windows.size() < 2) {
            return this.windows;
        }

        TrackedWindow focused = focusedWindow();
        if (focused == null) {
            return this.windows;
        }

        List<TrackedWindow> ordered = new ArrayList<>(this.windows.size());
        for (TrackedWindow window : this.windows) {
            if (window != focused) {
                ordered.add(window);
            }
        }
        ordered.add(focused);
        return ordered;
    }

    /**
     * Translates to the window position and scales, so everything after this point is drawn in
     * unscaled content coordinates; WindowLayout applies the same scale when hit-testing. The
     * title is cut to the space left of the zoom-out button, with at least 40 pixels.
     */
    private void renderWindow(GuiGraphics context, Minecraft client, WindowLayout layout, int mouseX, int mouseY) {
        OverlayContent content = layout.content;
        Font font = client.font;
        WindowControl hoveredControl = layout.controlAt(mouseX, mouseY);

        context.pose().pushPose();
        context.pose().translate(layout.left, layout.top, 0.0f);
        context.pose().scale(layout.scale, layout.scale, 1.0f);

        // Fills, in order: an offset shadow, the border, the body, the header band, the body below
        // the header and a one-pixel separator under the header.
        context.fill(-2, 2, content.width + 4, content.height + 4, 0x60060A11);
        context.fill(0, 0, content.width, content.height, 0xFF4D6076);
        context.fill(1, 1, content.width - 1, content.height - 1, 0xE5111823);
        context.fill(1, 1, content.width - 1, HEADER_HEIGHT, 0xFF223043);
        context.fill(1, HEADER_HEIGHT, content.width - 1, content.height - 1, 0xD6131924);
        context.fill(1, HEADER_HEIGHT, content.width - 1, HEADER_HEIGHT + 1, 0xFF6E8098);

        int titleMaxWidth = Math.max(40, content.zoomOutX - HEADER_PADDING - WINDOW_MARGIN);
        String header = fitToWidth(font, nodeName(layout.window.root).getString(), titleMaxWidth);
        context.drawString(font, header, WINDOW_MARGIN, HEADER_PADDING - 1, 0xFFF3F7FD, false);
        // Buttons are drawn 2 pixels below the window top, while controlAt tests from local y 0
        // with a 2-pixel padding, so the hit area frames the drawn button.
        int controlY = HEADER_PADDING - 4;
        drawHeaderButton(context, content.zoomOutX, controlY, "-", hoveredControl == WindowControl.ZOOM_OUT, false);
        drawHeaderButton(context, content.zoomInX, controlY, "+", hoveredControl == WindowControl.ZOOM_IN, false);
        drawHeaderButton(context, content.treeX, controlY, "T", hoveredControl == WindowControl.TREE, false);
        drawHeaderButton(context, content.minimizeX, controlY, "_", hoveredControl == WindowControl.MINIMIZE, false);
        drawHeaderButton(context, content.closeX, controlY, "X", hoveredControl == WindowControl.CLOSE, true);

        renderWindowBody(context, client, layout.window, content);
        context.pose().popPose();
    }

    /**
     * Uses positions precomputed by buildContent, where a negative y means the element is absent.
     * With no step, only the status message is drawn, at the same y that buildContent reserved for
     * it.
     */
    private void renderWindowBody(GuiGraphics context, Minecraft client, TrackedWindow window, OverlayContent content) {
        Font font = client.font;
        if (content.step == null) {
            context.drawString(font, statusMessage(window, content.status), BODY_PADDING, HEADER_HEIGHT + BODY_PADDING, statusColor(content.status.state), false);
            return;
        }

        if (content.stepNameY >= 0) {
            context.drawString(font, nodeName(content.step), BODY_PADDING, content.stepNameY, 0xFF8EC8FF, false);
        }

        if (content.contextLine != null && content.contextY >= 0) {
            context.drawString(font, content.contextLine, BODY_PADDING, content.contextY, 0xFF9FAFC7, false);
        }

        if (!content.stations.isEmpty() && content.stationY >= 0 && content.sideLeft >= 0) {
            int stationGridWidth = content.stations.size() * SLOT_SIZE + Math.max(0, content.stations.size() - 1) * SLOT_GAP;
            // Station slots are centred in the side column, and the offset is never negative, so a
            // wider row starts at the column's left edge.
            int stationLeft = content.sideLeft + Math.max(0, (content.sideWidth - stationGridWidth) / 2);
            for (ItemStack station : content.stations) {
                drawSlot(context, stationLeft, content.stationY, station, null, false, true);
                stationLeft += SLOT_SIZE + SLOT_GAP;
            }
        }

        // The result slot is always drawn with the highlighted border; its overlay shows the
        // amount for fluids and for counts above 1.
        String resultOverlay = amountOverlay(content.step.getComponent(), content.step.getCount());
        drawNodeSlot(context, content.resultX, content.resultY, content.step, resultOverlay, true);

        if (content.yieldLine != null && content.yieldY >= 0 && content.sideLeft >= 0) {
            int yieldLeft = content.sideLeft + Math.max(0, (content.sideWidth - font.width(content.yieldLine)) / 2);
            drawSmallText(context, font, content.yieldLine.getString(), yieldLeft, content.yieldY, 0xFF9EC3E3);
        }

        if (!content.ingredients.isEmpty()) {
            drawIngredientConnections(context, content);
        }

        for (int index = 0; index < content.ingredients.size(); index++) {
            JustEnoughCraftingTreeNode ingredient = content.ingredients.get(index);
            int col = index % content.cols;
            int row = index / content.cols;
            int left = content.gridLeft + col * (SLOT_SIZE + SLOT_GAP);
            int top = content.gridTop + row * (SLOT_SIZE + SLOT_GAP);
            String amountOverlay = amountOverlay(ingredient.getComponent(), ingredient.getCount());
            // The satisfied flag only changes the slot border colour; the index guard treats a
            // missing flag as not satisfied.
            boolean satisfied = index < content.ingredientSatisfied.size() && content.ingredientSatisfied.get(index);
            drawNodeSlot(context, left, top, ingredient, amountOverlay, satisfied);
        }

        // A READY step shows no message line; the other states draw their status text below the
        // ingredients.
        if (content.status.state != StepState.READY && content.messageY >= 0) {
            context.drawString(font, statusMessage(window, content.status), BODY_PADDING, content.messageY, statusColor(content.status.state), false);
        }
    }

    /**
     * The background strip extends 6 pixels beyond the first tab and the add button and 3 pixels
     * above and below the tabs, with a one-pixel line on top.
     */
    private void renderDock(GuiGraphics context, Minecraft client, DockLayout dockLayout, int mouseX, int mouseY) {
        int dockLeft = dockLayout.left();
        int dockRight = dockLayout.right();
        int dockTop = dockLayout.top() - 3;
        int dockBottom = dockLayout.top() + DOCK_TAB_HEIGHT + 3;
        context.fill(dockLeft - 6, dockTop, dockRight + 6, dockBottom, 0x8A101722);
        context.fill(dockLeft - 6, dockTop, dockRight + 6, dockTop + 1, 0xFF5B6F86);

        for (DockTabLayout dockTab : dockLayout.tabs()) {
            drawDockTab(context, dockTab, dockTab.contains(mouseX, mouseY));
        }

        drawDockAddButton(context, client, dockLayout, dockLayout.addContains(mouseX, mouseY));
    }

    /**
     * Colours depend on whether the tab is active, hovered or minimized. An active tab also gets a
     * bar along its top, and a minimized tab a short line near its bottom. Item roots are rendered
     * directly; other component types try the JEI presentation first and fall back to a labelled
     * box.
     */
    private void drawDockTab(GuiGraphics context, DockTabLayout dockTab, boolean hovered) {
        int outerColor = dockTab.active() ? 0xFF9EC6F6 : hovered ? 0xFF6A82A1 : 0xFF47576A;
        int innerColor = dockTab.active()
                ? (dockTab.window().minimized ? 0xEE30445D : 0xF23F5773)
                : dockTab.window().minimized ? 0xD1161D29 : 0xE11E2835;
        context.fill(dockTab.left(), dockTab.top(), dockTab.left() + dockTab.width(), dockTab.top() + dockTab.height(), outerColor);
        context.fill(dockTab.left() + 1, dockTab.top() + 1, dockTab.left() + dockTab.width() - 1, dockTab.top() + dockTab.height() - 1, innerColor);
        if (dockTab.active()) {
            context.fill(dockTab.left() + 1, dockTab.top() + 1, dockTab.left() + dockTab.width() - 1, dockTab.top() + 3, 0xFFF0F7FF);
        }

        if (dockTab.window().root != null) {
            int iconLeft = dockTab.left() + (dockTab.width() - SLOT_SIZE) / 2;
            int iconTop = dockTab.top() + (dockTab.height() - SLOT_SIZE) / 2;
            RecipeComponent component = dockTab.window().root.getComponent();
            if (component.isItem()) {
                context.renderItem(component.displayStack(), iconLeft + 1, iconTop + 1);
            } else if (!renderJeiComponent(context, component, iconLeft + 1, iconTop + 1)) {
                drawComponentFallback(context, component, iconLeft + 1, iconTop + 1, 16);
            }
        }

        if (dockTab.window().minimized) {
            context.fill(dockTab.left() + 7, dockTab.top() + dockTab.height() - 5, dockTab.left() + dockTab.width() - 7, dockTab.top() + dockTab.height() - 4, 0xFFDCE7F7);
        }
    }

    /**
     * Draws the add button to the right of the last tab, with a "+" centred horizontally and
     * placed 7 pixels below the button top.
     */
    private void drawDockAddButton(GuiGraphics context, Minecraft client, DockLayout dockLayout, boolean hovered) {
        int outerColor = hovered ? 0xFF6B86A5 : 0xFF47576A;
        int innerColor = hovered ? 0xE1263343 : 0xD117202D;
        int buttonLeft = dockLayout.addLeft();
        int buttonTop = dockLayout.top();
        context.fill(buttonLeft, buttonTop, buttonLeft + dockLayout.addWidth(), buttonTop + dockLayout.addHeight(), outerColor);
        context.fill(buttonLeft + 1, buttonTop + 1, buttonLeft + dockLayout.addWidth() - 1, buttonTop + dockLayout.addHeight() - 1, innerColor);
        int textWidth = client.font.width("+");
        context.drawString(client.font, "+", buttonLeft + (dockLayout.addWidth() - textWidth) / 2, buttonTop + 7, 0xFFF2F6FD, false);
    }

    /**
     * Builds a window's content, cached per tick and planRevision. The width is the widest of the
     * minimum, the header (controls plus title plus 18), the step label, the context line, the
     * recipe area and the status message. Height stacks the optional step label, the optional
     * context line, the result row with its side column, the ingredient row and the optional
     * message. For example, a 60-pixel title gives 12 + 78 + 60 + 18 = 168, which beats the 164
     * minimum.
     */
    private OverlayContent buildContent(TrackedWindow window, Minecraft client, Map<Item, Integer> items, long tick) {
        if (client == null || window == null || window.root == null) {
            return OverlayContent.empty();
        }

        if (window.cachedContent != null
                && window.cachedContentTick == tick
                && window.cachedContentRevision == window.planRevision) {
            return window.cachedContent;
        }

        Font font = client.font;
        PlanStatus status = evaluateCurrentPlan(window, client, items, tick);

        int horizontalPadding = BODY_PADDING;
        int chainGap = RECIPE_TEXT_GAP;
        int lineHeight = 9;
        int headerControlsWidth = CONTROL_COUNT * CONTROL_SIZE + (CONTROL_COUNT - 1) * CONTROL_GAP;
        int headerLabelWidth = font.width(nodeName(window.root));
        int width = Math.max(MIN_WINDOW_WIDTH, HEADER_PADDING * 2 + headerControlsWidth + headerLabelWidth + 18);
        int currentY = HEADER_HEIGHT + BODY_PADDING;

        // No step to show, which happens when the plan is DONE or cannot be evaluated: the content
        // is the header plus one status line, for a height of 30 + 9 + 10 = 49.
        if (status.node == null) {
            Component message = statusMessage(window, status);
            width = Math.max(width, horizontalPadding * 2 + font.width(message));
            // Controls are packed from the right. For example, at width 168 zoom-out sits at 168 -
            // 6 - 78 = 84, and the following controls at 100, 116, 132 and 148, so close ends at
            // 162, which is HEADER_PADDING from the edge.
            int zoomOutX = width - HEADER_PADDING - headerControlsWidth;
            OverlayContent emptyContent = new OverlayContent(
                    new PlanStatus(status.state, null),
                    null,
                    List.of(),
                    List.of(),
                    List.of(),
                    null,
                    null,
                    width,
                    currentY + lineHeight + horizontalPadding,
                    zoomOutX,
                    zoomOutX + CONTROL_SIZE + CONTROL_GAP,
                    zoomOutX + (CONTROL_SIZE + CONTROL_GAP) * 2,
                    zoomOutX + (CONTROL_SIZE + CONTROL_GAP) * 3,
                    zoomOutX + (CONTROL_SIZE + CONTROL_GAP) * 4,
                    -1,
                    -1,
                    currentY,
                    -1,
                    -1,
                    0,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    1
            );
            window.cachedContentTick = tick;
            window.cachedContentRevision = window.planRevision;
            window.cachedContent = emptyContent;
            return emptyContent;
        }

        JustEnoughCraftingTreeNode step = status.node;
        // Ingredients and stations are shown only when the step has a recipe; a step without one
        // shows the result slot alone.
        boolean showRecipeLayout = step.getRecipe() != null;
        List<JustEnoughCraftingTreeNode> ingredients = showRecipeLayout ? ingredientChildren(step) : List.of();
        List<Boolean> ingredientSatisfied = new ArrayList<>(ingredients.size());
        for (JustEnoughCraftingTreeNode ingredient : ingredients) {
            // An ingredient counts as satisfied when it is marked complete or the raw inventory
            // holds enough of it. Counts are not consumed here, so two ingredients can both be
            // shown satisfied by the same stack.
            ingredientSatisfied.add(window.completedPaths.contains(ingredient.getPathKey()) || hasEnough(items, ingredient));
        }

        // All ingredients are laid out in one row, with cols equal to their count. For example, 3
        // ingredients make a grid 3 * 18 + 2 * 6 = 66 pixels wide.
        int cols = Math.max(1, ingredients.size());
        int rows = ingredients.isEmpty() ? 0 : 1;
        int maxCols = cols;
        int gridWidth = maxCols * SLOT_SIZE + Math.max(0, maxCols - 1) * SLOT_GAP;
        List<ItemStack> stations = showRecipeLayout ? stationDisplays(step.getRecipe()) : List.of();
        Component yieldLine = buildYieldLine(step);
        int yieldWidth = yieldLine == null ? 0 : font.width(yieldLine);
        int stationWidth = stations.isEmpty()
                ? 0
                : stations.size() * SLOT_SIZE + Math.max(0, stations.size() - 1) * SLOT_GAP;
        int chainWidth = Math.max(SLOT_SIZE, gridWidth);
        // The side column is as wide as the wider of the station row and the yield text. For
        // example, one station (18) and a 40-pixel yield line give 40, so 52 with the gap, and a
        // recipe area of 66 + 52 = 118.
        int sideWidth = stations.isEmpty() && yieldLine == null ? 0 : Math.max(stationWidth, yieldWidth);
        int rightWidth = sideWidth > 0 ? RECIPE_SIDE_GAP + sideWidth : 0;
        int recipeAreaWidth = chainWidth + rightWidth;

        // The step name is repeated in the body only when the step differs from the root, whose
        // name is already in the header.
        boolean showStepLabel = !step.getPathKey().equals(window.root.getPathKey());
        int stepNameY = showStepLabel ? currentY : -1;
        if (showStepLabel) {
            width = Math.max(width, horizontalPadding * 2 + font.width(nodeName(step)));
            currentY += lineHeight + chainGap;
        }

        Component contextLine = buildContextLine(window, step);
        int contextY = contextLine == null ? -1 : currentY;
        if (contextLine != null) {
            width = Math.max(width, horizontalPadding * 2 + font.width(contextLine));
            currentY += lineHeight + chainGap;
        }

        width = Math.max(width, horizontalPadding * 2 + recipeAreaWidth);
        width = Math.max(width, horizontalPadding * 2 + font.width(statusMessage(window, status)));
        int finalContentWidth = width - horizontalPadding * 2;
        // The recipe area is centred in the content width. For example, at width 168 the content
        // is 148 wide, and an area of 118 starts at 10 + 15 = 25.
        int finalRecipeAreaLeft = horizontalPadding + (finalContentWidth - recipeAreaWidth) / 2;
        int finalChainLeft = finalRecipeAreaLeft;
        int finalSideLeft = sideWidth > 0 ? finalRecipeAreaLeft + chainWidth + RECIPE_SIDE_GAP : -1;

        int finalStationY = stations.isEmpty() ? -1 : currentY;
        // The yield line sits below the station row when stations exist, and at the top of the
        // side column otherwise.
        int finalYieldY = yieldLine == null ? -1 : currentY + (stations.isEmpty() ? 0 : SLOT_SIZE + chainGap);
        int chainHeight = 0;
        if (!stations.isEmpty()) {
            chainHeight += SLOT_SIZE;
        }
        if (yieldLine != null) {
            chainHeight += (chainHeight > 0 ? chainGap : 0) + lineHeight;
        }

        // The result is centred over the chain column, which is at least one slot wide, so it also
        // sits over the middle of the ingredient row.
        int finalResultX = finalChainLeft + (chainWidth - SLOT_SIZE) / 2;

        int finalResultY = currentY;
        // Moves past the taller of the result slot and the side column, then leaves
        // RECIPE_SIDE_GAP before the ingredients, which also gives room for the connector lines.
        currentY += Math.max(SLOT_SIZE, chainHeight) + RECIPE_SIDE_GAP;

        int finalGridLeft = finalChainLeft + (chainWidth - gridWidth) / 2;
        int finalGridTop = ingredients.isEmpty() ? -1 : currentY;
        if (!ingredients.isEmpty()) {
            currentY += SLOT_SIZE;
        }

        // The message line sits 6 pixels below the last row and is present only for non-READY
        // states; the total height adds one line and the bottom padding.
        int finalMessageY = status.state == StepState.READY ? -1 : currentY + 6;
        int totalHeight = finalMessageY >= 0 ? finalMessageY + lineHeight + horizontalPadding : currentY + horizontalPadding;

        int zoomOutX = width - HEADER_PADDING - headerControlsWidth;
        OverlayContent content = new OverlayContent(
                status,
                step,
                ingredients,
                ingredientSatisfied,
                stations,
                contextLine,
                yieldLine,
                width,
                totalHeight,
                zoomOutX,
                zoomOutX + CONTROL_SIZE + CONTROL_GAP,
                zoomOutX + (CONTROL_SIZE + CONTROL_GAP) * 2,
                zoomOutX + (CONTROL_SIZE + CONTROL_GAP) * 3,
                zoomOutX + (CONTROL_SIZE + CONTROL_GAP) * 4,
                stepNameY,
                contextY,
                finalMessageY,
                finalStationY,
                finalSideLeft,
                sideWidth,
                finalYieldY,
                finalResultX,
                finalResultY,
                finalGridLeft,
                finalGridTop,
                cols
        );
        window.cachedContentTick = tick;
        window.cachedContentRevision = window.planRevision;
        window.cachedContent = content;
        return content;
    }

    /**
     * Only recipes that produce more than one unit get a yield line; the amount is formatted with
     * the step's component type.
     */
    private Component buildYieldLine(JustEnoughCraftingTreeNode step) {
        RecipeCandidate recipe = step == null ? null : step.getRecipe();
        if (recipe == null || recipe.outputCount() <= 1) {
            return null;
        }
        return Component.translatable("screen.just_enough_crafting_tree.overlay_yield", formatAmount(step.getComponent(), recipe.outputCount()));
    }

    /**
     * Names the direct parent of the step in the window's tree. Returns null for the root itself
     * or when the step's path cannot be found.
     */
    private Component buildContextLine(TrackedWindow window, JustEnoughCraftingTreeNode step) {
        if (window == null || window.root == null || step == null || step.getPathKey().equals(window.root.getPathKey())) {
            return null;
        }

        List<JustEnoughCraftingTreeNode> path = new ArrayList<>();
        if (!collectPathToNode(window.root, step.getPathKey(), path) || path.size() < 2) {
            return null;
        }

        JustEnoughCraftingTreeNode parent = path.get(path.size() - 2);
        return Component.translatable("screen.just_enough_crafting_tree.used_for", nodeName(parent));
    }

    /**
     * Backtracking depth-first search. On success the list holds every node from the root to the
     * target, both included; on failure every node this call added is removed again.
     */
    private boolean collectPathToNode(JustEnoughCraftingTreeNode current, String targetPathKey, List<JustEnoughCraftingTreeNode> path) {
        if (current == null || targetPathKey == null || targetPathKey.isBlank()) {
            return false;
        }

        path.add(current);
        if (targetPathKey.equals(current.getPathKey())) {
            return true;
        }

        for (JustEnoughCraftingTreeNode child : current.getChildren()) {
            if (collectPathToNode(child, targetPathKey, path)) {
                return true;
            }
        }

        path.remove(path.size() - 1);
        return false;
    }

    /**
     * Draws a trunk from the bottom centre of the result slot down to 8 pixels above the grid, a
     * horizontal bar spanning the first to the last ingredient centre, and a drop to each
     * ingredient. A single ingredient gets a direct bend from the trunk instead. All lines are 2
     * pixels thick.
     */
    private void drawIngredientConnections(GuiGraphics context, OverlayContent content) {
        if (content.gridTop < 0) {
            return;
        }

        int resultCenterX = content.resultX + SLOT_SIZE / 2;
        int rootBottomY = content.resultY + SLOT_SIZE;
        int branchY = content.gridTop - 8;

        drawLine(context, resultCenterX, rootBottomY, resultCenterX, branchY, 0xFF5D91BA);

        if (content.ingredients.size() == 1) {
            int childCenterX = content.gridLeft + SLOT_SIZE / 2;
            drawLine(context, resultCenterX, branchY, childCenterX, branchY, 0xFF5D91BA);
            drawLine(context, childCenterX, branchY, childCenterX, content.gridTop, 0xFF5D91BA);
            return;
        }

        int firstChildCenterX = Integer.MAX_VALUE;
        int lastChildCenterX = Integer.MIN_VALUE;
        for (int index = 0; index < content.ingredients.size(); index++) {
            int col = index % content.cols;
            int row = index / content.cols;
            int childCenterX = content.gridLeft + col * (SLOT_SIZE + SLOT_GAP) + SLOT_SIZE / 2;
            int childTop = content.gridTop + row * (SLOT_SIZE + SLOT_GAP);
            firstChildCenterX = Math.min(firstChildCenterX, childCenterX);
            lastChildCenterX = Math.max(lastChildCenterX, childCenterX);
            drawLine(context, childCenterX, branchY, childCenterX, childTop, 0xFF5D91BA);
        }

        drawLine(context, firstChildCenterX, branchY, lastChildCenterX, branchY, 0xFF5D91BA);
    }

    /**
     * Evaluates the window against a modifiable copy of the shared counts, because the walk
     * consumes items and the shared map is unmodifiable. The root is DONE when marked or already
     * held. Otherwise the first unresolved step is shown, or, when the walk reports no node,
     * LOADING or BLOCKED is attached to the root.
     */
    private PlanStatus evaluateCurrentPlan(TrackedWindow window, Minecraft client, Map<Item, Integer> items, long tick) {
        if (window == null || window.root == null || client == null || client.player == null) {
            return new PlanStatus(StepState.BLOCKED, null);
        }

        if (window.cachedPlanStatus != null
                && window.cachedPlanTick == tick
                && window.cachedPlanRevision == window.planRevision) {
            return window.cachedPlanStatus;
        }

        Map<Item, Integer> available = new HashMap<>(items);
        PlanStatus status;
        if (window.completedPaths.contains(window.root.getPathKey()) || hasEnough(available, window.root)) {
            status = new PlanStatus(StepState.DONE, null);
        } else {
            // The window's recorded ancestor keys seed the ancestor set passed down the walk.
            StepProbe next = findNextStep(window, window.root, available, window.ancestorComponents);
            status = next.displayNode != null
                    ? new PlanStatus(next.state, next.displayNode)
                    : window.loadingPlan || next.loading ? new PlanStatus(StepState.LOADING, window.root) : new PlanStatus(StepState.BLOCKED, window.root);
        }

        window.cachedPlanTick = tick;
        window.cachedPlanRevision = window.planRevision;
        window.cachedPlanStatus = status;
        return status;
    }

    /**
     * Walks the tree depth-first in child order and consumes inventory as nodes are covered, so
     * siblings share counts. For example, with 3 planks and two children needing 2 each, the first
     * takes 2, leaving 1; the second is not covered and the walk descends into it. It returns the
     * first unresolved node: READY when all its ingredients are covered, LOADING when its children
     * are not loaded yet, or BLOCKED when it has no ingredients.
     */
    private StepProbe findNextStep(TrackedWindow window, JustEnoughCraftingTreeNode node, Map<Item, Integer> available, Set<String> ancestorPath) {
        if (node == null || node.isStation()) {
            return StepProbe.resolved();
        }

        if (window.completedPaths.contains(node.getPathKey())) {
            return StepProbe.resolved();
        }

        if (hasEnough(available, node)) {
            consume(available, node);
            return StepProbe.resolved();
        }

        // An expandable node without children has not been loaded yet; it is queued, and the probe
        // reports LOADING.
        if (node.isExpandable() && node.getChildren().isEmpty()) {
            return requestHydration(window, node, ancestorPath);
        }

        List<JustEnoughCraftingTreeNode> children = ingredientChildren(node);
        if (children.isEmpty()) {
            return StepProbe.blocked(node);
        }

        // Each level gets its own copy of the ancestor set with this node's component key added,
        // so sibling branches do not see each other's keys.
        Set<String> nextAncestors = ancestorPath == null ? new HashSet<>() : new HashSet<>(ancestorPath);
        nextAncestors.add(node.getComponent().stableKey());
        for (JustEnoughCraftingTreeNode child : children) {
            StepProbe childProbe = findNextStep(window, child, available, nextAncestors);
            if (!childProbe.resolved) {
                // A missing leaf that cannot be expanded makes the parent the displayed BLOCKED
                // step, so the window names what is being crafted rather than the raw item alone.
                if (shouldKeepParentVisible(childProbe)) {
                    return StepProbe.blocked(node);
                }
                return childProbe;
            }
        }

        return StepProbe.ready(node);
    }

    private boolean shouldKeepParentVisible(StepProbe childProbe) {
        return childProbe != null
                && childProbe.state == StepState.BLOCKED
                && childProbe.displayNode != null
                && !childProbe.displayNode.isExpandable();
    }

    /**
     * Only item components can be satisfied from the inventory; fluids and other types never count
     * as held. Counts below 1 are treated as 1.
     */
    private boolean hasEnough(Map<Item, Integer> available, JustEnoughCraftingTreeNode node) {
        return node != null
                && node.isItemComponent()
                && available.getOrDefault(node.getStack().getItem(), 0) >= Math.max(1, node.getCount());
    }

    /**
     * Subtracts the required amount and floors at 0, so covering a node never leaves a negative
     * count.
     */
    private void consume(Map<Item, Integer> available, JustEnoughCraftingTreeNode node) {
        if (node == null || !node.isItemComponent()) {
            return;
        }
        int required = Math.max(1, node.getCount());
        Item item = node.getStack().getItem();
        int current = available.getOrDefault(item, 0);
        available.put(item, Math.max(0, current - required));
    }

    /**
     * When a container menu exists, counts its slots that accept their own item plus the stack on
     * the cursor; otherwise counts every slot of the player inventory.
     */
    private Map<Item, Integer> collectInventoryCounts(Minecraft client) {
        Map<Item, Integer> counts = new HashMap<>();
        if (client == null || client.player == null) {
            return counts;
        }

        if (client.player.containerMenu != null) {
            for (Slot slot : client.player.containerMenu.slots) {
                if (shouldCountMenuSlot(client, slot)) {
                    addCount(counts, slot.getItem());
                }
            }
            addCount(counts, client.player.containerMenu.getCarried());
            return counts;
        }

        Inventory inventory = client.player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            addCount(counts, inventory.getItem(slot));
        }
        return counts;
    }

    /**
     * mayPlace leaves out slots that refuse placement, such as crafting result slots, so items
     * shown as outputs are not counted as held.
     */
    private boolean shouldCountMenuSlot(Minecraft client, Slot slot) {
        if (client == null || client.player == null || slot == null) {
            return false;
        }
        ItemStack stack = slot.getItem();
        return stack != null && !stack.isEmpty() && slot.mayPlace(stack);
    }

    private void addCount(Map<Item, Integer> counts, ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
    }

    /**
     * Keeps child order and drops station nodes, which are never treated as ingredients.
     */
    private List<JustEnoughCraftingTreeNode> ingredientChildren(JustEnoughCraftingTreeNode node) {
        List<JustEnoughCraftingTreeNode> ingredients = new ArrayList<>();
        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            if (!child.isStation()) {
                ingredients.add(child);
            }
        }
        return ingredients;
    }

    /**
     * Queues the node for loading and reports LOADING, even when it was already queued. Without a
     * builder, which can happen with no player or level, it reports BLOCKED instead.
     */
    private StepProbe requestHydration(TrackedWindow window, JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
        if (node == null || !node.isExpandable()) {
            return StepProbe.blocked(node);
        }

        Minecraft client = Minecraft.getInstance();
        if (!ensureHydrationBuilder(window, client)) {
            return StepProbe.blocked(node);
        }

        queueHydration(window, node, ancestorPath == null ? Set.of() : ancestorPath);
        // loadingPlan mirrors whether work is pending; when it is, the plan cache is invalidated
        // so the LOADING state appears.
        window.loadingPlan = !window.hydrationQueue.isEmpty();
        if (window.loadingPlan) {
            updateHydrationSpeed(window, client);
            invalidatePlanCache(window);
        }
        return StepProbe.loading(node);
    }

    /**
     * Creates a builder once per window, on demand, for windows that were restored or tracked
     * without one. It passes in the recipe and ingredient choices recorded in the window's current
     * tree.
     */
    private boolean ensureHydrationBuilder(TrackedWindow window, Minecraft client) {
        if (window.hydrationBuilder != null) {
            return true;
        }
        if (client == null || client.player == null || client.level == null || window.root == null) {
            return false;
        }

        Map<String, Item> ingredientPreferencesByPath = collectIngredientPreferencesByPath(window.root);
        window.hydrationBuilder = new JustEnoughCraftingTreeBuilder(
                RecipeSources.fromClient(client),
                Map.of(),
                collectIngredientPreferences(window.root, ingredientPreferencesByPath),
                collectRecipePreferencesByPath(window.root),
                ingredientPreferencesByPath,
                Map.of(),
                null,
                Set.of(),
                Set.of()
        );
        return true;
    }

    /**
     * Pushes to the front, so the most recent request is loaded first. Path keys already in the
     * queue are ignored, and blank keys are never queued.
     */
    private void queueHydration(TrackedWindow window, JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
        String pathKey = node.getPathKey();
        if (pathKey != null && !pathKey.isBlank() && window.queuedPathKeys.add(pathKey)) {
            window.hydrationQueue.addFirst(new HydrationTask(node, new HashSet<>(ancestorPath)));
        }
    }

    /**
     * Copies the loaded node's counts, flags, options and recipe state into the existing node and
     * replaces its children with the loaded node's child objects. The target keeps its own
     * component and path key.
     */
    private void mergeLoadedNode(JustEnoughCraftingTreeNode target, JustEnoughCraftingTreeNode loaded) {
        target.setCountPerCraft(loaded.getCountPerCraft());
        target.setCraftMultiplier(loaded.getCraftMultiplier());
        target.setExpandable(loaded.isExpandable());
        target.setExpanded(loaded.isExpanded());
        target.setIngredientOptions(copyStacks(loaded.getIngredientOptions()));
        target.setComponentOptions(loaded.getComponentOptions());
        target.setSelectedIngredientIndex(loaded.getSelectedIngredientIndex());
        copyRecipeState(target, loaded);
        target.getChildren().clear();
        for (JustEnoughCraftingTreeNode child : loaded.getChildren()) {
            target.addChild(child);
        }
    }

    /**
     * Deep copy of the whole subtree, including path keys, with each recipe state reduced to its
     * active recipe by copyRecipeState.
     */
    private JustEnoughCraftingTreeNode copyNode(JustEnoughCraftingTreeNode source) {
        JustEnoughCraftingTreeNode copy = new JustEnoughCraftingTreeNode(source.getComponent(), source.getCount(), source.isStation());
        copy.setCountPerCraft(source.getCountPerCraft());
        copy.setCraftMultiplier(source.getCraftMultiplier());
        copy.setExpandable(source.isExpandable());
        copy.setExpanded(source.isExpanded());
        copy.setPathKey(source.getPathKey());
        copy.setIngredientOptions(copyStacks(source.getIngredientOptions()));
        copy.setComponentOptions(source.getComponentOptions());
        copy.setSelectedIngredientIndex(source.getSelectedIngredientIndex());
        copyRecipeState(copy, source);
        for (JustEnoughCraftingTreeNode child : source.getChildren()) {
            copy.addChild(copyNode(child));
        }
        return copy;
    }

    /**
     * Same as copyNode but without children; used when a builder will load the levels below.
     */
    private JustEnoughCraftingTreeNode copyNodeShallow(JustEnoughCraftingTreeNode source) {
        JustEnoughCraftingTreeNode copy = new JustEnoughCraftingTreeNode(source.getComponent(), source.getCount(), source.isStation());
        copy.setCountPerCraft(source.getCountPerCraft());
        copy.setCraftMultiplier(source.getCraftMultiplier());
        copy.setExpandable(source.isExpandable());
        copy.setExpanded(source.isExpanded());
        copy.setPathKey(source.getPathKey());
        copy.setIngredientOptions(copyStacks(source.getIngredientOptions()));
        copy.setComponentOptions(source.getComponentOptions());
        copy.setSelectedIngredientIndex(source.getSelectedIngredientIndex());
        copyRecipeState(copy, source);
        return copy;
    }

    /**
     * Keeps only the active recipe, as a copy, and marks recipes as not hydrated. The stored node
     * therefore never carries the full candidate list; index 0 always refers to that single copy,
     * and its page keeps the recipe's source index.
     */
    private void copyRecipeState(JustEnoughCraftingTreeNode target, JustEnoughCraftingTreeNode source) {
        RecipeCandidate active = activeRecipe(source);
        if (active == null) {
            target.setRecipes(List.of());
            target.setSelectedRecipeIndex(0);
            target.setRecipe(null);
            target.setRecipesHydrated(false);
            return;
        }

        RecipeCandidate copied = copyCandidate(active);
        int sourceIndex = source.getSelectedRecipeSourceIndex();
        target.setRecipePage(new RecipePage<>(List.of(copied), List.of(sourceIndex), sourceIndex, sourceIndex + 1, sourceIndex + 1));
        target.setSelectedRecipeIndex(0);
        target.setRecipe(copied);
        target.setRecipesHydrated(false);
    }

    /**
     * Prefers the node's current recipe; otherwise takes the selected index clamped into the list.
     * For example, index 5 with 2 recipes selects index 1. Returns null when there are no recipes.
     */
    private RecipeCandidate activeRecipe(JustEnoughCraftingTreeNode node) {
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
        int index = Mth.clamp(node.getSelectedRecipeIndex(), 0, recipes.size() - 1);
        return recipes.get(index);
    }

    /**
     * Copies each candidate with copyCandidate, keeping the list order.
     */
    private List<RecipeCandidate> copyCandidates(List<RecipeCandidate> source) {
        List<RecipeCandidate> copied = new ArrayList<>(source.size());
        for (RecipeCandidate candidate : source) {
            copied.add(copyCandidate(candidate));
        }
        return copied;
    }

    /**
     * Rebuilds the candidate with freshly copied slot lists and the same label, output count and
     * method fields; the sixth constructor argument is passed as null.
     */
    private RecipeCandidate copyCandidate(RecipeCandidate candidate) {
        return new RecipeCandidate(
                candidate.label(),
                candidate.outputCount(),
                copySlots(candidate.outputSlots()),
                copySlots(candidate.inputSlots()),
                copySlots(candidate.stationSlots()),
                null,
                candidate.methodKey(),
                candidate.methodGroup(),
                candidate.methodLabel()
        );
    }

    private List<RecipeSlot> copySlots(List<RecipeSlot> slots) {
        List<RecipeSlot> copied = new ArrayList<>(slots.size());
        for (RecipeSlot slot : slots) {
            // Option stacks are copied, but the components list is passed on as the same
            // reference.
            copied.add(new RecipeSlot(copyStacks(slot.options()), slot.countPerCraft(), slot.components()));
        }
        return copied;
    }

    /**
     * Copies each stack with ItemStacks.singleCopy and returns an unmodifiable list.
     */
    private List<ItemStack> copyStacks(List<ItemStack> stacks) {
        List<ItemStack> copied = new ArrayList<>(stacks.size());
        for (ItemStack stack : stacks) {
            copied.add(ItemStacks.singleCopy(stack));
        }
        return List.copyOf(copied);
    }

    /**
     * Frame rate bands: below 45 gives 1 node and 250 microseconds; 45 to 59 gives 2 and 500; 60
     * to 74 gives 2 and 750; 75 to 89 gives 3 and 1000; 90 to 119 gives 3 and 1250; 120 to 164
     * gives 4 and 1500; 165 to 219 gives 4 and 1750; 220 and above gives 4 and 2000.
     */
    private void updateHydrationSpeed(TrackedWindow window, Minecraft client) {
        int fps = Math.max(1, client.getFps());
        if (fps < 45) {
            window.hydrationNodesPerTick = DEFAULT_HYDRATION_NODES_PER_TICK;
            window.hydrationBudgetNanos = MIN_HYDRATION_BUDGET_NANOS;
        } else if (fps < TARGET_FPS) {
            window.hydrationNodesPerTick = 2;
            window.hydrationBudgetNanos = 500_000L;
        } else if (fps < 75) {
            window.hydrationNodesPerTick = 2;
            window.hydrationBudgetNanos = DEFAULT_HYDRATION_BUDGET_NANOS;
        } else if (fps < 90) {
            window.hydrationNodesPerTick = 3;
            window.hydrationBudgetNanos = 1_000_000L;
        } else if (fps < 120) {
            window.hydrationNodesPerTick = 3;
            window.hydrationBudgetNanos = 1_250_000L;
        } else if (fps < 165) {
            window.hydrationNodesPerTick = MAX_HYDRATION_NODES_PER_TICK;
            window.hydrationBudgetNanos = 1_500_000L;
        } else if (fps < 220) {
            window.hydrationNodesPerTick = MAX_HYDRATION_NODES_PER_TICK;
            window.hydrationBudgetNanos = 1_750_000L;
        } else {
            window.hydrationNodesPerTick = MAX_HYDRATION_NODES_PER_TICK;
            window.hydrationBudgetNanos = MAX_HYDRATION_BUDGET_NANOS;
        }
    }

    /**
     * Shows the first option of each station slot; slots without options are skipped.
     */
    private List<ItemStack> stationDisplays(RecipeCandidate recipe) {
        if (recipe == null || recipe.stationSlots().isEmpty()) {
            return List.of();
        }

        List<ItemStack> displays = new ArrayList<>();
        for (RecipeSlot stationSlot : recipe.stationSlots()) {
            if (!stationSlot.options().isEmpty()) {
                displays.add(ItemStacks.singleCopy(stationSlot.options().get(0)));
            }
        }
        return List.copyOf(displays);
    }

    /**
     * READY normally shows the step name; a READY status without a node falls back to the blocked
     * text.
     */
    private Component statusMessage(TrackedWindow window, PlanStatus status) {
        return switch (status.state) {
            case DONE -> Component.translatable("screen.just_enough_crafting_tree.plan_done");
            case LOADING -> Component.translatable("screen.just_enough_crafting_tree.plan_loading");
            case BLOCKED -> Component.translatable("screen.just_enough_crafting_tree.plan_blocked");
            case READY -> status.node == null
                    ? Component.translatable("screen.just_enough_crafting_tree.plan_blocked")
                    : nodeName(status.node);
        };
    }

    private int statusColor(StepState state) {
        return switch (state) {
            case DONE -> 0xFF8BD6A5;
            case LOADING -> 0xFFD8E6F9;
            case BLOCKED -> 0xFFE0B565;
            case READY -> 0xFF8EC8FF;
        };
    }

    /**
     * The label is centred horizontally; "_" is drawn one pixel higher than the other labels.
     */
    private void drawHeaderButton(GuiGraphics context, int left, int top, String label, boolean hovered, boolean closeButton) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        int outerColor = hovered ? (closeButton ? 0xFFBC7078 : 0xFF6D88A7) : 0xFF43566D;
        int innerColor = hovered ? (closeButton ? 0xFF793942 : 0xFF30415A) : 0xFF223043;
        context.fill(left, top, left + CONTROL_SIZE, top + CONTROL_SIZE, outerColor);
        context.fill(left + 1, top + 1, left + CONTROL_SIZE - 1, top + CONTROL_SIZE - 1, innerColor);
        int textWidth = client.font.width(label);
        context.drawString(client.font, label, left + (CONTROL_SIZE - textWidth) / 2, top + (label.equals("_") ? 3 : 4), 0xFFF1F6FC, false);
    }

    /**
     * Draws a dark backing box 2 pixels wider than the text on each side and 9 pixels tall, then
     * the text on top.
     */
    private void drawSmallText(GuiGraphics context, Font font, String text, int left, int top, int color) {
        context.fill(left - 2, top - 1, left + font.width(text) + 2, top + 9 - 1, 0x8A111925);
        context.drawString(font, text, left, top, color, false);
    }

    /**
     * The border is drawn one pixel outside the 18-pixel box, and the 16-pixel item is inset by 1.
     * Empty stacks draw the frame only, with no overlay.
     */
    private void drawSlot(GuiGraphics context, int left, int top, ItemStack stack, String overlayText, boolean highlighted, boolean station) {
        int innerColor = station ? 0xCC2B2117 : 0xD31A2230;
        int outerColor = station ? 0xFFC08C4F : highlighted ? 0xFF75D59A : 0xFF5A6E84;
        context.fill(left - 1, top - 1, left + SLOT_SIZE + 1, top + SLOT_SIZE + 1, outerColor);
        context.fill(left, top, left + SLOT_SIZE, top + SLOT_SIZE, innerColor);
        if (stack.isEmpty()) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        context.renderItem(stack, left + 1, top + 1);
        if (overlayText != null && client != null) {
            drawSlotOverlayCount(context, client.font, overlayText, left, top);
        }
    }

    /**
     * Uses the component's display stack when there is one. Otherwise it draws an empty slot, then
     * the JEI rendering or the fallback box, and the amount overlay last so it sits on top.
     */
    private void drawNodeSlot(
            GuiGraphics context,
            int left,
            int top,
            JustEnoughCraftingTreeNode node,
            String overlayText,
            boolean highlighted
    ) {
        if (node == null) {
            drawSlot(context, left, top, ItemStack.EMPTY, overlayText, highlighted, false);
            return;
        }

        RecipeComponent component = node.getComponent();
        if (!component.displayStack().isEmpty()) {
            drawSlot(context, left, top, component.displayStack(), overlayText, highlighted, false);
            return;
        }

        drawSlot(context, left, top, ItemStack.EMPTY, null, highlighted, false);
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        if (!renderJeiComponent(context, component, left + 1, top + 1)) {
            drawComponentFallback(context, component, left + 1, top + 1, 16);
        }
        if (overlayText != null) {
            drawSlotOverlayCount(context, client.font, overlayText, left, top);
        }
    }

    /**
     * Fills a colour chosen by component type, inset 2 pixels, and centres the short type name on
     * it with a shadow.
     */
    private void drawComponentFallback(GuiGraphics context, RecipeComponent component, int left, int top, int size) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        int color = switch (component.type()) {
            case FLUID -> 0xFF3A8FD8;
            case CHEMICAL -> 0xFFA35CD6;
            case ITEM -> 0xFF718096;
            case TAG -> 0xFFD4A13A;
            case UNKNOWN -> 0xFF697386;
        };
        context.fill(left + 2, top + 2, left + size - 2, top + size - 2, color);
        String label = component.shortTypeName();
        context.drawString(client.font, label, left + size / 2 - client.font.width(label) / 2, top + Math.max(2, (size - 9) / 2), 0xFFFFFFFF, true);
    }

    /**
     * Any RuntimeException or LinkageError from the presentation call, such as missing JEI
     * classes, is reported as not rendered, so the caller draws the fallback.
     */
    private boolean renderJeiComponent(GuiGraphics context, RecipeComponent component, int left, int top) {
        try {
            return JeiComponentPresentation.render(context, component, left, top);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Fluids always show an amount; other types show one only above 1, so single items stay
     * unlabelled.
     */
    private String amountOverlay(RecipeComponent component, int amount) {
        if (component == null) {
            return null;
        }
        if (component.type() == RecipeComponentType.FLUID || amount > 1) {
            return formatAmount(component, amount);
        }
        return null;
    }

    /**
     * If the presentation call fails, fluid amounts are divided by 1000 and shown with three
     * decimals, for example 250 as "0.250"; other types show the integer, at least 1.
     */
    private String formatAmount(RecipeComponent component, int amount) {
        try {
            return JeiComponentPresentation.formatAmount(component, amount);
        } catch (RuntimeException | LinkageError ignored) {
            return component.type() == RecipeComponentType.FLUID
                    ? String.format(Locale.ROOT, "%.3f", Math.max(1, amount) / 1000.0)
                    : Integer.toString(Math.max(1, amount));
        }
    }

    private Component nodeName(JustEnoughCraftingTreeNode node) {
        return node == null ? Component.empty() : Component.literal(node.getComponent().displayName());
    }

    /**
     * The scale is the smaller of the length-based scale and the size that fits 16 by 15 pixels.
     * For example, 5 characters at 30 pixels wide give min(0.58, 16 / 30 = 0.533, 15 / 9) = 0.533.
     * The text is right- and bottom-aligned one pixel inside the slot, raised by 200 in depth
     * above the item, and outlined by four dark copies drawn under the light one.
     */
    private void drawSlotOverlayCount(GuiGraphics context, Font font, String text, int slotLeft, int slotTop) {
        if (text == null || text.isEmpty()) {
            return;
        }

        float baseScale = overlayTextScale(text.length());
        float fitScale = Math.min(baseScale, Math.min(
                (SLOT_SIZE - 2) / (float) Math.max(1, font.width(text)),
                (SLOT_SIZE - 3) / (float) Math.max(1, font.lineHeight)
        ));
        float scaledWidth = font.width(text) * fitScale;
        float scaledHeight = font.lineHeight * fitScale;
        float drawX = slotLeft + SLOT_SIZE - 1 - scaledWidth;
        float drawY = slotTop + SLOT_SIZE - scaledHeight - 1.0f;

        context.pose().pushPose();
        context.pose().translate(0.0f, 0.0f, 200.0f);
        context.pose().translate(drawX, drawY, 0.0f);
        context.pose().scale(fitScale, fitScale, 1.0f);
        context.drawString(font, text, -1, 0, 0xFF111720, false);
        context.drawString(font, text, 1, 0, 0xFF111720, false);
        context.drawString(font, text, 0, -1, 0xFF111720, false);
        context.drawString(font, text, 0, 1, 0xFF111720, false);
        context.drawString(font, text, 0, 0, 0xFFF8FBFF, false);
        context.pose().popPose();
    }

    /**
     * Shorter labels stay larger: 2 characters or fewer keep full size, and 7 or more drop to
     * 0.42.
     */
    private float overlayTextScale(int textLength) {
        if (textLength <= 2) {
            return 1.0f;
        }
        return switch (textLength) {
            case 3 -> 0.88f;
            case 4 -> 0.72f;
            case 5 -> 0.58f;
            case 6 -> 0.49f;
            default -> 0.42f;
        };
    }

    /**
     * Draws 2-pixel-thick lines between the given points. Vertical and horizontal segments are
     * single fills; any other pair draws the top and left edges of their bounding box.
     */
    private void drawLine(GuiGraphics context, int x1, int y1, int x2, int y2, int color) {
        int left = Math.min(x1, x2);
        int right = Math.max(x1, x2);
        int top = Math.min(y1, y2);
        int bottom = Math.max(y1, y2);

        if (left == right) {
            context.fill(left, top, left + 2, bottom + 2, color);
        } else if (top == bottom) {
            context.fill(left, top, right + 2, top + 2, color);
        } else {
            context.fill(left, top, right + 2, top + 2, color);
            context.fill(left, top, left + 2, bottom + 2, color);
        }
    }

    /**
     * Drops characters from the end until the text plus "..." fits, keeping at least one
     * character; if even that is too wide, only "..." is returned. Null becomes the empty string.
     */
    private String fitToWidth(Font font, String text, int maxWidth) {
        if (text == null || text.isEmpty() || font.width(text) <= maxWidth) {
            return text == null ? "" : text;
        }

        String ellipsis = "...";
        for (int endIndex = text.length(); endIndex > 1; endIndex--) {
            String cut = text.substring(0, endIndex) + ellipsis;
            if (font.width(cut) <= maxWidth) {
                return cut;
            }
        }

        return ellipsis;
    }

    /**
     * Resets the window to a new root. The old hydration state and builder are dropped, completion
     * marks and ancestors are replaced, and the scale is kept unless it is not positive. With a
     * builder, the root's first level is loaded at once, and if it is still empty it is queued for
     * the tick loader.
     */
    private void resetWindow(
            TrackedWindow window,
            JustEnoughCraftingTreeNode node,
            JustEnoughCraftingTreeBuilder builder,
            Set<String> ancestorPath,
            ItemStack sourceTreeRootStack,
            Map<String, Integer> sourceRecipePreferenceByPath,
            Map<String, Item> sourceIngredientPreferenceByPath
    ) {
        clearHydration(window, true);
        window.root = builder == null ? copyNode(node) : copyNodeShallow(node);
        window.sourceTreeRootStack = sourceTreeRootStack == null || sourceTreeRootStack.isEmpty()
                ? ItemStacks.singleCopy(window.root.getStack())
                : ItemStacks.singleCopy(sourceTreeRootStack);
        window.sourceRecipePreferenceByPath = filterRelevantPathMap(sourceRecipePreferenceByPath, node.getPathKey());
        window.sourceIngredientPreferenceByPath = filterRelevantPathMap(sourceIngredientPreferenceByPath, node.getPathKey());
        window.completedPaths.clear();
        window.ancestorComponents.clear();
        if (ancestorPath != null) {
            window.ancestorComponents.addAll(ancestorPath);
        }
        window.minimized = false;
        if (window.scale <= 0.0f) {
            window.scale = DEFAULT_WINDOW_SCALE;
        }
        if (builder != null) {
            window.hydrationBuilder = builder;
            if (window.root.isExpandable() && window.root.getChildren().isEmpty() && !window.root.isStation()) {
                // The level is loaded from the caller's node and merged into the window's copy, so
                // the caller's tree is left as it was.
                JustEnoughCraftingTreeNode seeded = builder.buildTrackingNodeLevelLight(node, ancestorPath);
                if (seeded != null) {
                    mergeLoadedNode(window.root, seeded);
                }
            }
            if (window.root.isExpandable() && window.root.getChildren().isEmpty() && !window.root.isStation()) {
                queueHydration(window, window.root, window.ancestorComponents);
                window.loadingPlan = !window.hydrationQueue.isEmpty();
                updateHydrationSpeed(window, Minecraft.getInstance());
            }
        }
        invalidatePlanCache(window);
        clearRenderedState();
    }

    /**
     * Keeps entries for the root itself, its descendants and its ancestors. For example, with root
     * "a/b" the keys "a/b", "a/b/c" and "a" are kept, while "a/c" and "a/bc" are dropped. Entries
     * with blank keys or null values are skipped, and an empty result becomes Map.of().
     */
    private <T> Map<String, T> filterRelevantPathMap(Map<String, T> source, String rootPathKey) {
        if (source == null || source.isEmpty()) {
            return Map.of();
        }
        if (rootPathKey == null || rootPathKey.isBlank()) {
            return Map.copyOf(source);
        }

        Map<String, T> filtered = new HashMap<>();
        String childPrefix = rootPathKey + "/";
        for (Map.Entry<String, T> entry : source.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.isBlank() || entry.getValue() == null) {
                continue;
            }
            if (key.equals(rootPathKey) || key.startsWith(childPrefix) || rootPathKey.startsWith(key + "/")) {
                filtered.put(key, entry.getValue());
            }
        }
        return filtered.isEmpty() ? Map.of() : Map.copyOf(filtered);
    }

    /**
     * Clears any drag and focus tied to the window before choosing a new focus, so no pending
     * release or render refers to the removed window.
     */
    private void removeWindow(TrackedWindow window) {
        this.windows.remove(window);
        if (this.draggingWindow == window) {
            this.draggingWindow = null;
        }
        if (this.draggingDockWindow == window) {
            this.draggingDockWindow = null;
            this.dockDragMoved = false;
        }
        if (window != null && window.id.equals(this.focusedWindowId)) {
            this.focusedWindowId = null;
        }
        ensureValidFocus();
        clearRenderedState();
        saveTrackedWindows();
    }

    /**
     * Returns the stored focus when it is still present and visible, otherwise the first visible
     * window, or null when all windows are minimized. It never updates focusedWindowId.
     */
    private TrackedWindow focusedWindow() {
        if (this.windows.isEmpty()) {
            return null;
        }

        if (this.focusedWindowId != null) {
            for (TrackedWindow window : this.windows) {
                if (window.id.equals(this.focusedWindowId) && !window.minimized) {
                    return window;
                }
            }
        }

        for (TrackedWindow window : this.windows) {
            if (!window.minimized) {
                return window;
            }
        }
        return null;
    }

    /**
     * Focusing always restores a minimized window.
     */
    private void focusWindow(TrackedWindow window) {
        if (window == null) {
            return;
        }
        this.focusedWindowId = window.id;
        window.minimized = false;
        clearRenderedState();
    }

    /**
     * Keeps the stored id when it names a visible window; otherwise moves focus to the first
     * visible window, or clears it when none is visible.
     */
    private void ensureValidFocus() {
        if (this.windows.isEmpty()) {
            this.focusedWindowId = null;
            return;
        }

        if (this.focusedWindowId != null) {
            for (TrackedWindow window : this.windows) {
                if (window.id.equals(this.focusedWindowId) && !window.minimized) {
                    return;
                }
            }
        }

        this.focusedWindowId = null;
        for (TrackedWindow window : this.windows) {
            if (!window.minimized) {
                this.focusedWindowId = window.id;
                return;
            }
        }
    }

    /**
     * One-time restore. New random ids are created each session, non-finite positions become 0,
     * and invalid scales become the default. Hydration state is not stored, so builders are
     * created later on demand. The finally block marks the restore as done even after a failure,
     * so it is not retried on every call.
     */
    private void ensureTrackedWindowsLoaded() {
        if (this.restoredTrackedWindows || this.restoringTrackedWindows) {
            return;
        }

        this.restoringTrackedWindows = true;
        try {
            for (TrackedCraftWindowPersistence.WindowState state : TrackedCraftWindowPersistence.load()) {
                if (state == null || state.root() == null) {
                    continue;
                }
                TrackedWindow window = new TrackedWindow(UUID.randomUUID().toString());
                // The stored root is deep-copied, so later merges never touch the persisted
                // object.
                window.root = copyNode(state.root());
                window.completedPaths.addAll(state.completedPaths());
                window.ancestorComponents.addAll(state.ancestorComponentKeys());
                window.sourceTreeRootStack = state.sourceTreeRootStack().isEmpty()
                        ? ItemStacks.singleCopy(window.root.getStack())
                        : ItemStacks.singleCopy(state.sourceTreeRootStack());
                window.sourceRecipePreferenceByPath = Map.copyOf(state.sourceRecipePreferenceByPath());
                window.sourceIngredientPreferenceByPath = Map.copyOf(state.sourceIngredientPreferenceByPath());
                window.left = Double.isFinite(state.left()) ? state.left() : 0.0;
                window.top = Double.isFinite(state.top()) ? state.top() : 0.0;
                window.positionInitialized = state.positionInitialized();
                window.scale = Float.isFinite(state.scale()) && state.scale() > 0.0f ? state.scale() : DEFAULT_WINDOW_SCALE;
                window.minimized = state.minimized();
                this.windows.add(window);
            }
            ensureValidFocus();
            clearRenderedState();
        } finally {
            this.restoringTrackedWindows = false;
            this.restoredTrackedWindows = true;
        }
    }

    /**
     * Saves snapshots of every window that has a root; the tree, sets and maps are copied. Saving
     * is skipped until the restore is complete, so the persisted windows cannot be overwritten by
     * a still-empty list.
     */
    private void saveTrackedWindows() {
        if (!this.restoredTrackedWindows || this.restoringTrackedWindows) {
            return;
        }

        List<TrackedCraftWindowPersistence.WindowState> states = new ArrayList<>();
        for (TrackedWindow window : this.windows) {
            if (window.root == null) {
                continue;
            }
            states.add(new TrackedCraftWindowPersistence.WindowState(
                    copyNode(window.root),
                    Set.copyOf(window.completedPaths),
                    Set.copyOf(window.ancestorComponents),
                    window.sourceTreeRootStack.isEmpty() ? ItemStack.EMPTY : ItemStacks.singleCopy(window.sourceTreeRootStack),
                    Map.copyOf(window.sourceRecipePreferenceByPath),
                    Map.copyOf(window.sourceIngredientPreferenceByPath),
                    window.left,
                    window.top,
                    window.positionInitialized,
                    window.scale,
                    window.minimized
            ));
        }
        TrackedCraftWindowPersistence.save(states);
    }

    /**
     * Returns the first window whose root path equals the key exactly.
     */
    private TrackedWindow findWindowByRootPath(String pathKey) {
        if (pathKey == null || pathKey.isBlank()) {
            return null;
        }
        for (TrackedWindow window : this.windows) {
            if (window.root != null && pathKey.equals(window.root.getPathKey())) {
                return window;
            }
        }
        return null;
    }

    /**
     * Searches from the end of the list, so when roots are nested the later window wins.
     */
    private TrackedWindow findWindowContaining(String pathKey) {
        if (pathKey == null || pathKey.isBlank()) {
            return null;
        }
        for (int index = this.windows.size() - 1; index >= 0; index--) {
            TrackedWindow window = this.windows.get(index);
            if (window.root == null) {
                continue;
            }
            String rootPath = window.root.getPathKey();
            if (pathKey.equals(rootPath) || pathKey.startsWith(rootPath + "/")) {
                return window;
            }
        }
        return null;
    }

    /**
     * Uses world game time, falling back to the player's tick count and then Long.MIN_VALUE. While
     * this value stays the same, cached counts, plans and layouts are reused unless a revision
     * changes.
     */
    private long currentPlanTick(Minecraft client) {
        if (client.level != null) {
            return client.level.getGameTime();
        }
        return client.player == null ? Long.MIN_VALUE : client.player.tickCount;
    }

    /**
     * Recounts at most once per tick value and stores an unmodifiable snapshot that is shared by
     * all windows.
     */
    private Map<Item, Integer> inventoryCounts(Minecraft client, long tick) {
        if (this.cachedInventoryTick == tick) {
            return this.cachedInventoryCounts;
        }
        this.cachedInventoryCounts = Map.copyOf(collectInventoryCounts(client));
        this.cachedInventoryTick = tick;
        return this.cachedInventoryCounts;
    }

    /**
     * Increments planRevision and resets both per-window caches; rendered state is also cleared,
     * because layouts depend on content size.
     */
    private void invalidatePlanCache(TrackedWindow window) {
        window.planRevision++;
        window.cachedPlanTick = Long.MIN_VALUE;
        window.cachedPlanRevision = Integer.MIN_VALUE;
        window.cachedPlanStatus = null;
        window.cachedContentTick = Long.MIN_VALUE;
        window.cachedContentRevision = Integer.MIN_VALUE;
        window.cachedContent = null;
        clearRenderedState();
    }

    /**
     * clearBuilder is false when loading simply finished, so a later request can reuse the
     * builder; the speed limits return to their defaults either way.
     */
    private void clearHydration(TrackedWindow window, boolean clearBuilder) {
        window.hydrationQueue.clear();
        window.queuedPathKeys.clear();
        if (clearBuilder) {
            window.hydrationBuilder = null;
        }
        window.loadingPlan = false;
        window.hydrationNodesPerTick = DEFAULT_HYDRATION_NODES_PER_TICK;
        window.hydrationBudgetNanos = DEFAULT_HYDRATION_BUDGET_NANOS;
        invalidatePlanCache(window);
    }

    /**
     * Also drops the inventory snapshot, so the next frame recounts items after any state change.
     */
    private void clearRenderedState() {
        this.lastRenderedLayouts.clear();
        this.lastRenderedDockLayout = null;
        this.lastRenderedScreenWidth = -1;
        this.lastRenderedScreenHeight = -1;
        this.cachedRenderState = null;
        this.cachedRenderTick = Long.MIN_VALUE;
        this.cachedRenderRevision = Integer.MIN_VALUE;
        this.cachedInventoryCounts = Map.of();
        this.cachedInventoryTick = Long.MIN_VALUE;
        this.renderRevision++;
    }

    /**
     * Opens the tree screen focused on the current step, or on the root when no step is shown. It
     * uses the stored source root and preferences, or derives the preferences from the window's
     * tree when none were stored.
     */
    private void openCurrentStepInTree(Minecraft client, TrackedWindow window) {
        if (client == null || window == null || window.root == null) {
            return;
        }

        long tick = currentPlanTick(client);
        PlanStatus status = evaluateCurrentPlan(window, client, inventoryCounts(client, tick), tick);
        JustEnoughCraftingTreeNode focusNode = status.node != null ? status.node : window.root;
        ItemStack sourceRootStack = window.sourceTreeRootStack.isEmpty() ? ItemStacks.singleCopy(window.root.getStack()) : ItemStacks.singleCopy(window.sourceTreeRootStack);
        Map<String, Integer> recipePreferences = window.sourceRecipePreferenceByPath.isEmpty() ? collectRecipePreferencesByPath(window.root) : window.sourceRecipePreferenceByPath;
        Map<String, Item> ingredientPreferences = window.sourceIngredientPreferenceByPath.isEmpty() ? collectIngredientPreferencesByPath(window.root) : window.sourceIngredientPreferenceByPath;
        client.setScreen(new JustEnoughCraftingTreeScreen(sourceRootStack, focusNode.getPathKey(), recipePreferences, ingredientPreferences));
    }

    private Map<String, Integer> collectRecipePreferencesByPath(JustEnoughCraftingTreeNode root) {
        Map<String, Integer> preferences = new HashMap<>();
        collectRecipePreferencesByPath(root, preferences);
        return preferences;
    }

    /**
     * Records the selected recipe's source index for every node in the subtree that has recipes.
     */
    private void collectRecipePreferencesByPath(JustEnoughCraftingTreeNode node, Map<String, Integer> preferences) {
        if (node == null) {
            return;
        }

        // The selected source index is only stored for nodes that have recipes, which avoids
        // writing an index for leaves.
        if (node.getPathKey() != null && !node.getPathKey().isBlank() && !node.getRecipes().isEmpty()) {
            preferences.put(node.getPathKey(), node.getSelectedRecipeSourceIndex());
        }

        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            collectRecipePreferencesByPath(child, preferences);
        }
    }

    private Map<String, Item> collectIngredientPreferencesByPath(JustEnoughCraftingTreeNode root) {
        Map<String, Item> preferences = new HashMap<>();
        collectIngredientPreferencesByPath(root, preferences);
        return preferences;
    }

    /**
     * Records the selected ingredient item for every node in the subtree that has options. The
     * index is clamped into range. The node is skipped when its selected component is a player
     * crafting component, is not an item, or its stack is empty; a missing component entry counts
     * as an item.
     */
    private void collectIngredientPreferencesByPath(JustEnoughCraftingTreeNode node, Map<String, Item> preferences) {
        if (node == null) {
            return;
        }

        List<ItemStack> options = node.getIngredientOptions();
        if (node.getPathKey() != null && !node.getPathKey().isBlank() && !options.isEmpty()) {
            int selected = Mth.clamp(node.getSelectedIngredientIndex(), 0, options.size() - 1);
            ItemStack choice = options.get(selected);
            List<RecipeComponent> componentOptions = node.getComponentOptions();
            RecipeComponent selectedComponent = selected < componentOptions.size() ? componentOptions.get(selected) : null;
            if (!PlayerCraftingGrid.isPlayerCraftingComponent(selectedComponent) && !choice.isEmpty()
                    && (selectedComponent == null || selectedComponent.isItem())) {
                preferences.put(node.getPathKey(), choice.getItem());
            }
        }

        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            collectIngredientPreferencesByPath(child, preferences);
        }
    }

    /**
     * Rekeys per-path preferences by each node's option set. If two paths share the same option
     * set, one choice overwrites the other, and which one remains depends on map iteration order.
     */
    private Map<String, Item> collectIngredientPreferences(
            JustEnoughCraftingTreeNode root,
            Map<String, Item> preferencesByPath
    ) {
        Map<String, Item> preferences = new HashMap<>();
        for (Map.Entry<String, Item> entry : preferencesByPath.entrySet()) {
            JustEnoughCraftingTreeNode node = findNodeByPathKey(root, entry.getKey());
            if (node == null || node.getIngredientOptions().isEmpty()) {
                continue;
            }
            preferences.put(optionsKey(node.getIngredientOptions()), entry.getValue());
        }
        return preferences;
    }

    private JustEnoughCraftingTreeNode findNodeByPathKey(JustEnoughCraftingTreeNode current, String pathKey) {
        if (current == null || pathKey == null || pathKey.isBlank()) {
            return null;
        }
        if (pathKey.equals(current.getPathKey())) {
            return current;
        }
        for (JustEnoughCraftingTreeNode child : current.getChildren()) {
            JustEnoughCraftingTreeNode found = findNodeByPathKey(child, pathKey);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Builds an order-independent key from the registry ids of the non-empty options, sorted and
     * joined by "|". For example, spruce then oak planks give
     * "minecraft:oak_planks|minecraft:spruce_planks".
     */
    private String optionsKey(List<ItemStack> options) {
        List<String> ids = new ArrayList<>(options.size());
        for (ItemStack option : options) {
            if (!option.isEmpty()) {
                ids.add(BuiltInRegistries.ITEM.getKey(option.getItem()).toString());
            }
        }
        ids.sort(String::compareTo);
        return String.join("|", ids);
    }

    /**
     * Scans from the last layout, which is drawn on top, to the first.
     */
    private WindowLayout topmostLayoutAt(List<WindowLayout> windowLayouts, double mouseX, double mouseY) {
        for (int index = windowLayouts.size() - 1; index >= 0; index--) {
            WindowLayout layout = windowLayouts.get(index);
            if (layout.contains(mouseX, mouseY)) {
                return layout;
            }
        }
        return null;
    }

    private WindowLayout findLayout(List<WindowLayout> windowLayouts, String windowId) {
        for (WindowLayout layout : windowLayouts) {
            if (layout.window.id.equals(windowId)) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Node is the step the window shows; it is null for DONE and when no plan can be evaluated.
     */
    private record PlanStatus(
            StepState state,
            JustEnoughCraftingTreeNode node
    ) {
    }

    /**
     * Result of one subtree walk: resolved means the subtree is covered by inventory or completion
     * marks. Otherwise it carries the state and the node to display, and loading notes that a
     * level is still being fetched.
     */
    private static final class StepProbe {
        private final boolean resolved;
        private final boolean loading;
        private final StepState state;
        private final JustEnoughCraftingTreeNode displayNode;

        private StepProbe(boolean resolved, boolean loading, StepState state, JustEnoughCraftingTreeNode displayNode) {
            this.resolved = resolved;
            this.loading = loading;
            this.state = state;
            this.displayNode = displayNode;
        }

        private static StepProbe resolved() {
            return new StepProbe(true, false, null, null);
        }

        private static StepProbe loading(JustEnoughCraftingTreeNode node) {
            return new StepProbe(false, true, StepState.LOADING, node);
        }

        private static StepProbe blocked(JustEnoughCraftingTreeNode node) {
            return new StepProbe(false, false, StepState.BLOCKED, node);
        }

        private static StepProbe ready(JustEnoughCraftingTreeNode node) {
            return new StepProbe(false, false, StepState.READY, node);
        }
    }

    /**
     * READY means every ingredient of the node is covered, so the node can be crafted now.
     */
    private enum StepState {
        DONE,
        LOADING,
        BLOCKED,
        READY
    }

    /**
     * Declared in header order from left to right, which is also the order controlAt tests them
     * in.
     */
    private enum WindowControl {
        ZOOM_OUT,
        ZOOM_IN,
        TREE,
        MINIMIZE,
        CLOSE
    }

    /**
     * Tab positions plus the add button, which sits right after the last tab and shares the tabs'
     * top and height.
     */
    private record DockLayout(
            List<DockTabLayout> tabs,
            int addLeft,
            int top,
            int addWidth,
            int addHeight
    ) {
        /**
         * Falls back to the add button's left edge when there are no tabs.
         */
        private int left() {
            return tabs.isEmpty() ? addLeft : tabs.get(0).left();
        }

        private int right() {
            return addLeft + addWidth;
        }

        private DockTabLayout tabAt(double mouseX, double mouseY) {
            for (DockTabLayout tab : tabs) {
                if (tab.contains(mouseX, mouseY)) {
                    return tab;
                }
            }
            return null;
        }

        private boolean addContains(double mouseX, double mouseY) {
            return mouseX >= addLeft
                    && mouseX <= addLeft + addWidth
                    && mouseY >= top
                    && mouseY <= top + addHeight;
        }

        /**
         * The reorder band runs from 4 pixels left of the first tab to 4 pixels right of the last
         * one and extends 6 pixels above and below, so it leaves out the add button whenever tabs
         * exist.
         */
        private boolean reorderContains(double mouseX, double mouseY) {
            int reorderLeft = left() - DOCK_TAB_GAP;
            int reorderRight = tabs.isEmpty()
                    ? addLeft
                    : tabs.get(tabs.size() - 1).left() + tabs.get(tabs.size() - 1).width() + DOCK_TAB_GAP;
            return mouseX >= reorderLeft
                    && mouseX <= reorderRight
                    && mouseY >= top - 6
                    && mouseY <= top + addHeight + 6;
        }

        /**
         * Counts the tabs, other than the dragged one, whose centre lies left of the cursor. For
         * example, with centres 165, 197 and 229 and A dragged with the mouse at 210, B is passed
         * and C is not, so the index is 1 and the order becomes B, A, C.
         */
        private int targetIndexFor(double mouseX, TrackedWindow draggedWindow) {
            int targetIndex = 0;
            for (DockTabLayout tab : tabs) {
                if (tab.window() == draggedWindow) {
                    continue;
                }
                if (mouseX < tab.centerX()) {
                    return targetIndex;
                }
                targetIndex++;
            }
            return targetIndex;
        }
    }

    private record DockTabLayout(
            TrackedWindow window,
            int left,
            int top,
            int width,
            int height,
            boolean active
    ) {
        /**
         * Bounds are inclusive on every edge.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= left && mouseX <= left + width
                    && mouseY >= top && mouseY <= top + height;
        }

        private int centerX() {
            return left + width / 2;
        }
    }

    /**
     * Positions are in unscaled content coordinates relative to the window's top-left corner; -1
     * marks an element that is not shown.
     */
    private record OverlayContent(
            PlanStatus status,
            JustEnoughCraftingTreeNode step,
            List<JustEnoughCraftingTreeNode> ingredients,
            List<Boolean> ingredientSatisfied,
            List<ItemStack> stations,
            Component contextLine,
            Component yieldLine,
            int width,
            int height,
            int zoomOutX,
            int zoomInX,
            int treeX,
            int minimizeX,
            int closeX,
            int stepNameY,
            int contextY,
            int messageY,
            int stationY,
            int sideLeft,
            int sideWidth,
            int yieldY,
            int resultX,
            int resultY,
            int gridLeft,
            int gridTop,
            int cols
    ) {
        /**
         * Placeholder for a missing client or root: a 1 by 1 BLOCKED content with nothing to draw.
         */
        private static OverlayContent empty() {
            return new OverlayContent(
                    new PlanStatus(StepState.BLOCKED, null),
                    null,
                    List.of(),
                    List.of(),
                    List.of(),
                    null,
                    null,
                    1,
                    1,
                    0,
                    0,
                    0,
                    0,
                    0,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    0,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    1
            );
        }
    }

    /**
     * Window layouts in draw order with the focused window last, plus the dock, which is null when
     * there are no windows.
     */
    private record RenderState(
            List<WindowLayout> windowLayouts,
            DockLayout dockLayout
    ) {
    }

    /**
     * The ancestor set is copied when the task is queued, so later changes to the caller's set do
     * not affect it.
     */
    private record HydrationTask(
            JustEnoughCraftingTreeNode node,
            Set<String> ancestorPath
    ) {
    }

    /**
     * Mutable per-window state: the tree copy, completion marks, the hydration queue and builder,
     * position and scale, and the caches keyed by planRevision.
     */
    private static final class TrackedWindow {
        private final String id;
        private JustEnoughCraftingTreeNode root;
        private final Set<String> completedPaths = new HashSet<>();
        /**
         * Component keys of the nodes above the root in the source tree, in insertion order; they
         * seed the ancestor set during plan evaluation.
         */
        private final Set<String> ancestorComponents = new LinkedHashSet<>();
        private final ArrayDeque<HydrationTask> hydrationQueue = new ArrayDeque<>();
        /**
         * Path keys currently in hydrationQueue, used to reject duplicates in constant time.
         */
        private final Set<String> queuedPathKeys = new HashSet<>();
        private JustEnoughCraftingTreeBuilder hydrationBuilder;
        private ItemStack sourceTreeRootStack = ItemStack.EMPTY;
        private Map<String, Integer> sourceRecipePreferenceByPath = Map.of();
        private Map<String, Item> sourceIngredientPreferenceByPath = Map.of();
        private boolean loadingPlan;
        private int hydrationNodesPerTick = DEFAULT_HYDRATION_NODES_PER_TICK;
        private long hydrationBudgetNanos = DEFAULT_HYDRATION_BUDGET_NANOS;
        /**
         * Screen position of the top-left corner and the requested scale; the drawn scale comes
         * from resolveScale.
         */
        private double left;
        private double top;
        private boolean positionInitialized;
        private float scale = DEFAULT_WINDOW_SCALE;
        private boolean minimized;
        /**
         * Incremented by invalidatePlanCache; the cached status and content are valid only while
         * their revision and tick match.
         */
        private int planRevision;
        private long cachedPlanTick = Long.MIN_VALUE;
        private int cachedPlanRevision = Integer.MIN_VALUE;
        private PlanStatus cachedPlanStatus;
        private long cachedContentTick = Long.MIN_VALUE;
        private int cachedContentRevision = Integer.MIN_VALUE;
        private OverlayContent cachedContent;

        private TrackedWindow(String id) {
            this.id = id;
        }
    }

    /**
     * Screen rectangle and fitted scale of one drawn window, holding the content it was built from
     * so hit tests can use the same control positions.
     */
    private static final class WindowLayout {
        private final TrackedWindow window;
        private final OverlayContent content;
        private final int left;
        private final int top;
        private final int width;
        private final int height;
        private final int right;
        private final int bottom;
        private final float scale;

        private WindowLayout(TrackedWindow window, OverlayContent content, int left, int top, int width, int height, float scale) {
            this.window = window;
            this.content = content;
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.right = left + width;
            this.bottom = top + height;
            this.scale = scale;
        }

        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.left && mouseX <= this.right && mouseY >= this.top && mouseY <= this.bottom;
        }

        /**
         * The header is HEADER_HEIGHT scaled and rounded, for example 20 * 0.82 = 16.4, which
         * gives 16 screen pixels.
         */
        private boolean titleBarContains(double mouseX, double mouseY) {
            return mouseX >= this.left
                    && mouseX <= this.right
                    && mouseY >= this.top
                    && mouseY <= this.top + Math.round(HEADER_HEIGHT * this.scale);
        }

        /**
         * Each hit box is 18 pixels square in content space, 14 plus 2 of padding on each side.
         * Neighbouring boxes overlap by 2 pixels, and because the controls are tested left to
         * right, the left control wins in the overlap.
         */
        private WindowControl controlAt(double mouseX, double mouseY) {
            if (containsScaled(mouseX, mouseY, this.content.zoomOutX - CONTROL_HIT_PADDING, 0, CONTROL_SIZE + CONTROL_HIT_PADDING * 2, CONTROL_SIZE + CONTROL_HIT_PADDING * 2)) {
                return WindowControl.ZOOM_OUT;
            }
            if (containsScaled(mouseX, mouseY, this.content.zoomInX - CONTROL_HIT_PADDING, 0, CONTROL_SIZE + CONTROL_HIT_PADDING * 2, CONTROL_SIZE + CONTROL_HIT_PADDING * 2)) {
                return WindowControl.ZOOM_IN;
            }
            if (containsScaled(mouseX, mouseY, this.content.treeX - CONTROL_HIT_PADDING, 0, CONTROL_SIZE + CONTROL_HIT_PADDING * 2, CONTROL_SIZE + CONTROL_HIT_PADDING * 2)) {
                return WindowControl.TREE;
            }
            if (containsScaled(mouseX, mouseY, this.content.minimizeX - CONTROL_HIT_PADDING, 0, CONTROL_SIZE + CONTROL_HIT_PADDING * 2, CONTROL_SIZE + CONTROL_HIT_PADDING * 2)) {
                return WindowControl.MINIMIZE;
            }
            if (containsScaled(mouseX, mouseY, this.content.closeX - CONTROL_HIT_PADDING, 0, CONTROL_SIZE + CONTROL_HIT_PADDING * 2, CONTROL_SIZE + CONTROL_HIT_PADDING * 2)) {
                return WindowControl.CLOSE;
            }
            return null;
        }

        /**
         * Converts a content-space box to screen space by scaling each value and rounding; for
         * example, x 84 at scale 0.82 maps to left + 69.
         */
        private boolean containsScaled(double mouseX, double mouseY, int localX, int localY, int localWidth, int localHeight) {
            int scaledLeft = this.left + Math.round(localX * this.scale);
            int scaledTop = this.top + Math.round(localY * this.scale);
            int scaledRight = scaledLeft + Math.round(localWidth * this.scale);
            int scaledBottom = scaledTop + Math.round(localHeight * this.scale);
            return mouseX >= scaledLeft && mouseX <= scaledRight && mouseY >= scaledTop && mouseY <= scaledBottom;
        }
    }
}
