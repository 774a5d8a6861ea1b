// Stand-in for JEI 19's IRecipesGui: JEI's recipes screen.
package mezz.jei.api.runtime;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.recipe.IFocus;

public interface IRecipesGui {
    void show(List<IFocus<?>> focuses);

    <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> ingredientType);
}
