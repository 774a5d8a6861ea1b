// Stand-in for JEI 19's IClickableIngredient: an ingredient shown on a screen, with its area.
package mezz.jei.api.runtime;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IClickableIngredient<T> {
    ITypedIngredient<T> getTypedIngredient();
}
