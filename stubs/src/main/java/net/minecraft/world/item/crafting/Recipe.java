// Stand-in for Minecraft's Recipe: ingredients, a result and a recipe type.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T> {
    default List<Ingredient> getIngredients() {
        return List.of();
    }

    ItemStack getResultItem(HolderLookup.Provider registries);

    RecipeType<?> getType();

    default boolean canCraftInDimensions(int width, int height) {
        return true;
    }
}
