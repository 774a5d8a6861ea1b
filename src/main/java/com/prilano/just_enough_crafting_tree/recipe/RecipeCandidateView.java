/*
 * Read-only view of a recipe candidate: label, method key, output count, and output, input and
 * station slots.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;

public interface RecipeCandidateView<C, S extends RecipeSlotView<C>> {
    String label();

    int outputCount();

    List<S> outputSlots();

    List<S> inputSlots();

    List<S> stationSlots();

    String methodKey();
}
