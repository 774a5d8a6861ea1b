// Stand-in for Minecraft's SmithingRecipe: a recipe made at the smithing table.
package net.minecraft.world.item.crafting;

public interface SmithingRecipe extends Recipe<Object> {
    @Override
    default RecipeType<?> getType() {
        return RecipeType.SMITHING;
    }
}
