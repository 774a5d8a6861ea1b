/*
 * Tests the vanilla recipe source and the tree builder against the sample world, joined again with
 * a fresh config dir before each test. Recipes are compared as one-line summaries of method key,
 * label, output count, input slots and station slots, and trees as indented text. buildExpanded
 * rebuilds a tree until every expandable node's path key is marked open, and render prints each
 * node's item, count and chosen method. Other tests check a method filter keyed by a component's
 * stable key, and that null options are dropped from slots and from ingredient groups.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeNode;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CraftingTreeTest {
    private Minecraft minecraft;

    @BeforeEach
    void joinSampleWorld() throws IOException {
        // Each test gets its own config dir, so a recipe cache written by an earlier test is not
        // read back here.
        SampleWorld.freshConfigDir();
        minecraft = SampleWorld.join(SampleWorld.load());
    }

    @Test
    void vanillaRecipesComeWithInputsCountStationAndMethod() {
        RecipeSource source = RecipeSources.fromClient(minecraft);
        assertEquals(Set.of(
                "vanilla:minecraft:smelting Smelting x1 <- 1 minecraft:raw_iron @ 1 minecraft:furnace",
                "vanilla:minecraft:blasting Blasting x1 <- 1 minecraft:raw_iron @ 1 minecraft:blast_furnace"),
                summaries(source, "iron_ingot"));
        // A recipe that fits 2x2 carries the player grid as its station, and its single input slot
        // lists every option of the planks ingredient, joined by "|".
        assertEquals(Set.of("vanilla:minecraft:crafting/2x2 x4 <- 1 minecraft:oak_log|minecraft:oak_wood|minecraft:stripped_oak_log"
                + "|minecraft:stripped_oak_wood @ 1 " + PlayerCraftingGrid.COMPONENT_ID), summaries(source, "oak_planks"));
        assertEquals(Set.of("vanilla:minecraft:stonecutting Stonecutting x2 <- 1 minecraft:stone @ 1 minecraft:stonecutter"),
                summaries(source, "stone_slab"));
        assertEquals(Set.of("vanilla:minecraft:smithing Smithing x1 <- 1 minecraft:netherite_upgrade_smithing_template,"
                + " 1 minecraft:diamond_pickaxe, 1 minecraft:netherite_ingot @ 1 minecraft:smithing_table"), summaries(source, "netherite_pickaxe"));
    }

    @Test
    void treeExpandsSeveralLevelsWithCraftCounts() {
        // Three pickaxes take 3 crafts of 3 ingots and 2 sticks: 9 ingots and 6 sticks. Sticks
        // come 4 a craft, so 6 need 2 crafts of 2 planks each, 4 planks, which one log makes in
        // one craft. Stations always show a count of 1.
        assertEquals("""
                minecraft:iron_pickaxe 3 by vanilla:minecraft:crafting/3x3
                  minecraft:iron_ingot 9 by vanilla:minecraft:smelting
                    minecraft:raw_iron 9
                    minecraft:furnace 1
                  minecraft:stick 6 by vanilla:minecraft:crafting/2x2
                    minecraft:oak_planks 4 by vanilla:minecraft:crafting/2x2
                      minecraft:oak_log 1
                      just_enough_crafting_tree:player_crafting_2x2 1
                    just_enough_crafting_tree:player_crafting_2x2 1
                  minecraft:crafting_table 1 by vanilla:minecraft:crafting/2x2
                    minecraft:oak_planks 4 by vanilla:minecraft:crafting/2x2
                      minecraft:oak_log 1
                      just_enough_crafting_tree:player_crafting_2x2 1
                    just_enough_crafting_tree:player_crafting_2x2 1
                """, render(buildExpanded(RecipeSources.fromClient(minecraft), "iron_pickaxe", 3), ""));
    }

    @Test
    void disabledMethodIsLeftOutOfTheTree() {
        // The filter is keyed by the iron ingot component's stable key and holds the method keys
        // to leave out for that item.
        Map<String, Set<String>> disabled = Map.of(RecipeComponent.item(SampleWorld.stack("iron_ingot", 1)).stableKey(),
                Set.of("vanilla:minecraft:smelting"));
        JustEnoughCraftingTreeNode root = buildExpanded(new MethodFilteredRecipeSource(RecipeSources.fromClient(minecraft), disabled), "iron_ingot", 2);
        // Only blasting is left on the root's page, so the tree uses it: 2 ingots take 2 raw iron
        // and one blast furnace.
        assertEquals(List.of("vanilla:minecraft:blasting"), root.getRecipePage().recipes().stream().map(RecipeCandidate::methodKey).toList());
        assertEquals("""
                minecraft:iron_ingot 2 by vanilla:minecraft:blasting
                  minecraft:raw_iron 2
                  minecraft:blast_furnace 1
                """, render(root, ""));
    }

    @Test
    void nullOptionsAreSkippedInSlotsAndIngredientGroups() {
        RecipeComponent stick = RecipeComponent.item(SampleWorld.stack("stick", 1));
        // Arrays.asList is needed because List.of rejects null elements.
        assertEquals(List.of(stick), RecipeSlot.fromComponents(Arrays.asList(stick, null)).components());
        // A local record is enough to implement RecipeSlotView with a component list and a
        // per-craft count.
        record View(List<RecipeComponent> components, int countPerCraft) implements RecipeSlotView<RecipeComponent> {
        }
        List<RecipeCandidateAlgorithms.IngredientGroup<RecipeComponent>> groups = RecipeCandidateAlgorithms.groupInputSlots(
                List.of(new View(Arrays.asList(stick, null), 1), new View(List.of(stick), 1)), RecipeComponent::stableKey);
        // Once the null is skipped both views hold just the stick, so they merge into one group
        // with 1 + 1 = 2 per craft.
        assertEquals(List.of(List.of(stick), 2), List.of(groups.get(0).options(), groups.get(0).totalPerCraft()));
    }

    private static JustEnoughCraftingTreeNode buildExpanded(RecipeSource source, String item, int count) {
        Map<String, Boolean> expanded = new HashMap<>();
        // expanded is the one mutable map handed to the builder: open writes into it and each
        // rebuild reads it.
        JustEnoughCraftingTreeBuilder builder = new JustEnoughCraftingTreeBuilder(source, Map.of(), Map.of(), Map.of(), Map.of(), Map.of(),
                expanded, null, Set.of(), Set.of());
        JustEnoughCraftingTreeNode root = builder.buildLight(RecipeComponent.item(SampleWorld.stack(item, count)));
        // Opens every expandable node, as clicking each toggle on the screen does, until nothing new opens.
        while (open(root, expanded)) {
            root = builder.buildLight(RecipeComponent.item(SampleWorld.stack(item, count)));
        }
        return root;
    }

    private static boolean open(JustEnoughCraftingTreeNode node, Map<String, Boolean> expanded) {
        // Map.put returns null only for a key not seen before, so a node already open doesn't
        // count as newly opened.
        boolean opened = node.isExpandable() && expanded.put(node.getPathKey(), true) == null;
        for (JustEnoughCraftingTreeNode child : node.getChildren()) {
            // The non-short-circuit |= makes every child get visited even after an earlier node
            // opened.
            opened |= open(child, expanded);
        }
        return opened;
    }

    private static String render(JustEnoughCraftingTreeNode node, String indent) {
        // " by" and the method key follow only when the node has a recipe; leaves and stations
        // print the item id and count alone.
        StringBuilder text = new StringBuilder(indent + node.getComponent().ingredientUid() + " " + node.getCount()
                + (node.getRecipe() == null ? "" : " by " + node.getRecipe().methodKey()) + "\n");
        node.getChildren().forEach(child -> text.append(render(child, indent + "  ")));
        return text.toString();
    }

    private static Set<String> summaries(RecipeSource source, String item) {
        // Keys with "/" (a grid size) leave out the label. Collecting into a TreeSet drops
        // duplicate lines, and Set.equals compares by content regardless of order.
        return source.getRecipesFor(SampleWorld.stack(item, 1)).stream().map(recipe -> recipe.methodKey()
                + (recipe.methodKey().contains("/") ? "" : " " + recipe.methodLabel()) + " x" + recipe.outputCount()
                + " <- " + slots(recipe.inputSlots()) + " @ " + slots(recipe.stationSlots())).collect(Collectors.toCollection(TreeSet::new));
    }

    private static String slots(List<RecipeSlot> slots) {
        // Each slot prints as its count and its options joined by "|"; slots are joined by ", ".
        return slots.stream().map(slot -> slot.countPerCraft() + " " + slot.components().stream().map(RecipeComponent::ingredientUid)
                .collect(Collectors.joining("|"))).collect(Collectors.joining(", "));
    }
}
