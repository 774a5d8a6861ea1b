// Stand-in for JEI 19's IIngredientType: a kind of ingredient (item stacks, fluids) with its uid and class.
package mezz.jei.api.ingredients;

public interface IIngredientType<T> {
    String getUid();

    Class<? extends T> getIngredientClass();
}
