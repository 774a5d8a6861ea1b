/*
 * Shows a zoomable, pannable crafting tree for one root component in a client screen. A
 * recipe-method filter panel sits on the left, the tree viewport in the middle, and a details
 * panel for the selected node on the right. Tree nodes come from a tree builder and are loaded a
 * few at a time from tick(), through four kinds of queued work: an initial deferred load, a
 * progressive rebuild, an expand-all run and a single-path full expand, each paced by the measured
 * frame rate. Drawing and every mouse handler take their rectangles from the same computeLayout()
 * result and the same pan and zoom fields, so hit-tests match what was drawn. Inventory counts,
 * satisfied-node flags and the exact requirement list are cached per game tick and per layout
 * revision. The recipe, ingredient, expanded-path and disabled-method maps are shared with the
 * builder and written back through the preferences object.
 */
package com.prilano.just_enough_crafting_tree.client.screen;
import com.mojang.blaze3d.systems.RenderSystem;
import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;
import com.prilano.just_enough_crafting_tree.client.screen.layout.TreeLayoutEngine;
import com.prilano.just_enough_crafting_tree.client.screen.natural.NaturalRecipeProvider;
import com.prilano.just_enough_crafting_tree.integration.jei.JeiComponentPresentation;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.MethodFilteredRecipeSource;
import com.prilano.just_enough_crafting_tree.recipe.NaturalCandidateProvider;
import com.prilano.just_enough_crafting_tree.recipe.PlayerCraftingGrid;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponentType;
import com.prilano.just_enough_crafting_tree.recipe.RecipeLayoutRenderer;
import com.prilano.just_enough_crafting_tree.recipe.RecipeMethod;
import com.prilano.just_enough_crafting_tree.recipe.RecipePage;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSource;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSources;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The constructor only records the root and the initial path choices. init() resets the
 * per-opening maps and schedules the load, tick() advances whichever loading queue is active, and
 * render() plus the mouse handlers read the shared camera, layout and selection fields. The screen
 * is built for the client thread: the tree, the queues and the caches are plain fields with no
 * locking.
 */
public class JustEnoughCraftingTreeScreen extends Screen {
    // Node geometry and spacing. These define how compact one recipe item looks and how far levels are
    // spread in the viewport before zoom/pan are applied.
    private static final int NODE_SIZE = 20;
    /**
     * The item icon is drawn this far inside the 20-pixel node box, so a 16-pixel icon has 2
     * pixels of fill on each side (20 - 16 = 4, split in two).
     */
    private static final int NODE_INSET = 2;
    /**
     * Horizontal distance in tree units between one depth level and the next. The layout engine
     * receives it together with NODE_SIZE and V_SPACING when it is constructed below.
     */
    private static final int LEVEL_SPACING = 90;
    private static final int V_SPACING = 18;
    /**
     * The outer frame starts this many pixels in from each screen edge. Every panel rectangle in
     * computeLayout() is derived from this margin.
     */
    private static final int PANEL_MARGIN = 12;
    /**
     * Pixels of empty space between the tree viewport and an open side or method panel.
     */
    private static final int PANEL_GAP = 10;
    // Side and method panel width limits.
    private static final int SIDE_PANEL_MIN = 230;
    private static final int SIDE_PANEL_MAX = 320;
    private static final int METHOD_PANEL_MIN = 190;
    private static final int METHOD_PANEL_MAX = 260;
    /**
     * Height of one method panel row. The row drawing, the scroll limit in mouseScrolled and the
     * row index math in handleMethodPanelClick all divide by this value, so it has to be the same
     * in all three places.
     */
    private static final int METHOD_PANEL_ROW_HEIGHT = 14;
    private static final int METHOD_PANEL_CHECK_SIZE = 9;
    private static final int METHOD_PANEL_DANGER_BUTTON_HEIGHT = 16;
    private static final int METHOD_PANEL_DANGER_BUTTON_GAP = 6;
    private static final int METHOD_PANEL_SETTING_BUTTON_HEIGHT = 14;
    private static final int METHOD_PANEL_SETTING_BUTTON_GAP = 4;
    /**
     * The expand-all modal has to be confirmed this many times. Steps below this value show a
     * "continue" button; at this step the confirm button launches the run.
     */
    private static final int EXPAND_ALL_CONFIRMATION_STEPS = 3;
    private static final int DETAIL_SLOT_SIZE = 18;
    private static final int DETAIL_SLOT_GAP = 4;
    private static final int DETAIL_PADDING = 10;
    // Interaction sizes. Keeping them as named constants makes hit-tests and drawing easier to reason about.
    private static final int TOGGLE_SIZE = 14;
    /**
     * Documents the click-versus-drag limit in pixels. mouseReleased compares the squared
     * accumulated movement against 16, which is this value squared.
     */
    private static final int DRAG_THRESHOLD = 4;
    private static final int NODE_TOGGLE_SIZE = 8;
    /**
     * The "++" button that expands a whole branch is wider than the single +/- toggle so both
     * characters fit. nodeIntersects and findToggleHit use the same widths as renderNodes.
     */
    private static final int NODE_FULL_TOGGLE_WIDTH = 12;
    private static final int NODE_TOGGLE_GAP = 2;
    private static final int METHOD_BADGE_SIZE = 10;
    // Right-side detail list limits.
    private static final int REQUIREMENT_MAX_ROWS = 6;
    // Tolerance for exact requirement comparisons.
    private static final double EXACT_EPSILON = 0.0001;
    /**
     * Unpinned ingredient options rotate to the next option once per this many milliseconds of
     * wall-clock time (see resolveNodeDisplayComponent).
     */
    private static final long OPTION_ROTATION_MS = 1200L;
    /**
     * Side length of the tracking and done checkboxes in the details panel. It is also used for
     * their hover rectangles.
     */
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
    /**
     * Below this zoom level, nodes beyond the per-frame detail budget draw only their coloured
     * box, with no icon.
     */
    private static final float ICON_RENDER_MIN_ZOOM = 0.18f;
    /**
     * Count pills, cooking badges and the expand toggles are drawn only at or above this zoom.
     * findToggleHit ignores clicks below it, so a toggle that is not drawn cannot be hit either.
     */
    private static final float DETAIL_RENDER_MIN_ZOOM = 0.35f;
    /**
     * Extra tree-unit margin added on every side of the visible rectangle before culling, so nodes
     * and connectors just outside the viewport are still drawn and do not pop in while panning.
     */
    private static final float VIEW_CULL_MARGIN = 48.0f;
    /**
     * Upper limit on nodes drawn with icons and decorations in one frame when the frame rate is
     * 100 or higher (or not yet measured). detailedNodeBudget picks between this and the two lower
     * limits.
     */
    private static final int MAX_DETAILED_NODES_PER_FRAME = 60;
    private static final int MAX_DETAILED_NODES_LOW_FPS = 32;
    private static final int MAX_DETAILED_NODES_WHILE_LOADING = 30;
    /**
     * The satisfied-node computation walks the whole tree. render() skips it entirely when the
     * flat node list is larger than this.
     */
    private static final int MAX_SATISFIED_BADGE_NODES = 220;
    /**
     * Longest focus path key that expandPathForFocus accepts. Longer keys are ignored and the tree
     * opens without a focus expansion.
     */
    private static final int MAX_FOCUS_PATH_LENGTH = 4096;
    /**
     * Cap on how many nodes each queue (deferred load, progressive rebuild, expand-all) may
     * discover. Children past the cap are not queued, which bounds the work for cyclic or very
     * wide recipe graphs.
     */
    private static final int MAX_TREE_OCCURRENCES = 10_000;
    /**
     * Base node counts per tick for each queue. adaptiveLoadingNodesPerTick lowers or raises them
     * based on the frame rate, never above TURBO_LOADING_NODES_PER_TICK.
     */
    private static final int MAX_DEFERRED_TREE_LOAD_NODES_PER_TICK = 3;
    private static final int DEFERRED_TREE_LOAD_INTERVAL_TICKS = 1;
    private static final int MAX_PROGRESSIVE_REBUILD_NODES_PER_TICK = 3;
    private static final int MAX_EXPAND_ALL_NODES_PER_TICK = 3;
    private static final int RECIPE_PAGE_SIZE = 20;
    private static final int MIN_LOADING_NODES_PER_TICK = 1;
    private static final int TURBO_LOADING_NODES_PER_TICK = 10;
    /**
     * Base time budgets in nanoseconds per tick for each queue, adjusted by
     * adaptiveLoadingBudgetNs. The turbo value is the ceiling any budget can reach: 4 ms.
     */
    private static final long TURBO_LOADING_BUDGET_NS = 4_000_000L;
    private static final long DEFERRED_TREE_LOAD_BUDGET_NS = 1_200_000L;
    private static final long PROGRESSIVE_REBUILD_BUDGET_NS = 2_500_000L;
    private static final long EXPAND_ALL_BUDGET_NS = 2_500_000L;
    /**
     * FPS samples older than two seconds are dropped, so the average, minimum and maximum describe
     * only the last two seconds.
     */
    private static final long FPS_ROLLING_WINDOW_NS = 2_000_000_000L;
    /**
     * Satisfied badges and the requirement list are recomputed at most once per ten-game-tick
     * bucket, not every frame.
     */
    private static final int SATISFACTION_REFRESH_TICKS = 10;
    private static final int REQUIREMENTS_REFRESH_TICKS = 10;
    /**
     * Pixels kept free at the bottom of the screen for the FPS/CPU/RAM line drawn by
     * renderPerformanceStats.
     */
    private static final int PERFORMANCE_STATS_RESERVED_HEIGHT = 20;
    private static final long BYTES_PER_MEGABYTE = 1024L * 1024L;
    private static final long RESOURCE_USAGE_SAMPLE_INTERVAL_NS = 1_000_000_000L;
    private static final long PERFORMANCE_TEXT_REFRESH_NS = 250_000_000L;
    private static final long LOADING_LAYOUT_REFRESH_NS = 100_000_000L;
    /**
     * Choices for the loading target FPS, in ascending order. cycleLoadingTargetFps relies on this
     * ordering to find the next higher value.
     */
    private static final int[] TREE_LOADING_TARGET_FPS_OPTIONS = {30, 45, 50, 60, 75, 90, 120, 144};
    /**
     * The component the tree is built for. It is never null: the constructor substitutes an
     * unknown component.
     */
    private final RecipeComponent rootComponent;
    private final ItemStack rootStack;
    /**
     * Path key to expand and centre on when the screen first loads, or null when no focus was
     * requested.
     */
    private final String initialFocusPathKey;
    /**
     * Per-path recipe and ingredient choices handed in by the opener. init() copies them into the
     * mutable path maps on every call.
     */
    private final Map<String, Integer> initialRecipePreferenceByPath;
    private final Map<String, Item> initialIngredientPreferenceByPath;

    // The in-memory tree used for layout and hit-testing. It is filled by the deferred load after the
    // screen is opened.
    private JustEnoughCraftingTreeNode root;
    /**
     * Lays out the node tree into tree coordinates. Node x and y appear as centres here: drawing
     * always offsets them by half of NODE_SIZE.
     */
    private final TreeLayoutEngine<JustEnoughCraftingTreeNode> treeLayoutEngine = new TreeLayoutEngine<>(NODE_SIZE, LEVEL_SPACING, V_SPACING);
    /**
     * Flat list of laid-out nodes, replaced on every computeLayout(node). Hit-testing, culling and
     * the findFirst lookups scan it in order, so the first match in this list wins.
     */
    private final List<JustEnoughCraftingTreeNode> nodes = new ArrayList<>();

    // Persisted preferences are loaded once per screen lifetime.
    private final JustEnoughCraftingTreePreferences preferences = JustEnoughCraftingTreePreferences.load();
    /**
     * These maps come from the loaded preferences and are passed by reference to the tree builder.
     * Writes made here by selectRecipe or the ingredient picker are therefore seen by the builder
     * without rebuilding it.
     */
    private final Map<Item, Integer> recipePreference = preferences.recipePreference();
    /**
     * Recipe source index per component stable key. It is cleared whenever method filters change.
     */
    private final Map<String, Integer> recipePreferenceByComponent = new HashMap<>();
    private final Map<String, Item> ingredientPreference = preferences.ingredientPreference();
    /**
     * Recipe source index and pinned ingredient item per node path key. They are seeded from the
     * constructor values in init(), filled by captureBranchPreferences, and pruned below a node
     * when its recipe changes.
     */
    private final Map<String, Integer> recipePreferenceByPath = new HashMap<>();
    private final Map<String, Item> ingredientPreferenceByPath = new HashMap<>();
    /**
     * Path key to expanded flag. Code only ever stores true or removes the key, and readers test
     * Boolean.TRUE.equals, so a missing key means collapsed.
     */
    private final Map<String, Boolean> expandedState = new HashMap<>();

    // Recipe method data for the method panel.
    private final Map<String, Set<String>> disabledRecipeMethodsByComponent = preferences.disabledRecipeMethodsByComponent();
    /**
     * Recipe methods seen for each component stable key, in insertion order. It feeds the method
     * panel and is cleared when the recipe source changes.
     */
    private final Map<String, Map<String, RecipeMethod>> recipeMethodsByComponent = new HashMap<>();
    /**
     * Names of method groups whose rows are folded in the method panel. It is kept only for the
     * lifetime of the screen.
     */
    private final Set<String> collapsedMethodGroups = new HashSet<>();
    /**
     * Cached method panel rows. They are rebuilt when the dirty flag is set, when the revision
     * counter moved, or when the panel's component key differs from the cached key.
     */
    private List<MethodPanelRow> cachedMethodPanelRows = List.of();
    private String cachedMethodPanelRowsKey = "";
    private int cachedMethodPanelRowsRevision = -1;
    private boolean methodPanelRowsDirty = true;
    /**
     * Incremented by invalidateMethodPanelRows(). Comparing it with cachedMethodPanelRowsRevision
     * catches invalidations that happen between two builds.
     */
    private int methodPanelRowsRevision;

    // System resource stats are optional HUD data, sampled at most once per second.
    private final OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();

    /**
     * Created lazily in ensureTreeBuilder, and only for item roots. It is passed into the builder.
     */
    private NaturalCandidateProvider naturalProvider;
    private JustEnoughCraftingTreeBuilder treeBuilder;
    /**
     * The recipe source the current builder was made from. tick() compares it with the client's
     * current source to detect a change.
     */
    private RecipeSource activeRecipeSource;

    // Tick caches prevent rebuilding inventory maps or recursive requirement maps every frame.
    private Map<Item, Integer> inventoryCounts = Map.of();
    /**
     * Inventory counts regrouped by RequirementKey, so that logs and planks of any kind count
     * together.
     */
    private Map<RequirementKey, Integer> keyedInventoryCounts = Map.of();
    /**
     * Node to satisfied flag for the current tick bucket. Nodes missing from the map count as not
     * satisfied.
     */
    private Map<JustEnoughCraftingTreeNode, Boolean> satisfiedNodes = Map.of();
    /**
     * Last known complete/incomplete state of each requirement. Chat notices are sent only on a
     * false-to-true change.
     */
    private final Map<RequirementKey, Boolean> requirementCompletion = new HashMap<>();
    private Item lastRequirementRoot;
    /**
     * Incremented by each computeLayout(node). The satisfied and requirement caches store the
     * revision they were built for and are recomputed when it differs.
     */
    private int treeRevision;
    /**
     * Long.MIN_VALUE marks "never computed". currentRenderTick can also return it when no client
     * is available, in which case the cache simply matches that sentinel.
     */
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
    /**
     * Bounds of the last layout in tree coordinates. The centre is what computeLayout() places at
     * the middle of the viewport when pan is zero.
     */
    private float contentMaxX;
    private float contentMinY;
    private float contentMaxY;
    private float contentCenterX;
    private float contentCenterY;

    // Camera state is screen-local: it changes with wheel/drag and also moves after root/node centering.
    private float zoom = 1.0f;
    /**
     * Pan is a screen-pixel offset added after the content centre is placed at the viewport
     * centre, so pan (0,0) always shows the content centre.
     */
    private float panX = 0f;
    private float panY = 0f;
    private boolean dragging;
    /**
     * Mouse button that started the current drag, or -1. Release and drag events for other buttons
     * are passed to the superclass.
     */
    private int draggingButton = -1;
    /**
     * Total absolute movement along each axis since the press. mouseReleased uses it to tell a
     * click from a drag.
     */
    private double dragDistanceX;
    private double dragDistanceY;

    // Panels are opened with buttons.
    private boolean sidePanelOpen = true;
    private boolean methodPanelOpen = true;
    /**
     * Index of the first method panel row shown. Rendering and clicks clamp it against the current
     * row count.
     */
    private int methodPanelScroll;
    private JustEnoughCraftingTreeNode selectedNode;
    /**
     * Node under the cursor at left-button press. It becomes selected on release only if the mouse
     * did not move far enough to count as a drag.
     */
    private JustEnoughCraftingTreeNode pendingClickNode;

    // Deferred tree load state; queued nodes are processed a few at a time.
    private final ArrayDeque<DeferredTreeLoadTask> deferredTreeLoadQueue = new ArrayDeque<>();
    /**
     * True from scheduleDeferredTreeLoad until finishDeferredTreeLoad or a clear.
     * isDeferredTreeLoadRunning returns exactly this flag.
     */
    private boolean deferredTreeLoadPending;
    private boolean deferredTreeLoadStarted;
    /**
     * Set by the first render() call. The deferred load waits for it, so the screen shows its
     * placeholder frame before any builder work starts.
     */
    private boolean renderedAtLeastOnce;
    private String deferredTreeLoadSelectedPathKey;
    private Item deferredTreeLoadSelectedItem;
    private boolean deferredTreeLoadShouldCenter;
    /**
     * Set once the post-load selection has been applied, which stops
     * tryApplyDeferredTreeLoadSelection from moving the selection again on later ticks.
     */
    private boolean deferredTreeLoadSelectionApplied;
    /**
     * Ticks still to skip before the deferred load starts. scheduleDeferredTreeLoad sets this to
     * 2.
     */
    private int deferredTreeLoadDelayTicks;
    private int deferredTreeLoadCooldownTicks;
    /**
     * Progress counters shown in the header as processed/discovered while the deferred load runs.
     */
    private int deferredTreeLoadProcessed;
    private int deferredTreeLoadDiscovered;
    /**
     * Target of a single-path full expand. A non-blank path key here means that work is pending.
     */
    private String queuedFullExpandPathKey;
    private Item queuedFullExpandItem;
    /**
     * Parent path key to the child path key chosen for the single-path full expand, so each later
     * step follows the same branch.
     */
    private final Map<String, String> queuedFullExpandBranch = new HashMap<>();
    private final ArrayDeque<ExpandAllTask> queuedExpandAll = new ArrayDeque<>();
    /**
     * Queue keys already enqueued by expand-all. They keep a node from being queued twice in one
     * run.
     */
    private final Set<String> queuedExpandAllNodes = new HashSet<>();
    private final ArrayDeque<ProgressiveRebuildTask> progressiveRebuildQueue = new ArrayDeque<>();
    /**
     * Root of the detached tree a progressive rebuild is filling in. Non-null means a rebuild is
     * running.
     */
    private JustEnoughCraftingTreeNode progressiveRebuildRoot;
    private String progressiveSelectedPathKey;
    private Item progressiveSelectedItem;
    private int progressiveRebuildProcessed;
    private int progressiveRebuildDiscovered;
    private String expandAllSelectedPathKey;
    private Item expandAllSelectedItem;
    private int expandAllProcessed;
    private int expandAllDiscovered;
    /**
     * Expand-all was confirmed while the deferred load was still running. It starts once that load
     * ends.
     */
    private boolean expandAllRequestedAfterDeferredLoad;
    /**
     * Set only after the final confirmation click. startExpandAll refuses to run without it.
     */
    private boolean expandAllLaunchConfirmed;
    /**
     * Current page of the expand-all confirmation modal: 0 when closed, 1 to
     * EXPAND_ALL_CONFIRMATION_STEPS while open.
     */
    private int expandAllConfirmationStep;
    /**
     * Rolling FPS window. fpsRollingTotal is kept equal to the sum of the sample values so the
     * average costs no loop.
     */
    private final ArrayDeque<FpsSample> fpsSamples = new ArrayDeque<>();
    private int fpsRollingTotal;
    private int fpsCurrent;
    /**
     * Negative until the first CPU reading. cpuUsageLabel prints "--" while it is negative.
     */
    private double cpuUsagePercent = -1.0d;
    private long ramUsedMb;
    private long ramMaxMb;
    private long nextResourceUsageSampleNanos;
    private long nextPerformanceTextRefreshNanos;
    private long nextLoadingLayoutRefreshNanos;
    /**
     * Last formatted stats line. It is rebuilt at most every PERFORMANCE_TEXT_REFRESH_NS so the
     * text is not re-translated every frame.
     */
    private Component cachedPerformanceStats = Component.empty();
    /**
     * Counter that makes the loading work run only every Nth tick when the frame rate is below
     * target.
     */
    private int adaptiveLoadingThrottleTick;
    /**
     * Set once the initial focus node has been centred, so later deferred loads do not pan the
     * camera to it again.
     */
    private boolean initialFocusApplied;

    /**
     * Inventory and requirement bucket: a group plus the item drawn for it. For the LOGS and
     * PLANKS groups the display item is fixed, so all logs or all planks share one key.
     */
    private record RequirementKey(RequirementGroup group, Item displayItem) {
    }

    /**
     * One row of the requirement summary. count is the fractional total needed; have is the
     * inventory amount under the same key.
     */
    private record ExactRequirementEntry(RequirementKey key, double count, int have) {
    }

    /**
     * Plain pixel rectangle used for every button and modal hit area. isInside treats all four
     * edges as inclusive.
     */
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

    /**
     * Screen-pixel rectangles for the outer frame, the two side panels and the tree viewport, plus
     * the tree-to-screen offset. A tree point p is drawn at offset + p * zoom.
     */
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

    /**
     * The visible part of the viewport in tree coordinates, including the cull margin.
     */
    private record ViewBounds(float left, float top, float right, float bottom) {
    }

    /**
     * A method panel row. Group headers have a null key and carry partial=true when some but not
     * all methods of the group are enabled.
     */
    private record MethodPanelRow(String key, String group, Component label, boolean header,
                                  boolean enabled, boolean partial) {
    }

    /**
     * Queued node plus the stable keys of its ancestors' components. The builder receives that set
     * when it loads the node's children.
     */
    private record DeferredTreeLoadTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record ExpandAllTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record ProgressiveRebuildTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    /**
     * One FPS reading and the System.nanoTime at which it was taken.
     */
    private record FpsSample(long timeNanos, int fps) {
    }
    /**
     * Convenience constructors wrap an ItemStack as an item component. They pass null focus and
     * empty path maps where none are given.
     */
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

    /**
     * A null root becomes an unknown component, so rootComponent is never null afterwards. A blank
     * focus key is treated as null. The two path maps are copied into immutable maps, and
     * Map.copyOf throws if either holds a null key or value.
     */
    public JustEnoughCraftingTreeScreen(RecipeComponent rootComponent, String initialFocusPathKey,
                                        Map<String, Integer> initialRecipePreferenceByPath,
                                        Map<String, Item> initialIngredientPreferenceByPath) {
        super(Component.translatable("screen.just_enough_crafting_tree.title", Component.literal(rootComponent == null ? "Unknown" : rootComponent.displayName())));
        this.rootComponent = rootComponent == null ? RecipeComponent.unknown("unknown", "Unknown", 1, ItemStack.EMPTY) : rootComponent;
        this.rootStack = this.rootComponent.displayStack();
        this.initialFocusPathKey = initialFocusPathKey == null || initialFocusPathKey.isBlank() ? null : initialFocusPathKey;
        this.initialRecipePreferenceByPath = initialRecipePreferenceByPath == null ? Map.of() : Map.copyOf(initialRecipePreferenceByPath);
        this.initialIngredientPreferenceByPath = initialIngredientPreferenceByPath == null ? Map.of() : Map.copyOf(initialIngredientPreferenceByPath);
    }

