// Stand-in for EMI's runtime as the host starts it: builds EMI's recipes from the world's loaded recipes and opens its recipe screen.
package dev.emi.emi.runtime;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.screen.RecipeScreen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.SingleItemRecipe;
import net.minecraft.world.item.crafting.SmithingTransformRecipe;

public final class EmiRuntime {
    private static EmiRecipeManager recipeManager;

    private EmiRuntime() {
    }

    public static EmiRecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** Reads the recipes of the joined world into EMI's recipe manager. */
    public static void start() {
        Minecraft minecraft = Minecraft.getInstance();
        Map<RecipeType<?>, Kind> kinds = new LinkedHashMap<>();
        kinds.put(RecipeType.CRAFTING, new Kind("crafting", Items.CRAFTING_TABLE));
        kinds.put(RecipeType.SMELTING, new Kind("smelting", Items.FURNACE));
        kinds.put(RecipeType.BLASTING, new Kind("blasting", Items.BLAST_FURNACE));
        kinds.put(RecipeType.SMOKING, new Kind("smoking", Items.SMOKER));
        kinds.put(RecipeType.CAMPFIRE_COOKING, new Kind("campfire_cooking", Items.CAMPFIRE, Items.SOUL_CAMPFIRE));
        kinds.put(RecipeType.STONECUTTING, new Kind("stonecutting", Items.STONECUTTER));
        kinds.put(RecipeType.SMITHING, new Kind("smithing", Items.SMITHING_TABLE));
        Map<Item, List<EmiRecipe>> byOutput = new LinkedHashMap<>();
        for (RecipeHolder<?> holder : minecraft.level.getRecipeManager().getRecipes()) {
            Recipe<?> recipe = holder.value();
            // Only the seven vanilla types mapped above become recipes in this stub, unlike EMI,
            // which also builds categories of its own, such as brewing and fuel.
            Kind kind = kinds.get(recipe.getType());
            List<EmiIngredient> inputs = inputs(recipe);
            ItemStack result = recipe.getResultItem(minecraft.level.registryAccess());
            if (kind == null || inputs == null || result.isEmpty()) {
                continue;
            }
            EmiRecipe emiRecipe = new LoadedRecipe(kind.category(), inputs, List.of(EmiStack.of(result)), kind.workstations());
            byOutput.computeIfAbsent(result.getItem(), item -> new ArrayList<>()).add(emiRecipe);
        }
        recipeManager = stack -> List.copyOf(byOutput.getOrDefault(stack.getItemStack().getItem(), List.of()));
    }

    /** Opens EMI's recipe screen for the recipes that make the item; nothing opens when none do. */
    public static void showRecipes(ItemStack stack) {
        List<EmiRecipe> recipes = recipeManager == null ? List.of() : recipeManager.getRecipesByOutput(EmiStack.of(stack));
        if (!recipes.isEmpty()) {
            Minecraft minecraft = Minecraft.getInstance();
            minecraft.setScreen(new RecipeScreen(minecraft.screen, recipes));
        }
    }

    /** A recipe's inputs as EMI lays them out: shaped recipes on a 3x3 grid with blanks; null for recipes EMI does not show. */
    private static List<EmiIngredient> inputs(Recipe<?> recipe) {
        List<EmiIngredient> inputs = new ArrayList<>();
        if (recipe instanceof ShapedRecipe shaped) {
            for (int row = 0; row < 3; row++) {
                for (int column = 0; column < 3; column++) {
                    boolean inside = row < shaped.getHeight() && column < shaped.getWidth();
                    inputs.add(inside ? EmiIngredient.of(shaped.getIngredients().get(row * shaped.getWidth() + column)) : EmiStack.EMPTY);
                }
            }
        } else if (recipe instanceof ShapelessRecipe || recipe instanceof AbstractCookingRecipe || recipe instanceof SingleItemRecipe) {
            for (Ingredient ingredient : recipe.getIngredients()) {
                inputs.add(EmiIngredient.of(ingredient));
            }
        } else if (recipe instanceof SmithingTransformRecipe) {
            for (String name : List.of("template", "base", "addition")) {
                inputs.add(EmiIngredient.of(smithingPart(recipe, name)));
            }
        } else {
            return null;
        }
        return inputs;
    }

    // The game keeps a smithing recipe's parts in package-private fields.
    private static Ingredient smithingPart(Recipe<?> recipe, String name) {
        try {
            Field field = SmithingTransformRecipe.class.getDeclaredField(name);
            field.setAccessible(true);
            return (Ingredient) field.get(recipe);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /** A recipe type's category and its workstation, any one of the listed items. */
    private record Kind(EmiRecipeCategory category, List<EmiIngredient> workstations) {
        Kind(String path, Item... workstations) {
            this(new EmiRecipeCategory(ResourceLocation.withDefaultNamespace(path)), List.of(EmiIngredient.of(Ingredient.of(workstations))));
        }
    }

    private record LoadedRecipe(EmiRecipeCategory getCategory, List<EmiIngredient> getInputs, List<EmiStack> getOutputs,
            List<EmiIngredient> getCatalysts) implements EmiRecipe {
    }
}
