// Stand-in for JEI 19's FocusFactory: makes focuses through the ingredient manager, which refuses empty ingredients.
package mezz.jei.library.focus;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IIngredientManager;

public class FocusFactory implements IFocusFactory {
    private final IIngredientManager ingredientManager;

    public FocusFactory(IIngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, IIngredientType<V> ingredientType, V ingredient) {
        ITypedIngredient<V> typed = ingredientManager.createTypedIngredient(ingredientType, ingredient)
                .orElseThrow(() -> new IllegalArgumentException("Focus value is not a valid ingredient: " + ingredient));
        return new Focus<>(role, typed);
    }

    @Override
    public <V> IFocus<V> createFocus(RecipeIngredientRole role, ITypedIngredient<V> typedIngredient) {
        return new Focus<>(role, typedIngredient);
    }

    @Override
    public IFocusGroup getEmptyFocusGroup() {
        return FocusGroup.EMPTY;
    }
}
