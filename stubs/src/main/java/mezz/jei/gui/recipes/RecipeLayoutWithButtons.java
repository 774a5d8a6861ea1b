// Stand-in for JEI 19's RecipeLayoutWithButtons: one recipe layout on the recipes screen; no transfer or bookmark buttons exist here.
package mezz.jei.gui.recipes;

import mezz.jei.api.gui.IRecipeLayoutDrawable;

public record RecipeLayoutWithButtons<R>(IRecipeLayoutDrawable<R> recipeLayout) {
}
