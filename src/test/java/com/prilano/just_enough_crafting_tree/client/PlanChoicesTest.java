/*
 * Checks that choices made in the tree carry into later trees. A pinned planks option survives
 * reopening the screen, the tracked plan's T button reopens the tree on the tracked recipe, and a
 * pin on a slot mixing a fluid with items selects the same index in both option lists. One
 * TestWorld is joined for the whole class. The builder tests construct
 * JustEnoughCraftingTreeBuilder directly, and the tracked-plan test drives TrackedCraftPlanManager
 * through an Inventory subclass that implements the accessor interface itself.
 */
package com.prilano.just_enough_crafting_tree.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeNode;
import com.prilano.just_enough_crafting_tree.mixin.HandledScreenAccessor;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponentType;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSlot;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSource;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Choices made in the tree (a pinned option, a tracked recipe) reach the next tree built from them. */
class PlanChoicesTest {
    @TempDir
    static Path dir;
    static TestWorld world;

    @BeforeAll
    static void join() throws IOException {
        world = new TestWorld(dir);
    }

    @Test
    void aPinnedIngredientOptionIsPickedByTheNextScreen() {
        world.open("test:widget");
        world.click(398, 25); // closes the details panel
        world.click(186, 25); // closes the method panel
        world.click(275, 109); // expands the stick
        world.click(350, 91); // selects its planks
        world.click(404, 25); // opens the details panel
        world.click(226, 75); // the second option: birch planks
        assertTrue(world.texts().contains("item.test.birch_planks"));
        // Reopening builds a fresh screen, so only the stored pin can make it show birch and not
        // oak.
        world.open("test:widget");
        List<String> text = world.texts();
        assertTrue(text.contains("item.test.birch_planks"));
        assertFalse(text.contains("item.test.oak_planks"));
    }

    @Test
    void theTreeButtonOfATrackedPlanReopensItsRecipe() {
        // Built with only empty maps and sets, the builder's pick for the gear is the plate
        // recipe, which the next lines check before tracking it.
        JustEnoughCraftingTreeBuilder builder = new JustEnoughCraftingTreeBuilder(RecipeSources.fromClient(world.minecraft),
                new HashMap<>(), new HashMap<>(), new HashMap<>(), new HashMap<>(), Map.of(), null, Set.of(), Set.of());
        JustEnoughCraftingTreeNode gear = builder.build(TestWorld.stack("test:gear"));
        assertEquals("test:plate", gear.getRecipe().inputSlots().get(0).options().get(0).getItem().toString());
        TrackedCraftPlanManager manager = TrackedCraftPlanManager.getInstance();
        // Tracking gives the manager a window that renderInventoryOverlay then draws over the
        // inventory.
        manager.track(gear, builder, Set.of());
        Inventory inventory = new Inventory(world.minecraft.player);
        world.minecraft.setScreen(inventory);
        // The graphics records every string drawn into the 854x480 image, which is where the next
        // lines find the window's T button.
        GuiGraphics graphics = new GuiGraphics(world.minecraft, new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB));
        manager.renderInventoryOverlay(graphics, inventory, inventory.width, inventory.height, 0, 0);
        GuiGraphics.DrawnText tree = graphics.drawnText().stream().filter(t -> t.text().equals("T")).findFirst().orElseThrow();
        // The point 2 right and 3 down of the T's drawn position lies inside the string. A true
        // result means the overlay consumed the click.
        assertTrue(manager.handleInventoryClick(inventory, inventory.width, inventory.height, tree.x() + 2, tree.y() + 3, 0));
        // settle lets the tree screen that the click opened finish its deferred load before its
        // text is read.
        world.settle();
        List<String> text = world.texts();
        assertTrue(text.contains("item.test.plate"));
        // The plate shows and Stonecutting does not, so the reopened tree keeps the tracked plate
        // recipe.
        assertFalse(text.contains("Method: Stonecutting"));
    }

    @Test
    void theChosenOptionOfASlotMixingAFluidWithItemsIsTheSameInBothOptionLists() {
        // Water comes first in the slot, ahead of the three items, so the component list and the
        // item-stack list could differ in position if they were not kept aligned.
        RecipeComponent water = new RecipeComponent(RecipeComponentType.FLUID, "fluid", "minecraft:water", "Water", 1000, "", ItemStack.EMPTY);
        RecipeComponent oak = RecipeComponent.item(TestWorld.stack("test:oak_planks"));
        RecipeComponent birch = RecipeComponent.item(TestWorld.stack("test:birch_planks"));
        RecipeComponent plate = RecipeComponent.item(TestWorld.stack("test:plate"));
        RecipeComponent widget = RecipeComponent.item(TestWorld.stack("test:widget"));
        RecipeCandidate recipe = new RecipeCandidate("test:mixed", 1, List.of(RecipeSlot.fromComponents(List.of(widget))),
                List.of(RecipeSlot.fromComponents(List.of(water, oak, birch, plate))), List.of());
        // The source answers only for the widget, so every other component gets no recipes and the
        // tree stops at the slot's options.
        RecipeSource source = target -> target.equals(widget) ? List.of(recipe) : List.of();
        // The pin as the screen stores it: keyed by the slot's item ids.
        Map<String, net.minecraft.world.item.Item> pinned = Map.of("test:birch_planks|test:oak_planks|test:plate", birch.item());
        // The pin key leaves out the fluid and lists the three items as birch, oak, plate, which
        // is not their slot order.
        JustEnoughCraftingTreeNode root = new JustEnoughCraftingTreeBuilder(source, new HashMap<>(), pinned, new HashMap<>(),
                new HashMap<>(), Map.of(widget.stableKey(), true), null, Set.of(), Set.of()).build(widget);
        JustEnoughCraftingTreeNode slot = root.getChildren().get(0);
        // The selected index must name birch in both lists. The item-stack list therefore has to
        // index like the component list even though one entry there is a fluid.
        assertEquals(birch, slot.getComponentOptions().get(slot.getSelectedIngredientIndex()));
        assertEquals(birch.item(), slot.getIngredientOptions().get(slot.getSelectedIngredientIndex()).getItem());
    }

    /** The player's inventory with the fields the game's accessor mixin would expose. */
    private static final class Inventory extends InventoryScreen implements HandledScreenAccessor {
        Inventory(LocalPlayer player) {
            super(player);
        }

        public int simpleCraftTree$getLeft() { return leftPos; }
        public int simpleCraftTree$getTop() { return topPos; }
        public int simpleCraftTree$getImageWidth() { return imageWidth; }
        public int simpleCraftTree$getImageHeight() { return imageHeight; }
        public Slot simpleCraftTree$getFocusedSlot() { return hoveredSlot; }
    }
}
