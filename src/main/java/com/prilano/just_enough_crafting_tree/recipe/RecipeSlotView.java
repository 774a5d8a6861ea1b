/*
 * Exposes a slot's components and per-craft count, generic over component type.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;

public interface RecipeSlotView<C> {
    List<C> components();

    int countPerCraft();
}
