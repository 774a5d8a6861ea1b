/*
 * Scores recipe methods from their method key and label by matching lower-cased keywords,
 * including some French words, in the key without its namespace plus the label.
 * cookingMethodPriority ranks the cooking kinds, and both recipeOperationCost and standardPriority
 * add that rank to a base of 2.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.Locale;

public final class RecipeMethodCostPolicy {
    private RecipeMethodCostPolicy() {
    }

    /**
     * Normalizes first; the private overload expects text that is already normalized.
     */
    public static int cookingMethodPriority(String methodKey, String label) {
        return cookingMethodPriority(normalizedText(methodKey, label));
    }

    public static boolean isHeating(String methodKey, String label) {
        String text = normalizedText(methodKey, label);
        return text.contains("smelt")
                || text.contains("blast")
                || text.contains("smok")
                || text.contains("cook")
                || text.contains("furnace")
                || text.contains("cuisson")
                || text.contains("four")
                || text.contains("fondre");
    }

    /**
     * Crafting and stonecutting cost 1, cooking 2 to 5 from its rank, smithing 2, anything else 3;
     * 'craft' also matches 'crafting'.
     */
    public static int recipeOperationCost(String methodKey, String label) {
        String text = normalizedText(methodKey, label);
        if (text.contains("craft") || text.contains("stonecut")) {
            return 1;
        }
        int cookingPriority = cookingMethodPriority(text);
        if (cookingPriority >= 0) {
            return 2 + cookingPriority;
        }
        return text.contains("smith") ? 2 : 3;
    }

    /**
     * Natural beats special, which beats any text; 'crafting' gives 0, stonecutting 1, cooking 2
     * to 5, smithing 6 and anything else 10. Unlike recipeOperationCost, plain 'craft' without
     * 'crafting' falls through here.
     */
    public static int standardPriority(
            String methodKey,
            String label,
            boolean natural,
            boolean special
    ) {
        if (natural) {
            return 100;
        }
        if (special) {
            return 80;
        }
        String text = normalizedText(methodKey, label);
        if (text.contains("crafting")) {
            return 0;
        }
        if (text.contains("stonecut")) {
            return 1;
        }
        int cookingPriority = cookingMethodPriority(text);
        if (cookingPriority >= 0) {
            return 2 + cookingPriority;
        }
        return text.contains("smith") ? 6 : 10;
    }

    /**
     * Drops the text up to and including the first ':' only when something follows it; null inputs
     * become the text 'null'. 'minecraft:blasting' with label 'Blast Furnace' gives 'blasting
     * blast furnace'.
     */
    private static String normalizedText(String methodKey, String label) {
        String key = String.valueOf(methodKey);
        int namespaceSeparator = key.indexOf(':');
        if (namespaceSeparator >= 0 && namespaceSeparator + 1 < key.length()) {
            key = key.substring(namespaceSeparator + 1);
        }
        return (key + " " + String.valueOf(label)).toLowerCase(Locale.ROOT);
    }

    /**
     * Order matters: 'blast' is tested before 'furnace', so a blast furnace ranks 1 rather than 0;
     * -1 means no cooking keyword.
     */
    private static int cookingMethodPriority(String text) {
        if (text.contains("blast")) {
            return 1;
        }
        if (text.contains("smok")) {
            return 2;
        }
        if (text.contains("smelt") || text.contains("furnace") || text.contains("fondre")) {
            return 0;
        }
        return text.contains("cook") || text.contains("cuisson") || text.contains("four") ? 3 : -1;
    }
}
