// Stand-in for JEI 19's JeiHelpers: the focus factory, the registered recipe types and the platform fluid helper.
package mezz.jei.library.runtime;

import java.util.stream.Stream;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.helpers.IPlatformFluidHelper;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.library.recipes.RecipeManager;

public record JeiHelpers(IFocusFactory focusFactory, RecipeManager recipeManager, IPlatformFluidHelper<?> fluidHelper) implements IJeiHelpers {
    @Override
    public IFocusFactory getFocusFactory() {
        return focusFactory;
    }

    @Override
    public Stream<RecipeType<?>> getAllRecipeTypes() {
        return recipeManager.getRecipeTypes();
    }

    @Override
    public IPlatformFluidHelper<?> getPlatformFluidHelper() {
        return fluidHelper;
    }
}
