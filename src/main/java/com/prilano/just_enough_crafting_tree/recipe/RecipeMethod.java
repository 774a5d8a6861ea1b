package com.prilano.just_enough_crafting_tree.recipe;

/**
 * A way of obtaining items, such as a crafting table or a furnace: a stable key, the group it is
 * listed under and the label shown for it.
 */
public record RecipeMethod(String key, String group, String label) {
}
