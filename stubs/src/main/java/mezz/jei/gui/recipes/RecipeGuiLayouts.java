// Stand-in for JEI 19's RecipeGuiLayouts: the recipe layouts on the recipes screen's current page, drawn and hit-tested together.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.library.gui.recipes.RecipeLayout;
import net.minecraft.client.gui.GuiGraphics;

public class RecipeGuiLayouts {
    private final List<RecipeLayoutWithButtons<?>> recipeLayoutsWithButtons = new ArrayList<>();

    public void setRecipeLayouts(List<IRecipeLayoutDrawable<?>> layouts) {
        recipeLayoutsWithButtons.clear();
        for (IRecipeLayoutDrawable<?> layout : layouts) {
            recipeLayoutsWithButtons.add(new RecipeLayoutWithButtons<>(layout));
        }
    }

    /** Every recipe first, then the overlays, so a tooltip is never covered by the next recipe. */
    public void draw(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        for (RecipeLayoutWithButtons<?> layout : recipeLayoutsWithButtons) {
            layout.recipeLayout().drawRecipe(guiGraphics, mouseX, mouseY);
        }
        for (RecipeLayoutWithButtons<?> layout : recipeLayoutsWithButtons) {
            layout.recipeLayout().drawOverlays(guiGraphics, mouseX, mouseY);
        }
    }

    public Optional<ITypedIngredient<?>> getIngredientUnderMouse(double mouseX, double mouseY) {
        for (RecipeLayoutWithButtons<?> layout : recipeLayoutsWithButtons) {
            if (layout.recipeLayout() instanceof RecipeLayout<?> recipeLayout) {
                Optional<ITypedIngredient<?>> ingredient = recipeLayout.getIngredientUnderMouse(mouseX, mouseY);
                if (ingredient.isPresent()) {
                    return ingredient;
                }
            }
        }
        return Optional.empty();
    }
}
