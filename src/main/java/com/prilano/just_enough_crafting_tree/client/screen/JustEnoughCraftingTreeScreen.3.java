package com.prilano.just_enough_crafting_tree.client.screen;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeMethod;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class JustEnoughCraftingTreeScreen extends Screen {
    private final RecipeComponent rootComponent;
    private final List<JustEnoughCraftingTreeNode> nodes = new ArrayList<>();
    private final Map<String, Boolean> expandedState = new HashMap<>();
    private final Map<String, Set<String>> disabledRecipeMethodsByComponent = preferences.disabledRecipeMethodsByComponent();
    private final Map<String, Map<String, RecipeMethod>> recipeMethodsByComponent = new HashMap<>();
    private final Set<String> loadedMethodComponents = new HashSet<>();
    private final Set<String> collapsedMethodGroups = new HashSet<>();

    private boolean methodPanelRowsDirty = true;
    private int methodPanelRowsRevision;

    private float contentCenterX;
    private float contentCenterY;
    private float zoom = 1.0f;
    private float panX = 0.0f;
    private float panY = 0.0f;
    private boolean methodPanelOpen = true;
    private int methodPanelScroll;

    private JustEnoughCraftingTreeNode selectedNode;

    private int fpsCurrent;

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

    private void renderConnections(GuiGraphics context, ViewBounds viewBounds) {
        int color = -10771498;

        // Only expanded parents draw links to their children, and links wholly outside the view
        // are skipped.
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

    private void drawPanelBorder(GuiGraphics context, int left, int top, int right, int bottom, int color) {
        context.fill(left, top, right, top + 1, color);
        context.fill(left, bottom - 1, right, bottom, color);
        context.fill(left, top, left + 1, bottom, color);
        context.fill(right - 1, top, right, bottom, color);
    }

    /**
     * The connector runs from the parent's right edge to the child's left edge (node centre plus
     * or minus 10) as an elbow: horizontal to the midpoint, vertical, then horizontal again.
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
     * Lines are 2 pixels thick and only run along the axes. A diagonal is drawn as the horizontal
     * and vertical edges from the minimum corner instead of a true slant.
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

    private void renderNodes(GuiGraphics context,
                             JustEnoughCraftingTreeNode hovered,
                             List<JustEnoughCraftingTreeNode> visibleNodes) {
        int background = -14998992;
        int border = -11573885;
        int highlight = -8601358;
        int stationBackground = -13951469;
        int stationBorder = -4096455;
        int stationHighlight = -13960;
        int satisfiedBackground = -14931166;
        int satisfiedBorder = -12599445;
        int satisfiedHighlight = -9509989;
        int detailedNodes = 0;
        int maxDetailedNodes = detailedNodeBudget();
        int visibleNodeCount = visibleNodes.size();
        boolean renderAllVisibleDetails = visibleNodeCount <= maxDetailedNodes;
        boolean modalOpen = isExpandAllConfirmationOpen();

        for (JustEnoughCraftingTreeNode node : visibleNodes) {
            boolean isHovered = (node == hovered);
            // Hovered and selected nodes always get full detail. Other nodes get it when every
            // visible node fits the budget, or else first come first served once zoom is at least
            // 0.18. An open expand-all confirmation turns detail off for all of them.
            boolean renderDetails = !modalOpen && (isHovered || node == selectedNode
                    || renderAllVisibleDetails
                    || (zoom >= 0.18f && detailedNodes < maxDetailedNodes));
            // The counter also counts hovered and selected nodes, so they use up budget that later
            // nodes in the list could have had.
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
            // Stations never use satisfied colours; a satisfied non-station node replaces both its
            // border and fill colours.
            boolean satisfied = !station && isNodeSatisfied(node);
            if (satisfied) {
                color = isHovered ? satisfiedHighlight : satisfiedBorder;
                fill = satisfiedBackground;
            }

            // The border is drawn as a larger box 2 pixels wider on each side, and the fill then
            // covers its centre, leaving a 2-pixel frame around the 20x20 node.
            context.fill((int) left - 2, (int) top - 2, (int) left + 20 + 2, (int) top + 20 + 2, color);
            context.fill((int) left, (int) top, (int) left + 20, (int) top + 20, fill);

            if (renderDetails) {
                ItemStack displayStack = resolveNodeDisplayStack(node);
                RecipeComponent displayComponent = resolveNodeDisplayComponent(node);
                int iconX = (int) left + 2;
                int iconY = (int) top + 2;
                renderComponentIcon(context, displayComponent, iconX, iconY);
                if (satisfied) {
                    drawSatisfiedBadge(context, (int) left, (int) top);
                }

                String countLabel = amountOverlay(displayComponent, node.getCountPerCraft());
                if (countLabel != null) {
                    // Item components with a real stack use the vanilla decoration renderer for
                    // the count. Other component types, or an empty stack, fall back to a plain
                    // text overlay.
                    if (displayComponent.isItem() && !displayStack.isEmpty()) {
                        context.renderItemDecorations(this.font, displayStack, iconX, iconY, countLabel);
                    } else {
                        drawIconOverlayCount(context, countLabel, iconX, iconY, 16);
                    }
                }

                // Badges and toggles appear only at zoom 0.35 or more, where they are large enough
                // to read and click.
                if (zoom >= 0.35f && node.getCraftMultiplier() > 1) {
                    drawCountPill(context, (int) left, (int) top, node.getCraftMultiplier());
                }

                if (zoom >= 0.35f && isCookingRecipe(node)) {
                    int badgeX = (int) left + 20 - 5;
                    int badgeY = (int) top - 5;
                    drawMethodBadge(context, badgeX, badgeY, Items.FURNACE.getDefaultInstance());
                }

                if (zoom >= 0.35f && isNodeToggleVisible(node)) {
                    int toggleX = (int) left + 20 + 2;
                    int toggleY = (int) top + 6;
                    drawNodeToggle(context, toggleX, toggleY, 8, node.isExpanded() ? "-" : "+");
                    // The "++" expand-all toggle sits 2 pixels to the right of the 8-pixel expand
                    // toggle; click handling has to use the same offsets.
                    int expandAllX = toggleX + 8 + 2;
                    drawNodeToggle(context, expandAllX, toggleY, 12, "++");
                }
            }
        }
    }

    /**
     * The detail budget is smallest while a deferred tree load is running (30). It is 32 while a
     * measured frame rate is under 100, and 60 otherwise; an fps of 0 counts as not measured.
     */
    private int detailedNodeBudget() {
        if (isDeferredTreeLoadRunning()) {
            return 30;
        }
        return fpsCurrent > 0 && fpsCurrent < 100 ? 32 : 60;
    }

    private List<JustEnoughCraftingTreeNode> visibleNodes(ViewBounds viewBounds) {
        List<JustEnoughCraftingTreeNode> visible = new ArrayList<>();
        for (JustEnoughCraftingTreeNode node : nodes) {
            if (nodeIntersects(node, viewBounds)) {
                visible.add(node);
            }
        }
        return visible;
    }

    private JustEnoughCraftingTreeNode findHoveredNode(double mouseX, double mouseY, float offsetX, float offsetY) {
        return findHoveredNode(mouseX, mouseY, offsetX, offsetY, nodes);
    }

    private JustEnoughCraftingTreeNode findHoveredNode(double mouseX,
                                                       double mouseY,
                                                       float offsetX,
                                                       float offsetY,
                                                       List<JustEnoughCraftingTreeNode> candidates) {
        // The mouse position is mapped back into tree space, so the hit test can use the unscaled
        // 20x20 node box. The first match in list order wins when boxes overlap.
        double treeMouseX = (mouseX - offsetX) / zoom;
        double treeMouseY = (mouseY - offsetY) / zoom;

        for (JustEnoughCraftingTreeNode node : candidates) {
            float left = node.getX() - 10.0f;
            float top = node.getY() - 10.0f;
            float right = left + 20.0f;
            float bottom = top + 20.0f;

            if (treeMouseX >= left && treeMouseX <= right && treeMouseY >= top && treeMouseY <= bottom) {
                return node;
            }
        }

        return null;
    }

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

    private void expandPathForFocus(String pathKey) {
        if (pathKey == null || pathKey.isBlank() || pathKey.length() > 4096) {
            return;
        }

        String current = pathKey;
        int expandedLevels = 0;
        // At most 31 levels are expanded, and paths over 4096 characters are refused above, so a
        // very deep or malformed path cannot loop for long.
        while (current != null && !current.isBlank() && expandedLevels++ <= 30) {
            expandedState.put(current, true);

            // Each step strips the last "/ingredient:" or "/station:" segment, whichever comes
            // later, so every ancestor path is marked expanded down to the root. For example,
            // "a/ingredient:b/station:c" expands itself, then "a/ingredient:b", then "a".
            int ingredientIndex = current.lastIndexOf("/ingredient:");
            int stationIndex = current.lastIndexOf("/station:");
            int split = Math.max(ingredientIndex, stationIndex);
            if (split < 0) {
                break;
            }
            current = current.substring(0, split);
        }
    }

    private void centerOnNode(JustEnoughCraftingTreeNode node) {
        if (node == null) {
            return;
        }
        // The pan is the distance from the content centre to the node, scaled by zoom, so that the
        // node ends up at the view centre. For example, a centre at 100 and a node at 40 with zoom
        // 2 give panX 120.
        panX = (contentCenterX - node.getX()) * zoom;
        panY = (contentCenterY - node.getY()) * zoom;
    }

    private void zoomAround(TreeLayout layout, double anchorX, double anchorY, float newZoom) {
        // A null layout is computed here so callers outside rendering can zoom without building
        // one first.
        if (layout == null) {
            layout = computeLayout();
        }

        float previousZoom = zoom;
        // Changes smaller than 0.0001 are ignored so tiny scroll steps do not nudge the pan
        // through float rounding.
        if (Math.abs(newZoom - previousZoom) < 0.0001f) {
            return;
        }

        // Converts the anchor from screen space to tree space using the old zoom; the 0.0001 floor
        // keeps a zero zoom from dividing by zero.
        float worldX = (float) ((anchorX - layout.offsetX) / Math.max(previousZoom, 0.0001f));
        float worldY = (float) ((anchorY - layout.offsetY) / Math.max(previousZoom, 0.0001f));
        float treeWidth = Math.max(1f, layout.treeRight - layout.treeLeft);
        float treeHeight = Math.max(1f, layout.treeBottom - layout.treeTop);

        zoom = newZoom;
        // The new pan keeps the anchor point fixed on screen: the tree point that was under the
        // anchor at the old zoom is placed back under it at the new zoom, relative to the tree
        // area's centre and contentCenter.
        panX = (float) (anchorX - (layout.treeLeft + treeWidth / 2f) + contentCenterX * zoom - worldX * zoom);
        panY = (float) (anchorY - (layout.treeTop + treeHeight / 2f) + contentCenterY * zoom - worldY * zoom);
    }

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
        // The count uses whichever is larger, the loaded recipes or the known recipe count, so it
        // is still correct before recipes are hydrated.
        int methods = Math.max(node.getRecipes().size(), node.getKnownRecipeCount());
        if (methods > 1) {
            lines.add(Component.translatable("screen.just_enough_crafting_tree.methods", methods)
                    .withStyle(ChatFormatting.DARK_AQUA));
        }
        // "No recipes" is shown only once recipes are hydrated, so a node that simply has not
        // loaded yet is not reported as uncraftable.
        if (methods == 0 && node.areRecipesHydrated()) {
            lines.add(Component.translatable("screen.just_enough_crafting_tree.no_recipes")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }

        context.renderComponentTooltip(this.font, lines, mouseX, mouseY);
    }

    /**
     * Walks the whole subtree and registers every recipe method under the stable key of the
     * component that owns it.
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

    private void ensureMethodsLoadedForPanelItem() {
        RecipeComponent component = methodPanelComponent();
        if (component == null) {
            return;
        }
        String componentKey = component.stableKey();
        // The selected node is preferred when it matches the panel's component; otherwise the
        // first node in the tree with the same key is used.
        JustEnoughCraftingTreeNode methodNode = selectedNode != null && componentKey.equals(selectedNode.getComponent().stableKey())
                ? selectedNode
                : findFirstNodeByComponentKey(componentKey);
        if (methodNode != null) {
            collectRecipeMethods(methodNode);
            loadedMethodComponents.add(componentKey);
        } else if (!loadedMethodComponents.contains(componentKey)) {
        }
    }

    private void registerRecipeMethod(String componentKey, RecipeMethod method) {
        // Methods with a blank key are dropped. The first method seen for each key is kept, in
        // insertion order, and the panel rows are rebuilt only when something new is added.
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

    /**
     * The revision counter increases on every invalidation, so anything holding older rows can
     * tell they are out of date.
     */
    private void invalidateMethodPanelRows() {
        this.methodPanelRowsDirty = true;
        this.methodPanelRowsRevision++;
    }

    private RecipeComponent methodPanelComponent() {
        // With no selection, the panel shows the root component's methods.
        return selectedNode != null ? selectedNode.getComponent() : rootComponent;
    }

    private String methodPanelComponentKey() {
        RecipeComponent component = methodPanelComponent();
        return component == null ? "" : component.stableKey();
    }

    private Map<String, RecipeMethod> methodPanelMethods() {
        ensureMethodsLoadedForPanelItem();
        return recipeMethodsByComponent.getOrDefault(methodPanelComponentKey(), Map.of());
    }

    private Set<String> disabledMethodsForPanelItem() {
        String componentKey = methodPanelComponentKey();
        // A blank key gives an immutable empty set. Otherwise the component's mutable set is
        // created on demand in the shared preferences map, so edits to it are kept.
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

        // Rows are 14 pixels high with a 10-pixel bottom margin, and at least one row is always
        // shown. The scroll is clamped again here because the number of rows can shrink between
        // frames.
        int visibleRows = Math.max(1, (bottom - y - 10) / 14);
        methodPanelScroll = Mth.clamp(methodPanelScroll, 0, Math.max(0, rows.size() - visibleRows));

        int end = Math.min(rows.size(), methodPanelScroll + visibleRows);
        for (int index = methodPanelScroll; index < end; index++) {
            MethodPanelRow row = rows.get(index);
            int rowY = y + (index - methodPanelScroll) * 14;
            boolean hovered = mouseX >= left && mouseX <= right && mouseY >= rowY && mouseY <= rowY + 14;
            if (hovered) {
                context.fill(left + 2, rowY - 1, right - 2, rowY + 14, 858403912);
            }
            if (row.header()) {
                drawMethodCheckbox(context, x, rowY + 2, row.enabled(), row.partial());
                String arrow = collapsedMethodGroups.contains(row.group()) ? ">" : "v";
                context.drawString(this.font, arrow, x + 9 + 6, rowY + 2, -6372381, false);
                context.drawString(this.font, row.label(), x + 9 + 18, rowY + 2, -13960, false);
            } else {
                drawMethodCheckbox(context, x + 12, rowY + 2, row.enabled(), false);
                context.drawString(this.font, row.label(), x + 12 + 9 + 6, rowY + 2,
                        row.enabled() ? -2497806 : -9932154, false);
            }
        }
        if (methodPanelScroll > 0) {
            context.drawString(this.font, "^", right - 10 - 8, y, -8748396, false);
        }
        if (end < rows.size()) {
            context.drawString(this.font, "v", right - 10 - 8, bottom - 10 - 9, -8748396, false);
        }
    }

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
        // Clicks above the rows, on the title area, are consumed so they do not reach the tree.
        if (mouseY < rowsTop) {
            return true;
        }

        List<MethodPanelRow> rows = buildMethodPanelRows();
        // This must use the same row height and clamping as renderMethodPanel, or clicks would
        // land on a different row than the one drawn.
        int visibleRows = Math.max(1, (layout.methodBottom - rowsTop - 10) / 14);
        methodPanelScroll = Mth.clamp(methodPanelScroll, 0, Math.max(0, rows.size() - visibleRows));
        int rowIndex = methodPanelScroll + (int) ((mouseY - rowsTop) / 14.0);
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return true;
        }

        MethodPanelRow row = rows.get(rowIndex);
        if (!row.header()) {
            // Clicking a method row flips it: a method that is currently disabled becomes enabled,
            // and an enabled one becomes disabled.
            setMethodEnabled(row.key(), disabledMethodsForPanelItem().contains(row.key()));
            return true;
        }

        int checkboxLeft = layout.methodLeft + 10;
        // The checkbox hit area is 9 pixels plus a 4-pixel margin from the panel's left padding. A
        // click anywhere else on a header row collapses or expands the group.
        boolean clickedCheckbox = mouseX >= checkboxLeft && mouseX <= checkboxLeft + 9 + 4;
        if (clickedCheckbox) {
            // A partly enabled group turns fully on; only a fully enabled group turns off.
            setMethodGroupEnabled(row.group(), !isMethodGroupFullyEnabled(row.group()));
        } else {
            // Set.add returns false when the group is already collapsed, so the same call either
            // collapses the group or, by removing it, expands it again.
            if (!collapsedMethodGroups.add(row.group())) {
                collapsedMethodGroups.remove(row.group());
                invalidateMethodPanelRows();
            } else {
                invalidateMethodPanelRows();
            }
        }
        return true;
    }
}
