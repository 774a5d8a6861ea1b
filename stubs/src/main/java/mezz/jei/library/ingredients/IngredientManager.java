// Stand-in for JEI 19's IngredientManager: the registered ingredient types with their helpers, renderers and uid lookups.
package mezz.jei.library.ingredients;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;

public class IngredientManager implements IIngredientManager {
    /** One ingredient type: how to name it, draw it, find a value by uid and tell a usable value. */
    private record Registration<V>(IIngredientHelper<V> helper, IIngredientRenderer<V> renderer,
                                   Function<String, Optional<V>> byUid, Predicate<V> valid) {
    }

    private final Map<IIngredientType<?>, Registration<?>> registrations = new LinkedHashMap<>();

    public <V> void register(IIngredientType<V> type, IIngredientHelper<V> helper, IIngredientRenderer<V> renderer,
                             Function<String, Optional<V>> byUid, Predicate<V> valid) {
        registrations.put(type, new Registration<>(helper, renderer, byUid, valid));
    }

    @SuppressWarnings("unchecked")
    private <V> Registration<V> registration(IIngredientType<V> type) {
        Registration<V> registration = (Registration<V>) registrations.get(type);
        if (registration == null) {
            throw new IllegalArgumentException("Unknown ingredient type " + (type == null ? null : type.getUid()));
        }
        return registration;
    }

    @Override
    public <V> IIngredientHelper<V> getIngredientHelper(IIngredientType<V> ingredientType) {
        return registration(ingredientType).helper();
    }

    @Override
    public <V> IIngredientRenderer<V> getIngredientRenderer(IIngredientType<V> ingredientType) {
        return registration(ingredientType).renderer();
    }

    @Override
    public Optional<IIngredientType<?>> getIngredientTypeForUid(String uid) {
        return registrations.keySet().stream().filter(type -> type.getUid().equals(uid)).findFirst();
    }

    @Override
    public <V> Optional<ITypedIngredient<V>> getTypedIngredientByUid(IIngredientType<V> ingredientType, String ingredientUuid) {
        return registration(ingredientType).byUid().apply(ingredientUuid).flatMap(value -> createTypedIngredient(ingredientType, value));
    }

    @Override
    public <V> Optional<ITypedIngredient<V>> createTypedIngredient(IIngredientType<V> ingredientType, V ingredient) {
        if (ingredient == null || !registration(ingredientType).valid().test(ingredient)) {
            return Optional.empty();
        }
        return Optional.of(new TypedIngredient<>(ingredientType, ingredient));
    }

    /** The ingredient's identity across types: "type uid|ingredient uid", what focuses are matched by. */
    @SuppressWarnings("unchecked")
    public String keyOf(ITypedIngredient<?> typed) {
        IIngredientType<Object> type = (IIngredientType<Object>) typed.getType();
        return type.getUid() + "|" + getIngredientHelper(type).getUniqueId(typed.getIngredient(), UidContext.Ingredient);
    }
}
