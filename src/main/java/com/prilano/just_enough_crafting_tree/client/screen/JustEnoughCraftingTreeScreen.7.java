package com.prilano.just_enough_crafting_tree.client.screen;

import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.PlayerCraftingGrid;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeLayoutRenderer;
import com.prilano.just_enough_crafting_tree.recipe.RecipePage;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Screen for one root stack's crafting tree: recipe and ingredient choices are remembered per node
 * path key, so a rebuilt tree can take them up again.
 */
public class JustEnoughCraftingTreeScreen extends Screen {
    private final ItemStack rootStack;
    private JustEnoughCraftingTreeNode root;
    /**
     * Keyed by node path key. Holds the chosen recipe source index, not the index within the
     * current recipe page.
     */
    private final Map<String, Integer> recipePreferenceByPath = new HashMap<>();
    /**
     * Keyed by node path key. Only item choices are stored here; selecting the player crafting
     * component removes the entry.
     */
    private final Map<String, Item> ingredientPreferenceByPath = new HashMap<>();
    private JustEnoughCraftingTreeBuilder treeBuilder;

    private Map<Item, Integer> inventoryCounts = Map.of();

    /**
     * Draws the "track plan" and "mark done" toggles at 14-pixel spacing and returns the y just
     * below them. Keep the row height in step with planControlsBottom (2 x 14 = 28) and
     * handlePlanControlsClick (second row at top + 14).
     */
    private int renderPlanControls(GuiGraphics context, JustEnoughCraftingTreeNode node, int left, int top) {
        // Only item nodes under a non-empty root stack get plan controls. The same three-way guard
        // is repeated in planControlsBottom and handlePlanControlsClick, and it must stay
        // identical so that drawing, layout and hit testing agree.
        if (node == null || !node.isItemComponent() || rootStack.isEmpty()) {
            return top;
        }

        TrackedCraftPlanManager manager = TrackedCraftPlanManager.getInstance();
        int currentTop = top;
        boolean trackingRoot = manager.isTrackingRoot(node.getPathKey());
        drawPlanToggle(context, left, currentTop, trackingRoot, Component.translatable("screen.just_enough_crafting_tree.track_plan"));
        currentTop += 14;

        // Completion is looked up against the screen's root plan, so a node's check state reflects
        // the plan it belongs to.
        String preferredRootPathKey = root == null ? null : root.getPathKey();
        boolean completed = manager.isCompleted(node.getPathKey(), preferredRootPathKey);
        drawPlanToggle(context, left, currentTop, completed, Component.translatable("screen.just_enough_crafting_tree.mark_done"));
        currentTop += 14;
        return currentTop;
    }

    /**
     * Computes the same bottom edge as renderPlanControls without drawing anything, so layout can
     * be worked out before rendering.
     */
    private int planControlsBottom(JustEnoughCraftingTreeNode node, int top) {
        if (node == null || !node.isItemComponent() || rootStack.isEmpty()) {
            return top;
        }
        return top + 28;
    }

    /**
     * Hit tests the two toggle rows laid out by renderPlanControls. Returns true only when a row
     * took the click.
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
                // Tracking starts at the clicked node but carries the remembered preferences and
                // the ancestor component keys, so the tracked plan matches what the tree shows.
                manager.track(node, treeBuilder, collectAncestorComponents(node.getPathKey()), rootStack, recipePreferenceByPath, ingredientPreferenceByPath);
            }
            return true;
        }

        int secondTop = top + 14;
        Component markDoneLabel = Component.translatable("screen.just_enough_crafting_tree.mark_done");
        if (isPlanControlRowHovered(mouseX, mouseY, left, secondTop, markDoneLabel)) {
            // Marking a node done needs a tracked plan around it. The screen root is tracked first
            // when it is not already tracked, and the clicked node itself is used only when no
            // root exists.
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
     * The hit box covers the 10-pixel box, the 6-pixel gap and the label width, with a 1-pixel
     * margin that matches the border drawn in drawPlanToggle.
     */
    private boolean isPlanControlRowHovered(double mouseX, double mouseY, int left, int top, Component label) {
        int right = left + 10 + 6 + font.width(label);
        return isInside(mouseX, mouseY, left - 1, top - 1, right, top + 10 + 1);
    }

