// Stand-in for JEI 19's IJeiHelpers: the focus factory, recipe types and fluid helper.
package mezz.jei.api.helpers;

import java.util.stream.Stream;

import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;

public interface IJeiHelpers {
    IFocusFactory getFocusFactory();

    Stream<RecipeType<?>> getAllRecipeTypes();

    IPlatformFluidHelper<?> getPlatformFluidHelper();
}
