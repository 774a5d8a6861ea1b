package com.prilano.just_enough_crafting_tree.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.RecipeMethod;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class JustEnoughCraftingTreeScreen extends Screen {
    private static final int[] TREE_LOADING_TARGET_FPS_OPTIONS = {30, 45, 50, 60, 75, 90, 120, 144};

    private List<MethodPanelRow> buildMethodPanelRows() {
        String componentKey = methodPanelComponentKey();
        // The cached rows are reused only when nothing has marked them dirty, the revision has not
        // moved, and the panel still shows the same component. A change to any one of these forces
        // a rebuild.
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
        // Groups are ordered by rank first (Vanilla, then the named mod groups, then Natural, then
        // Other), then by group name, then by label, all case-insensitive. The LinkedHashMap below
        // keeps this order when it collects the groups.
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
            // Each group gets a header row with no key. It is checked only when every method in
            // the group is enabled, and it shows the partial mark when some but not all are.
            rows.add(new MethodPanelRow(
                null,
                group,
                Component.literal(group + " (" + entry.getValue().size() + ")"),
                true,
                fullyEnabled,
                !fullyEnabled && anyEnabled
            ));
            // In a collapsed group only the header row is listed, but the header still counts
            // every method in the group.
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
        // The list is copied into an immutable one so callers cannot change the cached rows.
        cachedMethodPanelRows = List.copyOf(rows);
        cachedMethodPanelRowsKey = componentKey;
        cachedMethodPanelRowsRevision = methodPanelRowsRevision;
        methodPanelRowsDirty = false;
        return cachedMethodPanelRows;
    }

    /**
     * Groups without a special rank get 10, so they sort between Vanilla (0) and Natural (90).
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
        // A group with no methods counts as not fully enabled.
        return hasMethod;
    }

    private boolean isAnyMethodInGroupEnabled(String group) {
        Set<String> disabledMethods = disabledMethodsForPanelItem();
        for (RecipeMethod method : methodPanelMethods().values()) {
            if (method.group().equals(group) && !disabledMethods.contains(method.key())) {
                return true;
            }
        }
        return false;
    }

    private void setMethodGroupEnabled(String group, boolean enabled) {
        for (RecipeMethod method : methodPanelMethods().values()) {
            if (method.group().equals(group)) {
                // Each method is changed without applying, so the save and the tree reload run
                // once for the whole group rather than once per method.
                setMethodEnabled(method.key(), enabled, false);
            }
        }
        applyMethodFilterChanges();
    }

    private void setMethodEnabled(String key, boolean enabled) {
        setMethodEnabled(key, enabled, true);
    }

    private void setMethodEnabled(String key, boolean enabled, boolean applyChanges) {
        // A null or blank key, as on a group header row, is ignored.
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
        // When the set becomes empty, the component's entry is removed so the stored preferences
        // do not keep empty sets.
        if (disabledMethods.isEmpty()) {
            disabledRecipeMethodsByComponent.remove(methodPanelComponentKey());
        }
        if (applyChanges) {
            applyMethodFilterChanges();
        }
    }

    /**
     * Cached recipe choices and queued expansions can point to recipes that the new filter
     * excludes, so they are cleared before the tree is rebuilt. The selected node's path and item
     * are passed on so the reload can restore the selection.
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

    private void drawMethodCheckbox(GuiGraphics context, int x, int y, boolean checked, boolean partial) {
        int border = checked ? 0xFF7EE0A0 : partial ? 0xFFFFC978 : 0xFF51627E;
        int fill = checked ? 0xFF1E3A28 : 0xFF161C26;
        context.fill(x - 1, y - 1, x + 10, y + 10, border);
        context.fill(x, y, x + 9, y + 9, fill);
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

    private int getSidePanelWidth() {
        return Mth.clamp(width / 3, 230, 320);
    }

    private int getMethodPanelWidth() {
        return Mth.clamp(width / 5, 190, 260);
    }

    private int methodRowsTop(TreeLayout layout) {
        // The method rows start below the panel padding, the title, the expand-all button, the FPS
        // button and a gap. The offsets must stay in line with the two button rects below.
        return layout.methodTop + 10 + 18 + 16 + 6 + 14 + 4;
    }

    private ToggleRect getExpandAllButtonRect(TreeLayout layout) {
        int left = layout.methodLeft + 10;
        int top = layout.methodTop + 10 + 16;
        int right = layout.methodRight - 10;
        return new ToggleRect(left, top, right, top + 16);
    }

    private ToggleRect getLoadingFpsButtonRect(TreeLayout layout) {
        ToggleRect expandAll = getExpandAllButtonRect(layout);
        int left = expandAll.left;
        int top = expandAll.bottom + 6;
        return new ToggleRect(left, top, expandAll.right, top + 14);
    }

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
        int current = preferences.treeLoadingTargetFps();
        // If the current value is at or above the highest option, or lies outside the list, the
        // choice wraps to 30. A value between options moves to the next higher one, for example 55
        // becomes 60.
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

    private boolean isExpandAllConfirmationOpen() {
        return expandAllConfirmationStep > 0;
    }

    private void openExpandAllConfirmation() {
        // Opening the dialog always starts again at step 1 with no launch confirmed.
        expandAllLaunchConfirmed = false;
        expandAllConfirmationStep = 1;
    }

    private void closeExpandAllConfirmation() {
        expandAllConfirmationStep = 0;
    }

    private boolean handleExpandAllConfirmationClick(double mouseX, double mouseY, int button) {
        if (!isExpandAllConfirmationOpen()) {
            return false;
        }
        // While the dialog is open it swallows every click, including right-clicks and clicks
        // outside its buttons, so nothing underneath reacts.
        if (button != 0) {
            return true;
        }
        ToggleRect confirm = getExpandAllConfirmationButtonRect(true);
        ToggleRect cancel = getExpandAllConfirmationButtonRect(false);
        if (isInside(mouseX, mouseY, confirm.left, confirm.top, confirm.right, confirm.bottom)) {
            // A click on the confirm button moves through steps 1, 2 and 3; only the click made at
            // step 3 launches expand-all.
            if (expandAllConfirmationStep >= 3) {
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

    private void renderExpandAllConfirmation(GuiGraphics context, int mouseX, int mouseY) {
        if (!isExpandAllConfirmationOpen()) {
            return;
        }

        // The dialog is drawn at z 500 with depth testing off so it sits above everything already
        // drawn. The flushes on both sides keep this state from leaking into earlier or later
        // batches.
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
            expandAllConfirmationStep >= 3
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

    private ToggleRect getExpandAllConfirmationPanelRect() {
        // The panel is 240 to 360 pixels wide and stays 40 pixels narrower than the screen within
        // that range. On a screen narrower than 280 it stays 240 wide and overflows the edges.
        int panelWidth = Math.min(360, Math.max(240, width - 40));
        int panelHeight = 128;
        int left = (width - panelWidth) / 2;
        int top = (height - panelHeight) / 2;
        return new ToggleRect(left, top, left + panelWidth, top + panelHeight);
    }

    private ToggleRect getExpandAllConfirmationButtonRect(boolean confirm) {
        ToggleRect panel = getExpandAllConfirmationPanelRect();
        int gap = 10;
        // The two buttons split the inner width evenly, with 10-pixel margins and a 10-pixel gap.
        // For example a 360-wide panel gives two 165-wide buttons.
        int buttonWidth = (panel.right - panel.left - 20 - gap) / 2;
        int buttonHeight = 18;
        int top = panel.bottom - 10 - buttonHeight;
        int left = confirm
            ? panel.left + 10
            : panel.left + 10 + buttonWidth + gap;
        return new ToggleRect(left, top, left + buttonWidth, top + buttonHeight);
    }

    private Component expandAllConfirmationTitle() {
        // The translation keys are built from the current step number, so each step from 1 to 3
        // needs its own title and line keys.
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
        // The label is centred vertically on a 9-pixel font height.
        int textY = rect.top + (rect.bottom - rect.top - 9) / 2 + 1;
        context.drawString(font, label, textX, textY, textColor, false);
    }

    private record MethodPanelRow(String key, String group, Component label, boolean header, boolean enabled, boolean partial) {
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

    private final JustEnoughCraftingTreePreferences preferences = JustEnoughCraftingTreePreferences.load();
    private final Map<String, Integer> recipePreferenceByComponent = new HashMap<>();
    private final Map<String, Integer> recipePreferenceByPath = new HashMap<>();
    private final Map<String, Set<String>> disabledRecipeMethodsByComponent = preferences.disabledRecipeMethodsByComponent();
    private final Set<String> collapsedMethodGroups = new HashSet<>();
    private List<MethodPanelRow> cachedMethodPanelRows = List.of();
    private String cachedMethodPanelRowsKey = "";
    private int cachedMethodPanelRowsRevision = -1;
    private boolean methodPanelRowsDirty = true;
    private int methodPanelRowsRevision = 0;
    private final OperatingSystemMXBean operatingSystemBean = ManagementFactory.getOperatingSystemMXBean();
    private JustEnoughCraftingTreeBuilder treeBuilder;
    private JustEnoughCraftingTreeNode selectedNode;
    private boolean expandAllLaunchConfirmed;
    private int expandAllConfirmationStep;
    private final ArrayDeque<FpsSample> fpsSamples = new ArrayDeque<>();
    private int fpsRollingTotal;
    private int fpsCurrent;
    private double cpuUsagePercent = -1.0D;
    private long ramUsedMb;
    private long ramMaxMb;
    private long nextResourceUsageSampleNanos;
    private long nextPerformanceTextRefreshNanos;
    private Component cachedPerformanceStats = Component.empty();

    private void recordPerformanceSample(Minecraft client) {
        if (client == null) {
            return;
        }
        // The FPS is kept at 1 or more so the minimum and average never show 0.
        int fps = Math.max(1, client.getFps());
        fpsCurrent = fps;
        long now = System.nanoTime();
        fpsSamples.addLast(new FpsSample(now, fps));
        // The running total must change only through addLast and removeFirst on the window, so the
        // average stays the sum of the samples in the window.
        fpsRollingTotal += fps;
        pruneFpsSamples(now);
        if (now >= nextResourceUsageSampleNanos) {
            recordResourceUsage();
            // Memory and CPU are sampled at most once a second, while FPS is sampled on every
            // call.
            nextResourceUsageSampleNanos = now + 1_000_000_000L;
        }
    }

    private void renderPerformanceStats(GuiGraphics context, TreeLayout layout) {
        long now = System.nanoTime();
        // A RAM maximum of 0 or less means memory has not been sampled yet, so the first render
        // samples it right away.
        if (ramMaxMb <= 0L || now >= nextResourceUsageSampleNanos) {
            recordResourceUsage();
            nextResourceUsageSampleNanos = now + 1_000_000_000L;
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
            // The text is rebuilt only every 250 ms so the numbers stay readable and do not
            // flicker every frame.
            nextPerformanceTextRefreshNanos = now + 250_000_000L;
        }

        Component stats = cachedPerformanceStats;
        int statsX = 3;
        int statsY = height - 9 - 2;
        int statsRight = Math.min(width - 3, statsX + font.width(stats) + 6);
        context.fill(statsX - 2, statsY - 1, statsRight, statsY + 9 + 1, 0xAA070A10);
        context.drawString(font, stats, statsX, statsY, 0xFF8B98B3, false);
    }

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
        // The average comes from the running total, not from a new sum. For example samples 60, 58
        // and 62 give 180 / 3 = 60.
        int average = Math.max(1, Math.round(fpsRollingTotal / (float) fpsSamples.size()));
        return new FpsStats(average, minimum, maximum);
    }

    // Drops samples older than two seconds from the rolling window.
    private void pruneFpsSamples(long now) {
        long oldestAllowed = now - 2_000_000_000L;
        while (!fpsSamples.isEmpty() && fpsSamples.peekFirst().timeNanos() < oldestAllowed) {
            fpsRollingTotal -= fpsSamples.removeFirst().fps();
        }
    }

    private void recordResourceUsage() {
        Runtime runtime = Runtime.getRuntime();
        // The used amount is heap in use (total minus free) in whole mebibytes, rounded down.
        ramUsedMb = Math.max(0L, (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L);
        long maxMemory = runtime.maxMemory();
        // When the heap has no set limit, maxMemory returns Long.MAX_VALUE, so the heap currently
        // reserved is shown as the maximum instead. Both values are kept at 1 MB or more.
        ramMaxMb = maxMemory == Long.MAX_VALUE
            ? Math.max(1L, runtime.totalMemory() / 1024L / 1024L)
            : Math.max(1L, maxMemory / 1024L / 1024L);

        // The process CPU load is only available through the com.sun extension of the bean.
        // Otherwise the percentage stays -1 and its label shows "--".
        if (operatingSystemBean instanceof com.sun.management.OperatingSystemMXBean bean) {
            double load = bean.getProcessCpuLoad();
            // A negative or NaN load means the reading is not available, so the last good value is
            // kept. The load is scaled from 0..1 to a percentage and capped at 999.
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

    private record FpsSample(long timeNanos, int fps) {
    }

    private record FpsStats(int average, int minimum, int maximum) {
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
}
