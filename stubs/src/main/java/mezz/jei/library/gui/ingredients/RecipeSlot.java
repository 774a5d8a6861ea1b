// Stand-in for JEI 19's RecipeSlot: one 18x18 slot of a recipe layout, its role and the ingredients it can show.
package mezz.jei.library.gui.ingredients;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.ingredients.TypedIngredient;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/** x and y are relative to the layout; the ingredient is drawn at x + 1, y + 1. */
public record RecipeSlot(RecipeIngredientRole role, int x, int y, List<ITypedIngredient<?>> ingredients) implements IRecipeSlotView {
    public static final int SIZE = 18;

    public RecipeSlot {
        ingredients = List.copyOf(ingredients);
    }

    public static RecipeSlot of(RecipeIngredientRole role, int x, int y, Ingredient ingredient) {
        return of(role, x, y, ingredient == null ? new ItemStack[0] : ingredient.getItems());
    }

    /** Empty stacks are left out, so a blank crafting cell is a slot with no ingredients. */
    public static RecipeSlot of(RecipeIngredientRole role, int x, int y, ItemStack... stacks) {
        List<ITypedIngredient<?>> typed = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                typed.add(new TypedIngredient<>(VanillaTypes.ITEM_STACK, stack));
            }
        }
        return new RecipeSlot(role, x, y, typed);
    }

    @Override
    public Stream<ITypedIngredient<?>> getAllIngredients() {
        return ingredients.stream();
    }

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }

    public boolean contains(int relativeX, int relativeY) {
        return relativeX >= x && relativeX < x + SIZE && relativeY >= y && relativeY < y + SIZE;
    }
}
