// Stand-in for JEI 19's IRecipeSlotView: one slot of a laid-out recipe.
package mezz.jei.api.gui.ingredient;

import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;

public interface IRecipeSlotView {
    Stream<ITypedIngredient<?>> getAllIngredients();

    RecipeIngredientRole getRole();
}
