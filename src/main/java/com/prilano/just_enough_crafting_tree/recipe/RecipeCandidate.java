/*
 * Immutable description of one way to obtain an item: label, output count, output, input and
 * station slot lists, an optional layout renderer, and a method identity made of key, group and
 * label. The compact constructor normalises every field, replacing null lists with empty copies
 * and blank text with defaults. Method fields left null by the shorter constructors are derived
 * from the label. method() packs the identity into a RecipeMethod.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;

public record RecipeCandidate(
        String label,
        int outputCount,
        List<RecipeSlot> outputSlots,
        List<RecipeSlot> inputSlots,
        List<RecipeSlot> stationSlots,
        RecipeLayoutRenderer renderer,
        String methodKey,
        String methodGroup,
        String methodLabel)
        implements RecipeCandidateView<RecipeComponent, RecipeSlot> {
    /**
     * Order matters here. label is defaulted first and feeds methodLabel and methodGroup, and both
     * of those must be final before methodKey is derived from them.
     */
    public RecipeCandidate {
        label = label == null || label.isBlank() ? "Recipe" : label;
        // Zero or negative counts become 1.
        outputCount = Math.max(1, outputCount);
        // List.copyOf makes the record's lists unmodifiable and throws on null elements.
        outputSlots = outputSlots == null ? List.of() : List.copyOf(outputSlots);
        inputSlots = inputSlots == null ? List.of() : List.copyOf(inputSlots);
        stationSlots = stationSlots == null ? List.of() : List.copyOf(stationSlots);
        methodLabel = methodLabel == null || methodLabel.isBlank()
                ? defaultMethodLabel(label)
                : methodLabel;
        methodGroup = methodGroup == null || methodGroup.isBlank()
                ? defaultMethodGroup(label)
                : methodGroup;
        // Worked example: label "just_enough_crafting_tree:natural/tree_growth/oak" gives group
        // "Natural", method label "Tree Growth" and key "natural:tree_growth".
        methodKey = methodKey == null || methodKey.isBlank()
                ? defaultMethodKey(methodGroup, methodLabel)
                : methodKey;
    }

    public RecipeCandidate(
            String label,
            int outputCount,
            List<RecipeSlot> outputSlots,
            List<RecipeSlot> inputSlots,
            List<RecipeSlot> stationSlots,
            RecipeLayoutRenderer layoutRenderer
    ) {
        // Passing null method fields makes the compact constructor derive all three.
        this(label, outputCount, outputSlots, inputSlots, stationSlots, layoutRenderer, null, null, null);
    }

    public RecipeCandidate(
            String label,
            int outputCount,
            List<RecipeSlot> inputSlots,
            List<RecipeSlot> stationSlots
    ) {
        // Recipes built this way have no output slots and no renderer.
        this(label, outputCount, List.of(), inputSlots, stationSlots, null);
    }

    public RecipeCandidate(
            String label,
            int outputCount,
            List<RecipeSlot> outputSlots,
            List<RecipeSlot> inputSlots,
            List<RecipeSlot> stationSlots
    ) {
        this(label, outputCount, outputSlots, inputSlots, stationSlots, null);
    }

    public RecipeCandidate(
            String label,
            int outputCount,
            List<RecipeSlot> inputSlots,
            List<RecipeSlot> stationSlots,
            RecipeLayoutRenderer layoutRenderer
    ) {
        this(label, outputCount, List.of(), inputSlots, stationSlots, layoutRenderer);
    }

    public boolean hasStations() {
        return !stationSlots.isEmpty();
    }

    public RecipeMethod method() {
        return new RecipeMethod(methodKey, methodGroup, methodLabel);
    }

    private static String defaultMethodGroup(String label) {
        // Only labels with the natural prefix are grouped as "Natural".
        return label != null && label.startsWith("just_enough_crafting_tree:natural/") ? "Natural" : "Other";
    }

    private static String defaultMethodLabel(String label) {
        if (label != null && label.startsWith("just_enough_crafting_tree:natural/")) {
            String method = label.substring("just_enough_crafting_tree:natural/".length());
            int slash = method.indexOf('/');
            // Only the first path segment after the prefix names the method; "tree_growth/oak"
            // becomes "tree_growth".
            if (slash >= 0) method = method.substring(0, slash);
            // A prefix followed by nothing, or by a leading slash, falls back to "Natural".
            if (method.isBlank()) return "Natural";
            StringBuilder titled = new StringBuilder(method.length());
            boolean upper = true;
            for (int index = 0; index < method.length(); index++) {
                char character = method.charAt(index);
                // Separators become spaces and the next character is upper-cased, so "tree_growth"
                // becomes "Tree Growth".
                if (character == '_' || character == '-' || character == '/') {
                    titled.append(' ');
                    upper = true;
                } else {
                    titled.append(upper ? Character.toUpperCase(character) : character);
                    upper = false;
                }
            }
            return titled.toString();
        }
        // Other labels are reused as the method label; in the compact constructor label is already
        // non-blank at this point.
        return label == null || label.isBlank() ? "Recipe" : label;
    }

    private static String defaultMethodKey(String group, String label) {
        String seed = (group == null ? "other" : group) + ":" + (label == null ? "recipe" : label);
        StringBuilder normalized = new StringBuilder(seed.length());
        for (int index = 0; index < seed.length(); index++) {
            char character = Character.toLowerCase(seed.charAt(index));
            // Keeps lower-cased ASCII letters, digits and : _ - /, turns whitespace into '_' and
            // drops everything else. For example, "Other:Blast Furnace!" becomes
            // "other:blast_furnace".
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9')
                    || character == ':' || character == '_' || character == '-' || character == '/') {
                normalized.append(character);
            } else if (Character.isWhitespace(character)) {
                normalized.append('_');
            }
        }
        return normalized.isEmpty() ? "other:recipe" : normalized.toString();
    }
}
