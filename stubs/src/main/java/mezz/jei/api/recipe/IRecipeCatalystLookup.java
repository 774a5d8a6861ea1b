// Stand-in for JEI 19's IRecipeCatalystLookup: a query for the catalysts (stations) of a recipe type.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;

public interface IRecipeCatalystLookup {
    IRecipeCatalystLookup includeHidden();

    Stream<ITypedIngredient<?>> get();
}
