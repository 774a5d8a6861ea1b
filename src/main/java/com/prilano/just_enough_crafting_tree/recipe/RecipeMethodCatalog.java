/*
 * Source of a list of RecipeMethod entries.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;

public interface RecipeMethodCatalog {
    List<RecipeMethod> getRecipeMethods();
}
