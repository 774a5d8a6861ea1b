// Stand-in for Minecraft's SingleItemRecipe: one ingredient turned into a result, as the stonecutter does.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public abstract class SingleItemRecipe implements Recipe<Object> {
    private final RecipeType<?> type;
    protected final Ingredient ingredient;
    protected final ItemStack result;

    protected SingleItemRecipe(RecipeType<?> type, Ingredient ingredient, ItemStack result) {
        this.type = type;
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return List.of(ingredient);
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public RecipeType<?> getType() {
        return type;
    }
}
