// Stand-in for JEI 19's IRecipeCategoriesLookup: a query for recipe categories.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

import mezz.jei.api.recipe.category.IRecipeCategory;

public interface IRecipeCategoriesLookup {
    IRecipeCategoriesLookup limitTypes(Collection<RecipeType<?>> recipeTypes);

    IRecipeCategoriesLookup includeHidden();

    Stream<IRecipeCategory<?>> get();
}
