// Stand-in for JEI 19's Focus: a typed ingredient looked up in one role (recipes making it, or using it).
package mezz.jei.library.focus;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;

public record Focus<V>(RecipeIngredientRole role, ITypedIngredient<V> typedValue) implements IFocus<V> {
    @Override
    public ITypedIngredient<V> getTypedValue() {
        return typedValue;
    }

    @Override
    public RecipeIngredientRole getRole() {
        return role;
    }
}
