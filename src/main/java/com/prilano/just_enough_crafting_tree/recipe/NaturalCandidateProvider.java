/*
 * Contract for supplying the recipe candidates that can produce a given item.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;

import net.minecraft.world.item.Item;

public interface NaturalCandidateProvider {
    List<RecipeCandidate> getCandidates(Item output);
}
