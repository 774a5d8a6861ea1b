package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;

import net.minecraft.class_1792;

/**
 * Supplies recipe candidates for an output item; callers get a list per item.
 */
public interface NaturalCandidateProvider {
    List<RecipeCandidate> getCandidates(class_1792 output);
}