    /**
     * Each call resets the path maps to the constructor values and the expanded map to the saved
     * preferences, then replaces any in-progress loading with a fresh deferred load. The focus
     * path is expanded first so that load already sees the ancestors of the focus node as
     * expanded.
     */
    @Override
    protected void init() {
        // Path selections start from the values passed to the constructor.
        recipePreferenceByPath.clear();
        recipePreferenceByPath.putAll(initialRecipePreferenceByPath);
        ingredientPreferenceByPath.clear();
        ingredientPreferenceByPath.putAll(initialIngredientPreferenceByPath);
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
        // Marks that a frame was shown, which releases the deferred load waiting in
        // processDeferredTreeLoad.
        renderedAtLeastOnce = true;
        long renderTick = currentRenderTick();
        boolean modalOpen = isExpandAllConfirmationOpen();
        // Inventory counts are only gathered when the side panel or the satisfied badges need them.
        boolean renderSideDetails = sidePanelOpen && !modalOpen;
        // The inventory is scanned only when the details panel is drawn or when satisfied badges
        // are needed. Badges are skipped during the deferred load, while the modal is open, and
        // for trees over MAX_SATISFIED_BADGE_NODES nodes.
        boolean needsInventory = renderSideDetails && root != null;
        boolean needsSatisfiedNodes = root != null && !modalOpen
                && !isDeferredTreeLoadRunning()
                && nodes.size() <= MAX_SATISFIED_BADGE_NODES;
        if (needsInventory || needsSatisfiedNodes) {
            inventoryCounts = inventoryCountsForTick(renderTick);
            keyedInventoryCounts = keyedInventoryCountsForTick(renderTick, inventoryCounts);
        } else {
            // Empty maps make later lookups report zero items instead of reusing counts from an
            // older tick.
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

        // Full-screen backdrop, then the outer frame fill and its 1-pixel border.
        context.fill(0, 0, this.width, this.height, -16052976);
        context.fill(outerLeft, outerTop, outerRight, outerBottom, -15986924);
        drawPanelBorder(context, outerLeft, outerTop, outerRight, outerBottom, -14735822);

        if (sidePanelOpen) {
            // A 2-pixel divider at the side panel's left edge, drawn only while that panel is
            // open.
            context.fill(sideLeft - 1, sideTop, sideLeft + 1, sideBottom, -14735822);
        }
        if (methodPanelOpen) {
            context.fill(layout.methodRight, layout.methodTop, layout.methodRight + 1, layout.methodBottom, -14735822);
            renderMethodPanel(context, layout, mouseX, mouseY);
        }
        // The method panel toggle is drawn even when the panel is closed, so the panel can always
        // be reopened.
        ToggleRect methodToggle = getMethodToggleRect(layout);
        drawMethodToggleButton(context, methodToggle.left, methodToggle.top, methodPanelOpen);

        ToggleRect toggle = getToggleRect(layout);
        drawToggleButton(context, toggle.left, toggle.top, sidePanelOpen);

        Font renderer = this.font;
        int headerX = treeLeft + 6;
        int headerY = treeTop + 6;
        context.drawString(renderer, this.getTitle(), headerX, headerY, -2497806, false);
        // Status lines stack downward by 11 pixels from the title row, right-aligned to the
        // viewport, one line per kind of running work.
        int statusY = headerY;
        if (isDeferredTreeLoadRunning()) {
            // The denominator is at least 1, so the progress never reads "n/0" before the first
            // node is discovered.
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

        // With no root (no world or player, or the builder returned nothing) only a loading or "no
        // recipes" message, the details panel, the stats line and the modal are drawn.
        if (root == null) {
            Component emptyText = isDeferredTreeLoadRunning()
                    ? Component.translatable("screen.just_enough_crafting_tree.tree_loading")
                    : Component.translatable("screen.just_enough_crafting_tree.no_recipes");
            context.drawString(renderer, emptyText, headerX, headerY + 34, -8748396, false);
            if (renderSideDetails) {
                renderDetailsPanel(context, sideLeft, sideTop, sideRight, sideBottom, null, inventoryCounts, mouseX, mouseY);
            }
            renderPerformanceStats(context, layout);
            renderExpandAllConfirmation(context, mouseX, mouseY);
            return;
        }

        // Culling is done once per frame. The hover test runs only over visible nodes and only
        // when the cursor is inside the viewport and no modal is open.
        ViewBounds viewBounds = visibleViewBounds(layout);
        List<JustEnoughCraftingTreeNode> visibleNodes = visibleNodes(viewBounds);
        JustEnoughCraftingTreeNode hovered = null;
        if (!modalOpen && mouseX >= treeLeft && mouseX <= treeRight && mouseY >= treeTop && mouseY <= treeBottom) {
            hovered = findHoveredNode(mouseX, mouseY, layout.offsetX, layout.offsetY, visibleNodes);
        }
        renderTreeViewport(context, layout, hovered, viewBounds, visibleNodes);

        if (hovered != null) {
            renderNodeTooltip(context, hovered, mouseX, mouseY);
        }
        if (renderSideDetails) {
            renderDetailsPanel(context, sideLeft, sideTop, sideRight, sideBottom, selectedNode, inventoryCounts, mouseX, mouseY);
        }
        renderPerformanceStats(context, layout);
        renderExpandAllConfirmation(context, mouseX, mouseY);
    }

    // Draws connections and nodes clipped to the tree area, with the current pan and zoom applied.
    private void renderTreeViewport(GuiGraphics context, TreeLayout layout, JustEnoughCraftingTreeNode hovered,
                                    ViewBounds viewBounds, List<JustEnoughCraftingTreeNode> visibleNodes) {
        // The scissor rectangle is clamped to the screen. The pose is translated by the layout
        // offset and then scaled by zoom, which is the same mapping every hit-test inverts.
        int left = Math.max(0, layout.treeLeft);
        int top = Math.max(0, layout.treeTop);
        int right = Math.min(this.width, layout.treeRight);
        int bottom = Math.min(this.height, layout.treeBottom);
        if (right > left && bottom > top) {
            context.enableScissor(left, top, right, bottom);
            context.pose().pushPose();
            context.pose().translate(layout.offsetX, layout.offsetY, 0.0f);
            context.pose().scale(zoom, zoom, 1.0f);
            renderConnections(context, viewBounds);
            renderNodes(context, hovered, visibleNodes);
            context.pose().popPose();
            context.disableScissor();
        }
    }

    /**
     * Handlers are tried in priority order: modal, method panel, side panel toggle, node toggles,
     * details panel, clicks absorbed by the side panel, and finally the start of a pan. Moving a
     * handler earlier lets it take clicks from those after it.
     */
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

        // Left and right buttons both pan. Only the left button records a node to select, which
        // happens on release.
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
        // Selection happens only when the total movement is under 4 pixels. For example, 3
        // horizontal and 2 vertical pixels give 9 + 4 = 13 < 16, so the press counts as a click.
        if (dragging && button == draggingButton) {
            dragging = false;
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

    /**
     * Pan follows the drag in screen pixels, independent of zoom. The absolute values are summed
     * separately so back-and-forth motion still counts toward the drag threshold.
     */
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double offsetX, double offsetY) {
        if (isExpandAllConfirmationOpen()) return true;
        if (dragging && button == draggingButton && (draggingButton == 0 || draggingButton == 1)) {
            panX += (float) offsetX;
            panY += (float) offsetY;
            dragDistanceX += Math.abs(offsetX);
            dragDistanceY += Math.abs(offsetY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, offsetX, offsetY);
    }

    /**
     * Form that receives a single scroll amount. It treats the amount as vertical with no
     * horizontal part.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double amount) {
        return mouseScrolled(mouseX, mouseY, 0.0D, amount);
    }

    /**
     * Over the method panel the wheel scrolls three rows per notch. Anywhere else it zooms by
     * ZOOM_SCROLL_FACTOR per notch, anchored at the cursor when it is inside the viewport and at
     * the viewport centre otherwise. For example, zoom 1.0 with one notch up gives 1.2 and a
     * second notch gives 1.44.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isExpandAllConfirmationOpen()) return true;
        if (verticalAmount == 0.0D) return false;
        TreeLayout layout = computeLayout();
        if (methodPanelOpen && isInside(mouseX, mouseY, layout.methodLeft, layout.methodTop, layout.methodRight, layout.methodBottom)) {
            int rows = buildMethodPanelRows().size();
            int visibleRows = Math.max(1, (layout.methodBottom - methodRowsTop(layout) - 10) / METHOD_PANEL_ROW_HEIGHT);
            int maximumScroll = Math.max(0, rows - visibleRows);
            methodPanelScroll = Mth.clamp(methodPanelScroll - (int) Math.signum(verticalAmount) * 3, 0, maximumScroll);
            return true;
        }
        double anchorX = mouseX;
        double anchorY = mouseY;
        if (mouseX < layout.treeLeft || mouseX > layout.treeRight || mouseY < layout.treeTop || mouseY > layout.treeBottom) {
            anchorX = (layout.treeLeft + layout.treeRight) / 2.0D;
            anchorY = (layout.treeTop + layout.treeBottom) / 2.0D;
        }
        float factor = (float) Math.pow(ZOOM_SCROLL_FACTOR, verticalAmount);
        float nextZoom = Mth.clamp(zoom * factor, MIN_ZOOM, MAX_ZOOM);
        // An unchanged zoom means it is already at MIN_ZOOM or MAX_ZOOM. Returning false lets the
        // event propagate.
        if (nextZoom == zoom) return false;
        zoomAround(layout, anchorX, anchorY, nextZoom);
        return true;
    }

    /**
     * Returning false keeps the game running behind the screen, which ticks and inventory counts
     * rely on.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // The FPS sample is recorded every tick, including ticks where loading work is throttled,
        // so the adaptive pacing always has fresh data.
        Minecraft client = Minecraft.getInstance();
        recordPerformanceSample(client);
        if (client.level != null) {
            RecipeSource currentSource = RecipeSources.fromClient(client);
            // A different recipe source object drops the builder and restarts the deferred load,
            // focused on the selected node's path.
            if (activeRecipeSource != null && activeRecipeSource != currentSource) {
                treeBuilder = null;
                // Cleared so the change is acted on once; the deferred load's ensureTreeBuilder
                // then takes up the new source.
                activeRecipeSource = null;
                scheduleDeferredTreeLoad(selectedNode == null ? null : selectedNode.getPathKey(), null, false);
            }
        }
        // The throttle is evaluated once per tick. The deferred load and the three follow-up
        // queues share it, while the deferred expand-all check runs every tick.
        boolean runLoadingWork = shouldRunAdaptiveLoadingWork();
        if (runLoadingWork) {
            processDeferredTreeLoad();
        }
        processDeferredExpandAllRequest();
        // Full expand, expand-all and progressive rebuild are held back until the deferred load
        // has finished, because that load replaces the tree they would work on.
        if (!isDeferredTreeLoadRunning() && runLoadingWork) {
            processQueuedFullExpand();
            processQueuedExpandAll();
            processProgressiveRebuild();
        }
    }

    /**
     * With no queued work the counter resets and the method reports true. Otherwise it returns
     * true once every delay ticks; with a delay of 8 the counter runs 1..7 then 0, so work runs on
     * every eighth tick.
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

    /**
     * True while any loading queue is active, an expand-all is waiting for the deferred load, or a
     * single-path full expand is pending.
     */
    private boolean hasQueuedLoadingWork() {
        return isDeferredTreeLoadRunning()
                || isProgressiveRebuildRunning()
                || isExpandAllRunning()
                || expandAllRequestedAfterDeferredLoad
                || queuedFullExpandPathKey != null && !queuedFullExpandPathKey.isBlank();
    }

    /**
     * Tick spacing for loading work. With a target of 60: below 45 FPS it is 8, from 45 to 59 it
     * is 3, and at 60 or above work runs every tick.
     */
    private int adaptiveLoadingDelayTicks() {
        int fps = adaptiveFpsSample();
        int target = preferences.treeLoadingTargetFps();
        if (fps < Math.max(1, target - 15)) {
            return 8;
        }
        if (fps < target) {
            return 3;
        }
        return 1;
    }

    /**
     * Scales a base node count by frame rate. With target 60 and normal 3: 55 FPS gives 1, 65
     * gives 2, 95 gives 3 + (95 - 70) / 10 = 5, and 200 gives 16, which is clamped to 10.
     */
    private int adaptiveLoadingNodesPerTick(int normal) {
        int fps = adaptiveFpsSample();
        int target = preferences.treeLoadingTargetFps();
        if (fps < target) {
            return MIN_LOADING_NODES_PER_TICK;
        }
        if (fps < target + 10) {
            return Math.max(MIN_LOADING_NODES_PER_TICK, normal - 1);
        }
        int bonus = Math.max(0, (fps - target - 10) / 10);
        int scaled = normal + bonus;
        return Mth.clamp(scaled, normal, TURBO_LOADING_NODES_PER_TICK);
    }

    /**
     * Scales a base time budget by frame rate. With the 1.2 ms deferred budget: below target it is
     * min(1.2, 0.75) = 0.75 ms; within 10 FPS above target it is max(0.5, 0.6) = 0.6 ms; at target
     * + 30 it is 1.2 + 2 × 0.35 = 1.9 ms, never above 4 ms.
     */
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
        return Math.max(normalBudget, Math.min(TURBO_LOADING_BUDGET_NS, scaled));
    }

    /**
     * Uses the lower of the latest reading and the two-second average, at least 1, so a single
     * fast frame does not speed up loading.
     */
    private int adaptiveFpsSample() {
        int current = fpsCurrent > 0 ? fpsCurrent : Math.max(1, Minecraft.getInstance().getFps());
        FpsStats stats = currentFpsStats();
        return Math.max(1, Math.min(current, stats.average()));
    }

    /**
     * Starts a fresh deferred load with no focus path or item and no centring.
     */
    private void buildTree() {
        scheduleDeferredTreeLoad(null, null, false);
    }

    /**
     * Rebuilds synchronously in one call instead of through the queues. The selection is restored
     * by path key first, then by item (the focus item, the selected item, or the root item), then
     * falls back to the root.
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
     * Returns false and clears the root when there is no world or player. The builder is recreated
     * when missing or when the client's recipe source changed. A source change also clears the
     * collected methods, because they described the old source.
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
                invalidateMethodPanelRows();
            }
            activeRecipeSource = currentSource;
            // The filtered source holds the live disabled-method map. The builder gets every
            // preference map by reference, so later writes to those maps reach the builder.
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
     * Cancels every other kind of queued work and installs a placeholder root at once, so render()
     * always has a tree. The real load waits two ticks and for the first rendered frame.
     */
    private void scheduleDeferredTreeLoad(String focusPathKey, Item focusItem, boolean centerWhenLoaded) {
        cancelProgressiveRebuild();
        clearQueuedFullExpand();
        clearQueuedExpandAll();
        clearDeferredTreeLoad();
        deferredTreeLoadPending = true;
        deferredTreeLoadSelectedPathKey = focusPathKey;
        // Without a focus item, the root item is the fallback selection target once loading
        // finishes.
        deferredTreeLoadSelectedItem = focusItem != null ? focusItem : rootComponent.item();
        deferredTreeLoadShouldCenter = centerWhenLoaded;
        deferredTreeLoadDelayTicks = 2;
        setupPlaceholderRoot();
    }

    /**
     * A single expanded node for the root component, keyed by its stable key with multiplier 1. It
     * is shown until the deferred load fills in its children.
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
     * Order of waits: the first frame, then the initial delay ticks, then any cooldown, then a
     * ready builder. On its first run it loads the root synchronously and queues its children;
     * later runs drain the queue until the node count or the time budget is used up.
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
        long deadline = System.nanoTime() + adaptiveLoadingBudgetNs(DEFERRED_TREE_LOAD_BUDGET_NS);
        int maxNodesThisTick = adaptiveLoadingNodesPerTick(MAX_DEFERRED_TREE_LOAD_NODES_PER_TICK);
        int processedThisTick = 0;
        if (!deferredTreeLoadStarted) {
            deferredTreeLoadStarted = true;
            deferredTreeLoadDiscovered = 1;
            loadDeferredTreeNode(root, Set.of());
            // The root counts toward this tick's node limit, so with a limit of 3 only two queued
            // children follow it on the first tick.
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
            if (target == null) continue;
            // Nodes whose path is no longer marked expanded are collapsed and dropped without
            // loading their children.
            if (!Boolean.TRUE.equals(expandedState.get(target.getPathKey()))) {
                target.setExpanded(false);
                continue;
            }
            loadDeferredTreeNode(target, task.ancestorPath());
            enqueueDeferredTreeLoadChildren(target, task.ancestorPath());
        }
        if (root != null) {
            // Layout refreshes during loading are throttled to one per 100 ms. Selection is
            // retried because nodes found by the new layout may now match the focus target.
            refreshLayoutDuringLoading(false);
            tryApplyDeferredTreeLoadSelection();
        }
        // An empty queue after the first step ends the load, which runs a full relayout regardless
        // of the throttle.
        if (deferredTreeLoadStarted && deferredTreeLoadQueue.isEmpty()) {
            finishDeferredTreeLoad();
        } else if (processedThisTick > 0) {
            deferredTreeLoadCooldownTicks = Math.max(0, 0);
        }
    }

    /**
     * The node is marked expanded both on the node and in expandedState before its children are
     * built, because the builder reads expandedState.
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
     * Each child inherits the parent's ancestor keys plus the parent's own component key.
     * Non-expandable children are skipped, and children not marked expanded are collapsed instead
     * of queued. Nothing more is queued once MAX_TREE_OCCURRENCES nodes have been discovered.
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
            if (deferredTreeLoadDiscovered >= MAX_TREE_OCCURRENCES) continue;
            deferredTreeLoadQueue.addLast(new DeferredTreeLoadTask(child, Set.copyOf(childAncestors)));
            deferredTreeLoadDiscovered++;
        }
    }

    /**
     * Looks up the target by path key, then by item, then falls back to the root. When centring
     * was asked for, a root result is not final: the method retries on later ticks until a deeper
     * node appears or the load finishes.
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
            // Centring happens once per screen. After initialFocusApplied is set, later loads with
            // a non-root target go to the branch below and select the node without panning.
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

    /**
     * Does a full relayout, applies any pending selection, records each node's current recipe and
     * ingredient choice in the path maps, and then resets all deferred state, which ends
     * isDeferredTreeLoadRunning.
     */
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

    /**
     * Resets every deferred load field, including the pending flag, so the queue can be
     * rescheduled from a clean state.
     */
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
     * Replaces the flat node list and the content bounds with the engine's result. Bumping
     * treeRevision invalidates the satisfied and requirement caches.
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

    /**
     * Iterates all nodes, not only the visible ones, because a connector can cross the viewport
     * while both of its ends are culled. Each connector is then culled by its own box.
     */
    private void renderConnections(GuiGraphics context, ViewBounds viewBounds) {
        int color = -10771498;

        for (JustEnoughCraftingTreeNode node : nodes) {
            if (!node.isExpanded()) {
                continue;
            }
            for (JustEnoughCraftingTreeNode child : node.getChildren()) {
                if (connectorIntersects(node, child, viewBounds)) {
                    drawConnector(context, node, child, color);
                }
            }
        }
    }

    /**
     * Four 1-pixel strips inside the rectangle. The right and bottom edges lie one pixel inside
     * right and bottom.
     */
    private void drawPanelBorder(GuiGraphics context, int left, int top, int right, int bottom, int color) {
        context.fill(left, top, right, top + 1, color);
        context.fill(left, bottom - 1, right, bottom, color);
        context.fill(left, top, left + 1, bottom, color);
        context.fill(right - 1, top, right, bottom, color);
    }

    /**
     * Elbow connector from the parent's right edge to the child's left edge, turning at the
     * horizontal midpoint. For a parent at (0,0) and a child at (90,18): (10,0) to (45,0), down to
     * (45,18), then across to (80,18).
     */
    private void drawConnector(GuiGraphics context, JustEnoughCraftingTreeNode parent, JustEnoughCraftingTreeNode child, int color) {
        float startX = parent.getX() + 10.0f;
        float startY = parent.getY();
        float endX = child.getX() - 10.0f;
        float endY = child.getY();

        float midX = (startX + endX) / 2f;

        drawLine(context, startX, startY, midX, startY, color);
        drawLine(context, midX, startY, midX, endY, color);
        drawLine(context, midX, endY, endX, endY, color);
    }

    /**
     * Lines are 2 pixels thick and extend 2 past their end point, so consecutive segments overlap
     * at the corners. A segment that is neither horizontal nor vertical is drawn as an L from its
     * minimum corner.
     */
    private void drawLine(GuiGraphics context, float x1, float y1, float x2, float y2, int color) {
        int minX = (int) Math.min(x1, x2);
        int maxX = (int) Math.max(x1, x2);
        int minY = (int) Math.min(y1, y2);
        int maxY = (int) Math.max(y1, y2);

        if (minX == maxX) {
            context.fill(minX, minY, minX + 2, maxY + 2, color);
        } else if (minY == maxY) {
            context.fill(minX, minY, maxX + 2, minY + 2, color);
        } else {
            context.fill(minX, minY, maxX + 2, minY + 2, color);
            context.fill(minX, minY, minX + 2, maxY + 2, color);
        }
    }

    /**
     * Every visible node gets its 2-pixel border and fill. Icons, badges, counts and toggles are
     * drawn only for nodes that pass the detail budget test below.
     */
    private void renderNodes(GuiGraphics context,
                             JustEnoughCraftingTreeNode hovered,
                             List<JustEnoughCraftingTreeNode> visibleNodes) {
        int background = -14998992;
        int border = -11573885;
        int highlight = -8601358;
        int stationBackground = MACHINE_SLOT_FILL;
        int stationBorder = MACHINE_SLOT_BORDER;
        int stationHighlight = MACHINE_SLOT_HIGHLIGHT;
        int satisfiedBackground = -14931166;
        int satisfiedBorder = -12599445;
        int satisfiedHighlight = -9509989;
        int detailedNodes = 0;
        int maxDetailedNodes = detailedNodeBudget();
        int visibleNodeCount = visibleNodes.size();
        // If all visible nodes fit within the budget, all get detail at any zoom. Otherwise the
        // hovered and selected nodes always get it, and other nodes get it in list order until the
        // budget runs out, but only at or above ICON_RENDER_MIN_ZOOM.
        boolean renderAllVisibleDetails = visibleNodeCount <= maxDetailedNodes;
        boolean modalOpen = isExpandAllConfirmationOpen();

        for (JustEnoughCraftingTreeNode node : visibleNodes) {
            boolean isHovered = (node == hovered);
            boolean renderDetails = !modalOpen && (isHovered || node == selectedNode
                    || renderAllVisibleDetails
                    || (zoom >= ICON_RENDER_MIN_ZOOM && detailedNodes < maxDetailedNodes));
            if (renderDetails) {
                detailedNodes++;
            }

            float left = node.getX() - 10.0f;
            float top = node.getY() - 10.0f;

            boolean station = node.isStation();
            int color = isHovered
                    ? (station ? stationHighlight : highlight)
                    : (station ? stationBorder : border);
            int fill = station ? stationBackground : background;
            // Satisfied colours replace the normal ones only for non-station nodes. Stations keep
            // their machine colours.
            boolean satisfied = !station && isNodeSatisfied(node);
            if (satisfied) {
                color = isHovered ? satisfiedHighlight : satisfiedBorder;
                fill = satisfiedBackground;
            }

            context.fill((int) left - 2, (int) top - 2, (int) left + NODE_SIZE + 2, (int) top + NODE_SIZE + 2, color);
            context.fill((int) left, (int) top, (int) left + NODE_SIZE, (int) top + NODE_SIZE, fill);

            if (renderDetails) {
                ItemStack displayStack = resolveNodeDisplayStack(node);
                RecipeComponent displayComponent = resolveNodeDisplayComponent(node);
                int iconX = (int) left + NODE_INSET;
                int iconY = (int) top + NODE_INSET;
                renderComponentIcon(context, displayComponent, iconX, iconY);
                if (satisfied) {
                    drawSatisfiedBadge(context, (int) left, (int) top);
                }

                // Item icons use the game's stack decoration for the count. Other component types
                // get the scaled outlined text from drawIconOverlayCount.
                String countLabel = amountOverlay(displayComponent, node.getCountPerCraft());
                if (countLabel != null) {
                    if (displayComponent.isItem() && !displayStack.isEmpty()) {
                        context.renderItemDecorations(this.font, displayStack, iconX, iconY, countLabel);
                    } else {
                        drawIconOverlayCount(context, countLabel, iconX, iconY, 16);
                    }
                }

                if (zoom >= DETAIL_RENDER_MIN_ZOOM && node.getCraftMultiplier() > 1) {
                    drawCountPill(context, (int) left, (int) top, node.getCraftMultiplier());
                }

                // The furnace badge sits 5 pixels above the node's top edge, with its left edge 5
                // pixels inside the node's right edge.
                if (zoom >= DETAIL_RENDER_MIN_ZOOM && isCookingRecipe(node)) {
                    int badgeX = (int) left + NODE_SIZE - 5;
                    int badgeY = (int) top - 5;
                    drawMethodBadge(context, badgeX, badgeY, Items.FURNACE.getDefaultInstance());
                }

                // The +/- and ++ buttons sit right of the node. Their offsets must match
                // findToggleHit and the extra width counted in nodeIntersects.
                if (zoom >= DETAIL_RENDER_MIN_ZOOM && isNodeToggleVisible(node)) {
                    int toggleX = (int) left + NODE_SIZE + NODE_TOGGLE_GAP;
                    int toggleY = (int) top + 6;
                    drawNodeToggle(context, toggleX, toggleY, NODE_TOGGLE_SIZE, node.isExpanded() ? "-" : "+");
                    int expandAllX = toggleX + NODE_TOGGLE_SIZE + NODE_TOGGLE_GAP;
                    drawNodeToggle(context, expandAllX, toggleY, NODE_FULL_TOGGLE_WIDTH, "++");
                }
            }
        }
    }

    /**
     * The smallest budget (30) applies while the deferred load runs, 32 applies when a measured
     * FPS is below 100, and 60 applies otherwise.
     */
    private int detailedNodeBudget() {
        if (isDeferredTreeLoadRunning()) {
            return MAX_DETAILED_NODES_WHILE_LOADING;
        }
        return fpsCurrent > 0 && fpsCurrent < 100 ? MAX_DETAILED_NODES_LOW_FPS : MAX_DETAILED_NODES_PER_FRAME;
    }

    /**
     * Linear scan of every laid-out node against the cull rectangle, keeping list order.
     */
    private List<JustEnoughCraftingTreeNode> visibleNodes(ViewBounds viewBounds) {
        List<JustEnoughCraftingTreeNode> visible = new ArrayList<>();
        for (JustEnoughCraftingTreeNode node : nodes) {
            if (nodeIntersects(node, viewBounds)) {
                visible.add(node);
            }
        }
        return visible;
    }

    /**
     * Hover test over the whole node list. It is used for clicks, which are not limited to the
     * culled list.
     */
    private JustEnoughCraftingTreeNode findHoveredNode(double mouseX, double mouseY, float offsetX, float offsetY) {
        return findHoveredNode(mouseX, mouseY, offsetX, offsetY, nodes);
    }

    /**
     * Converts the cursor to tree coordinates by inverting the render transform, then returns the
     * first node whose 20-unit box contains it, edges included.
     */
    private JustEnoughCraftingTreeNode findHoveredNode(double mouseX,
                                                       double mouseY,
                                                       float offsetX,
                                                       float offsetY,
                                                       List<JustEnoughCraftingTreeNode> candidates) {
        double treeMouseX = (mouseX - offsetX) / zoom;
        double treeMouseY = (mouseY - offsetY) / zoom;

        for (JustEnoughCraftingTreeNode node : candidates) {
            float left = node.getX() - 10.0f;
            float top = node.getY() - 10.0f;
            float right = left + NODE_SIZE;
            float bottom = top + NODE_SIZE;

            if (treeMouseX >= left && treeMouseX <= right && treeMouseY >= top && treeMouseY <= bottom) {
                return node;
            }
        }

        return null;
    }

    /**
     * First node in layout order whose stack is the given item. A null item yields null.
     */
    private JustEnoughCraftingTreeNode findFirstNodeByItem(Item item) {
        if (item == null) {
            return null;
        }
        for (JustEnoughCraftingTreeNode node : nodes) {
            if (node.getStack().is(item)) {
                return node;
            }
        }
        return null;
    }

    private JustEnoughCraftingTreeNode findFirstNodeByComponentKey(String componentKey) {
        if (componentKey == null || componentKey.isBlank()) {
            return null;
        }
        for (JustEnoughCraftingTreeNode node : nodes) {
            if (componentKey.equals(node.getComponent().stableKey())) {
                return node;
            }
        }
        return null;
    }

    /**
     * First node with exactly this path key. Blank or null keys yield null instead of matching
     * unkeyed nodes.
     */
    private JustEnoughCraftingTreeNode findFirstNodeByPathKey(String pathKey) {
        if (pathKey == null || pathKey.isBlank()) {
            return null;
        }
        for (JustEnoughCraftingTreeNode node : nodes) {
            if (pathKey.equals(node.getPathKey())) {
                return node;
            }
        }
        return null;
    }

    /**
     * Marks the path and each ancestor path as expanded by cutting off the last "/ingredient:" or
     * "/station:" segment. For "a/ingredient:b/station:c" it stores that key, then
     * "a/ingredient:b", then "a", then stops. At most 31 prefixes are stored.
     */
    private void expandPathForFocus(String pathKey) {
        if (pathKey == null || pathKey.isBlank() || pathKey.length() > MAX_FOCUS_PATH_LENGTH) {
            return;
        }

        String current = pathKey;
        int expandedLevels = 0;
        while (current != null && !current.isBlank() && expandedLevels++ <= 30) {
            expandedState.put(current, true);

            int ingredientIndex = current.lastIndexOf("/ingredient:");
            int stationIndex = current.lastIndexOf("/station:");
            int split = Math.max(ingredientIndex, stationIndex);
            if (split < 0) {
                break;
            }
            current = current.substring(0, split);
        }
    }

    /**
     * Chooses the pan so the node lands at the viewport centre. With offset = centre + pan -
     * contentCenter × zoom, the node's screen position offset + x × zoom reduces to the centre.
     */
    private void centerOnNode(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return;
        }
        panX = (contentCenterX - node.getX()) * zoom;
        panY = (contentCenterY - node.getY()) * zoom;
    }

    /**
     * Keeps the tree point under the anchor fixed while zoom changes. It solves anchor = centre +
     * pan' - contentCenter × zoom' + world × zoom' for pan'. A null layout is computed here, and
     * changes smaller than 0.0001 are ignored.
     */
    private void zoomAround(TreeLayout layout, double anchorX, double anchorY, float newZoom) {
        if (layout == null) {
            layout = computeLayout();
        }

        float previousZoom = zoom;
        if (Math.abs(newZoom - previousZoom) < 0.0001f) {
            return;
        }

        float worldX = (float) ((anchorX - layout.offsetX) / Math.max(previousZoom, 0.0001f));
        float worldY = (float) ((anchorY - layout.offsetY) / Math.max(previousZoom, 0.0001f));
        float treeWidth = Math.max(1f, layout.treeRight - layout.treeLeft);
        float treeHeight = Math.max(1f, layout.treeBottom - layout.treeTop);

        zoom = newZoom;
        panX = (float) (anchorX - (layout.treeLeft + treeWidth / 2f) + contentCenterX * zoom - worldX * zoom);
        panY = (float) (anchorY - (layout.treeTop + treeHeight / 2f) + contentCenterY * zoom - worldY * zoom);
    }

    /**
     * Tooltip lines come from the displayed (possibly rotating) option, not the base component.
     * The type line is shown only for non-item components.
     */
    private void renderNodeTooltip(GuiGraphics context, JustEnoughCraftingTreeNode node, int mouseX, int mouseY) {
        List<Component> lines = new ArrayList<>();
        RecipeComponent component = resolveNodeDisplayComponent(node);
        lines.add(Component.literal(component.displayName()).withStyle(ChatFormatting.WHITE));
        if (!node.isItemComponent()) {
            lines.add(Component.literal(component.type().name().toLowerCase(Locale.ROOT)).withStyle(ChatFormatting.AQUA));
        }
        if (node.isStation()) {
            lines.add(Component.translatable("screen.just_enough_crafting_tree.station").withStyle(ChatFormatting.GOLD));
        }
        if (shouldShowAmount(component, node.getCountPerCraft())) {
            lines.add(Component.translatable("screen.just_enough_crafting_tree.per_craft", formatAmount(component, node.getCountPerCraft()))
                    .withStyle(ChatFormatting.GRAY));
        }
        if (node.getCraftMultiplier() > 1) {
            lines.add(Component.translatable("screen.just_enough_crafting_tree.crafts", node.getCraftMultiplier())
                    .withStyle(ChatFormatting.GRAY));
        }
        if (shouldShowAmount(component, node.getCount())) {
            lines.add(Component.literal(totalAmountLabel(component, node.getCount())).withStyle(ChatFormatting.GRAY));
        }
        // Method count is the larger of the loaded page size and the known total. "No recipes"
        // appears only once recipes have been loaded, so a node still loading does not claim it
        // has none.
        int methods = Math.max(node.getRecipes().size(), node.getKnownRecipeCount());
        if (methods > 1) {
            lines.add(Component.translatable("screen.just_enough_crafting_tree.methods", methods)
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        if (methods == 0 && node.areRecipesHydrated()) {
            lines.add(Component.translatable("screen.just_enough_crafting_tree.no_recipes")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        context.renderComponentTooltip(this.font, lines, mouseX, mouseY);
    }

    /**
     * Registers the method of every recipe on this node and, recursively, on its whole subtree,
     * each under its own node's component key.
     */
    private void collectRecipeMethods(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return;
        }
        String componentKey = node.getComponent().stableKey();
        for (RecipeCandidate candidate : node.getRecipes()) {
            if (candidate == null) {
                continue;
            }
            registerRecipeMethod(componentKey, candidate.method());
        }
        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            collectRecipeMethods(child);
        }
    }

    /**
     * Collects methods for whatever the panel shows. It prefers the selected node when its
     * component matches, otherwise the first node with that component.
     */
    private void ensureMethodsLoadedForPanelItem() {
        RecipeComponent component = methodPanelComponent();
        if (component == null) {
            return;
        }
        String componentKey = component.stableKey();
        JustEnoughCraftingTreeNode methodNode = selectedNode != null && componentKey.equals(selectedNode.getComponent().stableKey())
                ? selectedNode
                : findFirstNodeByComponentKey(componentKey);
        if (methodNode != null) {
            collectRecipeMethods(methodNode);
        }
    }

    /**
     * Methods with a blank key are ignored. The first RecipeMethod registered under a key is kept,
     * and rows are invalidated only when a new key is added.
     */
    private void registerRecipeMethod(String componentKey, RecipeMethod method) {
        if (method == null || method.key().isBlank()) {
            return;
        }
        Map<String, RecipeMethod> methods = recipeMethodsByComponent
                .computeIfAbsent(componentKey, ignored -> new LinkedHashMap<>());
        if (!methods.containsKey(method.key())) {
            methods.put(method.key(), method);
            invalidateMethodPanelRows();
        }
    }

    private void invalidateMethodPanelRows() {
        this.methodPanelRowsDirty = true;
        this.methodPanelRowsRevision++;
    }

    /**
     * The method panel follows the selected node's component, and falls back to the root component
     * when nothing is selected.
     */
    private RecipeComponent methodPanelComponent() {
        return selectedNode != null ? selectedNode.getComponent() : rootComponent;
    }

    private String methodPanelComponentKey() {
        RecipeComponent component = methodPanelComponent();
        return component == null ? "" : component.stableKey();
    }

    /**
     * Fills in methods for the panel's component before reading them, so a freshly selected node
     * shows its methods at once.
     */
    private Map<String, RecipeMethod> methodPanelMethods() {
        ensureMethodsLoadedForPanelItem();
        return recipeMethodsByComponent.getOrDefault(methodPanelComponentKey(), Map.of());
    }

    /**
     * Returns the live set stored in the shared disabled map, creating an empty one if needed.
     * setMethodEnabled mutates it directly and removes it again when it ends up empty.
     */
    private Set<String> disabledMethodsForPanelItem() {
        String componentKey = methodPanelComponentKey();
        return componentKey.isBlank()
                ? Set.of()
                : disabledRecipeMethodsByComponent.computeIfAbsent(componentKey, ignored -> new HashSet<>());
    }

    private void renderMethodPanel(GuiGraphics context, TreeLayout layout, int mouseX, int mouseY) {
        int left = layout.methodLeft;
        int top = layout.methodTop;
        int right = layout.methodRight;
        int bottom = layout.methodBottom;

        context.fill(left, top, right, bottom, -871493352);

        int x = left + 10;
        int y = top + 10;
        Component title = Component.translatable("screen.just_enough_crafting_tree.method_filter_title");
        context.drawString(this.font, title, x, y, -1641985, false);

        ToggleRect expandAllButton = getExpandAllButtonRect(layout);
        boolean expandAllHovered = isInside(mouseX, mouseY, expandAllButton.left, expandAllButton.top, expandAllButton.right, expandAllButton.bottom);
        drawExpandAllButton(context, expandAllButton, expandAllHovered, canRequestExpandAll());

        ToggleRect loadingFpsButton = getLoadingFpsButtonRect(layout);
        boolean loadingFpsHovered = isInside(mouseX, mouseY, loadingFpsButton.left, loadingFpsButton.top, loadingFpsButton.right, loadingFpsButton.bottom);
        drawLoadingFpsButton(context, loadingFpsButton, loadingFpsHovered);

        y = methodRowsTop(layout);

        List<MethodPanelRow> rows = buildMethodPanelRows();
        if (rows.isEmpty()) {
            context.drawString(this.font, Component.translatable("screen.just_enough_crafting_tree.method_filter_empty"),
                    x, y, -8748396, false);
            return;
        }

        // Rows are clipped to the space below methodRowsTop with 10 pixels of padding; 150 pixels
        // of height give (150 - 10) / 14 = 10 rows. The scroll is clamped here because the row
        // count can shrink between frames.
        int visibleRows = Math.max(1, (bottom - y - 10) / METHOD_PANEL_ROW_HEIGHT);
        methodPanelScroll = Mth.clamp(methodPanelScroll, 0, Math.max(0, rows.size() - visibleRows));

        int end = Math.min(rows.size(), methodPanelScroll + visibleRows);
        for (int index = methodPanelScroll; index < end; index++) {
            MethodPanelRow row = rows.get(index);
            int rowY = y + (index - methodPanelScroll) * METHOD_PANEL_ROW_HEIGHT;
            boolean hovered = mouseX >= left && mouseX <= right && mouseY >= rowY && mouseY <= rowY + METHOD_PANEL_ROW_HEIGHT;
            if (hovered) {
                context.fill(left + 2, rowY - 1, right - 2, rowY + METHOD_PANEL_ROW_HEIGHT, 858403912);
            }
            if (row.header()) {
                drawMethodCheckbox(context, x, rowY + 2, row.enabled(), row.partial());
                // ">" marks a folded group and "v" an open one. Folding is handled in
                // handleMethodPanelClick.
                String arrow = collapsedMethodGroups.contains(row.group()) ? ">" : "v";
                context.drawString(this.font, arrow, x + METHOD_PANEL_CHECK_SIZE + 6, rowY + 2, -6372381, false);
                context.drawString(this.font, row.label(), x + METHOD_PANEL_CHECK_SIZE + 18, rowY + 2, -13960, false);
            } else {
                drawMethodCheckbox(context, x + 12, rowY + 2, row.enabled(), false);
                context.drawString(this.font, row.label(), x + 12 + METHOD_PANEL_CHECK_SIZE + 6, rowY + 2,
                        row.enabled() ? -2497806 : -9932154, false);
            }
        }
        // Small arrows hint that rows are hidden above or below the visible window.
        if (methodPanelScroll > 0) {
            context.drawString(this.font, "^", right - 10 - 8, y, -8748396, false);
        }
        if (end < rows.size()) {
            context.drawString(this.font, "v", right - 10 - 8, bottom - 10 - 9, -8748396, false);
        }
    }

    /**
     * Left button only. The panel toggle works even while the panel is closed. Any other click
     * inside the open panel is consumed, even on empty space, so it never starts a pan behind the
     * panel.
     */
    private boolean handleMethodPanelClick(TreeLayout layout, double mouseX, double mouseY, int button) {
        if (button != 0) {
            return false;
        }
        ToggleRect toggle = getMethodToggleRect(layout);
        if (isInside(mouseX, mouseY, toggle.left, toggle.top, toggle.right, toggle.bottom)) {
            methodPanelOpen = !methodPanelOpen;
            return true;
        }
        if (!methodPanelOpen || !isInside(mouseX, mouseY, layout.methodLeft, layout.methodTop, layout.methodRight, layout.methodBottom)) {
            return false;
        }

        ToggleRect expandAllButton = getExpandAllButtonRect(layout);
        if (isInside(mouseX, mouseY, expandAllButton.left, expandAllButton.top, expandAllButton.right, expandAllButton.bottom)) {
            if (canRequestExpandAll()) {
                openExpandAllConfirmation();
            }
            return true;
        }

        ToggleRect loadingFpsButton = getLoadingFpsButtonRect(layout);
        if (isInside(mouseX, mouseY, loadingFpsButton.left, loadingFpsButton.top, loadingFpsButton.right, loadingFpsButton.bottom)) {
            cycleLoadingTargetFps();
            return true;
        }

        int rowsTop = methodRowsTop(layout);
        if (mouseY < rowsTop) {
            return true;
        }

        List<MethodPanelRow> rows = buildMethodPanelRows();
        int visibleRows = Math.max(1, (layout.methodBottom - rowsTop - 10) / METHOD_PANEL_ROW_HEIGHT);
        methodPanelScroll = Mth.clamp(methodPanelScroll, 0, Math.max(0, rows.size() - visibleRows));
        // Uses the same clamp and row height as the rendering. With rowsTop 100, mouseY 131 and
        // scroll 2, the index is 2 + 31 / 14 = 4.
        int rowIndex = methodPanelScroll + (int) ((mouseY - rowsTop) / METHOD_PANEL_ROW_HEIGHT);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return true;
        }

        MethodPanelRow row = rows.get(rowIndex);
        if (!row.header()) {
            // Passing the current "disabled" state as the new "enabled" value flips the method: a
            // disabled method becomes enabled and the reverse.
            setMethodEnabled(row.key(), disabledMethodsForPanelItem().contains(row.key()));
            return true;
        }

        // Clicks within the checkbox column (its 9 pixels plus 4 of slack) enable or disable the
        // whole group. Clicks elsewhere on the header fold or unfold it.
        int checkboxLeft = layout.methodLeft + 10;
        boolean clickedCheckbox = mouseX >= checkboxLeft && mouseX <= checkboxLeft + METHOD_PANEL_CHECK_SIZE + 4;
        if (clickedCheckbox) {
            setMethodGroupEnabled(row.group(), !isMethodGroupFullyEnabled(row.group()));
        } else {
            // Set.add returns false when the group was already folded, in which case the group is
            // unfolded. Both branches invalidate the cached rows.
            if (!collapsedMethodGroups.add(row.group())) {
                collapsedMethodGroups.remove(row.group());
                invalidateMethodPanelRows();
            } else {
                invalidateMethodPanelRows();
            }
        }
        return true;
    }

    /**
     * Rows are rebuilt only after an invalidation or a change of component. Methods are sorted by
     * group rank, then group name, then label (case-insensitive); a LinkedHashMap keeps that order
     * while grouping. Each group becomes a header row followed by its methods unless the group is
     * folded.
     */
    private List<MethodPanelRow> buildMethodPanelRows() {
        String componentKey = methodPanelComponentKey();
        if (!methodPanelRowsDirty
            && cachedMethodPanelRowsRevision == methodPanelRowsRevision
            && cachedMethodPanelRowsKey.equals(componentKey)) {
            return cachedMethodPanelRows;
        }

        Map<String, RecipeMethod> availableMethods = methodPanelMethods();
        if (availableMethods.isEmpty()) {
            cachedMethodPanelRows = List.of();
            cachedMethodPanelRowsKey = componentKey;
            cachedMethodPanelRowsRevision = methodPanelRowsRevision;
            methodPanelRowsDirty = false;
            return cachedMethodPanelRows;
        }
        Set<String> disabledMethods = disabledMethodsForPanelItem();
        Map<String, List<RecipeMethod>> groups = new LinkedHashMap<>();
        List<RecipeMethod> methods = new ArrayList<>(availableMethods.values());
        methods.sort(Comparator
            .comparingInt((RecipeMethod method) -> methodGroupRank(method.group()))
            .thenComparing(RecipeMethod::group, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(RecipeMethod::label, String.CASE_INSENSITIVE_ORDER));
        for (RecipeMethod method : methods) {
            groups.computeIfAbsent(method.group(), ignored -> new ArrayList<>()).add(method);
        }
        List<MethodPanelRow> rows = new ArrayList<>();
        for (Map.Entry<String, List<RecipeMethod>> entry : groups.entrySet()) {
            String group = entry.getKey();
            boolean fullyEnabled = true;
            boolean anyEnabled = false;
            for (RecipeMethod method : entry.getValue()) {
                boolean enabled = !disabledMethods.contains(method.key());
                fullyEnabled &= enabled;
                anyEnabled |= enabled;
            }
            // The header shows the method count, checked when all methods are enabled and partial
            // when some are.
            rows.add(new MethodPanelRow(
                null,
                group,
                Component.literal(group + " (" + entry.getValue().size() + ")"),
                true,
                fullyEnabled,
                !fullyEnabled && anyEnabled
            ));
            if (!collapsedMethodGroups.contains(group)) {
                for (RecipeMethod method : entry.getValue()) {
                    rows.add(new MethodPanelRow(
                        method.key(),
                        group,
                        Component.literal(method.label()),
                        false,
                        !disabledMethods.contains(method.key()),
                        false
                    ));
                }
            }
        }
        cachedMethodPanelRows = List.copyOf(rows);
        cachedMethodPanelRowsKey = componentKey;
        cachedMethodPanelRowsRevision = methodPanelRowsRevision;
        methodPanelRowsDirty = false;
        return cachedMethodPanelRows;
    }

    /**
     * Sort rank: "Vanilla" first, any other named group at 10, "Natural" at 90, "Other" last at
     * 100. Names are compared case-insensitively.
     */
    private int methodGroupRank(String group) {
        if ("Vanilla".equalsIgnoreCase(group)) {
            return 0;
        }
        if ("Natural".equalsIgnoreCase(group)) {
            return 90;
        }
        if ("Other".equalsIgnoreCase(group)) {
            return 100;
        }
        return 10;
    }

    /**
     * A group with no methods counts as not fully enabled, so clicking its checkbox tries to
     * enable it.
     */
    private boolean isMethodGroupFullyEnabled(String group) {
        boolean hasMethod = false;
        Set<String> disabledMethods = disabledMethodsForPanelItem();
        for (RecipeMethod method : methodPanelMethods().values()) {
            if (!method.group().equals(group)) {
                continue;
            }
            hasMethod = true;
            if (disabledMethods.contains(method.key())) {
                return false;
            }
        }
        return hasMethod;
    }

    /**
     * True when at least one method in the group is not in the disabled set.
     */
    private boolean isAnyMethodInGroupEnabled(String group) {
        Set<String> disabledMethods = disabledMethodsForPanelItem();
        for (RecipeMethod method : methodPanelMethods().values()) {
            if (method.group().equals(group) && !disabledMethods.contains(method.key())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Changes every method of the group without rebuilding, then rebuilds once through
     * applyMethodFilterChanges, instead of once per method.
     */
    private void setMethodGroupEnabled(String group, boolean enabled) {
        for (RecipeMethod method : methodPanelMethods().values()) {
            if (method.group().equals(group)) {
                setMethodEnabled(method.key(), enabled, false);
            }
        }
        applyMethodFilterChanges();
    }

    private void setMethodEnabled(String key, boolean enabled) {
        setMethodEnabled(key, enabled, true);
    }

    /**
     * Blank keys are ignored. The per-component entry is removed when its disabled set becomes
     * empty, so an unfiltered component has no stored entry. applyChanges=false lets group updates
     * defer the rebuild.
     */
    private void setMethodEnabled(String key, boolean enabled, boolean applyChanges) {
        if (key == null || key.isBlank()) {
            return;
        }
        Set<String> disabledMethods = disabledMethodsForPanelItem();
        boolean changed;
        if (enabled) {
            changed = disabledMethods.remove(key);
        } else {
            changed = disabledMethods.add(key);
        }
        if (changed) {
            invalidateMethodPanelRows();
        }
        if (disabledMethods.isEmpty()) {
            disabledRecipeMethodsByComponent.remove(methodPanelComponentKey());
        }
        if (applyChanges) {
            applyMethodFilterChanges();
        }
    }

    /**
     * Saves the preferences, clears the per-path and per-component recipe indexes (the per-item
     * ones stay), cancels expansion work, and drops the builder. The deferred load then creates a
     * new builder over the new filter, focused on the selected node.
     */
    private void applyMethodFilterChanges() {
        preferences.save();
        recipePreferenceByPath.clear();
        recipePreferenceByComponent.clear();
        clearQueuedFullExpand();
        clearQueuedExpandAll();
        treeBuilder = null;
        scheduleDeferredTreeLoad(
            selectedNode == null ? null : selectedNode.getPathKey(),
            selectedNode != null && selectedNode.isItemComponent() ? selectedNode.getStack().getItem() : null,
            false
        );
    }

    /**
     * Draws an 11-pixel border box with a 9-pixel inner fill. The checkmark is five 1-pixel steps,
     * and the partial state is a horizontal bar.
     */
    private void drawMethodCheckbox(GuiGraphics context, int x, int y, boolean checked, boolean partial) {
        int border = checked ? 0xFF7EE0A0 : partial ? 0xFFFFC978 : 0xFF51627E;
        int fill = checked ? 0xFF1E3A28 : 0xFF161C26;
        context.fill(x - 1, y - 1, x + 10, y + 10, border);
        context.fill(x, y, x + METHOD_PANEL_CHECK_SIZE, y + METHOD_PANEL_CHECK_SIZE, fill);
        if (checked) {
            int mark = 0xFFE9FFF2;
            context.fill(x + 2, y + 5, x + 3, y + 6, mark);
            context.fill(x + 3, y + 6, x + 4, y + 7, mark);
            context.fill(x + 4, y + 5, x + 5, y + 6, mark);
            context.fill(x + 5, y + 4, x + 6, y + 5, mark);
            context.fill(x + 6, y + 3, x + 7, y + 4, mark);
        } else if (partial) {
            context.fill(x + 2, y + 4, x + 7, y + 5, 0xFFFFE2A0);
        }
    }

    /**
     * A third of the screen width, kept between 230 and 320. An 854-pixel screen gives 284, and a
     * 600-pixel screen gives 230.
     */
    private int getSidePanelWidth() {
        return Mth.clamp(width / 3, SIDE_PANEL_MIN, SIDE_PANEL_MAX);
    }

    /**
     * A fifth of the screen width, kept between 190 and 260. An 854-pixel screen gives 170, which
     * is raised to 190.
     */
    private int getMethodPanelWidth() {
        return Mth.clamp(width / 5, METHOD_PANEL_MIN, METHOD_PANEL_MAX);
    }

    /**
     * Rows start below the 10-pixel padding, the 18-pixel title area, the 16-pixel expand-all
     * button with its 6-pixel gap, and the 14-pixel FPS button with its 4-pixel gap: 68 pixels
     * below the panel top.
     */
    private int methodRowsTop(TreeLayout layout) {
        return layout.methodTop + 10 + 18 + METHOD_PANEL_DANGER_BUTTON_HEIGHT + METHOD_PANEL_DANGER_BUTTON_GAP + METHOD_PANEL_SETTING_BUTTON_HEIGHT + METHOD_PANEL_SETTING_BUTTON_GAP;
    }

    /**
     * Spans the panel width minus 10 pixels each side, starting 26 pixels below the panel top.
     * renderMethodPanel and handleMethodPanelClick both use this rectangle.
     */
    private ToggleRect getExpandAllButtonRect(TreeLayout layout) {
        int left = layout.methodLeft + 10;
        int top = layout.methodTop + 10 + 16;
        int right = layout.methodRight - 10;
        return new ToggleRect(left, top, right, top + METHOD_PANEL_DANGER_BUTTON_HEIGHT);
    }

    private ToggleRect getLoadingFpsButtonRect(TreeLayout layout) {
        ToggleRect expandAll = getExpandAllButtonRect(layout);
        int left = expandAll.left;
        int top = expandAll.bottom + METHOD_PANEL_DANGER_BUTTON_GAP;
        return new ToggleRect(left, top, expandAll.right, top + METHOD_PANEL_SETTING_BUTTON_HEIGHT);
    }

    /**
     * The inactive look (greyed colours) is used while expand-all cannot be requested. The click
     * handler checks canRequestExpandAll as well.
     */
    private void drawExpandAllButton(GuiGraphics context, ToggleRect rect, boolean hovered, boolean active) {
        int border = active ? 0xFFE05C4F : 0xFF4A5264;
        int fill = active
            ? hovered ? 0xFF4A1C20 : 0xFF2B1418
            : 0xFF171B24;
        int textColor = active ? 0xFFFFD4D0 : 0xFF6D7688;
        context.fill(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, border);
        context.fill(rect.left, rect.top, rect.right, rect.bottom, fill);

        Component label = Component.translatable("screen.just_enough_crafting_tree.expand_all_button");
        int textX = rect.left + Math.max(2, (rect.right - rect.left - font.width(label)) / 2);
        int textY = rect.top + 3 + 1;
        context.drawString(font, label, textX, textY, textColor, false);
    }

    private void drawLoadingFpsButton(GuiGraphics context, ToggleRect rect, boolean hovered) {
        int border = hovered ? 0xFF7CC0F2 : 0xFF3B4B64;
        int fill = hovered ? 0xFF1E2A3A : 0xFF141A24;
        context.fill(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, border);
        context.fill(rect.left, rect.top, rect.right, rect.bottom, fill);

        Component label = Component.translatable(
            "screen.just_enough_crafting_tree.loading_target_fps_button",
            preferences.treeLoadingTargetFps()
        );
        int textX = rect.left + Math.max(2, (rect.right - rect.left - font.width(label)) / 2);
        int textY = rect.top + 2 + 1;
        context.drawString(font, label, textX, textY, 0xFFD9E2F2, false);
    }

    // Advances to the next higher option, wrapping to the first one.
    private void cycleLoadingTargetFps() {
        // Picks the first option strictly greater than the stored target. If none is greater (144
        // or above) it wraps to the first option; for example 60 becomes 75. The new value is
        // saved at once.
        int current = preferences.treeLoadingTargetFps();
        int selected = TREE_LOADING_TARGET_FPS_OPTIONS[0];
        for (int option : TREE_LOADING_TARGET_FPS_OPTIONS) {
            if (option > current) {
                selected = option;
                break;
            }
        }
        preferences.setTreeLoadingTargetFps(selected);
        preferences.save();
    }

    /**
     * Any non-zero step means the modal is open. Input handlers then swallow events and render
     * skips the hover and detail work.
     */
    private boolean isExpandAllConfirmationOpen() {
        return expandAllConfirmationStep > 0;
    }

    private void openExpandAllConfirmation() {
        expandAllLaunchConfirmed = false;
        expandAllConfirmationStep = 1;
    }

    private void closeExpandAllConfirmation() {
        expandAllConfirmationStep = 0;
    }

    /**
     * While the modal is open every click is consumed. Right clicks and clicks outside the two
     * buttons do nothing. Confirm advances one step, and on the last step it sets the launch flag
     * before starting the run.
     */
    private boolean handleExpandAllConfirmationClick(double mouseX, double mouseY, int button) {
        if (!isExpandAllConfirmationOpen()) {
            return false;
        }
        if (button != 0) {
            return true;
        }
        ToggleRect confirm = getExpandAllConfirmationButtonRect(true);
        ToggleRect cancel = getExpandAllConfirmationButtonRect(false);
        if (isInside(mouseX, mouseY, confirm.left, confirm.top, confirm.right, confirm.bottom)) {
            if (expandAllConfirmationStep >= EXPAND_ALL_CONFIRMATION_STEPS) {
                expandAllLaunchConfirmed = true;
                startExpandAll();
            } else {
                expandAllConfirmationStep++;
            }
            return true;
        }
        if (isInside(mouseX, mouseY, cancel.left, cancel.top, cancel.right, cancel.bottom)) {
            closeExpandAllConfirmation();
            expandAllLaunchConfirmed = false;
            return true;
        }
        return true;
    }

    /**
     * The batch is flushed and depth testing disabled, and everything is pushed to z = 500, so the
     * modal covers items already drawn at lower depths. Depth testing is re-enabled afterwards.
     */
    private void renderExpandAllConfirmation(GuiGraphics context, int mouseX, int mouseY) {
        if (!isExpandAllConfirmationOpen()) {
            return;
        }

        context.flush();
        RenderSystem.disableDepthTest();
        context.pose().pushPose();
        context.pose().translate(0.0F, 0.0F, 500.0F);
        context.fill(0, 0, width, height, 0xAA000000);

        ToggleRect panel = getExpandAllConfirmationPanelRect();
        context.fill(panel.left, panel.top, panel.right, panel.bottom, 0xFF111722);
        drawPanelBorder(context, panel.left, panel.top, panel.right, panel.bottom, 0xFFE05C4F);
        Component title = expandAllConfirmationTitle();
        int titleX = panel.left + (panel.right - panel.left - font.width(title)) / 2;
        context.drawString(font, title, titleX, panel.top + 14, 0xFFFFD4D0, false);

        int lineY = panel.top + 38;
        for (Component line : expandAllConfirmationLines()) {
            int lineX = panel.left + (panel.right - panel.left - font.width(line)) / 2;
            context.drawString(font, line, lineX, lineY, 0xFFD9E2F2, false);
            lineY += 13;
        }

        ToggleRect confirm = getExpandAllConfirmationButtonRect(true);
        ToggleRect cancel = getExpandAllConfirmationButtonRect(false);
        drawConfirmationButton(
            context,
            confirm,
            expandAllConfirmationStep >= EXPAND_ALL_CONFIRMATION_STEPS
                ? Component.translatable("screen.just_enough_crafting_tree.expand_all_confirm_launch")
                : Component.translatable("screen.just_enough_crafting_tree.expand_all_confirm_continue"),
            isInside(mouseX, mouseY, confirm.left, confirm.top, confirm.right, confirm.bottom),
            true
        );
        drawConfirmationButton(
            context,
            cancel,
            Component.translatable("screen.just_enough_crafting_tree.expand_all_confirm_cancel"),
            isInside(mouseX, mouseY, cancel.left, cancel.top, cancel.right, cancel.bottom),
            false
        );
        context.pose().popPose();
        context.flush();
        RenderSystem.enableDepthTest();
    }

    /**
     * Panel width is the screen width minus 40, kept between 240 and 360. The 128-pixel-high panel
     * is centred on the screen.
     */
    private ToggleRect getExpandAllConfirmationPanelRect() {
        int panelWidth = Math.min(360, Math.max(240, width - 40));
        int panelHeight = 128;
        int left = (width - panelWidth) / 2;
        int top = (height - panelHeight) / 2;
        return new ToggleRect(left, top, left + panelWidth, top + panelHeight);
    }

    /**
     * Two equal buttons sitting 10 pixels above the panel bottom, separated by a 10-pixel gap;
     * confirm is on the left.
     */
    private ToggleRect getExpandAllConfirmationButtonRect(boolean confirm) {
        ToggleRect panel = getExpandAllConfirmationPanelRect();
        int gap = 10;
        int buttonWidth = (panel.right - panel.left - 20 - gap) / 2;
        int buttonHeight = 18;
        int top = panel.bottom - 10 - buttonHeight;
        int left = confirm
            ? panel.left + 10
            : panel.left + 10 + buttonWidth + gap;
        return new ToggleRect(left, top, left + buttonWidth, top + buttonHeight);
    }

    /**
     * Title and line translation keys contain the current step number, so each step shows its own
     * text.
     */
    private Component expandAllConfirmationTitle() {
        return Component.translatable("screen.just_enough_crafting_tree.expand_all_confirm_" + expandAllConfirmationStep + "_title");
    }

    private List<Component> expandAllConfirmationLines() {
        return List.of(
            Component.translatable("screen.just_enough_crafting_tree.expand_all_confirm_" + expandAllConfirmationStep + "_line1"),
            Component.translatable("screen.just_enough_crafting_tree.expand_all_confirm_" + expandAllConfirmationStep + "_line2")
        );
    }

    private void drawConfirmationButton(GuiGraphics context, ToggleRect rect, Component label, boolean hovered, boolean primary) {
        int border = primary ? 0xFFFF746C : 0xFF51627E;
        int fill = primary
            ? hovered ? 0xFF5A2025 : 0xFF32171B
            : hovered ? 0xFF263044 : 0xFF171D28;
        int textColor = primary ? 0xFFFFE4E0 : 0xFFD9E2F2;
        context.fill(rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, border);
        context.fill(rect.left, rect.top, rect.right, rect.bottom, fill);
        int textX = rect.left + Math.max(2, (rect.right - rect.left - font.width(label)) / 2);
        int textY = rect.top + (rect.bottom - rect.top - 9) / 2 + 1;
        context.drawString(font, label, textX, textY, textColor, false);
    }

    /**
     * Called every tick. It appends a sample, updates the running total, and drops old samples.
     * Memory and CPU are re-read at most once per second.
     */
    private void recordPerformanceSample(Minecraft client) {
        if (client == null) {
            return;
        }
        int fps = Math.max(1, client.getFps());
        fpsCurrent = fps;
        long now = System.nanoTime();
        fpsSamples.addLast(new FpsSample(now, fps));
        fpsRollingTotal += fps;
        pruneFpsSamples(now);
        if (now >= nextResourceUsageSampleNanos) {
            recordResourceUsage();
            nextResourceUsageSampleNanos = now + RESOURCE_USAGE_SAMPLE_INTERVAL_NS;
        }
    }

    /**
     * Reads resources from render as well until the first memory reading exists, and refreshes the
     * cached text at most every 250 ms. The line sits in the space reserved at the bottom of the
     * screen.
     */
    private void renderPerformanceStats(GuiGraphics context, TreeLayout layout) {
        long now = System.nanoTime();
        if (ramMaxMb <= 0L || now >= nextResourceUsageSampleNanos) {
            recordResourceUsage();
            nextResourceUsageSampleNanos = now + RESOURCE_USAGE_SAMPLE_INTERVAL_NS;
        }

        if (cachedPerformanceStats == null || now >= nextPerformanceTextRefreshNanos) {
            FpsStats fps = currentFpsStats();
            cachedPerformanceStats = Component.translatable(
                "screen.just_enough_crafting_tree.fps_stats",
                fps.average(),
                fps.minimum(),
                fps.maximum(),
                cpuUsageLabel(),
                ramUsageLabel()
            );
            nextPerformanceTextRefreshNanos = now + PERFORMANCE_TEXT_REFRESH_NS;
        }

        Component stats = cachedPerformanceStats;
        int statsX = 3;
        int statsY = height - 9 - 2;
        int statsRight = Math.min(width - 3, statsX + font.width(stats) + 6);
        context.fill(statsX - 2, statsY - 1, statsRight, statsY + 9 + 1, 0xAA070A10);
        context.drawString(font, stats, statsX, statsY, 0xFF8B98B3, false);
    }

    /**
     * Prunes first so the figures cover only the last two seconds. With no samples all three
     * values equal the current FPS. The average comes from the running total, at least 1.
     */
    private FpsStats currentFpsStats() {
        pruneFpsSamples(System.nanoTime());
        int current = fpsCurrent > 0 ? fpsCurrent : Math.max(1, Minecraft.getInstance().getFps());
        if (fpsSamples.isEmpty()) {
            return new FpsStats(current, current, current);
        }

        int minimum = Integer.MAX_VALUE;
        int maximum = 0;
        for (FpsSample sample : fpsSamples) {
            minimum = Math.min(minimum, sample.fps());
            maximum = Math.max(maximum, sample.fps());
        }
        int average = Math.max(1, Math.round(fpsRollingTotal / (float) fpsSamples.size()));
        return new FpsStats(average, minimum, maximum);
    }

    // Drops samples older than two seconds from the rolling window.
    private void pruneFpsSamples(long now) {
        // Each removed sample's value is subtracted so fpsRollingTotal stays equal to the sum of
        // the remaining samples.
        long oldestAllowed = now - FPS_ROLLING_WINDOW_NS;
        while (!fpsSamples.isEmpty() && fpsSamples.peekFirst().timeNanos() < oldestAllowed) {
            fpsRollingTotal -= fpsSamples.removeFirst().fps();
        }
    }

    /**
     * Used memory is heap total minus free. Runtime.maxMemory returns Long.MAX_VALUE when there is
     * no limit, in which case the current total stands in for the maximum. CPU load comes from the
     * extended bean when available; NaN or negative readings leave the previous value.
     */
    private void recordResourceUsage() {
        Runtime runtime = Runtime.getRuntime();
        ramUsedMb = Math.max(0L, (runtime.totalMemory() - runtime.freeMemory()) / BYTES_PER_MEGABYTE);
        long maxMemory = runtime.maxMemory();
        ramMaxMb = maxMemory == Long.MAX_VALUE
            ? Math.max(1L, runtime.totalMemory() / BYTES_PER_MEGABYTE)
            : Math.max(1L, maxMemory / BYTES_PER_MEGABYTE);

        if (operatingSystemBean instanceof com.sun.management.OperatingSystemMXBean bean) {
            double load = bean.getProcessCpuLoad();
            if (!Double.isNaN(load) && load >= 0.0D) {
                cpuUsagePercent = Math.max(0.0D, Math.min(999.0D, load * 100.0D));
            }
        }
    }

    private String cpuUsageLabel() {
        return cpuUsagePercent >= 0.0D
            ? String.format(Locale.ROOT, "%.0f%%", cpuUsagePercent)
            : "--";
    }

    private String ramUsageLabel() {
        return ramMaxMb > 0L
            ? ramUsedMb + "/" + ramMaxMb + " MB"
            : ramUsedMb + " MB";
    }

    /**
     * Builds every rectangle from the screen size and the panel-open flags. On an 854-pixel-wide
     * screen with both panels open: outer 12..842, method panel 12..202, side panel 558..842, tree
     * viewport 212..548.
     */
    private TreeLayout computeLayout() {
        TreeLayout layout = new TreeLayout();
        layout.outerLeft = PANEL_MARGIN;
        layout.outerTop = PANEL_MARGIN;
        layout.outerRight = this.width - PANEL_MARGIN;
        // Reserve room for the bottom button row
        layout.outerBottom = this.height - PANEL_MARGIN - PERFORMANCE_STATS_RESERVED_HEIGHT;

        // A closed panel has zero width, so the viewport starts at the outer edge on that side.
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

        layout.treeLeft = this.methodPanelOpen ? layout.methodRight + PANEL_GAP : layout.outerLeft;
        layout.treeTop = layout.outerTop;
        layout.treeRight = this.sidePanelOpen ? layout.sideLeft - PANEL_GAP : layout.outerRight;
        layout.treeBottom = layout.outerBottom;
        float treeWidth = Math.max(1, layout.treeRight - layout.treeLeft);
        float treeHeight = Math.max(1, layout.treeBottom - layout.treeTop);
        // The offset places contentCenter at the viewport centre, shifted by pan. With treeLeft
        // 212, width 336, pan 0, contentCenterX 100 and zoom 1, the offset is 280, so the content
        // centre lands at 380.
        layout.offsetX = layout.treeLeft + treeWidth / 2F + this.panX - this.contentCenterX * this.zoom;
        layout.offsetY = layout.treeTop + treeHeight / 2F + this.panY - this.contentCenterY * this.zoom;

        return layout;
    }

    /**
     * Records where the node currently appears on screen, with its path key, so restoreViewAnchor
     * can put it back there after a relayout.
     */
    private ViewAnchor captureViewAnchor(JustEnoughCraftingTreeNode node) {
        if (node == null || root == null) return null;
        TreeLayout layout = computeLayout();

        return new ViewAnchor(node.getPathKey(),
                layout.offsetX + node.getX() * zoom,
                layout.offsetY + node.getY() * zoom);
    }

    /**
     * Relayouts the whole tree while keeping the anchor node at the same screen position.
     */
    private void computeLayoutPreservingView(JustEnoughCraftingTreeNode anchorNode) {
        ViewAnchor anchor = captureViewAnchor(anchorNode);
        computeLayout(root);
        restoreViewAnchor(anchor, anchorNode);
    }

    /**
     * During loading the layout is rebuilt at most every 100 ms. With preserveView set, the
     * selected node (or the root) is kept fixed on screen.
     */
    private void refreshLayoutDuringLoading(boolean preserveView) {
        long now = System.nanoTime();
        if (now < nextLoadingLayoutRefreshNanos || root == null) return;
        // Throttle relayouts to at most one every 100 ms while loading
        nextLoadingLayoutRefreshNanos = now + LOADING_LAYOUT_REFRESH_NS;
        if (preserveView) {
            computeLayoutPreservingView(selectedNode == null ? root : selectedNode);
        } else {
            computeLayout(root);
        }
    }

    /**
     * Finds the anchored node again by path key, falling back to the given node, and solves the
     * pan so that offset + x × zoom equals the recorded screen position. Nodes that moved in the
     * new layout therefore keep their on-screen place.
     */
    private void restoreViewAnchor(ViewAnchor anchor, JustEnoughCraftingTreeNode fallbackNode) {
        if (anchor == null || root == null) return;
        JustEnoughCraftingTreeNode node = null;
        if (anchor.pathKey() != null && !anchor.pathKey().isBlank()) {
            node = findFirstNodeByPathKey(anchor.pathKey());
        }
        if (node == null) node = fallbackNode;
        if (node == null) return;
        TreeLayout layout = computeLayout();
        float treeWidth = Math.max(1F, layout.treeRight - layout.treeLeft);
        float treeHeight = Math.max(1F, layout.treeBottom - layout.treeTop);
        this.panX = anchor.screenX()
                - (layout.treeLeft + treeWidth / 2F)
                - (node.getX() - contentCenterX) * zoom;
        this.panY = anchor.screenY()
                - (layout.treeTop + treeHeight / 2F)
                - (node.getY() - contentCenterY) * zoom;
    }

    /**
     * Inverts the screen mapping of the viewport corners into tree units and widens the result by
     * VIEW_CULL_MARGIN. Zoom is floored to avoid dividing by zero.
     */
    private ViewBounds visibleViewBounds(TreeLayout layout) {
        float safeZoom = Math.max(zoom, 0.0001F);
        return new ViewBounds(
                (layout.treeLeft - layout.offsetX) / safeZoom - VIEW_CULL_MARGIN,
                (layout.treeTop - layout.offsetY) / safeZoom - VIEW_CULL_MARGIN,
                (layout.treeRight - layout.offsetX) / safeZoom + VIEW_CULL_MARGIN,
                (layout.treeBottom - layout.offsetY) / safeZoom + VIEW_CULL_MARGIN);
    }

    /**
     * The right edge extends past the node box by the toggle widths: 10 + 8 + 2 + 12 + 4 = 36
     * units from the centre. A node whose box is off screen but whose buttons are visible is
     * therefore still drawn.
     */
    private boolean nodeIntersects(JustEnoughCraftingTreeNode node, ViewBounds bounds) {
        float left = node.getX() - 10F;
        float right = node.getX()
                + 10F
                + NODE_TOGGLE_SIZE
                + NODE_TOGGLE_GAP
                + NODE_FULL_TOGGLE_WIDTH
                + 4F;
        float top = node.getY() - 10F;
        float bottom = node.getY() + 10F;
        return right >= bounds.left() && left <= bounds.right()
                && bottom >= bounds.top() && top <= bounds.bottom();
    }

    /**
     * Box around both endpoints padded by 20 units, wide enough to contain the elbow connector.
     */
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

    /**
     * When the side panel is open the toggle sits inside its top-right corner; when closed it sits
     * at the outer frame's right edge, so it stays reachable.
     */
    private ToggleRect getToggleRect(TreeLayout layout) {
        int size = TOGGLE_SIZE;
        int left = this.sidePanelOpen ? layout.sideRight - 10 - size : layout.outerRight - size - 4;
        int top = layout.outerTop + 6;
        return new ToggleRect(left, top, left + size, top + size);
    }

    /**
     * When closed, the method toggle moves down 24 pixels from the top and sits just inside the
     * left edge, below the title row.
     */
    private ToggleRect getMethodToggleRect(TreeLayout layout) {
        int size = TOGGLE_SIZE;
        int left = this.methodPanelOpen ? layout.methodRight - 10 - size : layout.outerLeft + 4;
        int top = this.methodPanelOpen ? layout.outerTop + 6 : layout.outerTop + 24;
        return new ToggleRect(left, top, left + size, top + size);
    }

    /**
     * Clicks outside the viewport select nothing. The hover test runs over all nodes, not only the
     * culled ones.
     */
    private JustEnoughCraftingTreeNode findClickedNode(TreeLayout layout, double mouseX, double mouseY) {
        if (mouseX < layout.treeLeft || mouseX > layout.treeRight || mouseY < layout.treeTop || mouseY > layout.treeBottom) {
            return null;
        }
        return this.findHoveredNode(mouseX, mouseY, layout.offsetX, layout.offsetY);
    }

    private NodeToggleHit findToggleHit(TreeLayout layout, double mouseX, double mouseY) {
        // Toggles are not interactive when zoomed out this far
        if (this.zoom < DETAIL_RENDER_MIN_ZOOM) return null;
        // Uses the same positions as renderNodes for the two buttons right of each node. The first
        // node in list order whose button contains the point wins; the plain toggle is tested
        // before the full-expand button.
        if (mouseX < layout.treeLeft || mouseX > layout.treeRight || mouseY < layout.treeTop || mouseY > layout.treeBottom) {
            return null;
        }

        double treeMouseX = (mouseX - layout.offsetX) / this.zoom;
        double treeMouseY = (mouseY - layout.offsetY) / this.zoom;
        int size = NODE_TOGGLE_SIZE;

        for (JustEnoughCraftingTreeNode node : nodes) {
            if (!this.isNodeToggleVisible(node)) continue;
            float left = node.getX() - 10F;
            float top = node.getY() - 10F;
            float toggleX = left + NODE_SIZE + NODE_TOGGLE_GAP;
            float y = top + 6F;

            if (treeMouseX >= toggleX && treeMouseX <= toggleX + size
                    && treeMouseY >= y && treeMouseY <= y + size) {
                return new NodeToggleHit(node, false);
            }

            float fullToggleX = toggleX + size + NODE_TOGGLE_GAP;
            float fullToggleW = NODE_FULL_TOGGLE_WIDTH;
            if (treeMouseX >= fullToggleX && treeMouseX <= fullToggleX + fullToggleW
                    && treeMouseY >= y && treeMouseY <= y + size) {
                return new NodeToggleHit(node, true);
            }
        }
        return null;
    }

    /**
     * Flips one node's expanded state and mirrors it in expandedState (put when opening, remove
     * when closing), cancelling any full-expand or expand-all run. Children are loaded on demand
     * when an empty node opens. The view is anchored on the toggled node, and a progressive
     * rebuild that was running is started again from the current root.
     */
    private void toggleNode(JustEnoughCraftingTreeNode toggleNode) {
        if (toggleNode == null) return;
        ViewAnchor anchor = captureViewAnchor(toggleNode);
        boolean rebuildWasRunning = isProgressiveRebuildRunning();
        clearQueuedFullExpand();
        clearQueuedExpandAll();
        boolean next = !toggleNode.isExpanded();
        toggleNode.setExpanded(next);
        String togglePathKey = toggleNode.getPathKey();
        if (next) expandedState.put(togglePathKey, true);
        else expandedState.remove(togglePathKey);
        syncExpandedPreference();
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

    /**
     * Rebuilds the ancestor key set by searching down from the root, for callers that do not carry
     * it.
     */
    private void loadNodeChildren(JustEnoughCraftingTreeNode node) {
        if (node == null || treeBuilder == null) return;
        Set<String> ancestorPath = new LinkedHashSet<>();
        collectAncestorPath(root, node, ancestorPath);
        loadNodeChildren(node, ancestorPath);
    }

    /**
     * The builder returns a freshly loaded copy of one level. Its state is copied into the
     * existing node, so that node's identity (selection, anchors, map keys) is kept.
     */
    private void loadNodeChildren(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
        if (node == null || treeBuilder == null) return;

        JustEnoughCraftingTreeNode loaded = treeBuilder.buildTrackingNodeLevelLight(
                node, ancestorPath == null ? Set.of() : ancestorPath);
        if (loaded != null) copyLoadedNodeState(node, loaded);
    }

    /**
     * Loads recipes and children for a node that has none yet, for example after selecting a node
     * that was never expanded. Nodes that already have recipes are left untouched.
     */
    private void ensureNodeDetailsLoaded(JustEnoughCraftingTreeNode node) {
        if (node == null || treeBuilder == null || !node.getRecipes().isEmpty()) return;
        ViewAnchor anchor = captureViewAnchor(node);
        loadNodeChildren(node);
        if (root != null) {
            computeLayout(root);
            restoreViewAnchor(anchor, node);
        }
    }

    /**
     * Depth-first search that adds each component key on the way down and removes it when the
     * branch does not contain the target. For root A → B → target C the set ends as {A, B}, and
     * the target's own key is never added.
     */
    private boolean collectAncestorPath(JustEnoughCraftingTreeNode current,
                                        JustEnoughCraftingTreeNode target,
                                        Set<String> path) {
        if (current == null || target == null) return false;
        if (current == target) return true;

        String componentKey = current.getComponent().stableKey();
        path.add(componentKey);
        for (JustEnoughCraftingTreeNode child : current.getChildren()) {
            if (collectAncestorPath(child, target, path)) return true;
        }
        path.remove(componentKey);
        return false;
    }

    /**
     * Copies the recipe, page, options, counts and children from the loaded node. Expanded state
     * and path key stay as they were, and methods of the new children are registered.
     */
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
        target.getChildren().clear();
        target.getChildren().addAll(loaded.getChildren());
        collectRecipeMethods(target);
    }

    /**
     * Asks the builder for a page of up to 20 recipes starting at offset. The selection is, in
     * order: the preferred source index if it is on this page, the recipe with the same match key
     * as before, or the old index clamped. An empty page clears the recipe and returns false.
     */
    private boolean loadRecipePage(JustEnoughCraftingTreeNode node, int offset, int preferredSourceIndex) {
        if (node == null || treeBuilder == null) return false;
        RecipeCandidate currentRecipe = node.getRecipe();
        int fallbackIndex = node.getSelectedRecipeIndex();
        RecipePage<RecipeCandidate> page = treeBuilder.displayPage(
                node.getComponent(),
                nodeDepth(node),
                Math.max(0, offset),
                RECIPE_PAGE_SIZE);
        node.setRecipePage(page);
        List<RecipeCandidate> recipes = page.recipes();
        if (recipes.isEmpty()) {
            node.setRecipe(null);
            return false;
        }

        int selectedIndex = page.localIndexOfSourceIndex(preferredSourceIndex);
        if (selectedIndex < 0) selectedIndex = findMatchingRecipeIndex(recipes, currentRecipe, fallbackIndex);
        node.setSelectedRecipeIndex(selectedIndex);
        node.setRecipe(recipes.get(node.getSelectedRecipeIndex()));
        collectRecipeMethods(node);
        invalidateMethodPanelRows();
        return true;
    }

    /**
     * Moves within the loaded page when possible, otherwise loads the neighbouring page. When
     * going back from a page starting at source index 40, the target is 39, the page offset is 39
     * - 20 + 1 = 20, and index 39 is selected as the last entry.
     */
    private boolean selectAdjacentRecipe(JustEnoughCraftingTreeNode node, int direction) {
        if (node == null || direction == 0 || node.getRecipes().isEmpty()) return false;
        int selected = node.getSelectedRecipeIndex();
        int localTarget = selected + Integer.signum(direction);
        if (localTarget >= 0 && localTarget < node.getRecipes().size()) {
            selectRecipe(node, localTarget);
            return true;
        }
        RecipePage<RecipeCandidate> page = node.getRecipePage();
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
            int previousOffset = Math.max(0, sourceTarget - RECIPE_PAGE_SIZE + 1);
            if (loadRecipePage(node, previousOffset, sourceTarget) && !node.getRecipes().isEmpty()) {
                int target = node.getRecipePage().localIndexOfSourceIndex(sourceTarget);
                selectRecipe(node, target >= 0 ? target : node.getRecipes().size() - 1);
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the recipe whose match key equals the current recipe's. A blank key (no current
     * recipe) skips the search. Without a match the previous index is clamped to the list.
     */
    private int findMatchingRecipeIndex(List<RecipeCandidate> recipes,
                                        RecipeCandidate currentRecipe,
                                        int fallbackIndex) {
        if (recipes.isEmpty()) return 0;
        String currentKey = recipeMatchKey(currentRecipe);
        if (!currentKey.isBlank()) {
            for (int index = 0; index < recipes.size(); index++) {
                if (currentKey.equals(recipeMatchKey(recipes.get(index)))) return index;
            }
        }
        return Mth.clamp(fallbackIndex, 0, recipes.size() - 1);
    }

    /**
     * Identity of a recipe for matching across page reloads: method key, label, output count, and
     * the output, input and station slots.
     */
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

    /**
     * Each slot is written as [count:ids] with its component keys sorted, so the same slot matches
     * even when its options arrive in another order.
     */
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

    /**
     * Depth is the number of '/' characters in the path key: "x/ingredient:y/ingredient:z" has
     * depth 2, and a blank or null key has depth 0.
     */
    private int nodeDepth(JustEnoughCraftingTreeNode node) {
        String pathKey = node == null ? null : node.getPathKey();
        if (pathKey == null || pathKey.isBlank()) return 0;
        int depth = 0;
        for (int index = 0; index < pathKey.length(); index++) {
            if (pathKey.charAt(index) == '/') depth++;
        }
        return depth;
    }

    /**
     * True while any tree-building work is active or pending.
     */
    private boolean isTreeConstructionRunning() {
        return isDeferredTreeLoadRunning() || isProgressiveRebuildRunning() || isExpandAllRunning()
                || (queuedFullExpandPathKey != null && !queuedFullExpandPathKey.isBlank());
    }

    /**
     * Builds a replacement tree off to the side, starting from a shallow copy of the root, while
     * the current tree stays on screen. The selection is remembered by path key and item so it can
     * be found again in the new tree.
     */
    private void scheduleProgressiveRebuild() {
        cancelProgressiveRebuild();
        if (root == null || treeBuilder == null) return;
        progressiveSelectedPathKey = selectedNode == null ? null : selectedNode.getPathKey();
        progressiveSelectedItem = selectedNode != null && selectedNode.isItemComponent()
                ? selectedNode.getStack().getItem()
                : null;
        progressiveRebuildRoot = shallowRebuildNode(root);
        progressiveRebuildRoot.setExpanded(true);
        progressiveRebuildQueue.addLast(new ProgressiveRebuildTask(progressiveRebuildRoot, Set.of()));
        progressiveRebuildProcessed = 0;
        progressiveRebuildDiscovered = 1;
    }

    /**
     * Copies counts, flags, path key and ingredient options, but not children or recipes. Those
     * are reloaded by the rebuild.
     */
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

    /**
     * The rebuild root is always loaded, while other nodes are loaded only when their path is
     * marked expanded. The deadline is checked after each node, so at least one node is processed
     * per tick. When the queue empties, the new tree replaces the old one.
     */
    private void processProgressiveRebuild() {
        if (!isProgressiveRebuildRunning()) return;
        if (treeBuilder == null) {
            cancelProgressiveRebuild();
            return;
        }
        long deadline = System.nanoTime() + adaptiveLoadingBudgetNs(PROGRESSIVE_REBUILD_BUDGET_NS);
        int maxNodesThisTick = adaptiveLoadingNodesPerTick(MAX_PROGRESSIVE_REBUILD_NODES_PER_TICK);
        int processedThisTick = 0;

        while (processedThisTick < maxNodesThisTick && !progressiveRebuildQueue.isEmpty()) {
            ProgressiveRebuildTask task = progressiveRebuildQueue.removeFirst();
            progressiveRebuildProcessed++;
            processedThisTick++;

            JustEnoughCraftingTreeNode target = task.node();
            if (target != null) {
                boolean shouldLoad = target == progressiveRebuildRoot
                        || Boolean.TRUE.equals(expandedState.get(target.getPathKey()));
                target.setExpanded(shouldLoad);
                if (shouldLoad) {
                    JustEnoughCraftingTreeNode loaded = treeBuilder.buildTrackingNodeLevelLight(
                            target, task.ancestorPath());
                    if (loaded != null) {
                        copyLoadedNodeState(target, loaded);
                        target.setExpanded(true);
                        enqueueExpandedChildren(target, task.ancestorPath());
                    }
                }
            }

            if (System.nanoTime() >= deadline) break;
        }

        if (progressiveRebuildQueue.isEmpty()) finishProgressiveRebuild();
    }

    private void enqueueExpandedChildren(JustEnoughCraftingTreeNode parent, Set<String> ancestorPath) {
        Set<String> childAncestors = new LinkedHashSet<>(ancestorPath);
        childAncestors.add(parent.getComponent().stableKey());

        for (JustEnoughCraftingTreeNode child : parent.getChildren()) {
            boolean shouldExpand = child.isExpandable() && Boolean.TRUE.equals(expandedState.get(child.getPathKey()));
            // Children are collapsed unless they are expandable and marked expanded, so the copy
            // matches the saved expansion.
            child.setExpanded(shouldExpand);
            // Caps the number of nodes a progressive rebuild will visit.
            if (shouldExpand && progressiveRebuildDiscovered < MAX_TREE_OCCURRENCES) {
                // Children past the discovery cap keep their expanded flag but are not loaded.
                progressiveRebuildQueue.addLast(new ProgressiveRebuildTask(child, Set.copyOf(childAncestors)));
                progressiveRebuildDiscovered++;
            }
        }
    }

    /**
     * The view anchor is taken from the old tree before the swap. After the new tree is laid out,
     * the selection is found by path key, then item, then root, and the anchor is restored against
     * it. The branch choices of the new tree are then recorded in the path maps.
     */
    private void finishProgressiveRebuild() {
        JustEnoughCraftingTreeNode rebuiltRoot = progressiveRebuildRoot;
        String selectedPathKey = progressiveSelectedPathKey;
        Item selectedItem = progressiveSelectedItem;
        ViewAnchor anchor = captureViewAnchor(selectedNode == null ? root : selectedNode);
        cancelProgressiveRebuild();

        if (rebuiltRoot != null) {
            root = rebuiltRoot;
            computeLayout(root);
            selectedNode = findFirstNodeByPathKey(selectedPathKey);
            if (selectedNode == null && selectedItem != null) {
                selectedNode = findFirstNodeByItem(selectedItem);
            }
            if (selectedNode == null) {
                selectedNode = root;
            }
            restoreViewAnchor(anchor, selectedNode);
            ensureNodeDetailsLoaded(selectedNode);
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

    /**
     * Without the final confirmation this reopens the modal. When the deferred load is still
     * running, the run is recorded as pending and started from processDeferredExpandAllRequest
     * once that load finishes.
     */
    private void startExpandAll() {
        if (!expandAllLaunchConfirmed) {
            openExpandAllConfirmation();
            return;
        }

        closeExpandAllConfirmation();

        if (root == null) {
            clearQueuedExpandAll();
            return;
        }

        if (isDeferredTreeLoadRunning()) {
            clearQueuedFullExpand();
            cancelProgressiveRebuild();
            clearQueuedExpandAll();
            expandAllLaunchConfirmed = true;
            expandAllRequestedAfterDeferredLoad = true;
            return;
        }

        beginExpandAll();
    }

    /**
     * Runs every tick, unthrottled. It starts a pending expand-all once the deferred load is over,
     * and drops the request if the launch flag was cleared in between.
     */
    private void processDeferredExpandAllRequest() {
        if (!expandAllRequestedAfterDeferredLoad || isDeferredTreeLoadRunning()) {
            return;
        }

        if (!expandAllLaunchConfirmed) {
            expandAllRequestedAfterDeferredLoad = false;
            return;
        }

        beginExpandAll();
    }

    /**
     * Needs a root and a builder (creating one if possible). It cancels the other queues,
     * remembers the selection, and seeds the queue with the root; the de-duplication set is keyed
     * by queue key.
     */
    private void beginExpandAll() {
        if (root == null || treeBuilder == null && !ensureTreeBuilder(Minecraft.getInstance())) {
            clearQueuedExpandAll();
            return;
        }
        clearQueuedFullExpand();
        cancelProgressiveRebuild();
        clearQueuedExpandAll();
        expandAllRequestedAfterDeferredLoad = false;
        expandAllSelectedPathKey = selectedNode == null ? null : selectedNode.getPathKey();
        expandAllSelectedItem = selectedNode != null && selectedNode.isItemComponent() ? selectedNode.getStack().getItem() : null;
        String rootKey = expandAllQueueKey(root);
        if (!rootKey.isBlank()) {
            queuedExpandAllNodes.add(rootKey);
        }
        queuedExpandAll.addLast(new ExpandAllTask(root, Set.of()));
        expandAllProcessed = 0;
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
        long deadline = System.nanoTime() + adaptiveLoadingBudgetNs(EXPAND_ALL_BUDGET_NS);
        // Every visited node is marked expanded, in expandedState as well. Children are loaded
        // when the node is expandable or has no recipes yet, and either has no children or no
        // recipes. The layout is refreshed while keeping the selected node fixed on screen.
        int maxNodesThisTick = adaptiveLoadingNodesPerTick(MAX_EXPAND_ALL_NODES_PER_TICK);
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
                if ((target.isExpandable() || needsRecipes) && (target.getChildren().isEmpty() || needsRecipes)) {
                    loadNodeChildren(target, task.ancestorPath());
                }
                target.setExpanded(true);
                enqueueExpandAllChildren(target, task.ancestorPath());
            }

            if (System.nanoTime() >= deadline) {
                break;
            }
        }

        if (root != null) {
            refreshLayoutDuringLoading(true);
        }

        if (queuedExpandAll.isEmpty()) {
            finishQueuedExpandAll();
        }
    }

    /**
     * Queues toggleable children with the parent's ancestor set plus the parent's key. Keys
     * already queued in this run are skipped, and queuing stops at MAX_TREE_OCCURRENCES.
     */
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
                // A component that already appears among its ancestors (A needs B needs A) is
                // collapsed, made non-expandable and dropped from expandedState, which ends the
                // cycle at that point.
                child.setExpanded(false);
                child.setExpandable(false);
                String pathKey = child.getPathKey();
                if (pathKey != null && !pathKey.isBlank()) {
                    expandedState.remove(pathKey);
                }
                continue;
            }
            String queueKey = expandAllQueueKey(child);
            if (!queueKey.isBlank()
                    && queuedExpandAllNodes.add(queueKey)
                    && expandAllDiscovered < MAX_TREE_OCCURRENCES) {
                queuedExpandAll.addLast(new ExpandAllTask(child, Set.copyOf(childAncestors)));
                expandAllDiscovered++;
            }
        }
    }

    /**
     * Prefers the path key. Nodes without one use their component key plus the object's identity
     * hash, so distinct unkeyed nodes of the same component are not treated as duplicates.
     */
    private String expandAllQueueKey(JustEnoughCraftingTreeNode node) {
        if (node == null) {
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

    /**
     * Saves the expanded paths, relayouts, restores the selection by path key, then item, then
     * root, and puts the anchored node back at its screen position.
     */
    private void finishQueuedExpandAll() {
        String selectedPathKey = expandAllSelectedPathKey;
        Item selectedItem = expandAllSelectedItem;
        ViewAnchor anchor = captureViewAnchor(selectedNode == null ? root : selectedNode);
        clearQueuedExpandAll();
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

    /**
     * Running while any node has been discovered. clearQueuedExpandAll resets the count to zero,
     * which ends the run.
     */
    private boolean isExpandAllRunning() {
        return expandAllDiscovered > 0;
    }

    /**
     * Blocked while a run is active or waiting for the deferred load, so a second confirmation
     * cannot stack another run.
     */
    private boolean canRequestExpandAll() {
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
        expandAllLaunchConfirmed = false;
    }

    /**
     * Starts a single-path full expand. Each step opens the next collapsed node along one chosen
     * branch below this node. The first step runs at once and the rest run one per throttled tick;
     * if nothing is left to open, the expansion is saved right away.
     */
    private void expandNodeFully(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return;
        }

        clearQueuedFullExpand();
        clearQueuedExpandAll();
        queuedFullExpandPathKey = node.getPathKey();
        queuedFullExpandItem = node.getStack().getItem();
        if (findNextCollapsedExpandableNodeOnSinglePath(node) == null) {
            finishQueuedFullExpand();
            return;
        }
        processQueuedFullExpand();
    }

    /**
     * One step: find the queued node again by path key, open the next collapsed node on its
     * branch, load that node's children if needed, and relayout keeping the queued node fixed on
     * screen. The run ends when the node is gone or nothing is left to open.
     */
    private void processQueuedFullExpand() {
        if (queuedFullExpandPathKey == null || queuedFullExpandPathKey.isBlank() || root == null) {
            return;
        }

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

        if (!markNodeExpanded(nextNode)) {
            finishQueuedFullExpand();
            return;
        }

        if (nextNode.getChildren().isEmpty()) {
            loadNodeChildren(nextNode);
        }

        computeLayoutPreservingView(queuedRoot);
    }

    /**
     * Returns the node itself when it can be toggled and is collapsed, stops at a collapsed node
     * that cannot be toggled, and otherwise descends into the single child chosen for this parent.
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

    /**
     * The first choice for a parent is stored by path key and followed on later steps. If that
     * child no longer exists, null is returned, which ends the run.
     */
    private JustEnoughCraftingTreeNode resolveQueuedFullExpandChild(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return null;
        }

        String parentPathKey = node.getPathKey();
        if (parentPathKey == null || parentPathKey.isBlank()) {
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
            return null;
        }

        JustEnoughCraftingTreeNode chosenChild = chooseQueuedFullExpandChild(node);
        if (chosenChild != null) {
            queuedFullExpandBranch.put(parentPathKey, chosenChild.getPathKey());
        }
        return chosenChild;
    }

    /**
     * Non-station children are preferred over stations; within each kind the first child in order
     * that can still take part is chosen.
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
     * A node can take part if it can be toggled itself, or if it is expanded and some descendant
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
     * Returns true only if something changed. A node already expanded both in the map and on the
     * node returns false, and the full expand stops.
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

    /**
     * Saves the expanded paths, relayouts, and keeps the selected node (or the root) at the same
     * screen position.
     */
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

    /**
     * A node shows toggles when the builder marked it expandable or it already has children.
     */
    private boolean isNodeToggleVisible(JustEnoughCraftingTreeNode node) {
        return node != null && (node.isExpandable() || !node.getChildren().isEmpty());
    }

    /**
     * Order-independent key for an option set: non-empty stacks' registry ids, sorted and joined
     * with "|". For options stone and dirt it is "minecraft:dirt|minecraft:stone". It keys the
     * per-set ingredient pin.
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

    /**
     * Re-derives the details panel positions from the screen width and margins in the same order
     * renderDetailsPanel draws them: name line, plan controls 16 pixels down, the ingredient
     * option row, then the method line. Shifting an element in one method needs the same shift in
     * the other.
     */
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
        int sideLeft = this.width - PANEL_MARGIN - sideWidth;
        int sideTop = PANEL_MARGIN;
        int sideRight = this.width - PANEL_MARGIN;
        int sideBottom = this.height - PANEL_MARGIN;
        if (!this.isInside(mouseX, mouseY, sideLeft, sideTop, sideRight, sideBottom)) {
            return false;
        }

        int x = sideLeft + DETAIL_PADDING;
        int y = sideTop + DETAIL_PADDING;
        int controlsTop = y + 16;
        if (handlePlanControlsClick(mouseX, mouseY, active, x, controlsTop)) {
            return true;
        }
        y = planControlsBottom(active, controlsTop);

        List<ItemStack> options = active.getIngredientOptions();
        if (options.size() > 1) {
            int maxVisible = Math.max(1, (sideRight - sideLeft - 20) / 22);
            int visible = Math.min(options.size(), maxVisible);
            for (int i = 0; i < visible; i++) {
                int slotX = x + i * 22;
                int slotY = y;
                if (this.isInside(mouseX, mouseY, slotX, slotY, slotX + DETAIL_SLOT_SIZE, slotY + DETAIL_SLOT_SIZE)) {
                    ItemStack choice = options.get(i);
                    List<RecipeComponent> componentOptions = active.getComponentOptions();
                    RecipeComponent choiceComponent = i < componentOptions.size() ? componentOptions.get(i) : null;
                    // Choosing the player-crafting option clears both the path pin and the per-set
                    // pin. Choosing an item pins it for this path and for this option set. Either
                    // way the preferences are saved and the tree is reloaded from scratch, focused
                    // on this node.
                    if (PlayerCraftingGrid.isPlayerCraftingComponent(choiceComponent)) {
                        this.ingredientPreferenceByPath.remove(active.getPathKey());
                        this.ingredientPreference.remove(this.optionsKey(options));
                        this.preferences.save();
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
            y += 24;
        }

        if (!multipleRecipes) {
            return false;
        }

        int methodY = y;
        // The prev and next arrow rectangles come from computeMethodNavigation, the same call
        // renderDetailsPanel uses.
        MethodNavigation navigation = this.computeMethodNavigation(sideRight, methodY, active);
        if (this.isInside(mouseX, mouseY, navigation.prevX, navigation.arrowY, navigation.prevX + navigation.arrowSize, navigation.arrowY + navigation.arrowSize)) {
            return this.selectAdjacentRecipe(active, -1);
        }
        if (this.isInside(mouseX, mouseY, navigation.nextX, navigation.arrowY, navigation.nextX + navigation.arrowSize, navigation.arrowY + navigation.arrowSize)) {
            return this.selectAdjacentRecipe(active, 1);
        }

        int layoutLeft = sideLeft + DETAIL_PADDING;
        int layoutTop = methodY + 18;
        int layoutBottom = sideBottom - DETAIL_PADDING;
        int methodX = layoutLeft;
        int methodYBase = layoutTop;
        int maxVisible = Math.max(1, (layoutBottom - layoutTop) / 22);
        int visible = Math.min(recipes.size(), maxVisible);
        // Clicks on the 18-pixel slots stacked every 22 pixels below the method line select that
        // recipe by its index on the page.
        for (int i = 0; i < visible; i++) {
            int slotY = methodYBase + i * 22;
            if (this.isInside(mouseX, mouseY, methodX, slotY, methodX + DETAIL_SLOT_SIZE, slotY + DETAIL_SLOT_SIZE)) {
                this.selectRecipe(active, i);
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the chosen recipe's source index for the component, the path and, for items, the
     * item. Choices saved below this node are dropped and its children reloaded. The view is
     * anchored on the node, and a progressive rebuild then reloads the rest of the expanded tree
     * with the new preference maps.
     */
    private void selectRecipe(JustEnoughCraftingTreeNode node, int recipeIndex) {
        if (node == null || node.getRecipes().isEmpty()) {
            return;
        }
        ViewAnchor anchor = captureViewAnchor(node);
        this.clearQueuedFullExpand();
        int selectedIndex = Mth.clamp(recipeIndex, 0, node.getRecipes().size() - 1);
        node.setSelectedRecipeIndex(selectedIndex);
        int sourceIndex = node.getSelectedRecipeSourceIndex();
        recipePreferenceByComponent.put(node.getComponent().stableKey(), sourceIndex);
        recipePreferenceByPath.put(node.getPathKey(), sourceIndex);
        if (node.isItemComponent()) {
            recipePreference.put(node.getStack().getItem(), sourceIndex);
        }
        clearDescendantPreferences(node.getPathKey());
        loadNodeChildren(node);
        selectedNode = node;
        if (root != null) {
            computeLayout(root);
            restoreViewAnchor(anchor, node);
        }
        preferences.save();
        scheduleProgressiveRebuild();
    }

    /**
     * Removes path choices and expanded flags strictly below the node. The trailing "/" means
     * "x/ingredient:a" clears "x/ingredient:a/..." but not the sibling "x/ingredient:ab", and not
     * the node's own entries.
     */
    private void clearDescendantPreferences(String pathKey) {
        if (pathKey == null || pathKey.isBlank()) {
            return;
        }

        String prefix = pathKey + "/";
        recipePreferenceByPath.keySet().removeIf(key -> key.startsWith(prefix));
        ingredientPreferenceByPath.keySet().removeIf(key -> key.startsWith(prefix));
        expandedState.keySet().removeIf(key -> key.startsWith(prefix));
        syncExpandedPreference();
    }

    /**
     * All four edges are inclusive.
     */
    private boolean isInside(double mouseX, double mouseY, int left, int top, int right, int bottom) {
        return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
    }

    /**
     * Two checkbox rows 14 pixels apart (tracking and done), shown only for item nodes when the
     * root stack is non-empty. Returns the y below them; planControlsBottom must return the same
     * value for the click layout to line up.
     */
    private int renderPlanControls(GuiGraphics context, JustEnoughCraftingTreeNode node, int left, int top) {
        if (node == null || !node.isItemComponent() || rootStack.isEmpty()) {
            return top;
        }

        TrackedCraftPlanManager manager = TrackedCraftPlanManager.getInstance();
        int currentTop = top;
        boolean trackingRoot = manager.isTrackingRoot(node.getPathKey());
        drawPlanToggle(context, left, currentTop, trackingRoot, Component.translatable("screen.just_enough_crafting_tree.track_plan"));
        currentTop += 14;

        String preferredRootPathKey = root == null ? null : root.getPathKey();
        boolean completed = manager.isCompleted(node.getPathKey(), preferredRootPathKey);
        drawPlanToggle(context, left, currentTop, completed, Component.translatable("screen.just_enough_crafting_tree.mark_done"));
        currentTop += 14;
        return currentTop;
    }

    private int planControlsBottom(JustEnoughCraftingTreeNode node, int top) {
        if (node == null || !node.isItemComponent() || rootStack.isEmpty()) {
            return top;
        }
        return top + 28;
    }

    /**
     * The first row toggles tracking of this node as a plan root. The second marks the node done
     * within the root's plan, and starts tracking the root first if it is not already tracked.
     */
    private boolean handlePlanControlsClick(double mouseX, double mouseY, JustEnoughCraftingTreeNode node, int left, int top) {
        if (node == null || !node.isItemComponent() || rootStack.isEmpty()) {
            return false;
        }

        TrackedCraftPlanManager manager = TrackedCraftPlanManager.getInstance();
        Component trackLabel = Component.translatable("screen.just_enough_crafting_tree.track_plan");
        if (isPlanControlRowHovered(mouseX, mouseY, left, top, trackLabel)) {
            if (manager.isTrackingRoot(node.getPathKey())) {
                manager.removeTrackingRoot(node.getPathKey());
            } else {
                manager.track(node, treeBuilder, collectAncestorComponents(node.getPathKey()), rootStack, recipePreferenceByPath, ingredientPreferenceByPath);
            }
            return true;
        }

        int secondTop = top + 14;
        Component markDoneLabel = Component.translatable("screen.just_enough_crafting_tree.mark_done");
        if (isPlanControlRowHovered(mouseX, mouseY, left, secondTop, markDoneLabel)) {
            JustEnoughCraftingTreeNode planRoot = root == null ? node : root;
            String planRootPathKey = planRoot.getPathKey();
            if (!manager.isTrackingRoot(planRootPathKey)) {
                manager.track(planRoot, treeBuilder, collectAncestorComponents(planRootPathKey), rootStack, recipePreferenceByPath, ingredientPreferenceByPath);
            }
            manager.toggleCompleted(node.getPathKey(), planRootPathKey);
            return true;
        }

        return false;
    }

    /**
     * The hit area covers the checkbox, the 6-pixel gap and the label width, plus one pixel above
     * and to the left.
     */
    private boolean isPlanControlRowHovered(double mouseX, double mouseY, int left, int top, Component label) {
        int right = left + PLAN_TOGGLE_SIZE + 6 + font.width(label);
        return isInside(mouseX, mouseY, left - 1, top - 1, right, top + PLAN_TOGGLE_SIZE + 1);
    }

    /**
     * Component keys of the target's ancestors, added on the way back up, so the nearest parent
     * comes first. For root A → B → target the set is {B, A}, the reverse of collectAncestorPath.
     */
    private Set<String> collectAncestorComponents(String pathKey) {
        Set<String> ancestors = new LinkedHashSet<>();
        if (root == null || pathKey == null || pathKey.isBlank()) {
            return ancestors;
        }
        collectAncestorComponents(root, pathKey, ancestors);
        return ancestors;
    }

    private boolean collectAncestorComponents(JustEnoughCraftingTreeNode current, String targetPathKey, Set<String> ancestors) {
        if (current == null) {
            return false;
        }
        if (targetPathKey.equals(current.getPathKey())) {
            return true;
        }
        for (JustEnoughCraftingTreeNode child : current.getChildren()) {
            if (collectAncestorComponents(child, targetPathKey, ancestors)) {
                ancestors.add(current.getComponent().stableKey());
                return true;
            }
        }
        return false;
    }

    private void drawPlanToggle(GuiGraphics context, int x, int y, boolean checked, Component label) {
        int border = checked ? 0xFF7EE0A0 : 0xFF51627E;
        int fill = checked ? 0xFF1E3A28 : 0xFF161C26;
        context.fill(x - 1, y - 1, x + PLAN_TOGGLE_SIZE + 1, y + PLAN_TOGGLE_SIZE + 1, border);
        context.fill(x, y, x + PLAN_TOGGLE_SIZE, y + PLAN_TOGGLE_SIZE, fill);
        if (checked) {
            context.fill(x + 2, y + 5, x + 3, y + 6, 0xFFE9FFF2);
            context.fill(x + 3, y + 6, x + 4, y + 7, 0xFFE9FFF2);
            context.fill(x + 4, y + 5, x + 5, y + 6, 0xFFE9FFF2);
            context.fill(x + 5, y + 4, x + 6, y + 5, 0xFFE9FFF2);
            context.fill(x + 6, y + 3, x + 7, y + 4, 0xFFE9FFF2);
        }
        context.drawString(font, label, x + PLAN_TOGGLE_SIZE + 6, y + 1, checked ? 0xFFB7F0C9 : 0xFF9EC3E3, false);
    }

    /**
     * Walks the tree and records each node's current recipe source index and ingredient choice
     * under its path key, so later rebuilds reproduce the tree as shown. Player-crafting choices
     * clear the path pin instead of storing it.
     */
    private void captureBranchPreferences(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return;
        }
        String pathKey = node.getPathKey();
        if (pathKey != null && !pathKey.isBlank()) {
            recipePreferenceByPath.put(pathKey, node.getSelectedRecipeSourceIndex());

            List<ItemStack> options = node.getIngredientOptions();
            if (!options.isEmpty()) {
                int selectedIndex = Mth.clamp(node.getSelectedIngredientIndex(), 0, options.size() - 1);
                ItemStack selected = options.get(selectedIndex);
                List<RecipeComponent> componentOptions = node.getComponentOptions();
                RecipeComponent selectedComponent = selectedIndex < componentOptions.size() ? componentOptions.get(selectedIndex) : null;
                if (PlayerCraftingGrid.isPlayerCraftingComponent(selectedComponent)) {
                    ingredientPreferenceByPath.remove(pathKey);
                } else if (!selected.isEmpty() && (selectedComponent == null || selectedComponent.isItem())) {
                    ingredientPreferenceByPath.put(pathKey, selected.getItem());
                }
            }
        }
        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            captureBranchPreferences(child);
        }
    }

    /**
     * The page label shows the source index plus one over the larger of the known recipe count and
     * that index plus one. Index 4 with 3 known recipes reads "5/5". The next arrow is
     * right-aligned inside the padding, and the previous arrow sits left of the label.
     */
    private MethodNavigation computeMethodNavigation(int panelRight, int methodY, JustEnoughCraftingTreeNode node) {
        int selectedSourceIndex = node == null ? 0 : node.getSelectedRecipeSourceIndex();
        int recipeCount = node == null ? 0 : Math.max(node.getKnownRecipeCount(), selectedSourceIndex + 1);
        String page = (selectedSourceIndex + 1) + "/" + Math.max(1, recipeCount);
        int pageWidth = font.width(page);
        int arrowSize = 12;
        int nextX = panelRight - DETAIL_PADDING - arrowSize;
        int prevX = nextX - arrowSize - pageWidth - 6;
        int arrowY = methodY - 2;
        return new MethodNavigation(page, arrowSize, prevX, nextX, arrowY);
    }

    /**
     * Draws, top to bottom: the name with a total amount pill, the plan controls, the ingredient
     * option slots, the method line with paging, then the recipe layout. The requirement summary
     * goes at the bottom when it fits.
     */
    private void renderDetailsPanel(GuiGraphics context, int left, int top, int right, int bottom, JustEnoughCraftingTreeNode node, Map<Item, Integer> inventoryCounts, int mouseX, int mouseY) {
        context.fill(left, top, right, bottom, 0xCC0E1118);
        drawPanelBorder(context, left, top, right, bottom, 0xFF232A3A);

        int x = left + DETAIL_PADDING;
        int y = top + DETAIL_PADDING;
        if (node == null) {
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.hover_hint"), x, y, 0xFF7A8294, false);
            return;
        }

        RecipeComponent displayComponent = resolveNodeDisplayComponent(node);
        Component name = Component.literal(displayComponent.displayName());
        context.drawString(font, name, x, y, 0xFFE6F1FF, false);
        if (shouldShowAmount(displayComponent, node.getCount())) {
            int nameWidth = font.width(name);
            drawCountPillAt(context, x + nameWidth + 6, y - 1, totalAmountLabel(displayComponent, node.getCount()));
        }

        int cursorY = y + 16;
        cursorY = renderPlanControls(context, node, x, cursorY);

        List<RecipeComponent> componentOptions = node.getComponentOptions();
        if (componentOptions.size() > 1) {
            int maxVisible = Math.max(1, (right - left - 20) / 22);
            int visible = Math.min(componentOptions.size(), maxVisible);
            // The selected index is clamped and written back to the node here, so later reads of
            // the node see a valid index.
            int selectedIndex = Mth.clamp(node.getSelectedIngredientIndex(), 0, componentOptions.size() - 1);
            node.setSelectedIngredientIndex(selectedIndex);

            for (int i = 0; i < visible; i++) {
                int slotX = x + i * 22;
                drawComponentSlot(context, slotX, cursorY, componentOptions.get(i), null, i == selectedIndex, false);
            }

            cursorY += 24;
        }

        List<RecipeCandidate> recipes = node.getRecipes();
        if (recipes.isEmpty()) {
            // "Loading" is shown while the deferred load runs or before the node's recipes are
            // filled in; "no recipes" only after that.
            Component emptyText = isDeferredTreeLoadRunning() || !node.areRecipesHydrated()
                    ? Component.translatable("screen.just_enough_crafting_tree.recipes_loading")
                    : Component.translatable("screen.just_enough_crafting_tree.no_recipes");
            context.drawString(font, emptyText, x, cursorY, 0xFF7A8294, false);
            return;
        }

        int selectedIndex = Mth.clamp(node.getSelectedRecipeIndex(), 0, recipes.size() - 1);
        node.setSelectedRecipeIndex(selectedIndex);
        RecipeCandidate recipe = recipes.get(selectedIndex);

        int methodY = cursorY;
        Component methodLabel = Component.translatable("screen.just_enough_crafting_tree.method", displayRecipeLabel(recipe));
        context.drawString(font, methodLabel, x, methodY, 0xFF9EC3E3, false);
        MethodNavigation navigation = computeMethodNavigation(right, methodY, node);
        RecipePage<RecipeCandidate> page = node.getRecipePage();
        // Arrows are active when there is another recipe on this page or another page in that
        // direction.
        boolean hasPrevious = selectedIndex > 0 || page.hasPrevious();
        boolean hasNext = selectedIndex < recipes.size() - 1 || page.hasNext();

        drawArrowButton(context, navigation.prevX, navigation.arrowY, navigation.arrowSize, navigation.arrowSize, false, hasPrevious);
        drawArrowButton(context, navigation.nextX, navigation.arrowY, navigation.arrowSize, navigation.arrowSize, true, hasNext);
        context.drawString(font, navigation.page, navigation.prevX + navigation.arrowSize + 4, methodY, !hasPrevious && !hasNext ? 0xFF4B5466 : 0xFF8B98B3, false);

        int layoutLeft = left + DETAIL_PADDING;
        int layoutTop = methodY + 18;
        int layoutRight = right - DETAIL_PADDING;
        int layoutBottom = bottom - DETAIL_PADDING;

        // The requirement list is cached per node, tick bucket and tree revision, and the chat
        // notices are throttled, so calling both every frame is cheap.
        List<ExactRequirementEntry> requirements = collectExactRequirements(node, inventoryCounts);
        maybeUpdateRequirementNotifications(node, requirements);
        int summaryTop = -1;
        int availableHeight = layoutBottom - layoutTop;
        int summaryHeight = computeRequirementsSummaryHeight(requirements, availableHeight);
        // The summary is kept only if the recipe area still has at least 120 pixels (with a custom
        // renderer) or 26 pixels (without) after it and its 6-pixel gap.
        int minRecipeHeight = recipe.renderer() != null ? 120 : 26;
        if (summaryHeight > 0 && availableHeight - summaryHeight - 6 >= minRecipeHeight) {
            summaryTop = layoutBottom - summaryHeight;
            layoutBottom = summaryTop - 6;
        }

        renderRecipeLayout(context, layoutLeft, layoutTop, layoutRight, layoutBottom, node, recipe, recipes.size(), selectedIndex, mouseX, mouseY);
        if (summaryTop >= 0) {
            renderRequirementsSummary(context, layoutLeft, summaryTop, layoutRight, bottom - DETAIL_PADDING, requirements);
        }
    }

    /**
     * Three modes, tried in order: a recipe's own renderer with machine and ingredient rows above
     * it, the natural-source hint, or the generic layout of stations, input grid and outputs.
     */
    private void renderRecipeLayout(GuiGraphics context, int left, int top, int right, int bottom, JustEnoughCraftingTreeNode node, RecipeCandidate recipe, int recipeCount, int selectedIndex, int mouseX, int mouseY) {
        RecipeLayoutRenderer renderer = recipe.renderer();
        boolean naturalRecipe = isNaturalRecipe(recipe);
        // The 24-pixel column of method icons appears only in the generic layout when the page has
        // more than one recipe.
        int methodColumnWidth = recipeCount > 1 && renderer == null && !naturalRecipe ? 24 : 0;
        int contentLeft = left + methodColumnWidth;
        int contentTop = top;

        if (methodColumnWidth > 0) {
            int maxVisible = Math.max(1, (bottom - top) / 22);
            int visible = Math.min(recipeCount, maxVisible);
            for (int i = 0; i < visible; i++) {
                int y = top + i * 22;
                RecipeCandidate candidate = node.getRecipes().get(i);
                ItemStack icon = getMethodIcon(candidate, node.getStack());
                boolean selected = i == selectedIndex;
                drawSlot(context, left, y, DETAIL_SLOT_SIZE, selected ? 0xFF7CC0F2 : 0xFF3B4B64, 0xFF1D2432);
                context.renderItem(icon, left + 1, y + 1);
            }
        }

        if (renderer != null) {
            int rendererLeft = contentLeft + 2;
            int rendererTop = contentTop + 2;
            int rendererRight = right - 2;
            int rendererBottom = bottom - 2;
            rendererTop = renderUsableMachines(context, rendererLeft, rendererTop, rendererRight, recipe);
            rendererTop = renderNeededItems(context, rendererLeft, rendererTop, rendererRight, recipe);
            renderer.render(context, rendererLeft, rendererTop, rendererRight, rendererBottom, mouseX, mouseY);
            return;
        }

        if (naturalRecipe) {
            renderNaturalLayout(context, contentLeft, contentTop, right, bottom, node);
            return;
        }

        List<RecipeSlot> stations = recipe.stationSlots();
        List<RecipeSlot> inputs = recipe.inputSlots();
        List<RecipeSlot> outputs = displayOutputSlots(recipe, node.getStack());

        // Workbench recipes with at most 9 inputs use a fixed 3 by 3 grid. Other recipes use up to
        // 3 columns and as many rows as fit.
        boolean workbenchLayout = isWorkbenchRecipe(recipe) && inputs.size() <= 9;

        int gridLeft = contentLeft + 6;
        int gridTop = contentTop + 6;

        if (!stations.isEmpty()) {
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.station"), gridLeft, gridTop - 10, MACHINE_TEXT_COLOR, false);
            int stationX = gridLeft;
            for (RecipeSlot station : stations) {
                ItemStack display = station.options().isEmpty() ? ItemStack.EMPTY : ItemStacks.singleCopy(station.options().get(0));
                drawMachineSlotItem(context, stationX, gridTop, display, null, false);
                stationX += 22;
            }
            gridTop += 30;
        }

        int inputCount = inputs.size();
        int gridSlots = workbenchLayout ? 9 : inputCount;
        int cols = workbenchLayout ? 3 : Math.min(3, Math.max(1, gridSlots));
        int visibleGridSlots = gridSlots;
        int hiddenGridSlots = 0;
        // Rows are limited by the height left. With 100 pixels, (100 + 4) / 22 = 4 rows fit, so 12
        // slots; 15 inputs then show 12 and a "+3" note.
        if (!workbenchLayout && gridSlots > 0) {
            int availableRowsHeight = Math.max(18, bottom - gridTop - 10);
            int maxRows = Math.max(1, (availableRowsHeight + DETAIL_SLOT_GAP) / 22);
            visibleGridSlots = Math.min(gridSlots, cols * maxRows);
            hiddenGridSlots = gridSlots - visibleGridSlots;
        }
        int rows = workbenchLayout ? 3 : (int) Math.ceil((double) visibleGridSlots / cols);
        // Slot sizes plus the gaps between them: 3 columns are 3 × 18 + 2 × 4 = 62 pixels.
        int gridWidth = cols * DETAIL_SLOT_SIZE + Math.max(0, cols - 1) * DETAIL_SLOT_GAP;
        int gridHeight = rows * DETAIL_SLOT_SIZE + Math.max(0, rows - 1) * DETAIL_SLOT_GAP;

        // At most four outputs, in two columns when there is more than one, centred vertically
        // against the input grid.
        int visibleOutputs = Math.min(outputs.size(), 4);
        int outputCols = visibleOutputs <= 1 ? 1 : 2;
        int outputRows = (int) Math.ceil(visibleOutputs / 2.0);
        int outputWidth = outputCols * DETAIL_SLOT_SIZE + Math.max(0, outputCols - 1) * DETAIL_SLOT_GAP;
        int outputHeight = outputRows * DETAIL_SLOT_SIZE + Math.max(0, outputRows - 1) * DETAIL_SLOT_GAP;

        int outputX = gridLeft + gridWidth + 26;
        int outputY = gridTop + Math.max(0, (Math.max(gridHeight, outputHeight) - outputHeight) / 2);
        // When the outputs would pass the right edge, the grid and the outputs shift left together
        // by the overflow.
        if (outputX + outputWidth > right) {
            int shift = (outputX + outputWidth) - right;
            gridLeft -= shift;
            outputX -= shift;
        }

        for (int i = 0; i < visibleGridSlots; i++) {
            int col = i % cols;
            int row = i / cols;
            int slotX = gridLeft + col * 22;
            int slotY = gridTop + row * 22;
            RecipeSlot slot = i < inputCount ? inputs.get(i) : null;
            ItemStack display = ItemStack.EMPTY;
            String overlay = null;
            RecipeComponent component = slot == null ? null : slot.primaryComponent();
            if (slot != null && !slot.options().isEmpty()) {
                display = ItemStacks.singleCopy(slot.options().get(0));
                overlay = amountOverlay(component, slot.countPerCraft());
            } else if (slot != null) {
                overlay = amountOverlay(component, slot.countPerCraft());
            }
            if (component != null && !component.isItem()) {
                drawComponentSlot(context, slotX, slotY, component, overlay, false, false);
            } else {
                drawSlotItem(context, slotX, slotY, display, overlay, false);
            }
        }

        if (hiddenGridSlots > 0) {
            String extraText = "+" + hiddenGridSlots;
            int extraY = Math.min(gridTop + gridHeight + 4, bottom - 9);
            context.drawString(font, extraText, gridLeft, extraY, 0xFF8B98B3, false);
        }

        for (int i = 0; i < visibleOutputs; i++) {
            RecipeSlot slot = outputs.get(i);
            int col = i % outputCols;
            int row = i / outputCols;
            int slotX = outputX + col * 22;
            int slotY = outputY + row * 22;
            ItemStack display = slot.options().isEmpty() ? ItemStack.EMPTY : ItemStacks.singleCopy(slot.options().get(0));
            RecipeComponent component = slot.primaryComponent();
            String overlay = amountOverlay(component, slot.countPerCraft());
            if (component != null && !component.isItem()) {
                drawComponentSlot(context, slotX, slotY, component, overlay, false, false);
            } else {
                drawSlotItem(context, slotX, slotY, display, overlay, outputSlotMatches(slot, node.getStack().getItem()));
            }
        }

        if (outputs.size() > visibleOutputs) {
            context.drawString(font, "+" + (outputs.size() - visibleOutputs), outputX + outputWidth + 3, outputY + 5, 0xFF8B98B3, false);
        }

        context.drawString(font, "->", gridLeft + gridWidth + 8, outputY + 4, 0xFF9BA9C4, false);
    }

    /**
     * Adds the node's own item as an extra output (with the recipe's output count, at least 1)
     * when no output slot contains it, so the item the node stands for is always shown.
     */
    private List<RecipeSlot> displayOutputSlots(RecipeCandidate recipe, ItemStack fallback) {
        List<RecipeSlot> slots = new ArrayList<>(recipe.outputSlots());
        if (slots.isEmpty()) {
            slots.add(new RecipeSlot(List.of(ItemStacks.singleCopy(fallback)), Math.max(1, recipe.outputCount())));
            return List.copyOf(slots);
        }

        Item fallbackItem = fallback.getItem();
        for (RecipeSlot slot : slots) {
            if (outputSlotMatches(slot, fallbackItem)) {
                return List.copyOf(slots);
            }
        }

        slots.add(new RecipeSlot(List.of(ItemStacks.singleCopy(fallback)), Math.max(1, recipe.outputCount())));
        return List.copyOf(slots);
    }

    /**
     * True when any non-empty option in the slot is the given item.
     */
    private boolean outputSlotMatches(RecipeSlot slot, Item item) {
        for (ItemStack option : slot.options()) {
            if (!option.isEmpty() && option.is(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hint text centred at the top of a bordered box, with the node's item in a highlighted slot
     * in the middle.
     */
    private void renderNaturalLayout(GuiGraphics context, int left, int top, int right, int bottom, JustEnoughCraftingTreeNode node) {
        int panelLeft = left + 6;
        int panelTop = top + 6;
        int panelRight = right - 6;
        int panelBottom = bottom - 6;

        context.fill(panelLeft, panelTop, panelRight, panelBottom, 0xAA131A24);
        drawPanelBorder(context, panelLeft, panelTop, panelRight, panelBottom, 0xFF2A3448);

        String hint = Component.translatable("screen.just_enough_crafting_tree.natural_hint").getString();
        int hintWidth = font.width(hint);
        int hintX = panelLeft + Math.max(4, (panelRight - panelLeft - hintWidth) / 2);
        context.drawString(font, hint, hintX, panelTop + 8, 0xFF8B98B3, false);

        int slotX = panelLeft + Math.max(4, (panelRight - panelLeft - DETAIL_SLOT_SIZE) / 2);
        int slotY = panelTop + Math.max(20, (panelBottom - panelTop - DETAIL_SLOT_SIZE) / 2);
        ItemStack output = ItemStacks.singleCopy(node.getStack());
        drawSlotItem(context, slotX, slotY, output, null, true);
    }

    /**
     * A natural recipe has no inputs and no stations, and its label carries the natural prefix.
     */
    private boolean isNaturalRecipe(RecipeCandidate recipe) {
        if (recipe == null) {
            return false;
        }
        if (!recipe.inputSlots().isEmpty() || !recipe.stationSlots().isEmpty()) {
            return false;
        }
        return recipe.label().startsWith("just_enough_crafting_tree:natural/");
    }

/**
 * Natural labels map to a translated kind by the text after the prefix: ore, block or plant (both
 * shown as block), mob, chest and gameplay, with a generic label otherwise. Other labels are shown
 * as they are.
 */
private Component displayRecipeLabel(RecipeCandidate recipe) {
        if (recipe == null) {
            return Component.empty();
        }
        String label = recipe.label();
        String naturalPrefix = "just_enough_crafting_tree:natural/";
        if (!label.startsWith(naturalPrefix)) {
            return Component.literal(recipe.label());
        }

        String naturalType = label.substring(naturalPrefix.length());
        if (naturalType.startsWith("ore")) {
            return Component.translatable("screen.just_enough_crafting_tree.method.natural.ore");
        }
        if (naturalType.startsWith("block") || naturalType.startsWith("plant")) {
            return Component.translatable("screen.just_enough_crafting_tree.method.natural.block");
        }
        if (naturalType.startsWith("mob")) {
            return Component.translatable("screen.just_enough_crafting_tree.method.natural.mob");
        }
        if (naturalType.startsWith("chest")) {
            return Component.translatable("screen.just_enough_crafting_tree.method.natural.chest");
        }
        if (naturalType.startsWith("gameplay")) {
            return Component.translatable("screen.just_enough_crafting_tree.method.natural.gameplay");
        }
        return Component.translatable("screen.just_enough_crafting_tree.method.natural.generic");
    }

    /**
     * Draws a heading and one slot per distinct station item, with a "+N" note when more do not
     * fit. Returns the y at which the next row should start.
     */
    private int renderUsableMachines(
            GuiGraphics context,
            int left,
            int top,
            int right,
            RecipeCandidate recipe
    ) {
        List<ItemStack> machines = collectUsableMachines(recipe.stationSlots());
        if (machines.isEmpty()) {
            return top;
        }

        context.drawString(
                this.font,
                Component.translatable("screen.just_enough_crafting_tree.usable_machines"),
                left,
                top,
                MACHINE_TEXT_COLOR,
                false
        );

        int slotY = top + 10;
        int maxVisible = Math.max(1, (right - left) / 22);
        int visible = Math.min(machines.size(), maxVisible);
        for (int i = 0; i < visible; i++) {
            int slotX = left + i * 22;
            drawMachineSlotItem(context, slotX, slotY, machines.get(i), null, false);
        }
        if (machines.size() > visible) {
            int extra = machines.size() - visible;
            String extraText = "+" + extra;
            int textX = left + visible * 22;
            context.drawString(this.font, extraText, textX, slotY + 5, 0xFF8B98B3, false);
        }

        return slotY + DETAIL_SLOT_SIZE + 6;
    }

    /**
     * Collects distinct station items across all station slots in first-seen order, skipping empty
     * stacks.
     */
    private List<ItemStack> collectUsableMachines(List<RecipeSlot> stationSlots) {
        List<ItemStack> machines = new ArrayList<>();
        Set<Item> seen = new LinkedHashSet<>();
        for (RecipeSlot station : stationSlots) {
            for (ItemStack option : station.options()) {
                if (option.isEmpty()) {
                    continue;
                }
                Item item = option.getItem();
                if (seen.add(item)) {
                    ItemStack display = ItemStacks.singleCopy(option);
                    machines.add(display);
                }
            }
        }
        return machines;
    }

    /**
     * Like the machines row, but shows the merged input totals, with a count overlay when a total
     * is above 1.
     */
    private int renderNeededItems(
            GuiGraphics context,
            int left,
            int top,
            int right,
            RecipeCandidate recipe
    ) {
        List<RequirementEntry> needed = collectRecipeNeededItems(recipe.inputSlots());
        if (needed.isEmpty()) {
            return top;
        }

        context.drawString(
                this.font,
                Component.translatable("screen.just_enough_crafting_tree.needed_items"),
                left,
                top,
                0xFF9EC3E3,
                false
        );

        int slotY = top + 10;
        int maxVisible = Math.max(1, (right - left) / 22);
        int visible = Math.min(needed.size(), maxVisible);
        for (int i = 0; i < visible; i++) {
            RequirementEntry entry = needed.get(i);
            ItemStack stack = new ItemStack(entry.key().displayItem());
            String overlay = entry.count() > 1 ? String.valueOf(entry.count()) : null;
            int slotX = left + i * 22;
            drawSlotItem(context, slotX, slotY, stack, overlay, false);
        }
        if (needed.size() > visible) {
            int extra = needed.size() - visible;
            String extraText = "+" + extra;
            int textX = left + visible * 22;
            context.drawString(this.font, extraText, textX, slotY + 5, 0xFF8B98B3, false);
        }

        return slotY + DETAIL_SLOT_SIZE + 6;
    }

    /**
     * Sums the inputs per RequirementKey, counting each slot at least once, so two different plank
     * slots merge into one planks entry of 2. The result is sorted by count, largest first, then
     * by sort id.
     */
    private List<RequirementEntry> collectRecipeNeededItems(List<RecipeSlot> inputSlots) {
        Map<RequirementKey, Integer> totals = new LinkedHashMap<>();
        for (RecipeSlot slot : inputSlots) {
            if (slot.options().isEmpty()) {
                continue;
            }
            RequirementKey key = keyFromSlotOptions(slot.options());
            totals.merge(key, Math.max(1, slot.countPerCraft()), Integer::sum);
        }

        List<RequirementEntry> needed = new ArrayList<>(totals.size());
        for (Map.Entry<RequirementKey, Integer> entry : totals.entrySet()) {
            needed.add(new RequirementEntry(entry.getKey(), entry.getValue(), 0));
        }
        needed.sort(Comparator.comparingInt(RequirementEntry::count).reversed()
                .thenComparing(entry -> requirementSortId(entry.key())));
        return needed;
    }

    /**
     * Icon for a method: the first station's first option, else the first input's first option,
     * else the fallback stack.
     */
    private ItemStack getMethodIcon(RecipeCandidate candidate, ItemStack fallback) {
        if (!candidate.stationSlots().isEmpty()) {
            RecipeSlot station = candidate.stationSlots().get(0);
            if (!station.options().isEmpty()) {
                return ItemStacks.singleCopy(station.options().get(0));
            }
        }
        if (!candidate.inputSlots().isEmpty()) {
            RecipeSlot input = candidate.inputSlots().get(0);
            if (!input.options().isEmpty()) {
                return ItemStacks.singleCopy(input.options().get(0));
            }
        }
        return ItemStacks.singleCopy(fallback);
    }

    private ItemStack resolveNodeDisplayStack(JustEnoughCraftingTreeNode node) {
        RecipeComponent component = resolveNodeDisplayComponent(node);
        return component.displayStack();
    }

    /**
     * Uses the selected option when the option set is pinned. Otherwise the options rotate by
     * wall-clock time, 1.2 s each: with 3 options, 0-1.2 s shows the first, 1.2-2.4 s the second,
     * and so on.
     */
    private RecipeComponent resolveNodeDisplayComponent(JustEnoughCraftingTreeNode node) {
        RecipeComponent base = node.getComponent();
        List<RecipeComponent> options = node.getComponentOptions();
        if (options.isEmpty()) {
            return base;
        }

        int selected = Mth.clamp(node.getSelectedIngredientIndex(), 0, options.size() - 1);
        if (isIngredientOptionPinned(node.getIngredientOptions())) {
            return options.get(selected);
        }

        // Without a pinned choice, cycle through the options over time.
        long tick = System.currentTimeMillis() / OPTION_ROTATION_MS;
        // floorMod keeps the index non-negative even if the tick value wraps when cast to int.
        int rotated = Math.floorMod((int) tick, options.size());
        return options.get(rotated);
    }

    /**
     * An option set counts as pinned once any item is stored under its options key.
     */
    private boolean isIngredientOptionPinned(List<ItemStack> options) {
        return this.ingredientPreference.containsKey(optionsKey(options));
    }

    /**
     * Standard and machine variants choose only the colours. Both draw the 18-pixel slot and
     * render the stack 1 pixel inside it, with the overlay text when one is given.
     */
    private void drawSlotItem(
            GuiGraphics context,
            int x,
            int y,
            ItemStack stack,
            String overlay,
            boolean highlight
    ) {
        drawSlotItem(context, x, y, stack, overlay, highlight, 0xFF3B4B64, 0xFF1D2432, 0xFF7CC0F2);
    }

    private void drawMachineSlotItem(
            GuiGraphics context,
            int x,
            int y,
            ItemStack stack,
            String overlay,
            boolean highlight
    ) {
        drawSlotItem(context, x, y, stack, overlay, highlight, MACHINE_SLOT_BORDER, MACHINE_SLOT_FILL, MACHINE_SLOT_HIGHLIGHT);
    }

    private void drawSlotItem(
            GuiGraphics context,
            int x,
            int y,
            ItemStack stack,
            String overlay,
            boolean highlight,
            int border,
            int fill,
            int highlightBorder
    ) {
        drawSlot(context, x, y, DETAIL_SLOT_SIZE, highlight ? highlightBorder : border, fill);
        if (!stack.isEmpty()) {
            context.renderItem(stack, x + 1, y + 1);
            if (overlay != null) {
                context.renderItemDecorations(this.font, stack, x + 1, y + 1, overlay);
            }
        }
    }

    /**
     * Like drawSlotItem but for any component type. Item overlays use the game's decoration,
     * others use drawIconOverlayCount.
     */
    private void drawComponentSlot(
            GuiGraphics context,
            int x,
            int y,
            RecipeComponent component,
            String overlay,
            boolean highlight,
            boolean machine
    ) {
        int border = machine ? MACHINE_SLOT_BORDER : 0xFF3B4B64;
        int fill = machine ? MACHINE_SLOT_FILL : 0xFF1D2432;
        int highlightBorder = machine ? MACHINE_SLOT_HIGHLIGHT : 0xFF7CC0F2;
        drawSlot(context, x, y, DETAIL_SLOT_SIZE, highlight ? highlightBorder : border, fill);
        renderComponentIcon(context, component, x + 1, y + 1);
        if (overlay != null && component != null && component.isItem() && !component.displayStack().isEmpty()) {
            context.renderItemDecorations(this.font, component.displayStack(), x + 1, y + 1, overlay);
        } else if (overlay != null) {
            drawIconOverlayCount(context, overlay, x + 1, y + 1, 16);
        }
    }

    /**
     * Falls back in three steps: the component's display stack, then the JEI drawing for
     * non-items, then a coloured square for the component type with its short type name centred on
     * it.
     */
    private void renderComponentIcon(GuiGraphics context, RecipeComponent component, int x, int y) {
        if (component == null) {
            return;
        }

        ItemStack stack = component.displayStack();
        if (!stack.isEmpty()) {
            context.renderItem(stack, x, y);
            return;
        }

        if (!component.isItem() && renderJeiComponent(context, component, x, y)) {
            return;
        }

        int color = switch (component.type()) {
            case FLUID -> 0xFF3A8FD8;
            case CHEMICAL -> 0xFFA35CD6;
            case TAG -> 0xFFD4A13A;
            case ITEM -> 0xFF718096;
            case UNKNOWN -> 0xFF697386;
        };
        context.fill(x + 2, y + 2, x + 14, y + 14, color);
        String label = component.shortTypeName();
        context.drawString(
                this.font,
                label,
                x + 8 - this.font.width(label) / 2,
                y + 4,
                0xFFFFFFFF,
                true
        );
    }

    /**
     * Header of 10 pixels, a 6-pixel gap, 20 pixels per row and 3 pixels of padding. With 4
     * requirements and 200 pixels available, min(4, (200 - 16) / 20) = 4 rows fit, for 99 pixels.
     * Too little room gives 0, which hides the summary.
     */
    private int computeRequirementsSummaryHeight(List<ExactRequirementEntry> requirements, int availableHeight) {
        if (requirements.isEmpty() || availableHeight < 36) {
            return 0;
        }

        int headerHeight = 10;
        int rowHeight = 20;
        int maxRows = Math.min(REQUIREMENT_MAX_ROWS, requirements.size());
        int rowsFit = Math.min(maxRows, Math.max(0, (availableHeight - headerHeight - 6) / rowHeight));
        if (rowsFit <= 0) {
            return 0;
        }

        return headerHeight + 6 + rowsFit * rowHeight + 3;
    }

    /**
     * The count label caps "have" at the required amount, while the completed colour compares the
     * uncapped amount. Names are trimmed to the width left of the count.
     */
    private void renderRequirementsSummary(
            GuiGraphics context,
            int left,
            int top,
            int right,
            int bottom,
            List<ExactRequirementEntry> requirements
    ) {
        context.fill(left, top, right, bottom, 0xAA131A24);
        drawPanelBorder(context, left, top, right, bottom, 0xFF2A3448);

        int contentLeft = left + 4;
        int contentRight = right - 4;
        int y = top + 3;
        context.drawString(
                this.font,
                Component.translatable("screen.just_enough_crafting_tree.requirements"),
                contentLeft,
                y,
                0xFF9EC3E3,
                false
        );

        int rowHeight = 20;
        int rowY = y + 10;
        int maxRows = Math.max(1, (bottom - rowY - 2) / rowHeight);
        int visible = Math.min(requirements.size(), maxRows);
        for (int i = 0; i < visible; i++) {
            ExactRequirementEntry entry = requirements.get(i);
            ItemStack display = new ItemStack(entry.key().displayItem());
            drawSlotItem(context, contentLeft, rowY, display, null, false);

            int required = requiredUnits(entry.count());
            int have = Math.min(entry.have(), required);
            String countLabel = have + "/" + required;
            int countWidth = this.font.width(countLabel);
            int textX = contentLeft + DETAIL_SLOT_SIZE + 6;
            int textLimit = Math.max(0, contentRight - countWidth - 6 - textX);
            String itemName = this.font.plainSubstrByWidth(requirementDisplayName(entry.key()).getString(), textLimit);
            boolean complete = entry.have() >= required;
            int nameColor = complete ? 0xFF7EE0A0 : 0xFFD2DDF0;
            int countColor = complete ? 0xFF7EE0A0 : 0xFFE0E6F2;

            context.drawString(this.font, itemName, textX, rowY + 1, nameColor, false);
            context.drawString(this.font, countLabel, contentRight - countWidth, rowY + 5, countColor, false);
            rowY += rowHeight;
        }
    }

    /**
     * Cached per node, ten-tick bucket and tree revision. Inventory is copied into a "remaining"
     * map so stock of intermediate items is used up once while walking the tree; the full
     * inventory amount is then reported as "have" for each leaf key.
     */
    private List<ExactRequirementEntry> collectExactRequirements(
            JustEnoughCraftingTreeNode node,
            Map<Item, Integer> inventoryCounts
    ) {
        if (node == null) {
            return List.of();
        }

        long tick = currentRenderTick();
        long cacheTick = tick == Long.MIN_VALUE ? tick : tick / REQUIREMENTS_REFRESH_TICKS;
        if (this.cachedRequirementsNode == node
                && this.cachedRequirementsTick == cacheTick
                && this.cachedRequirementsTreeRevision == this.treeRevision) {
            return this.cachedRequirements;
        }

        Map<RequirementKey, Integer> keyedCounts = keyedInventoryCountsForTick(tick, inventoryCounts);
        Map<RequirementKey, Double> totals = new LinkedHashMap<>();
        Map<RequirementKey, Double> remaining = new HashMap<>();
        for (Map.Entry<RequirementKey, Integer> entry : keyedCounts.entrySet()) {
            remaining.put(entry.getKey(), entry.getValue().doubleValue());
        }

        // The walk starts from the node's total count, so the list describes everything needed for
        // this node and its subtree.
        collectExactRequirementLeaves(node, node.getCount(), totals, remaining);

        List<ExactRequirementEntry> requirements = new ArrayList<>(totals.size());
        for (Map.Entry<RequirementKey, Double> entry : totals.entrySet()) {
            int have = keyedCounts.getOrDefault(entry.getKey(), 0);
            requirements.add(new ExactRequirementEntry(entry.getKey(), entry.getValue(), have));
        }

        requirements.sort(Comparator.comparingDouble(ExactRequirementEntry::count).reversed()
                .thenComparing(entry -> requirementSortId(entry.key())));
        this.cachedRequirementsNode = node;
        this.cachedRequirementsTick = cacheTick;
        this.cachedRequirementsTreeRevision = this.treeRevision;
        this.cachedRequirements = List.copyOf(requirements);
        return this.cachedRequirements;
    }

    /**
     * Leaves (no ingredient children) add their full required amount to the totals. Intermediate
     * items first use available stock; only the shortfall is crafted, using fractional crafts.
     * Needing 6 sticks with 1 in stock and 4 per craft gives 1.25 crafts, so 2.5 planks;
     * requiredUnits rounds that up to 3 for display.
     */
    private void collectExactRequirementLeaves(
            JustEnoughCraftingTreeNode node,
            double requiredCount,
            Map<RequirementKey, Double> totals,
            Map<RequirementKey, Double> remaining
    ) {
        if (node == null || node.isStation() || !node.isItemComponent()) {
            return;
        }
        // Amounts within the epsilon of zero are treated as already covered and add nothing.
        if (requiredCount <= EXACT_EPSILON) {
            return;
        }

        List<JustEnoughCraftingTreeNode> ingredientChildren = new ArrayList<>();
        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            if (!child.isStation()) {
                ingredientChildren.add(child);
            }
        }

        if (ingredientChildren.isEmpty()) {
            RequirementKey key = requirementKey(node.getStack().getItem());
            totals.merge(key, requiredCount, Double::sum);
            return;
        }

        RequirementKey key = requirementKey(node.getStack().getItem());
        double available = remaining.getOrDefault(key, 0.0D);
        // Stock that covers the need ends the walk for this branch, so nothing below it is
        // counted.
        if (available + EXACT_EPSILON >= requiredCount) {
            remaining.put(key, Math.max(0.0D, available - requiredCount));
            return;
        }
        if (available > 0.0D) {
            remaining.put(key, 0.0D);
            requiredCount -= available;
        }

        RecipeCandidate recipe = node.getRecipe();
        // Without a recipe one output per craft is assumed. Child counts per craft are at least 1.
        int outputCount = recipe == null ? 1 : Math.max(1, recipe.outputCount());
        double crafts = requiredCount / outputCount;
        for (JustEnoughCraftingTreeNode child : ingredientChildren) {
            int perCraft = Math.max(1, child.getCountPerCraft());
            double childRequired = perCraft * crafts;
            collectExactRequirementLeaves(child, childRequired, totals, remaining);
        }
    }

    /**
     * Border drawn one pixel outside the given square, then the fill inside it.
     */
    private void drawSlot(
            GuiGraphics context,
            int x,
            int y,
            int size,
            int border,
            int fill
    ) {
        context.fill(x - 1, y - 1, x + size + 1, y + size + 1, border);
        context.fill(x, y, x + size, y + size, fill);
    }

    /**
     * The arrow text is centred horizontally. Inactive arrows use dimmer colours but keep the same
     * hit area.
     */
    private void drawArrowButton(
            GuiGraphics context,
            int x,
            int y,
            int width,
            int height,
            boolean right,
            boolean active
    ) {
        int border = active ? 0xFF7CC0F2 : 0xFF3B4B64;
        int fill = active ? 0xFF202938 : 0xFF161C26;
        context.fill(x - 1, y - 1, x + width + 1, y + height + 1, border);
        context.fill(x, y, x + width, y + height, fill);

        String text = right ? ">" : "<";
        int textWidth = this.font.width(text);
        context.drawString(
                this.font,
                text,
                x + (width - textWidth) / 2,
                y + 2,
                active ? 0xFFE6F1FF : 0xFF647089,
                false
        );
    }

    /**
     * The side panel toggle shows ">" while open and "<" while closed; the method panel toggle
     * below uses the opposite arrows, since that panel opens from the left.
     */
    private void drawToggleButton(GuiGraphics context, int x, int y, boolean open) {
        int border = 0xFF3B4B64;
        int fill = 0xFF161C26;
        context.fill(x - 1, y - 1, x + TOGGLE_SIZE + 1, y + TOGGLE_SIZE + 1, border);
        context.fill(x, y, x + TOGGLE_SIZE, y + TOGGLE_SIZE, fill);
        String text = open ? ">" : "<";
        int textWidth = this.font.width(text);
        context.drawString(this.font, text, x + (TOGGLE_SIZE - textWidth) / 2, y + 2, 0xFFE6F1FF, false);
    }

    private void drawMethodToggleButton(GuiGraphics context, int x, int y, boolean open) {
        int border = 0xFF3B4B64;
        int fill = 0xFF161C26;
        context.fill(x - 1, y - 1, x + TOGGLE_SIZE + 1, y + TOGGLE_SIZE + 1, border);
        context.fill(x, y, x + TOGGLE_SIZE, y + TOGGLE_SIZE, fill);
        String text = open ? "<" : ">";
        int textWidth = this.font.width(text);
        context.drawString(this.font, text, x + (TOGGLE_SIZE - textWidth) / 2, y + 2, 0xFFE6F1FF, false);
    }

    /**
     * Cooking if any station option is a cooking station, otherwise if the lowercased label
     * contains one of the listed substrings.
     */
    private boolean isCookingRecipe(JustEnoughCraftingTreeNode node) {
        RecipeCandidate recipe = node.getRecipe();
        if (recipe == null) {
            return false;
        }
        for (RecipeSlot stationSlot : recipe.stationSlots()) {
            for (ItemStack station : stationSlot.options()) {
                if (isCookingStation(station)) {
                    return true;
                }
            }
        }
        String label = recipe.label().toLowerCase(Locale.ROOT);
        return label.contains("cook")
                || label.contains("smelt")
                || label.contains("furnace")
                || label.contains("blast")
                || label.contains("smok")
                || label.contains("cuis")
                || label.contains("four")
                || label.contains("fusion")
                || label.contains("chauff");
    }

    /**
     * Workbench if any station option is a crafting table, otherwise if the lowercased label
     * contains one of the listed substrings. Such recipes use the fixed 3 by 3 grid.
     */
    private boolean isWorkbenchRecipe(RecipeCandidate recipe) {
        if (recipe == null) {
            return false;
        }
        for (RecipeSlot stationSlot : recipe.stationSlots()) {
            for (ItemStack station : stationSlot.options()) {
                if (!station.isEmpty() && station.is(Items.CRAFTING_TABLE)) {
                    return true;
                }
            }
        }
        String label = recipe.label().toLowerCase(Locale.ROOT);
        return label.contains("craft")
                || label.contains("etabli")
                || label.contains("fabrication")
                || label.contains("workbench")
                || label.contains("table");
    }

    /**
     * Known cooking blocks match directly. Any other item matches when its registry path contains
     * furnace, smoker or campfire.
     */
    private boolean isCookingStation(ItemStack station) {
        if (station.isEmpty()) {
            return false;
        }
        Item item = station.getItem();
        if (item == Items.FURNACE
                || item == Items.BLAST_FURNACE
                || item == Items.SMOKER
                || item == Items.CAMPFIRE
                || item == Items.SOUL_CAMPFIRE) {
            return true;
        }
        String path = BuiltInRegistries.ITEM.getKey(item).getPath().toLowerCase(Locale.ROOT);
        return path.contains("furnace") || path.contains("smoker") || path.contains("campfire");
    }

    /**
     * A 10-pixel framed box with the 16-pixel icon drawn 3 pixels up and left, so the icon spills
     * over the frame.
     */
    private void drawMethodBadge(GuiGraphics context, int x, int y, ItemStack icon) {
        int border = 0xFFB68A4D;
        int fill = 0xFF2A2117;
        context.fill(x - 1, y - 1, x + METHOD_BADGE_SIZE + 1, y + METHOD_BADGE_SIZE + 1, border);
        context.fill(x, y, x + METHOD_BADGE_SIZE, y + METHOD_BADGE_SIZE, fill);
        context.renderItem(icon, x - 3, y - 3);
    }

    /**
     * A 9-pixel green badge over the node's top-left corner with a small pixel checkmark.
     */
    private void drawSatisfiedBadge(GuiGraphics context, int nodeLeft, int nodeTop) {
        int size = 9;
        int x = nodeLeft - 2;
        int y = nodeTop - 2;
        int border = 0xFF1A3A2A;
        int fill = 0xFF2F995C;
        int inner = 0xFF3ACB73;
        int mark = 0xFFE9FFF2;

        context.fill(x - 1, y - 1, x + size + 1, y + size + 1, border);
        context.fill(x, y, x + size, y + size, fill);
        context.fill(x + 1, y + 1, x + size - 1, y + size - 1, inner);
        context.fill(x + 2, y + 5, x + 3, y + 6, mark);
        context.fill(x + 3, y + 6, x + 4, y + 7, mark);
        context.fill(x + 3, y + 5, x + 4, y + 6, mark);
        context.fill(x + 4, y + 5, x + 5, y + 6, mark);
        context.fill(x + 4, y + 4, x + 5, y + 5, mark);
        context.fill(x + 5, y + 4, x + 6, y + 5, mark);
        context.fill(x + 5, y + 3, x + 6, y + 4, mark);
        context.fill(x + 6, y + 3, x + 7, y + 4, mark);
    }

    private void drawNodeToggle(GuiGraphics context, int x, int y, int width, String text) {
        int border = 0xFF3B4B64;
        int fill = 0xFF161C26;
        context.fill(x - 1, y - 1, x + width + 1, y + NODE_TOGGLE_SIZE + 1, border);
        context.fill(x, y, x + width, y + NODE_TOGGLE_SIZE, fill);
        int textWidth = this.font.width(text);
        context.drawString(this.font, text, x + (width - textWidth) / 2, y, 0xFFE6F1FF, false);
    }

    /**
     * The "xN" pill is placed left of the node, 6 pixels from it, and centred on the node's
     * height.
     */
    private void drawCountPill(GuiGraphics context, int nodeLeft, int nodeTop, int count) {
        String text = "x" + count;
        int textWidth = this.font.width(text);
        int pillWidth = textWidth + 6;
        int pillHeight = 10;
        int x = nodeLeft - pillWidth - 6;
        int y = nodeTop + (NODE_SIZE - pillHeight) / 2;
        drawCountPillAt(context, x, y, text);
    }

    private void drawCountPillAt(GuiGraphics context, int x, int y, String text) {
        int textWidth = this.font.width(text);
        int width = textWidth + 6;
        int height = 10;
        context.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF38465A);
        context.fill(x, y, x + width, y + height, 0xFF1F2938);
        context.drawString(this.font, text, x + 3, y + 1, 0xFFE0E6F2, false);
    }

    /**
     * Any runtime or linkage failure from the JEI presentation call counts as "not drawn", so the
     * coloured fallback is used instead.
     */
    private boolean renderJeiComponent(GuiGraphics context, RecipeComponent component, int x, int y) {
        try {
            return JeiComponentPresentation.render(context, component, x, y);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Formats an amount through JEI; without JEI, fluids fall back to bucket units and
     * everything else to a plain count.
     */
    private String formatAmount(RecipeComponent component, int amount) {
        // Fallback on failure: fluids are shown divided by 1000 with three decimals (250 gives
        // "0.250"), other types as a whole number. Both use at least 1.
        try {
            return JeiComponentPresentation.formatAmount(component, amount);
        } catch (RuntimeException | LinkageError ignored) {
            if (component != null && component.type() == RecipeComponentType.FLUID) {
                return String.format(Locale.ROOT, "%.3f", Math.max(1, amount) / 1000.0D);
            }
            return Integer.toString(Math.max(1, amount));
        }
    }

    // Fluids always show their amount; items only when more than one is needed.
    private boolean shouldShowAmount(RecipeComponent component, int amount) {
        return component != null && (component.type() == RecipeComponentType.FLUID || amount > 1);
    }

    /**
     * Returns null when the amount should be hidden, and callers then draw no overlay.
     */
    private String amountOverlay(RecipeComponent component, int amount) {
        return shouldShowAmount(component, amount) ? formatAmount(component, amount) : null;
    }

    /**
     * Item totals use the xN suffix, whereas fluid totals are bucket quantities and therefore
     * must not pretend to be unitless stack counts.
     */
    private String totalAmountLabel(RecipeComponent component, int amount) {
        String formatted = formatAmount(component, amount);
        return component != null && component.type() == RecipeComponentType.FLUID ? formatted : "x" + formatted;
    }

    /**
     * Scales the text down to fit the 16-pixel icon (a 30-pixel-wide text gets scale 15 / 30 =
     * 0.5) and aligns it bottom-right. Four dark copies offset by one pixel outline it. Depth 200
     * keeps it above the item.
     */
    private void drawIconOverlayCount(GuiGraphics context, String text, int iconX, int iconY, int size) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int textWidth = this.font.width(text);
        int textHeight = 9;
        float scale = Math.min(1.0F,
                Math.min((size - 1) / (float) Math.max(1, textWidth), (size - 2) / (float) Math.max(1, textHeight)));
        float drawX = iconX + size - textWidth * scale;
        float drawY = iconY + size - textHeight * scale;
        context.pose().pushPose();
        context.pose().translate(drawX, drawY, 200.0F);
        context.pose().scale(scale, scale, 1.0F);
        context.drawString(this.font, text, -1, 0, 0xFF111720, false);
        context.drawString(this.font, text, 1, 0, 0xFF111720, false);
        context.drawString(this.font, text, 0, -1, 0xFF111720, false);
        context.drawString(this.font, text, 0, 1, 0xFF111720, false);
        context.drawString(this.font, text, 0, 0, 0xFFF8FBFF, false);
        context.pose().popPose();
    }

    /**
     * Whole units shown for a fractional need, with the epsilon absorbing float noise: 2.00005
     * gives 2, 2.5 gives 3, and anything at or below 0.0001 gives 0.
     */
    private int requiredUnits(double requiredCount) {
        return requiredCount <= EXACT_EPSILON ? 0 : (int) Math.ceil(requiredCount - EXACT_EPSILON);
    }

    /**
     * Uses world game time when a world exists, else the player's tick count, else the
     * Long.MIN_VALUE sentinel that the caches treat as its own bucket.
     */
    private long currentRenderTick() {
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return Long.MIN_VALUE;
        }
        if (client.level != null) {
            return client.level.getGameTime();
        }
        return client.player == null ? Long.MIN_VALUE : client.player.tickCount;
    }

    /**
     * Rebuilds both the item and the keyed maps together, since they share one tick stamp; a hit
     * on the tick returns the cached item map.
     */
    private Map<Item, Integer> inventoryCountsForTick(long currentTick) {
        if (this.cachedInventoryTick == currentTick && this.inventoryCounts != null) {
            return this.inventoryCounts;
        }
        this.inventoryCounts = Map.copyOf(collectInventoryCounts());
        this.keyedInventoryCounts = Map.copyOf(collectKeyedInventoryCounts(this.inventoryCounts));
        this.cachedInventoryTick = currentTick;
        return this.inventoryCounts;
    }

    /**
     * On a miss the given item counts are used as they are instead of rescanning the inventory,
     * and only the keyed map is regrouped from them.
     */
    private Map<RequirementKey, Integer> keyedInventoryCountsForTick(long currentTick, Map<Item, Integer> itemCounts) {
        if (this.cachedInventoryTick == currentTick && this.keyedInventoryCounts != null) {
            return this.keyedInventoryCounts;
        }
        this.inventoryCounts = itemCounts == null ? Map.of() : Map.copyOf(itemCounts);
        this.keyedInventoryCounts = Map.copyOf(collectKeyedInventoryCounts(this.inventoryCounts));
        this.cachedInventoryTick = currentTick;
        return this.keyedInventoryCounts;
    }

    /**
     * Recomputed once per ten-tick bucket or after a relayout. The counts are copied into a
     * mutable map because the walk subtracts the stock it uses.
     */
    private Map<JustEnoughCraftingTreeNode, Boolean> satisfiedNodesForTick(long currentTick,
            Map<RequirementKey, Integer> keyedInventoryCounts) {
        long satisfactionTick = currentTick == Long.MIN_VALUE ? currentTick : currentTick / SATISFACTION_REFRESH_TICKS;
        if (this.cachedSatisfiedTick == satisfactionTick
                && this.cachedSatisfiedTreeRevision == this.treeRevision
                && this.satisfiedNodes != null) {
            return this.satisfiedNodes;
        }
        this.satisfiedNodes = computeSatisfiedNodes(this.root, new HashMap<>(keyedInventoryCounts));
        this.cachedSatisfiedTick = satisfactionTick;
        this.cachedSatisfiedTreeRevision = this.treeRevision;
        return this.satisfiedNodes;
    }

    /**
     * With an open container menu, the menu's slots that accept their own stack are counted, plus
     * the stack on the cursor. Otherwise the player inventory is counted slot by slot.
     */
    private Map<Item, Integer> collectInventoryCounts() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return Map.of();
        }

        Map<Item, Integer> counts = new HashMap<>();
        if (client.player.containerMenu != null) {
            for (Slot slot : client.player.containerMenu.slots) {
                if (shouldCountMenuSlot(slot)) {
                    addInventoryCount(counts, slot.getItem());
                }
            }
            addInventoryCount(counts, client.player.containerMenu.getCarried());
            return counts;
        }

        Inventory inventory = client.player.getInventory();
        int size = inventory.getContainerSize();
        for (int i = 0; i < size; i++) {
            addInventoryCount(counts, inventory.getItem(i));
        }
        return counts;
    }

    /**
     * Empty slots, and slots that refuse placing their own stack (such as output slots), are left
     * out of the count.
     */
    private boolean shouldCountMenuSlot(Slot slot) {
        if (slot == null) {
            return false;
        }
        ItemStack stack = slot.getItem();
        return stack != null && !stack.isEmpty() && slot.mayPlace(stack);
    }

    private void addInventoryCount(Map<Item, Integer> counts, ItemStack stack) {
        if (stack != null && !stack.isEmpty()) {
            counts.merge(stack.getItem(), stack.getCount(), Integer::sum);
        }
    }

    /**
     * Merges item counts under their requirement keys, so every log type adds into one logs total.
     */
    private Map<RequirementKey, Integer> collectKeyedInventoryCounts(Map<Item, Integer> itemCounts) {
        Map<RequirementKey, Integer> keyedCounts = new HashMap<>();
        for (Map.Entry<Item, Integer> entry : itemCounts.entrySet()) {
            RequirementKey key = requirementKey(entry.getKey());
            keyedCounts.merge(key, entry.getValue(), Integer::sum);
        }
        return keyedCounts;
    }

    /**
     * anyLog and anyPlank both become true at the first non-empty option. An all-log or all-plank
     * slot maps to the shared group key; otherwise the first non-empty item is used. A slot with
     * only empty options gets a barrier item key.
     */
    private RequirementKey keyFromSlotOptions(List<ItemStack> options) {
        boolean anyLog = false;
        boolean allLogs = true;
        boolean anyPlank = false;
        boolean allPlanks = true;
        Item representative = null;
        for (ItemStack option : options) {
            if (option.isEmpty()) {
                continue;
            }
            anyLog = true;
            anyPlank = true;
            if (representative == null) {
                representative = option.getItem();
            }
            if (!isLogFamily(option)) {
                allLogs = false;
            }
            if (!option.is(ItemTags.PLANKS)) {
                allPlanks = false;
            }
        }

        if (anyLog && allLogs) {
            return new RequirementKey(RequirementGroup.LOGS, Items.OAK_LOG);
        }
        if (anyPlank && allPlanks) {
            return new RequirementKey(RequirementGroup.PLANKS, Items.OAK_PLANKS);
        }
        return representative != null
                ? new RequirementKey(RequirementGroup.ITEM, representative)
                : new RequirementKey(RequirementGroup.ITEM, Items.BARRIER);
    }

    /**
     * Single-item version: logs and planks map to their group keys, and every other item to its
     * own key.
     */
    private RequirementKey requirementKey(Item item) {
        ItemStack stack = new ItemStack(item);
        if (isLogFamily(stack)) {
            return new RequirementKey(RequirementGroup.LOGS, Items.OAK_LOG);
        }
        if (stack.is(ItemTags.PLANKS)) {
            return new RequirementKey(RequirementGroup.PLANKS, Items.OAK_PLANKS);
        }
        return new RequirementKey(RequirementGroup.ITEM, item);
    }

    /**
     * Matches the logs tag, or a registry path ending in _log, _stem, _wood or _hyphae, or
     * starting with stripped_.
     */
    private boolean isLogFamily(ItemStack stack) {
        if (stack.is(ItemTags.LOGS)) {
            return true;
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.endsWith("_log")
                || path.endsWith("_stem")
                || path.endsWith("_wood")
                || path.endsWith("_hyphae")
                || path.startsWith("stripped_");
    }

    private Component requirementDisplayName(RequirementKey key) {
        return switch (key.group()) {
            case ITEM -> new ItemStack(key.displayItem()).getHoverName();
            case LOGS -> Component.translatable("screen.just_enough_crafting_tree.group.logs");
            case PLANKS -> Component.translatable("screen.just_enough_crafting_tree.group.planks");
        };
    }

    /**
     * Stable sort tiebreaker: the registry id for single items and fixed ids for the two groups.
     */
    private String requirementSortId(RequirementKey key) {
        return switch (key.group()) {
            case ITEM -> BuiltInRegistries.ITEM.getKey(key.displayItem()).toString();
            case LOGS -> "group:logs";
            case PLANKS -> "group:planks";
        };
    }

    /**
     * Starts the walk at the root's total count. The given map is used up as the walk goes.
     */
    private Map<JustEnoughCraftingTreeNode, Boolean> computeSatisfiedNodes(JustEnoughCraftingTreeNode root,
            Map<RequirementKey, Integer> remainingByRequirement) {
        Map<JustEnoughCraftingTreeNode, Boolean> satisfied = new HashMap<>();
        computeNodeSatisfaction(root, root == null ? 0 : root.getCount(), remainingByRequirement, satisfied);
        return satisfied;
    }

    /**
     * Integer counterpart of collectExactRequirementLeaves. Stock is used where available, and the
     * shortfall is crafted with crafts rounded up. Needing 6 with 1 in stock and 4 per craft
     * leaves 5, which needs 2 crafts, so each ingredient needs its per-craft count times 2. A node
     * is satisfied only when stock covers it.
     */
    private void computeNodeSatisfaction(JustEnoughCraftingTreeNode node,
                                          int requiredCount,
                                          Map<RequirementKey, Integer> remainingByRequirement,
                                          Map<JustEnoughCraftingTreeNode, Boolean> out) {
        if (node == null) {
            return;
        }
        // Stations and their subtrees are skipped entirely.
        if (node.isStation()) {
            // station markers are structural and get no satisfaction entry.
            return;
        }
        // Non-item components cannot be checked against the inventory and are always marked
        // unsatisfied.
        if (!node.isItemComponent()) {
            out.put(node, false);
            return;
        }

        if (requiredCount <= 0) {
            out.put(node, true);
            markIngredientSubtreeSatisfied(node, out);
            return;
        }

        int neededUnits = Math.max(1, requiredCount);
        RequirementKey key = requirementKey(node.getStack().getItem());
        int remainingAvailable = remainingByRequirement.getOrDefault(key, 0);
        if (remainingAvailable >= neededUnits) {
            remainingByRequirement.put(key, remainingAvailable - neededUnits);
            out.put(node, true);
            markIngredientSubtreeSatisfied(node, out);
            return;
        }

        if (remainingAvailable > 0) {
            remainingByRequirement.put(key, 0);
            neededUnits -= remainingAvailable;
        }
        // The node stays unsatisfied even if its ingredients are all in stock. Only the
        // ingredients get their own flags.
        out.put(node, false);

        // The shortfall has to be crafted, so the ingredients are checked for the crafts it needs.
        List<JustEnoughCraftingTreeNode> ingredients = new ArrayList<>();
        // An unsatisfied leaf has nothing to craft from, so the walk stops there.
        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            if (!child.isStation()) {
                ingredients.add(child);
            }
        }
        if (ingredients.isEmpty()) {
            return;
        }

        RecipeCandidate recipe = node.getRecipe();
        int outputPerCraft = recipe == null ? 1 : Math.max(1, recipe.outputCount());
        int craftsNeeded = (int) Math.ceil(neededUnits / (double) outputPerCraft);
        for (JustEnoughCraftingTreeNode child : ingredients) {
            int perCraft = Math.max(1, child.getCountPerCraft());
            int childRequired = perCraft * craftsNeeded;
            computeNodeSatisfaction(child, childRequired, remainingByRequirement, out);
        }
    }

    /**
     * Marks every non-station descendant satisfied, since a node covered by stock needs none of
     * its ingredients.
     */
    private void markIngredientSubtreeSatisfied(JustEnoughCraftingTreeNode node, Map<JustEnoughCraftingTreeNode, Boolean> out) {
        if (node == null) {
            return;
        }
        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            if (!child.isStation()) {
                out.put(child, true);
                markIngredientSubtreeSatisfied(child, out);
            }
        }
    }

    /**
     * Nodes missing from the cached map count as unsatisfied.
     */
    private boolean isNodeSatisfied(JustEnoughCraftingTreeNode node) {
        return this.satisfiedNodes.getOrDefault(node, false);
    }

    /**
     * Runs at most once per ten-tick bucket, even though it is called every frame.
     */
    private void maybeUpdateRequirementNotifications(JustEnoughCraftingTreeNode root, List<ExactRequirementEntry> entries) {
        long currentTick = currentRenderTick();
        long notificationTick = currentTick == Long.MIN_VALUE ? currentTick : currentTick / 10L;
        if (this.lastRequirementNotificationTick == notificationTick) {
            return;
        }
        this.lastRequirementNotificationTick = notificationTick;
        updateRequirementNotifications(root, entries);
    }

    /**
     * The first call for a new root item records the current states without sending messages.
     * Later calls post a chat line for each requirement that moves from missing to complete.
     * Requirements of zero units are skipped.
     */
    private void updateRequirementNotifications(JustEnoughCraftingTreeNode root, List<ExactRequirementEntry> entries) {
        if (root == null || !root.isItemComponent()) {
            return;
        }
        Item rootItem = root.getStack().getItem();
        if (this.lastRequirementRoot != rootItem) {
            this.requirementCompletion.clear();
            this.lastRequirementRoot = rootItem;
            for (ExactRequirementEntry entry : entries) {
                int requiredUnits = requiredUnits(entry.count());
                boolean satisfied = entry.have() >= requiredUnits;
                this.requirementCompletion.put(entry.key(), satisfied);
            }
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null || client.gui == null) {
            return;
        }

        for (ExactRequirementEntry entry : entries) {
            int requiredUnits = requiredUnits(entry.count());
            if (requiredUnits <= 0) {
                continue;
            }

            boolean nowSatisfied = entry.have() >= requiredUnits;
            boolean wasSatisfied = this.requirementCompletion.getOrDefault(entry.key(), false);

            if (nowSatisfied && !wasSatisfied) {
                Component name = requirementDisplayName(entry.key());
                Component message = Component.translatable("screen.just_enough_crafting_tree.have_enough", name);
                client.gui.getChat().addMessage(message);
            }

            this.requirementCompletion.put(entry.key(), nowSatisfied);
        }
    }

    /**
     * Stops all queued work, closes the modal, saves the expanded paths and preferences, and drops
     * the builder, source and natural provider before the screen closes.
     */
    @Override
    public void onClose() {
        clearDeferredTreeLoad();
        cancelProgressiveRebuild();
        clearQueuedExpandAll();
        this.expandAllConfirmationStep = 0;
        syncExpandedPreference();
        preferences.save();
        this.treeBuilder = null;
        this.activeRecipeSource = null;
        this.naturalProvider = null;
        super.onClose();
    }

    /**
     * Replaces the saved expanded map's contents with the current expandedState, so removed keys
     * disappear from the preferences too.
     */
    private void syncExpandedPreference() {
        this.preferences.expandedPreference().clear();
        this.preferences.expandedPreference().putAll(this.expandedState);
    }

    /**
     * ITEM keys stand for one item. LOGS and PLANKS gather every item of that family under one
     * key.
     */
    private enum RequirementGroup {
        ITEM,
        LOGS,
        PLANKS
    }

    /**
     * Entry for the needed-items row; have is always 0 there, since only counts are shown.
     */
    private record RequirementEntry(RequirementKey key, int count, int have) {
    }

    private record FpsStats(int average, int minimum, int maximum) {
    }

    private record MethodNavigation(String page, int arrowSize, int prevX, int nextX, int arrowY) {
    }

    /**
     * A node's path key and the screen position it had before a relayout.
     */
    private record ViewAnchor(String pathKey, float screenX, float screenY) {
    }

    /**
     * Result of a toggle hit test. expandFully is true for the "++" button and false for the plain
     * +/- toggle.
     */
    private record NodeToggleHit(JustEnoughCraftingTreeNode node, boolean expandFully) {
    }

}