    /**
     * Returns the stable component keys of every node above the target, ordered from the target's
     * parent up to the root, because keys are added as the recursion unwinds. Returns an empty set
     * when there is no root or the key is blank; the target's own key is never included.
     */
    private Set<String> collectAncestorComponents(String pathKey) {
        Set<String> ancestors = new LinkedHashSet<>();
        if (root == null || pathKey == null || pathKey.isBlank()) {
            return ancestors;
        }
        collectAncestorComponents(root, pathKey, ancestors);
        return ancestors;
    }

    /**
     * Depth-first search by path key. Only the first matching branch is recorded, since the search
     * returns as soon as a child reports a hit.
     */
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
        // 10x10 box with a 1-pixel border. The check mark is five single pixels drawn inside it.
        int border = checked ? 0xFF7EE0A0 : 0xFF51627E;
        int fill = checked ? 0xFF1E3A28 : 0xFF161C26;
        context.fill(x - 1, y - 1, x + 10 + 1, y + 10 + 1, border);
        context.fill(x, y, x + 10, y + 10, fill);
        if (checked) {
            context.fill(x + 2, y + 5, x + 3, y + 6, 0xFFE9FFF2);
            context.fill(x + 3, y + 6, x + 4, y + 7, 0xFFE9FFF2);
            context.fill(x + 4, y + 5, x + 5, y + 6, 0xFFE9FFF2);
            context.fill(x + 5, y + 4, x + 6, y + 5, 0xFFE9FFF2);
            context.fill(x + 6, y + 3, x + 7, y + 4, 0xFFE9FFF2);
        }
        context.drawString(font, label, x + 10 + 6, y + 1, checked ? 0xFFB7F0C9 : 0xFF9EC3E3, false);
    }

    /**
     * Walks the whole subtree and records each node's recipe source and selected ingredient under
     * its path key. Nodes without a path key are skipped, but their children are still visited.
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
                // The stored index may be out of range for the current options, so it is clamped
                // before use; the empty list is handled just above.
                int selectedIndex = Mth.clamp(node.getSelectedIngredientIndex(), 0, options.size() - 1);
                ItemStack selected = options.get(selectedIndex);
                List<RecipeComponent> componentOptions = node.getComponentOptions();
                // The component list can be shorter than the stack options. Past its end the
                // component is treated as null, and a null component is stored as a plain item.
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

    private MethodNavigation computeMethodNavigation(int panelRight, int methodY, JustEnoughCraftingTreeNode node) {
        int selectedSourceIndex = node == null ? 0 : node.getSelectedRecipeSourceIndex();
        // The count is raised to at least the selected index + 1, so the "n/m" label never shows a
        // selected page beyond the total. For example, known count 2 with source index 4 shows
        // "5/5".
        int recipeCount = node == null ? 0 : Math.max(node.getKnownRecipeCount(), selectedSourceIndex + 1);
        String page = (selectedSourceIndex + 1) + "/" + Math.max(1, recipeCount);
        int pageWidth = font.width(page);
        int arrowSize = 12;
        int nextX = panelRight - 10 - arrowSize;
        // The previous arrow sits left of the page label with a 4-pixel gap on each side of it (6
        // in total here), and the next arrow sits 10 pixels in from the panel's right edge.
        int prevX = nextX - arrowSize - pageWidth - 6;
        int arrowY = methodY - 2;
        return new MethodNavigation(page, arrowSize, prevX, nextX, arrowY);
    }

    private void renderDetailsPanel(GuiGraphics context, int left, int top, int right, int bottom, JustEnoughCraftingTreeNode node, Map<Item, Integer> inventoryCounts, int mouseX, int mouseY) {
        context.fill(left, top, right, bottom, 0xCC0E1118);
        drawPanelBorder(context, left, top, right, bottom, 0xFF232A3A);

        int x = left + 10;
        int y = top + 10;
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
            // One option takes 22 pixels. Options that do not fit are not drawn, but at least one
            // always is.
            int maxVisible = Math.max(1, (right - left - 20) / 22);
            int visible = Math.min(componentOptions.size(), maxVisible);
            int selectedIndex = Mth.clamp(node.getSelectedIngredientIndex(), 0, componentOptions.size() - 1);
            // The clamped index is written back, so the node never keeps an index past its
            // options.
            node.setSelectedIngredientIndex(selectedIndex);

            for (int i = 0; i < visible; i++) {
                int slotX = x + i * 22;
                drawComponentSlot(context, slotX, cursorY, componentOptions.get(i), null, i == selectedIndex, false);
            }

            cursorY += 24;
        }

        List<RecipeCandidate> recipes = node.getRecipes();
        if (recipes.isEmpty()) {
            // While loading is in progress or the recipes are not yet hydrated, an empty list
            // means "loading" rather than "no recipes".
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
        // The arrows stay active at the ends of the local list when the recipe page reports
        // further pages.
        boolean hasPrevious = selectedIndex > 0 || page.hasPrevious();
        boolean hasNext = selectedIndex < recipes.size() - 1 || page.hasNext();

        drawArrowButton(context, navigation.prevX, navigation.arrowY, navigation.arrowSize, navigation.arrowSize, false, hasPrevious);
        drawArrowButton(context, navigation.nextX, navigation.arrowY, navigation.arrowSize, navigation.arrowSize, true, hasNext);
        context.drawString(font, navigation.page, navigation.prevX + navigation.arrowSize + 4, methodY, !hasPrevious && !hasNext ? 0xFF4B5466 : 0xFF8B98B3, false);

        int layoutLeft = left + 10;
        int layoutTop = methodY + 18;
        int layoutRight = right - 10;
        int layoutBottom = bottom - 10;

        List<ExactRequirementEntry> requirements = collectExactRequirements(node, inventoryCounts);
        maybeUpdateRequirementNotifications(node, requirements);
        int summaryTop = -1;
        int availableHeight = layoutBottom - layoutTop;
        int summaryHeight = computeRequirementsSummaryHeight(requirements, availableHeight);
        int minRecipeHeight = recipe.renderer() != null ? 120 : 26;
        // The requirements summary is shown only when the recipe still keeps its minimum height
        // (120 for a renderer layout, 26 otherwise) plus a 6-pixel gap. If not, the summary is
        // dropped entirely rather than squeezed.
        if (summaryHeight > 0 && availableHeight - summaryHeight - 6 >= minRecipeHeight) {
            summaryTop = layoutBottom - summaryHeight;
            layoutBottom = summaryTop - 6;
        }

        renderRecipeLayout(context, layoutLeft, layoutTop, layoutRight, layoutBottom, node, recipe, recipes.size(), selectedIndex, mouseX, mouseY);
        if (summaryTop >= 0) {
            renderRequirementsSummary(context, layoutLeft, summaryTop, layoutRight, bottom - 10, requirements);
        }
    }

    private void renderRecipeLayout(GuiGraphics context, int left, int top, int right, int bottom, JustEnoughCraftingTreeNode node, RecipeCandidate recipe, int recipeCount, int selectedIndex, int mouseX, int mouseY) {
        RecipeLayoutRenderer renderer = recipe.renderer();
        boolean naturalRecipe = isNaturalRecipe(recipe);
        // The side column of method icons appears only for plain slot layouts that have more than
        // one recipe.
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
                drawSlot(context, left, y, 18, selected ? 0xFF7CC0F2 : 0xFF3B4B64, 0xFF1D2432);
                context.renderItem(icon, left + 1, y + 1);
            }
        }

        if (renderer != null) {
            int jeiLeft = contentLeft + 2;
            int jeiTop = contentTop + 2;
            int jeiRight = right - 2;
            int jeiBottom = bottom - 2;
            jeiTop = renderUsableMachines(context, jeiLeft, jeiTop, jeiRight, recipe);
            jeiTop = renderNeededItems(context, jeiLeft, jeiTop, jeiRight, recipe);
            renderer.render(context, jeiLeft, jeiTop, jeiRight, jeiBottom, mouseX, mouseY);
            return;
        }

        if (naturalRecipe) {
            renderNaturalLayout(context, contentLeft, contentTop, right, bottom, node);
            return;
        }

        List<RecipeSlot> stations = recipe.stationSlots();
        List<RecipeSlot> inputs = recipe.inputSlots();
        List<RecipeSlot> outputs = displayOutputSlots(recipe, node.getStack());

        // A workbench recipe with more than 9 inputs falls back to the generic grid.
        boolean workbenchLayout = isWorkbenchRecipe(recipe) && inputs.size() <= 9;

        int gridLeft = contentLeft + 6;
        int gridTop = contentTop + 6;

        if (!stations.isEmpty()) {
            context.drawString(font, Component.translatable("screen.just_enough_crafting_tree.station"), gridLeft, gridTop - 10, 0xFFF0B86A, false);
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
        if (!workbenchLayout && gridSlots > 0) {
            int availableRowsHeight = Math.max(18, bottom - gridTop - 10);
            // Adding the 4-pixel gap lets the last row fit without a trailing gap. For example, 84
            // pixels gives (84 + 4) / 22 = 4 rows.
            int maxRows = Math.max(1, (availableRowsHeight + 4) / 22);
            visibleGridSlots = Math.min(gridSlots, cols * maxRows);
            hiddenGridSlots = gridSlots - visibleGridSlots;
        }
        int rows = workbenchLayout ? 3 : (int) Math.ceil((double) visibleGridSlots / cols);
        int gridWidth = cols * 18 + Math.max(0, cols - 1) * 4;
        int gridHeight = rows * 18 + Math.max(0, rows - 1) * 4;

        int visibleOutputs = Math.min(outputs.size(), 4);
        int outputCols = visibleOutputs <= 1 ? 1 : 2;
        int outputRows = (int) Math.ceil(visibleOutputs / 2.0);
        int outputWidth = outputCols * 18 + Math.max(0, outputCols - 1) * 4;
        int outputHeight = outputRows * 18 + Math.max(0, outputRows - 1) * 4;

        int outputX = gridLeft + gridWidth + 26;
        int outputY = gridTop + Math.max(0, (Math.max(gridHeight, outputHeight) - outputHeight) / 2);
        // When the outputs would overflow on the right, the grid and outputs shift left together.
        // This can push the grid past the content's left edge.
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
     * Makes sure the node's own item appears among the outputs: a single-copy slot is added when
     * no output slot holds it. The returned list is unmodifiable.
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

    private boolean outputSlotMatches(RecipeSlot slot, Item item) {
        for (ItemStack option : slot.options()) {
            if (!option.isEmpty() && option.is(item)) {
                return true;
            }
        }
        return false;
    }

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

        int slotX = panelLeft + Math.max(4, (panelRight - panelLeft - 18) / 2);
        int slotY = panelTop + Math.max(20, (panelBottom - panelTop - 18) / 2);
        ItemStack output = ItemStacks.singleCopy(node.getStack());
        drawSlotItem(context, slotX, slotY, output, null, true);
    }

    private boolean isNaturalRecipe(RecipeCandidate recipe) {
        if (recipe == null) {
            return false;
        }
        // A recipe counts as "natural" only when it has no inputs and no stations and its label
        // carries the mod's natural/ prefix.
        if (!recipe.inputSlots().isEmpty() || !recipe.stationSlots().isEmpty()) {
            return false;
        }
        return recipe.label().startsWith("just_enough_crafting_tree:natural/");
    }

    private record ExactRequirementEntry(RequirementKey key, double count, int have) {
    }

    private record MethodNavigation(String page, int arrowSize, int prevX, int nextX, int arrowY) {
    }

}
