/*
 * Kinds of recipe component, with UNKNOWN as the fallback kind.
 */
package com.prilano.just_enough_crafting_tree.recipe;

public enum RecipeComponentType {
    ITEM,
    FLUID,
    CHEMICAL,
    TAG,
    UNKNOWN
}
