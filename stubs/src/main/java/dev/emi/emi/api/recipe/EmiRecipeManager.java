// Stand-in for EMI's EmiRecipeManager: finds the loaded recipes that make a stack.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;

import java.util.List;

public interface EmiRecipeManager {
    List<EmiRecipe> getRecipesByOutput(EmiStack stack);
}
