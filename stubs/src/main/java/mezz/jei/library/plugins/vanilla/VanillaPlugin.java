// Stand-in for JEI 19's VanillaPlugin: the categories for Minecraft's recipe types, with their slot layouts and station items.
package mezz.jei.library.plugins.vanilla;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import mezz.jei.library.gui.ingredients.RecipeSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.SingleItemRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;

import static mezz.jei.api.recipe.RecipeIngredientRole.INPUT;
import static mezz.jei.api.recipe.RecipeIngredientRole.OUTPUT;

public final class VanillaPlugin {
    private VanillaPlugin() {
    }

    public static List<VanillaRecipeCategory<?>> createCategories() {
        // Only these seven categories are built here, whereas JEI also registers categories such
        // as brewing, fuel and anvil repair.
        return List.of(
                new VanillaRecipeCategory<>("crafting", "Crafting", RecipeType.CRAFTING, CraftingRecipe.class,
                        116, 54, 61, 19, stacks(Items.CRAFTING_TABLE), VanillaPlugin::craftingSlots),
                cooking("smelting", "Smelting", RecipeType.SMELTING, Items.FURNACE),
                cooking("blasting", "Blasting", RecipeType.BLASTING, Items.BLAST_FURNACE),
                cooking("smoking", "Smoking", RecipeType.SMOKING, Items.SMOKER),
                cooking("campfire_cooking", "Campfire Cooking", RecipeType.CAMPFIRE_COOKING, Items.CAMPFIRE, Items.SOUL_CAMPFIRE),
                new VanillaRecipeCategory<>("stonecutting", "Stonecutting", RecipeType.STONECUTTING, SingleItemRecipe.class,
                        82, 34, 24, 9, stacks(Items.STONECUTTER), (recipe, result) -> List.of(
                        RecipeSlot.of(INPUT, 0, 8, recipe.getIngredients().get(0)),
                        RecipeSlot.of(OUTPUT, 60, 8, result))),
                new VanillaRecipeCategory<>("smithing", "Smithing", RecipeType.SMITHING, SmithingTransformRecipe.class,
                        108, 18, 58, 1, stacks(Items.SMITHING_TABLE), (recipe, result) -> List.of(
                        RecipeSlot.of(INPUT, 0, 0, smithingPart(recipe, "template")),
                        RecipeSlot.of(INPUT, 18, 0, smithingPart(recipe, "base")),
                        RecipeSlot.of(INPUT, 36, 0, smithingPart(recipe, "addition")),
                        RecipeSlot.of(OUTPUT, 90, 0, result))));
    }

    private static VanillaRecipeCategory<AbstractCookingRecipe> cooking(String path, String title, RecipeType<?> type, Item... stations) {
        return new VanillaRecipeCategory<>(path, title, type, AbstractCookingRecipe.class, 82, 36, 24, 1, stacks(stations),
                (recipe, result) -> List.of(
                        RecipeSlot.of(INPUT, 0, 0, recipe.getIngredients().get(0)),
                        RecipeSlot.of(OUTPUT, 60, 0, result)));
    }

    /** Nine input slots, blank cells included; a shaped recipe keeps its rows, others fill the grid in order. */
    private static List<RecipeSlot> craftingSlots(CraftingRecipe recipe, ItemStack result) {
        List<Ingredient> ingredients = recipe.getIngredients();
        int width = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        int height = recipe instanceof ShapedRecipe shaped ? shaped.getHeight() : 3;
        List<RecipeSlot> slots = new ArrayList<>();
        for (int cell = 0; cell < 9; cell++) {
            int row = cell / 3;
            int column = cell % 3;
            int index = row * width + column;
            Ingredient ingredient = column < width && row < height && index < ingredients.size() ? ingredients.get(index) : Ingredient.EMPTY;
            slots.add(RecipeSlot.of(INPUT, column * RecipeSlot.SIZE, row * RecipeSlot.SIZE, ingredient));
        }
        slots.add(RecipeSlot.of(OUTPUT, 94, 18, result));
        return slots;
    }

    /** Like the game's, the smithing recipe lists no ingredients, so its template, base and addition are read from its fields. */
    private static Ingredient smithingPart(SmithingTransformRecipe recipe, String field) {
        try {
            Field part = SmithingTransformRecipe.class.getDeclaredField(field);
            part.setAccessible(true);
            return (Ingredient) part.get(recipe);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Cannot read smithing " + field, exception);
        }
    }

    private static List<ItemStack> stacks(Item... items) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : items) {
            stacks.add(new ItemStack(item));
        }
        return stacks;
    }
}
