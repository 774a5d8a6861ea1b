package com.prilano.just_enough_crafting_tree.client.screen;

import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class JustEnoughCraftingTreeScreen extends Screen {
    private final Map<String, Item> ingredientPreference = preferences.ingredientPreference();
    private Map<Item, Integer> inventoryCounts = Map.of();
    private int treeRevision = 0;

    private JustEnoughCraftingTreeNode cachedRequirementsNode;
    private long cachedRequirementsTick = Long.MIN_VALUE;
    private int cachedRequirementsTreeRevision = Integer.MIN_VALUE;
    private List<ExactRequirementEntry> cachedRequirements = List.of();

private Component displayRecipeLabel(RecipeCandidate recipe) {
        if (recipe == null) {
            return Component.empty();
        }
        String label = recipe.label();
        // Labels with this prefix are mapped to translated method names by the prefix of their
        // subtype; any other label is shown verbatim, and an unrecognised natural subtype falls
        // back to the generic text.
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
                0xFFF0B86A,
                false
        );

        int slotY = top + 10;
        // Each slot takes 22 pixels; at least one is always drawn even when the area is narrower
        // than one slot, and any overflow is summarised as a "+n" label after the last visible
        // slot.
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

        // Returns the next free y: 10 for the heading, 18 for the slot row and 6 of spacing. When
        // nothing is drawn, top is returned unchanged so the caller adds no gap.
        return slotY + 18 + 6;
    }

    private List<ItemStack> collectUsableMachines(List<RecipeSlot> stationSlots) {
        List<ItemStack> machines = new ArrayList<>();
        Set<Item> seen = new LinkedHashSet<>();
        for (RecipeSlot station : stationSlots) {
            for (ItemStack option : station.options()) {
                if (option.isEmpty()) {
                    continue;
                }
                Item item = option.getItem();
                // Only the first stack of each item is kept across all station slots, so a machine
                // offered by several slots is shown once, in first-seen order.
                if (seen.add(item)) {
                    ItemStack display = ItemStacks.singleCopy(option);
                    machines.add(display);
                }
            }
        }
        return machines;
    }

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
        // Same 22-pixel slot spacing and minimum of one visible slot as the machine row.
        int maxVisible = Math.max(1, (right - left) / 22);
        int visible = Math.min(needed.size(), maxVisible);
        for (int i = 0; i < visible; i++) {
            RequirementEntry entry = needed.get(i);
            ItemStack stack = new ItemStack(entry.key().displayItem());
            // A count overlay appears only above 1, so single-unit needs show a bare icon.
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

        return slotY + 18 + 6;
    }

    private List<RequirementEntry> collectRecipeNeededItems(List<RecipeSlot> inputSlots) {
        Map<RequirementKey, Integer> totals = new LinkedHashMap<>();
        for (RecipeSlot slot : inputSlots) {
            // Slots with no options are skipped because no key can be built for them.
            if (slot.options().isEmpty()) {
                continue;
            }
            RequirementKey key = keyFromSlotOptions(slot.options());
            // Counts per craft below 1 are raised to 1 so every non-empty slot contributes at
            // least one unit; slots resolving to the same key are summed, e.g. three slots of 1
            // plank each become one entry of 3.
            totals.merge(key, Math.max(1, slot.countPerCraft()), Integer::sum);
        }

        List<RequirementEntry> needed = new ArrayList<>(totals.size());
        for (Map.Entry<RequirementKey, Integer> entry : totals.entrySet()) {
            needed.add(new RequirementEntry(entry.getKey(), entry.getValue(), 0));
        }
        // Higher counts are listed first, ties ordered by sort id, and entries insertion-ordered
        // by LinkedHashMap before sorting.
        needed.sort(Comparator.comparingInt(RequirementEntry::count).reversed()
                .thenComparing(entry -> requirementSortId(entry.key())));
        return needed;
    }

    private ItemStack getMethodIcon(RecipeCandidate candidate, ItemStack fallback) {
        // The icon prefers the first option of the first station, then the first option of the
        // first input, then the fallback; a slot whose option list is empty is passed over.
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

    private RecipeComponent resolveNodeDisplayComponent(JustEnoughCraftingTreeNode node) {
        RecipeComponent base = node.getComponent();
        List<RecipeComponent> options = node.getComponentOptions();
        if (options.isEmpty()) {
            return base;
        }

        // The stored index is clamped because the option list can be shorter than when the index
        // was chosen; an empty list was already handled above, so size minus one is at least zero.
        int selected = Mth.clamp(node.getSelectedIngredientIndex(), 0, options.size() - 1);
        if (isIngredientOptionPinned(node.getIngredientOptions())) {
            return options.get(selected);
        }

        // Without a pinned choice, cycle through the options over time.
        long tick = System.currentTimeMillis() / 1200L;
        int rotated = Math.floorMod((int) tick, options.size());
        return options.get(rotated);
    }

    private boolean isIngredientOptionPinned(List<ItemStack> options) {
        return this.ingredientPreference.containsKey(optionsKey(options));
    }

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
        drawSlotItem(context, x, y, stack, overlay, highlight, 0xFFC17E39, 0xFF2B1E13, 0xFFFFC978);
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
        drawSlot(context, x, y, 18, highlight ? highlightBorder : border, fill);
        if (!stack.isEmpty()) {
            context.renderItem(stack, x + 1, y + 1);
            if (overlay != null) {
                context.renderItemDecorations(this.font, stack, x + 1, y + 1, overlay);
            }
        }
    }

    private void drawComponentSlot(
            GuiGraphics context,
            int x,
            int y,
            RecipeComponent component,
            String overlay,
            boolean highlight,
            boolean machine
    ) {
        int border = machine ? 0xFFC17E39 : 0xFF3B4B64;
        int fill = machine ? 0xFF2B1E13 : 0xFF1D2432;
        int highlightBorder = machine ? 0xFFFFC978 : 0xFF7CC0F2;
        drawSlot(context, x, y, 18, highlight ? highlightBorder : border, fill);
        renderComponentIcon(context, component, x + 1, y + 1);
        // The stock decoration renderer is used only for items with a real display stack; other
        // components get their count drawn by drawIconOverlayCount.
        if (overlay != null && component != null && component.isItem() && !component.displayStack().isEmpty()) {
            context.renderItemDecorations(this.font, component.displayStack(), x + 1, y + 1, overlay);
        } else if (overlay != null) {
            drawIconOverlayCount(context, overlay, x + 1, y + 1, 16);
        }
    }

    private void renderComponentIcon(GuiGraphics context, RecipeComponent component, int x, int y) {
        if (component == null) {
            return;
        }

        ItemStack stack = component.displayStack();
        if (!stack.isEmpty()) {
            context.renderItem(stack, x, y);
            return;
        }

        // Non-item components without a display stack are first handed to renderJeiComponent; only
        // if that draws nothing is a coloured square with the short type name used.
        if (!component.isItem() && renderJeiComponent(context, component, x, y)) {
            return;
        }

        // The switch covers every component type with no default, so a new type will not compile
        // until it is given a colour.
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

    private int computeRequirementsSummaryHeight(List<ExactRequirementEntry> requirements, int availableHeight) {
        // Below 36 pixels of height, or with nothing to list, the summary is hidden entirely and
        // takes no space.
        if (requirements.isEmpty() || availableHeight < 36) {
            return 0;
        }

        int headerHeight = 10;
        int rowHeight = 20;
        // At most six rows are reserved. E.g. with 100 pixels available, (100 - 10 - 6) / 20 gives
        // 4 rows, for a height of 10 + 6 + 80 + 3 = 99.
        int maxRows = Math.min(6, requirements.size());
        int rowsFit = Math.min(maxRows, Math.max(0, (availableHeight - headerHeight - 6) / rowHeight));
        if (rowsFit <= 0) {
            return 0;
        }

        return headerHeight + 6 + rowsFit * rowHeight + 3;
    }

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
        // Rows are fitted to the given bottom again, at least one, so a bottom from
        // computeRequirementsSummaryHeight shows the same row count it reserved.
        int maxRows = Math.max(1, (bottom - rowY - 2) / rowHeight);
        int visible = Math.min(requirements.size(), maxRows);
        for (int i = 0; i < visible; i++) {
            ExactRequirementEntry entry = requirements.get(i);
            ItemStack display = new ItemStack(entry.key().displayItem());
            drawSlotItem(context, contentLeft, rowY, display, null, false);

            // Fractional totals are turned into whole units by requiredUnits before display, and
            // have is capped at that amount so the label never reads beyond the goal, e.g. 64 held
            // of 3 reads "3/3".
            int required = requiredUnits(entry.count());
            int have = Math.min(entry.have(), required);
            String countLabel = have + "/" + required;
            int countWidth = this.font.width(countLabel);
            int textX = contentLeft + 18 + 6;
            // The name is truncated to the width left after the icon and the right-aligned count,
            // never negative, so long names cannot overlap the count.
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

    private List<ExactRequirementEntry> collectExactRequirements(
            JustEnoughCraftingTreeNode node,
            Map<Item, Integer> inventoryCounts
    ) {
        if (node == null) {
            return List.of();
        }

        long tick = currentRenderTick();
        // The cache key is the render tick divided by 10, so the tree is re-walked at most once
        // per ten ticks for the same node and tree revision; Long.MIN_VALUE is kept as is so the
        // sentinel never collides with a real bucket.
        long cacheTick = tick == Long.MIN_VALUE ? tick : tick / 10L;
        // A hit requires the same node identity, tick bucket and tree revision; inventory changes
        // within one bucket are not reflected until the bucket rolls over.
        if (this.cachedRequirementsNode == node
                && this.cachedRequirementsTick == cacheTick
                && this.cachedRequirementsTreeRevision == this.treeRevision) {
            return this.cachedRequirements;
        }

        Map<RequirementKey, Integer> keyedCounts = keyedInventoryCountsForTick(tick, inventoryCounts);
        Map<RequirementKey, Double> totals = new LinkedHashMap<>();
        // Remaining stock is a mutable copy because the recursive walk consumes it; keyedCounts
        // stays untouched so each entry can report the full amount held.
        Map<RequirementKey, Double> remaining = new HashMap<>();
        for (Map.Entry<RequirementKey, Integer> entry : keyedCounts.entrySet()) {
            remaining.put(entry.getKey(), entry.getValue().doubleValue());
        }

        collectExactRequirementLeaves(node, node.getCount(), totals, remaining);

        List<ExactRequirementEntry> requirements = new ArrayList<>(totals.size());
        for (Map.Entry<RequirementKey, Double> entry : totals.entrySet()) {
            int have = keyedCounts.getOrDefault(entry.getKey(), 0);
            requirements.add(new ExactRequirementEntry(entry.getKey(), entry.getValue(), have));
        }

        // Largest requirements come first; equal counts fall back to the sort id so the order
        // stays stable from frame to frame.
        requirements.sort(Comparator.comparingDouble(ExactRequirementEntry::count).reversed()
                .thenComparing(entry -> requirementSortId(entry.key())));
        this.cachedRequirementsNode = node;
        this.cachedRequirementsTick = cacheTick;
        this.cachedRequirementsTreeRevision = this.treeRevision;
        // The cached list is stored as an unmodifiable copy so callers cannot alter the shared
        // result between cache hits.
        this.cachedRequirements = List.copyOf(requirements);
        return this.cachedRequirements;
    }

    private void collectExactRequirementLeaves(
            JustEnoughCraftingTreeNode node,
            double requiredCount,
            Map<RequirementKey, Double> totals,
            Map<RequirementKey, Double> remaining
    ) {
        // Station nodes and non-item components are never counted as requirements, so machines and
        // fluids or chemicals never appear in the exact list.
        if (node == null || node.isStation() || !node.isItemComponent()) {
            return;
        }
        // Quantities below this epsilon count as already satisfied, so floating-point residue from
        // fractional craft counts never produces a stray leaf or a pointless recursion.
        if (requiredCount <= 0.0001D) {
            return;
        }

        List<JustEnoughCraftingTreeNode> ingredientChildren = new ArrayList<>();
        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            if (!child.isStation()) {
                ingredientChildren.add(child);
            }
        }

        // A node with no non-station children is a leaf; its need is added to totals without
        // checking stock here, because the have count is attached separately when the entries are
        // built.
        if (ingredientChildren.isEmpty()) {
            RequirementKey key = requirementKey(node.getStack().getItem());
            totals.merge(key, requiredCount, Double::sum);
            return;
        }

        RequirementKey key = requirementKey(node.getStack().getItem());
        double available = remaining.getOrDefault(key, 0.0D);
        // Stock of an intermediate item covers the need before its recipe is expanded; the same
        // epsilon absorbs rounding so that, e.g., 3.99999 required against 4 held counts as met
        // and leaves 0.00001 clamped to zero.
        if (available + 0.0001D >= requiredCount) {
            remaining.put(key, Math.max(0.0D, available - requiredCount));
            return;
        }
        // Partial stock is consumed entirely and only the shortfall is crafted, e.g. needing 10
        // planks while holding 4 expands a recipe for 6. Because remaining is shared across the
        // whole walk, a sibling branch that reaches the same item later sees the reduced stock.
        if (available > 0.0D) {
            remaining.put(key, 0.0D);
            requiredCount -= available;
        }

        RecipeCandidate recipe = node.getRecipe();
        // Crafts are fractional rather than rounded up, so totals are exact ratios: 6 sticks from
        // a 4-output recipe is 1.5 crafts, and an input with 2 per craft then needs 3.0. An absent
        // recipe or a non-positive output count is treated as 1.
        int outputCount = recipe == null ? 1 : Math.max(1, recipe.outputCount());
        double crafts = requiredCount / outputCount;
        for (JustEnoughCraftingTreeNode child : ingredientChildren) {
            int perCraft = Math.max(1, child.getCountPerCraft());
            double childRequired = perCraft * crafts;
            collectExactRequirementLeaves(child, childRequired, totals, remaining);
        }
    }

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

    private void drawToggleButton(GuiGraphics context, int x, int y, boolean open) {
        int border = 0xFF3B4B64;
        int fill = 0xFF161C26;
        context.fill(x - 1, y - 1, x + 14 + 1, y + 14 + 1, border);
        context.fill(x, y, x + 14, y + 14, fill);
        String text = open ? ">" : "<";
        int textWidth = this.font.width(text);
        context.drawString(this.font, text, x + (14 - textWidth) / 2, y + 2, 0xFFE6F1FF, false);
    }

    private void drawMethodToggleButton(GuiGraphics context, int x, int y, boolean open) {
        int border = 0xFF3B4B64;
        int fill = 0xFF161C26;
        context.fill(x - 1, y - 1, x + 14 + 1, y + 14 + 1, border);
        context.fill(x, y, x + 14, y + 14, fill);
        // Arrow directions are the reverse of drawToggleButton, so the two panels point toward
        // opposite sides.
        String text = open ? "<" : ">";
        int textWidth = this.font.width(text);
        context.drawString(this.font, text, x + (14 - textWidth) / 2, y + 2, 0xFFE6F1FF, false);
    }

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
        // After the station check, the recipe label is lowercased with Locale.ROOT and matched
        // against keyword fragments, some in French, so recipes with no recognised station can
        // still be classed.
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
        // Besides the listed vanilla stations, any item whose registry path contains furnace,
        // smoker or campfire counts as a cooking station.
        String path = BuiltInRegistries.ITEM.getKey(item).getPath().toLowerCase(Locale.ROOT);
        return path.contains("furnace") || path.contains("smoker") || path.contains("campfire");
    }

    private void drawMethodBadge(GuiGraphics context, int x, int y, ItemStack icon) {
        int border = 0xFFB68A4D;
        int fill = 0xFF2A2117;
        context.fill(x - 1, y - 1, x + 10 + 1, y + 10 + 1, border);
        context.fill(x, y, x + 10, y + 10, fill);
        // The 16-pixel item is drawn 3 pixels up and left, so it overhangs the 10-pixel badge
        // frame.
        context.renderItem(icon, x - 3, y - 3);
    }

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
        context.fill(x - 1, y - 1, x + width + 1, y + 8 + 1, border);
        context.fill(x, y, x + width, y + 8, fill);
        int textWidth = this.font.width(text);
        context.drawString(this.font, text, x + (width - textWidth) / 2, y, 0xFFE6F1FF, false);
    }

    private void drawCountPill(GuiGraphics context, int nodeLeft, int nodeTop, int count) {
        String text = "x" + count;
        int textWidth = this.font.width(text);
        int pillWidth = textWidth + 6;
        int pillHeight = 10;
        int x = nodeLeft - pillWidth - 6;
        // Centres the 10-pixel pill vertically on a 20-pixel node, placed 6 pixels to the left of
        // the node.
        int y = nodeTop + (20 - pillHeight) / 2;
        drawCountPillAt(context, x, y, text);
    }

    private record RequirementKey(RequirementGroup group, Item displayItem) {
    }

    private record RequirementEntry(RequirementKey key, int count, int have) {
    }

    private record ExactRequirementEntry(RequirementKey key, double count, int have) {
    }
}
