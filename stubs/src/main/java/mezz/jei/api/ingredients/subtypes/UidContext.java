// Stand-in for JEI 19's UidContext: what a unique id is asked for.
package mezz.jei.api.ingredients.subtypes;

public enum UidContext {
    Ingredient,
    Recipe
}
