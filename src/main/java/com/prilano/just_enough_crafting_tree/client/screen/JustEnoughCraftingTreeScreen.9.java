package com.prilano.just_enough_crafting_tree.client.screen;

import com.prilano.just_enough_crafting_tree.integration.jei.JeiComponentPresentation;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.NaturalCandidateProvider;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponentType;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class JustEnoughCraftingTreeScreen extends Screen {
    private JustEnoughCraftingTreeNode root;
    private final JustEnoughCraftingTreePreferences preferences = JustEnoughCraftingTreePreferences.load();
    private final Map<String, Boolean> expandedState = new HashMap<>();
    private NaturalCandidateProvider naturalProvider;
    private JustEnoughCraftingTreeBuilder treeBuilder;
    private RecipeSource activeRecipeSource;
    private Map<Item, Integer> inventoryCounts = Map.of();
    private Map<RequirementKey, Integer> keyedInventoryCounts = Map.of();
    private Map<JustEnoughCraftingTreeNode, Boolean> satisfiedNodes = Map.of();
    private final Map<RequirementKey, Boolean> requirementCompletion = new HashMap<>();
    private Item lastRequirementRoot;
    private int treeRevision;
    private long cachedInventoryTick = Long.MIN_VALUE;
    private long cachedSatisfiedTick = Long.MIN_VALUE;
    private int cachedSatisfiedTreeRevision = Integer.MIN_VALUE;
    private long lastRequirementNotificationTick = Long.MIN_VALUE;
    private int expandAllConfirmationStep;

    private void drawCountPillAt(GuiGraphics context, int x, int y, String text) {
        int textWidth = this.font.width(text);
        int width = textWidth + 6;
        int height = 10;
        context.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF38465A);
        context.fill(x, y, x + width, y + height, 0xFF1F2938);
        context.drawString(this.font, text, x + 3, y + 1, 0xFFE0E6F2, false);
    }

    /**
     * Presentation errors or an absent JEI are reported as false so rendering can carry on without
     * it.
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
        try {
            return JeiComponentPresentation.formatAmount(component, amount);
        } catch (RuntimeException | LinkageError ignored) {
            if (component != null && component.type() == RecipeComponentType.FLUID) {
                // Fallback shows fluid amounts as buckets at 1000 units each, e.g. 250 shows as
                // 0.250; amounts below one are raised to one.
                return String.format(Locale.ROOT, "%.3f", Math.max(1, amount) / 1000.0D);
            }
            return Integer.toString(Math.max(1, amount));
        }
    }

    // Fluids always show their amount; items only when more than one is needed.
    private boolean shouldShowAmount(RecipeComponent component, int amount) {
        return component != null && (component.type() == RecipeComponentType.FLUID || amount > 1);
    }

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

    private void drawIconOverlayCount(GuiGraphics context, String text, int iconX, int iconY, int size) {
        if (text == null || text.isEmpty()) {
            return;
        }
        int textWidth = this.font.width(text);
        int textHeight = 9;
        // Shrinks the text to fit inside the icon but never enlarges it; the text is anchored to
        // the bottom-right corner.
        float scale = Math.min(1.0F,
                Math.min((size - 1) / (float) Math.max(1, textWidth), (size - 2) / (float) Math.max(1, textHeight)));
        float drawX = iconX + size - textWidth * scale;
        float drawY = iconY + size - textHeight * scale;
        context.pose().pushPose();
        // The raised z draws the count above the item icon.
        context.pose().translate(drawX, drawY, 200.0F);
        context.pose().scale(scale, scale, 1.0F);
        // Four offset dark copies form an outline so the light text stays readable on any icon.
        context.drawString(this.font, text, -1, 0, 0xFF111720, false);
        context.drawString(this.font, text, 1, 0, 0xFF111720, false);
        context.drawString(this.font, text, 0, -1, 0xFF111720, false);
        context.drawString(this.font, text, 0, 1, 0xFF111720, false);
        context.drawString(this.font, text, 0, 0, 0xFFF8FBFF, false);
        context.pose().popPose();
    }

    /**
     * The 0.0001 tolerance absorbs floating-point drift, so 3.00002 needs 3 units rather than 4,
     * and tiny amounts count as none.
     */
    private int requiredUnits(double requiredCount) {
        return requiredCount <= 0.0001D ? 0 : (int) Math.ceil(requiredCount - 0.0001D);
    }

    /**
     * Prefers world game time, falls back to the player's tick count, and returns MIN_VALUE when
     * neither exists, which callers treat as a distinct cache key.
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

    private Map<Item, Integer> inventoryCountsForTick(long currentTick) {
        // Inventory is rescanned at most once per tick; the keyed map is rebuilt alongside so both
        // caches always describe the same scan.
        if (this.cachedInventoryTick == currentTick && this.inventoryCounts != null) {
            return this.inventoryCounts;
        }
        this.inventoryCounts = Map.copyOf(collectInventoryCounts());
        this.keyedInventoryCounts = Map.copyOf(collectKeyedInventoryCounts(this.inventoryCounts));
        this.cachedInventoryTick = currentTick;
        return this.inventoryCounts;
    }

    /**
     * Shares the tick stamp with inventoryCountsForTick; if the tick moved on, the given item
     * counts replace the cache instead of a fresh scan.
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

    private Map<JustEnoughCraftingTreeNode, Boolean> satisfiedNodesForTick(long currentTick,
            Map<RequirementKey, Integer> keyedInventoryCounts) {
        // Satisfaction is recomputed at most once per 10 ticks (game time 1234 and 1239 share
        // bucket 123), or whenever the tree revision changes. The MIN_VALUE sentinel is kept as-is
        // so a missing client stays in its own bucket.
        long satisfactionTick = currentTick == Long.MIN_VALUE ? currentTick : currentTick / 10L;
        if (this.cachedSatisfiedTick == satisfactionTick
                && this.cachedSatisfiedTreeRevision == this.treeRevision
                && this.satisfiedNodes != null) {
            return this.satisfiedNodes;
        }
        // Passes a copy because the computation decrements counts while it walks; the cached keyed
        // counts must stay intact for the next call.
        this.satisfiedNodes = computeSatisfiedNodes(this.root, new HashMap<>(keyedInventoryCounts));
        this.cachedSatisfiedTick = satisfactionTick;
        this.cachedSatisfiedTreeRevision = this.treeRevision;
        return this.satisfiedNodes;
    }

    private Map<Item, Integer> collectInventoryCounts() {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            return Map.of();
        }

        Map<Item, Integer> counts = new HashMap<>();
        // With a menu open, its slots already include the player inventory, so only the menu is
        // scanned; the carried stack is added so an item held on the cursor still counts.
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
     * Only slots that would accept their own stack are counted, which excludes output-style slots
     * such as a crafting result.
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

    private Map<RequirementKey, Integer> collectKeyedInventoryCounts(Map<Item, Integer> itemCounts) {
        Map<RequirementKey, Integer> keyedCounts = new HashMap<>();
        for (Map.Entry<Item, Integer> entry : itemCounts.entrySet()) {
            RequirementKey key = requirementKey(entry.getKey());
            keyedCounts.merge(key, entry.getValue(), Integer::sum);
        }
        return keyedCounts;
    }

    /**
     * Options collapse to the logs or planks group only when every non-empty option belongs to it;
     * otherwise the first non-empty option stands for the slot, and a barrier marks a slot with no
     * options at all.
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
            // Set for any non-empty option so an all-empty list cannot match a group through the
            // vacuously true all flags.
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
     * Logs are tested before planks, so an item in both families is grouped as logs; grouped keys
     * always use the oak item for display so every member maps to one key.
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
     * Besides the logs tag, registry path suffixes and the stripped_ prefix widen the family to
     * stems, wood, hyphae and stripped variants that may not be tagged.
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

    private String requirementSortId(RequirementKey key) {
        return switch (key.group()) {
            case ITEM -> BuiltInRegistries.ITEM.getKey(key.displayItem()).toString();
            case LOGS -> "group:logs";
            case PLANKS -> "group:planks";
        };
    }

    private Map<JustEnoughCraftingTreeNode, Boolean> computeSatisfiedNodes(JustEnoughCraftingTreeNode root,
            Map<RequirementKey, Integer> remainingByRequirement) {
        Map<JustEnoughCraftingTreeNode, Boolean> satisfied = new HashMap<>();
        computeNodeSatisfaction(root, root == null ? 0 : root.getCount(), remainingByRequirement, satisfied);
        return satisfied;
    }

    /**
     * Walks the tree top-down, spending inventory as it goes: each item node first consumes what
     * the player already holds for its key, and only the unmet remainder is pushed down as crafts.
     * Because the map is shared across siblings and subtrees, earlier nodes claim stock before
     * later ones, so the result depends on child order.
     */
    private void computeNodeSatisfaction(JustEnoughCraftingTreeNode node,
                                          int requiredCount,
                                          Map<RequirementKey, Integer> remainingByRequirement,
                                          Map<JustEnoughCraftingTreeNode, Boolean> out) {
        if (node == null) {
            return;
        }
        if (node.isStation()) {
            // station markers are structural and get no satisfaction entry.
            return;
        }
        if (!node.isItemComponent()) {
            out.put(node, false);
            return;
        }

        // Nothing is needed at this node, so its whole ingredient subtree counts as covered
        // without touching inventory.
        if (requiredCount <= 0) {
            out.put(node, true);
            markIngredientSubtreeSatisfied(node, out);
            return;
        }

        // A positive requirement is never below one unit here; the max guards the arithmetic below
        // against a zero that slipped past the check above.
        int neededUnits = Math.max(1, requiredCount);
        RequirementKey key = requirementKey(node.getStack().getItem());
        int remainingAvailable = remainingByRequirement.getOrDefault(key, 0);
        if (remainingAvailable >= neededUnits) {
            remainingByRequirement.put(key, remainingAvailable - neededUnits);
            out.put(node, true);
            markIngredientSubtreeSatisfied(node, out);
            return;
        }

        // Partial stock is used up entirely and only the remainder is crafted, e.g. needing 10
        // with 4 held leaves 6 to craft and sets the key to 0.
        if (remainingAvailable > 0) {
            remainingByRequirement.put(key, 0);
            neededUnits -= remainingAvailable;
        }
        out.put(node, false);

        // The shortfall has to be crafted, so the ingredients are checked for the crafts it needs.
        List<JustEnoughCraftingTreeNode> ingredients = new java.util.ArrayList<>();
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
        // Crafts are rounded up, e.g. 6 units at 4 per craft needs 2 crafts, so each child needs 2
        // times its per-craft count.
        int craftsNeeded = (int) Math.ceil(neededUnits / (double) outputPerCraft);
        for (JustEnoughCraftingTreeNode child : ingredients) {
            int perCraft = Math.max(1, child.getCountPerCraft());
            int childRequired = perCraft * craftsNeeded;
            computeNodeSatisfaction(child, childRequired, remainingByRequirement, out);
        }
    }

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

    private boolean isNodeSatisfied(JustEnoughCraftingTreeNode node) {
        return this.satisfiedNodes.getOrDefault(node, false);
    }

    /**
     * Chat notifications are checked at most once per 10-tick bucket to avoid re-evaluating every
     * frame.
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

    private void updateRequirementNotifications(JustEnoughCraftingTreeNode root, List<ExactRequirementEntry> entries) {
        if (root == null || !root.isItemComponent()) {
            return;
        }
        Item rootItem = root.getStack().getItem();
        // On a new root the current state is only recorded, so switching trees never announces
        // requirements that were already met.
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
            // Zero requirements are skipped so they never produce a message or change the stored
            // state.
            if (requiredUnits <= 0) {
                continue;
            }

            boolean nowSatisfied = entry.have() >= requiredUnits;
            boolean wasSatisfied = this.requirementCompletion.getOrDefault(entry.key(), false);

            // A message is sent only on the transition from unmet to met, not on every check while
            // it stays met.
            if (nowSatisfied && !wasSatisfied) {
                Component name = requirementDisplayName(entry.key());
                Component message = Component.translatable("screen.just_enough_crafting_tree.have_enough", name);
                client.gui.getChat().addMessage(message);
            }

            this.requirementCompletion.put(entry.key(), nowSatisfied);
        }
    }

    @Override
    public void onClose() {
        // Pending background work is stopped before preferences are saved so no queued task
        // changes the expanded state after it is written out.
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
     * Replaces the stored map wholesale, so entries removed from the screen state are also dropped
     * from preferences.
     */
    private void syncExpandedPreference() {
        this.preferences.expandedPreference().clear();
        this.preferences.expandedPreference().putAll(this.expandedState);
    }

    private enum RequirementGroup {
        ITEM,
        LOGS,
        PLANKS
    }

    private record RequirementKey(RequirementGroup group, Item displayItem) {
    }

    private record RequirementEntry(RequirementKey key, int count, int have) {
    }

    private record ExactRequirementEntry(RequirementKey key, double count, int have) {
    }

    private record FpsSample(long timeNanos, int fps) {
    }

    private record FpsStats(int average, int minimum, int maximum) {
    }

    private record MethodNavigation(String page, int arrowSize, int prevX, int nextX, int arrowY) {
    }

    private record MethodPanelRow(String key, String group, Component label, boolean header,
            boolean enabled, boolean partial) {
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

    private record ViewAnchor(String pathKey, float screenX, float screenY) {
    }

    private record DeferredTreeLoadTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record ProgressiveRebuildTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
    }

    private record ExpandAllTask(JustEnoughCraftingTreeNode node, Set<String> ancestorPath) {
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

    private record NodeToggleHit(JustEnoughCraftingTreeNode node, boolean expandFully) {
    }
}
