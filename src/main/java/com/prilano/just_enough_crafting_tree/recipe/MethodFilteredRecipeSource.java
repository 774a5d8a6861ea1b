/*
 * Wraps a RecipeSource and hides candidates whose methodKey is listed as disabled for the
 * component's stableKey. A null delegate gives empty results, and a null map means nothing is
 * disabled. Paged requests with disabled methods go to the delegate's
 * getRecipePageExcludingMethods so the delegate does the filtering. getRecipeCount and
 * getRecipeMethods pass through to the delegate without this filtering.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MethodFilteredRecipeSource implements RecipeSource, RecipeMethodCatalog {
    private final RecipeSource delegate;
    private final Map<String, Set<String>> disabledMethodsByComponent;
    public MethodFilteredRecipeSource(RecipeSource delegate, Map<String, Set<String>> disabledMethodsByComponent) {
        this.delegate = delegate; this.disabledMethodsByComponent = disabledMethodsByComponent == null ? Map.of() : disabledMethodsByComponent;
    }
    @Override public List<RecipeCandidate> getRecipesFor(RecipeComponent component) {
        // A null list from the delegate is treated as empty.
        List<RecipeCandidate> source = delegate == null ? List.of() : delegate.getRecipesFor(component);
        Set<String> disabled = component == null ? Set.of() : disabledMethodsByComponent.getOrDefault(component.stableKey(), Set.of());
        // When nothing is disabled or there is nothing to filter, the delegate's list is returned
        // unchanged.
        if (source == null || source.isEmpty() || disabled.isEmpty()) return source == null ? List.of() : source;
        // Null candidates are dropped along with disabled ones, and the result is an unmodifiable
        // list.
        return source.stream().filter(candidate -> candidate != null && !disabled.contains(candidate.methodKey())).toList();
    }
    @Override public List<RecipeCandidate> getRecipesFor(RecipeComponent component, int maximum) {
        Set<String> disabled = component == null ? Set.of() : disabledMethodsByComponent.getOrDefault(component.stableKey(), Set.of());
        // With nothing disabled, the delegate's own bounded query is used as is.
        if (disabled.isEmpty()) return delegate == null ? List.of() : delegate.getRecipesFor(component, maximum);
        // A non-positive maximum returns the whole filtered list; otherwise the
        // first page of the filtered list is used.
        return maximum <= 0 ? getRecipesFor(component) : getRecipePage(component, 0, maximum).recipes();
    }
    @Override
    public RecipePage<RecipeCandidate> getRecipePage(RecipeComponent component, int offset, int pageSize) {
        // Returns an empty page without calling the delegate for a null component, a non-positive
        // page size or a missing delegate.
        if (component == null || pageSize <= 0 || delegate == null) return RecipePage.empty();
        Set<String> disabled = disabledMethodsByComponent.getOrDefault(component.stableKey(), Set.of());
        if (disabled.isEmpty()) return delegate.getRecipePage(component, offset, pageSize);
        return delegate.getRecipePageExcludingMethods(component, offset, pageSize, disabled);
    }
    @Override public int getRecipeCount(RecipeComponent component) { return delegate == null ? 0 : delegate.getRecipeCount(component); }
    /**
     * Methods are only listed when the delegate is itself a RecipeMethodCatalog.
     */
    @Override public List<RecipeMethod> getRecipeMethods() { return delegate instanceof RecipeMethodCatalog catalog ? catalog.getRecipeMethods() : List.of(); }
}
