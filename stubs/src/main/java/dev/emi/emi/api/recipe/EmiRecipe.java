// Stand-in for EMI's EmiRecipe: a recipe as EMI shows it, with its category, inputs, outputs and catalysts.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

/**
 * Unlike EMI's, this asks a recipe for no id, display size or widgets.
 */
public interface EmiRecipe {
    EmiRecipeCategory getCategory();

    List<EmiIngredient> getInputs();

    List<EmiStack> getOutputs();

    default List<EmiIngredient> getCatalysts() {
        return List.of();
    }
}
