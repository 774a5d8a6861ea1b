package com.prilano.just_enough_crafting_tree.client.screen;
import com.prilano.just_enough_crafting_tree.client.screen.layout.TreeLayoutEngine;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.NaturalCandidateProvider;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeMethod;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSource;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class JustEnoughCraftingTreeScreen extends Screen {
    // Node geometry and spacing. These define how compact one recipe item looks and how far levels are
    // spread in the viewport before zoom/pan are applied.
    private static final int NODE_SIZE = 20;
    private static final int NODE_INSET = 2;
    private static final int LEVEL_SPACING = 90;
    private static final int V_SPACING = 18;
    private static final int PANEL_MARGIN = 12;
    private static final int PANEL_GAP = 10;
    // Side and method panel width limits.
    private static final int SIDE_PANEL_MIN = 230;
    private static final int SIDE_PANEL_MAX = 320;
    private static final int METHOD_PANEL_MIN = 190;
    private static final int METHOD_PANEL_MAX = 260;
    private static final int METHOD_PANEL_ROW_HEIGHT = 14;
    private static final int METHOD_PANEL_CHECK_SIZE = 9;
    private static final int METHOD_PANEL_DANGER_BUTTON_HEIGHT = 16;
    private static final int METHOD_PANEL_DANGER_BUTTON_GAP = 6;
    private static final int METHOD_PANEL_SETTING_BUTTON_HEIGHT = 14;
    private static final int METHOD_PANEL_SETTING_BUTTON_GAP = 4;
    private static final int EXPAND_ALL_CONFIRMATION_STEPS = 3;
    private static final int DETAIL_SLOT_SIZE = 18;
    private static final int DETAIL_SLOT_GAP = 4;
    private static final int DETAIL_PADDING = 10;
    // Interaction sizes. Keeping them as named constants makes hit-tests and drawing easier to reason about.
    private static final int TOGGLE_SIZE = 14;
    private static final int DRAG_THRESHOLD = 4;
    private static final int NODE_TOGGLE_SIZE = 8;
    private static final int NODE_FULL_TOGGLE_WIDTH = 12;
    private static final int NODE_TOGGLE_GAP = 2;
    private static final int METHOD_BADGE_SIZE = 10;
    // Right-side detail list limits.
    private static final int REQUIREMENT_MAX_ROWS = 6;
    // Tolerance for exact requirement comparisons.
    private static final double EXACT_EPSILON = 0.0001;
    private static final long OPTION_ROTATION_MS = 1200L;
    private static final int PLAN_TOGGLE_SIZE = 10;
    // Machine button colors.
    private static final int MACHINE_SLOT_FILL = -13951469;
    private static final int MACHINE_SLOT_BORDER = -4096455;
    private static final int MACHINE_SLOT_HIGHLIGHT = -13960;
    private static final int MACHINE_TEXT_COLOR = -1001366;
    // Zoom limits.
    private static final float MIN_ZOOM = 0.05f;
    private static final float MAX_ZOOM = 10.0f;
    // Mouse wheel zoom step. Larger value means faster zoom changes per wheel tick.
    private static final float ZOOM_SCROLL_FACTOR = 1.2f;
    private static final float ICON_RENDER_MIN_ZOOM = 0.18f;
    private static final float DETAIL_RENDER_MIN_ZOOM = 0.35f;
    private static final float VIEW_CULL_MARGIN = 48.0f;
    private static final int MAX_DETAILED_NODES_PER_FRAME = 60;
    private static final int MAX_DETAILED_NODES_LOW_FPS = 32;
    private static final int MAX_DETAILED_NODES_WHILE_LOADING = 30;
    private static final int MAX_SATISFIED_BADGE_NODES = 220;
    private static final int MAX_FOCUS_PATH_LENGTH = 4096;
    private static final int MAX_TREE_OCCURRENCES = 10_000;
    private static final int MAX_DEFERRED_TREE_LOAD_NODES_PER_TICK = 3;
    private static final int DEFERRED_TREE_LOAD_INTERVAL_TICKS = 1;
    private static final int MAX_PROGRESSIVE_REBUILD_NODES_PER_TICK = 3;
    private static final int MAX_EXPAND_ALL_NODES_PER_TICK = 3;
    private static final int RECIPE_PAGE_SIZE = 20;
    private static final int MIN_LOADING_NODES_PER_TICK = 1;
    private static final int TURBO_LOADING_NODES_PER_TICK = 10;
    private static final long TURBO_LOADING_BUDGET_NS = 4_000_000L;
    private static final long DEFERRED_TREE_LOAD_BUDGET_NS = 1_200_000L;
    private static final long PROGRESSIVE_REBUILD_BUDGET_NS = 2_500_000L;
    private static final long EXPAND_ALL_BUDGET_NS = 2_500_000L;
    private static final long FPS_ROLLING_WINDOW_NS = 2_000_000_000L;
    private static final int SATISFACTION_REFRESH_TICKS = 10;
    private static final int REQUIREMENTS_REFRESH_TICKS = 10;
    private static final int PERFORMANCE_STATS_RESERVED_HEIGHT = 20;
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    private static final long RESOURCE_USAGE_SAMPLE_INTERVAL_NS = 1_000_000_000L;
    private static final long PERFORMANCE_TEXT_REFRESH_NS = 250_000_000L;
    private static final long LOADING_LAYOUT_REFRESH_NS = 100_000_000L;
    private static final int[] TREE_LOADING_TARGET_FPS_OPTIONS = {30, 45, 50, 60, 75, 90, 120, 144};
    private final RecipeComponent rootComponent;
    private final ItemStack rootStack;
    private final String initialFocusPathKey;
    private final Map<String, Integer> initialRecipePreferenceByPath;
    private final Map<String, Item> initialIngredientPreferenceByPath;

    // The in-memory tree used for layout and hit-testing. It is filled by the deferred load after the
    // screen is opened.
    private JustEnoughCraftingTreeNode root;
    private final TreeLayoutEngine<JustEnoughCraftingTreeNode> treeLayoutEngine = new TreeLayoutEngine<>(NODE_SIZE, LEVEL_SPACING, V_SPACING);
    private final List<JustEnoughCraftingTreeNode> nodes = new ArrayList<>();

    // Persisted preferences are loaded once per screen lifetime.
    private final JustEnoughCraftingTreePreferences preferences = JustEnoughCraftingTreePreferences.load();
    private final Map<Item, Integer> recipePreference = preferences.recipePreference();
    private final Map<String, Integer> recipePreferenceByComponent = new HashMap<>();
    private final Map<String, Item> ingredientPreference = preferences.ingredientPreference();
    private final Map<String, Integer> recipePreferenceByPath = new HashMap<>();
    private final Map<String, Item> ingredientPreferenceByPath = new HashMap<>();
    private final Map<String, Boolean> expandedState = new HashMap<>();

    // Recipe method data for the method panel.
    private final Map<String, Set<String>> disabledRecipeMethodsByComponent = preferences.disabledRecipeMethodsByComponent();
    private final Map<String, Map<String, RecipeMethod>> recipeMethodsByComponent = new HashMap<>();
    private final Set<String> loadedMethodComponents = new HashSet<>();
    private final Set<String> collapsedMethodGroups = new HashSet<>();
    private List<MethodPanelRow> cachedMethodPanelRows = List.of();
    private String cachedMethodPanelRowsKey = "";
    private int cachedMethodPanelRowsRevision = -1;
    private boolean methodPanelRowsDirty = true;
    private int methodPanelRowsRevision;

    // System resource stats are optional HUD data, sampled at most once per second.
    private final OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();

    private NaturalCandidateProvider naturalProvider;
    private JustEnoughCraftingTreeBuilder treeBuilder;
    private RecipeSource activeRecipeSource;

    // Tick caches prevent rebuilding inventory maps or recursive requirement maps every frame.
    private Map<Item, Integer> inventoryCounts = Map.of();
    private Map<RequirementKey, Integer> keyedInventoryCounts = Map.of();
    private Map<JustEnoughCraftingTreeNode, Boolean> satisfiedNodes = Map.of();
    private final Map<RequirementKey, Boolean> requirementCompletion = new HashMap<>();
    private Item lastRequirementRoot;
    private int treeRevision;
    private long cachedInventoryTick = Long.MIN_VALUE;
    private long cachedSatisfiedTick = Long.MIN_VALUE;
    private int cachedSatisfiedTreeRevision = Integer.MIN_VALUE;
    private JustEnoughCraftingTreeNode cachedRequirementsNode;
    private long cachedRequirementsTick = Long.MIN_VALUE;
    private int cachedRequirementsTreeRevision = Integer.MIN_VALUE;
    private List<ExactRequirementEntry> cachedRequirements = List.of();
    private long lastRequirementNotificationTick = Long.MIN_VALUE;

    // Content bounds are cached in tree coordinates.
    private float contentMinX;
    private float contentMaxX;
    private float contentMinY;
    private float contentMaxY;
    private float contentCenterX;
    private float contentCenterY;

    // Camera state is screen-local: it changes with wheel/drag and also moves after root/node centering.
    private float zoom = 1.0f;
    private float panX = 0f;
    private float panY = 0f;
    private boolean dragging;
    private int draggingButton = -1;
    private double dragDistanceX;
    private double dragDistanceY;

    // Panels are opened with buttons.
    private boolean sidePanelOpen = true;
    private boolean methodPanelOpen = true;
    private int methodPanelScroll;
    private JustEnoughCraftingTreeNode selectedNode;
    private JustEnoughCraftingTreeNode pendingClickNode;

    // Deferred tree load state; queued nodes are processed a few at a time.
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
    private int expandAllConfirmationStep;
    private final ArrayDeque<FpsSample> fpsSamples = new ArrayDeque<>();
    private int fpsRollingTotal;
    private int fpsCurrent;
    private double cpuUsagePercent = -1.0d;
    private long ramUsedMb;
    private long ramMaxMb;
    private long nextResourceUsageSampleNanos;
    private long nextPerformanceTextRefreshNanos;
    private long nextLoadingLayoutRefreshNanos;
    private Component cachedPerformanceStats = Component.empty();
    private int adaptiveLoadingThrottleTick;
    private boolean initialFocusApplied;

    private record RequirementKey(RequirementGroup group, Item displayItem) {
    }

    private record ExactRequirementEntry(RequirementKey key, double count, int have) {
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

    private record ViewBounds(float left, float top, float right, float bottom) {
    }

    private record MethodPanelRow(String key, String group, Component label, boolean header,
                                  boolean enabled, boolean partial) {
    }

    private record DeferredTreeLoadTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record ExpandAllTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record ProgressiveRebuildTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record FpsSample(long timeNanos, int fps) {
    }
    public JustEnoughCraftingTreeScreen(ItemStack rootStack) {
        this(RecipeComponent.item(rootStack), null, Map.of(), Map.of());
    }

    public JustEnoughCraftingTreeScreen(ItemStack rootStack, String initialFocusPathKey) {
        this(RecipeComponent.item(rootStack), initialFocusPathKey, Map.of(), Map.of());
    }

    public JustEnoughCraftingTreeScreen(ItemStack rootStack, String initialFocusPathKey,
                                        Map<String, Integer> initialRecipePreferenceByPath,
                                        Map<String, Item> initialIngredientPreferenceByPath) {
        this(RecipeComponent.item(rootStack), initialFocusPathKey, initialRecipePreferenceByPath, initialIngredientPreferenceByPath);
    }

    public JustEnoughCraftingTreeScreen(RecipeComponent rootComponent) {
        this(rootComponent, null, Map.of(), Map.of());
    }

    public JustEnoughCraftingTreeScreen(RecipeComponent rootComponent, String initialFocusPathKey,
                                        Map<String, Integer> initialRecipePreferenceByPath,
                                        Map<String, Item> initialIngredientPreferenceByPath) {
        // The title is built before the null fallback is applied, so it uses its own "Unknown"
        // literal when rootComponent is null; the field below then gets a placeholder component
        // with count 1 and an empty display stack.
        super(Component.translatable("screen.just_enough_crafting_tree.title", Component.literal(rootComponent == null ? "Unknown" : rootComponent.displayName())));
        this.rootComponent = rootComponent == null ? RecipeComponent.unknown("unknown", "Unknown", 1, ItemStack.EMPTY) : rootComponent;
        this.rootStack = this.rootComponent.displayStack();
        // A blank focus key is treated the same as null, so init neither expands a focus path nor
        // asks the deferred load to center on it.
        this.initialFocusPathKey = initialFocusPathKey == null || initialFocusPathKey.isBlank() ? null : initialFocusPathKey;
        // Incoming per-path maps are copied into immutable maps, so later changes by the caller
        // cannot leak into the state that init restores each time the screen is opened or resized.
        this.initialRecipePreferenceByPath = initialRecipePreferenceByPath == null ? Map.of() : Map.copyOf(initialRecipePreferenceByPath);
        this.initialIngredientPreferenceByPath = initialIngredientPreferenceByPath == null ? Map.of() : Map.copyOf(initialIngredientPreferenceByPath);
    }

    @Override
    protected void init() {
        // Path selections start from the values passed to the constructor.
        recipePreferenceByPath.clear();
        recipePreferenceByPath.putAll(initialRecipePreferenceByPath);
        ingredientPreferenceByPath.clear();
        ingredientPreferenceByPath.putAll(initialIngredientPreferenceByPath);
        // Expanded state is reloaded from saved preferences first, so the focus expansion below is
        // layered on top of it and not overwritten by it.
        expandedState.clear();
        expandedState.putAll(preferences.expandedPreference());
        if (initialFocusPathKey != null) {
            expandPathForFocus(initialFocusPathKey);
        }
        // The root itself is filled by the deferred load rather than inside init.
        scheduleDeferredTreeLoad(initialFocusPathKey, null, initialFocusPathKey != null);
    }

    /**
     * Full per-frame screen render. Inventory and requirement data are tick-cached. Side details are
     * rendered for the selected node while the side panel is open and no modal is shown.
     */
    @Override
    public void render(GuiGraphics context, int mouseX, int mouseY, float delta) {
        // Set before anything else, including the early return when root is null, so code waiting
        // for a first frame sees it on every path through render.
        renderedAtLeastOnce = true;
        long renderTick = currentRenderTick();
        // While the expand-all confirmation is open, hover, side details and satisfied badges are
        // all suppressed so the tree underneath does not react to the mouse.
        boolean modalOpen = isExpandAllConfirmationOpen();
        // Inventory counts are only gathered when the side panel or the satisfied badges need them.
        boolean renderSideDetails = sidePanelOpen && !modalOpen;
        boolean needsInventory = renderSideDetails && root != null;
        // Badges are skipped during the deferred load and above MAX_SATISFIED_BADGE_NODES nodes;
        // e.g. a tree of 221 nodes shows no badges at all, not a partial set.
        boolean needsSatisfiedNodes = root != null && !modalOpen
                && !isDeferredTreeLoadRunning()
                && nodes.size() <= MAX_SATISFIED_BADGE_NODES;
        if (needsInventory || needsSatisfiedNodes) {
            inventoryCounts = inventoryCountsForTick(renderTick);
            keyedInventoryCounts = keyedInventoryCountsForTick(renderTick, inventoryCounts);
        } else {
            // Empty maps replace stale counts so nothing drawn later in this frame reads values
            // from a tick when the data was last needed.
            inventoryCounts = Map.of();
            keyedInventoryCounts = Map.of();
        }
        // Satisfied badges are visual only and are skipped for large trees.
        if (needsSatisfiedNodes) {
            satisfiedNodes = satisfiedNodesForTick(renderTick, keyedInventoryCounts);
        } else {
            satisfiedNodes = Map.of();
        }

        // Centralized layout keeps drawing and hit-testing aligned when the side panel opens/closes.
        TreeLayout layout = computeLayout();

        int outerLeft = layout.outerLeft;
        int outerTop = layout.outerTop;
        int outerRight = layout.outerRight;
        int outerBottom = layout.outerBottom;

        int sideLeft = layout.sideLeft;
        int sideTop = layout.sideTop;
        int sideRight = layout.sideRight;
        int sideBottom = layout.sideBottom;

        int treeLeft = layout.treeLeft;
        int treeTop = layout.treeTop;
        int treeRight = layout.treeRight;
        int treeBottom = layout.treeBottom;

        // Colors here are packed ARGB ints written as signed values; the negative sign comes from
        // the high alpha byte.
        context.fill(0, 0, this.width, this.height, -16052976);
        context.fill(outerLeft, outerTop, outerRight, outerBottom, -15986924);
        drawPanelBorder(context, outerLeft, outerTop, outerRight, outerBottom, -14735822);

        if (sidePanelOpen) {
            context.fill(sideLeft - 1, sideTop, sideLeft + 1, sideBottom, -14735822);
        }
        if (methodPanelOpen) {
            // The one-pixel divider sits at methodRight, just outside the method panel, so it is
            // drawn before the panel contents and does not overlap them.
            context.fill(layout.methodRight, layout.methodTop, layout.methodRight + 1, layout.methodBottom, -14735822);
            renderMethodPanel(context, layout, mouseX, mouseY);
        }
        ToggleRect methodToggle = getMethodToggleRect(layout);
        drawMethodToggleButton(context, methodToggle.left, methodToggle.top, methodPanelOpen);

        ToggleRect toggle = getToggleRect(layout);
        drawToggleButton(context, toggle.left, toggle.top, sidePanelOpen);

        Font renderer = this.font;
        int headerX = treeLeft + 6;
        int headerY = treeTop + 6;
        context.drawString(renderer, this.getTitle(), headerX, headerY, -2497806, false);
        // Status lines stack downward from the header row, 11 pixels apart, so loading, rebuild
        // and expand-all progress can all show at once without overlapping.
        int statusY = headerY;
        if (isDeferredTreeLoadRunning()) {
            Component progress = Component.translatable(
                    "screen.just_enough_crafting_tree.tree_loading_progress",
                    deferredTreeLoadProcessed,
                    Math.max(deferredTreeLoadDiscovered, 1)
            );
            context.drawString(renderer, progress, treeRight - renderer.width(progress) - 6, statusY, -6372381, false);
            statusY += 11;
        }
        if (isProgressiveRebuildRunning()) {
            Component progress = Component.translatable(
                    "screen.just_enough_crafting_tree.tree_updating",
                    progressiveRebuildProcessed,
                    progressiveRebuildDiscovered
            );
            context.drawString(renderer, progress, treeRight - renderer.width(progress) - 6, statusY, -13960, false);
            statusY += 11;
        }
        if (isExpandAllRunning()) {
            Component progress = Component.translatable(
                    "screen.just_enough_crafting_tree.expand_all_progress",
                    expandAllProcessed,
                    expandAllDiscovered
            );
            context.drawString(renderer, progress, treeRight - renderer.width(progress) - 6, statusY, -35732, false);
        } else if (expandAllRequestedAfterDeferredLoad) {
            Component progress = Component.translatable("screen.just_enough_crafting_tree.expand_all_waiting");
            context.drawString(renderer, progress, treeRight - renderer.width(progress) - 6, statusY, -35732, false);
        }

        // With no root yet, the header, the empty or loading text, the side panel, the stats and
        // the modal are still drawn, but the tree viewport and tooltip are skipped.
        if (root == null) {
            Component emptyText = isDeferredTreeLoadRunning()
                    ? Component.translatable("screen.just_enough_crafting_tree.tree_loading")
                    : Component.translatable("screen.just_enough_crafting_tree.no_recipes");
            context.drawString(renderer, emptyText, headerX, headerY + 34, -8748396, false);
            if (renderSideDetails) {
                // A null node is passed so the side panel renders its empty state while the tree
                // is missing.
                renderDetailsPanel(context, sideLeft, sideTop, sideRight, sideBottom, null, inventoryCounts, mouseX, mouseY);
            }
            renderPerformanceStats(context, layout);
            renderExpandAllConfirmation(context, mouseX, mouseY);
            return;
        }

        // Culling is done once here and the same visible list is used for both hit-testing and
        // drawing, so a node that is drawn is also hoverable and the reverse.
        ViewBounds viewBounds = visibleViewBounds(layout);
        List<JustEnoughCraftingTreeNode> visibleNodes = visibleNodes(viewBounds);
        JustEnoughCraftingTreeNode hovered = null;
        // Hover is only tested while the pointer is inside the tree area; edges are inclusive on
        // all four sides.
        if (!modalOpen && mouseX >= treeLeft && mouseX <= treeRight && mouseY >= treeTop && mouseY <= treeBottom) {
            hovered = findHoveredNode(mouseX, mouseY, layout.offsetX, layout.offsetY, visibleNodes);
        }
        renderTreeViewport(context, layout, hovered, viewBounds, visibleNodes);

        // The tooltip is drawn after the viewport has popped its pose and disabled the scissor, so
        // it uses screen coordinates and is not clipped to the tree area.
        if (hovered != null) {
            renderNodeTooltip(context, hovered, mouseX, mouseY);
        }
        if (renderSideDetails) {
            renderDetailsPanel(context, sideLeft, sideTop, sideRight, sideBottom, selectedNode, inventoryCounts, mouseX, mouseY);
        }
        renderPerformanceStats(context, layout);
        // The confirmation is drawn last so it lies above every other element, including the
        // performance stats.
        renderExpandAllConfirmation(context, mouseX, mouseY);
    }

    // Draws connections and nodes clipped to the tree area, with the current pan and zoom applied.
    private void renderTreeViewport(GuiGraphics context, TreeLayout layout, JustEnoughCraftingTreeNode hovered,
                                    ViewBounds viewBounds, List<JustEnoughCraftingTreeNode> visibleNodes) {
        // The scissor rectangle is clamped to the screen, and drawing is skipped entirely when the
        // tree area has no width or height, e.g. when panels take the whole window.
        int left = Math.max(0, layout.treeLeft);
        int top = Math.max(0, layout.treeTop);
        int right = Math.min(this.width, layout.treeRight);
        int bottom = Math.min(this.height, layout.treeBottom);
        if (right > left && bottom > top) {
            context.enableScissor(left, top, right, bottom);
            context.pose().pushPose();
            // Translate comes before scale, so offsetX and offsetY stay in screen pixels while
            // node positions are multiplied by zoom; a node at tree x 100 with zoom 0.5 lands 50
            // pixels right of offsetX.
            context.pose().translate(layout.offsetX, layout.offsetY, 0.0f);
            context.pose().scale(zoom, zoom, 1.0f);
            // Connections are drawn before nodes so lines pass under node boxes.
            renderConnections(context, viewBounds);
            renderNodes(context, hovered, visibleNodes);
            // Pose pop and scissor disable must stay paired with the push and enable above, or
            // later panels in this frame would inherit the transform and clip.
            context.pose().popPose();
            context.disableScissor();
        }
    }

}
