/*
 * Supplies candidate recipes for a target component. An implementation only has to provide
 * getRecipesFor(RecipeComponent); the default methods add paging, counting, method filtering and
 * ItemStack shortcuts on top of it. The limited lookup and the filtered page both go through
 * getRecipePage, so overriding that method changes their behaviour as well. The filtered page
 * keeps requesting more entries and skips candidates whose method key is blocked, until the page
 * is full or the source stops advancing.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

public interface RecipeSource {
    List<RecipeCandidate> getRecipesFor(RecipeComponent target);

    default RecipePage<RecipeCandidate> getRecipePage(RecipeComponent target, int offset, int limit) {
        // A null target or a non-positive limit returns an empty page without querying the source.
        if (target == null || limit <= 0) {
            return RecipePage.empty();
        }

        return RecipePage.fromCandidates(getRecipesFor(target), offset, limit);
    }

    default int getRecipeCount(RecipeComponent target) {
        // -1 signals that the count is unknown unless an implementation overrides this.
        return -1;
    }

    default RecipePage<RecipeCandidate> getRecipePageExcludingMethods(
        RecipeComponent target,
        int offset,
        int limit,
        Set<String> blockedMethodKeys
    ) {
        if (target == null || limit <= 0) {
            return RecipePage.empty();
        }

        Set<String> blocked = blockedMethodKeys == null ? Set.of() : blockedMethodKeys;

        // With nothing blocked, the plain page is returned and the filtering loop is skipped.
        if (blocked.isEmpty()) {
            return getRecipePage(target, offset, limit);
        }

        List<RecipeCandidate> recipes = new ArrayList<>(limit);
        List<Integer> sourceIndexes = new ArrayList<>(limit);
        // A negative offset is treated as 0.
        int normalizedOffset = Math.max(0, offset);
        int nextOffset = normalizedOffset;
        int reportedTotalSize = 0;

        // Keep fetching source pages until enough non-blocked recipes are collected or the source runs out.
        while (recipes.size() < limit) {
            // Requests only the shortfall, e.g. limit 10 with 7 already kept asks for 3.
            int fetchLimit = limit - recipes.size();
            RecipePage<RecipeCandidate> sourcePage = getRecipePage(target, nextOffset, fetchLimit);
            reportedTotalSize = sourcePage.totalSize();

            boolean reachedTargetCount = false;

            for (int localIndex = 0; localIndex < sourcePage.recipes().size(); localIndex++) {
                RecipeCandidate candidate = sourcePage.recipes().get(localIndex);
                // Records the position in the unfiltered source, so kept entries map back to their
                // original indexes despite the gaps left by skipped ones.
                int sourceIndex = sourcePage.sourceIndexAt(localIndex);

                if (candidate == null || blocked.contains(candidate.methodKey())) {
                    continue;
                }

                recipes.add(candidate);
                sourceIndexes.add(sourceIndex);

                if (recipes.size() >= limit) {
                    // Resumes right after the last kept entry, e.g. kept at source index 14 gives
                    // 15.
                    nextOffset = sourceIndex + 1;
                    reachedTargetCount = true;
                    break;
                }
            }

            if (reachedTargetCount || recipes.size() >= limit || sourcePage.nextOffset() >= sourcePage.totalSize()) {
                nextOffset = Math.max(nextOffset, sourcePage.nextOffset());
                break;
            }

            // Stops if the source does not advance its offset; without this check such a source
            // would loop forever.
            if (sourcePage.nextOffset() <= nextOffset) {
                break;
            }

            nextOffset = sourcePage.nextOffset();
        }

        // The total comes from the last source page, so it still counts blocked entries.
        return new RecipePage<>(
            recipes,
            sourceIndexes,
            normalizedOffset,
            Math.max(normalizedOffset, nextOffset),
            reportedTotalSize
        );
    }

    default List<RecipeCandidate> getRecipesFor(RecipeComponent target, int limit) {
        // A non-positive limit means no limit and returns the full list.
        return limit <= 0 ? getRecipesFor(target) : getRecipePage(target, 0, limit).recipes();
    }

    default List<RecipeCandidate> getRecipesFor(ItemStack target) {
        // A null or empty stack gives an empty list without consulting the source.
        return target == null || target.isEmpty() ? List.of() : getRecipesFor(RecipeComponent.item(target));
    }

    default List<RecipeCandidate> getRecipesFor(ItemStack target, int limit) {
        return target == null || target.isEmpty() ? List.of() : getRecipesFor(RecipeComponent.item(target), limit);
    }
}
