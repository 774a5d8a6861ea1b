// Stand-in for JEI 19's JeiRuntime: the parts of a running JEI that plugins are handed.
package mezz.jei.library.runtime;

import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.runtime.IBookmarkOverlay;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.api.runtime.IScreenHelper;
import mezz.jei.gui.overlay.IngredientListOverlay;

/**
 * This holds only seven parts, whereas JEI's runtime also gives others, such as the ingredient
 * filter and ingredient visibility.
 */
public record JeiRuntime(IRecipeManager recipeManager, IRecipesGui recipesGui, IJeiHelpers jeiHelpers,
                         IIngredientManager ingredientManager, IScreenHelper screenHelper,
                         IngredientListOverlay ingredientListOverlay, IBookmarkOverlay bookmarkOverlay) implements IJeiRuntime {
    @Override
    public IRecipeManager getRecipeManager() {
        return recipeManager;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return recipesGui;
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return jeiHelpers;
    }

    @Override
    public IIngredientManager getIngredientManager() {
        return ingredientManager;
    }

    @Override
    public IScreenHelper getScreenHelper() {
        return screenHelper;
    }

    @Override
    public IngredientListOverlay getIngredientListOverlay() {
        return ingredientListOverlay;
    }

    @Override
    public IBookmarkOverlay getBookmarkOverlay() {
        return bookmarkOverlay;
    }
}
