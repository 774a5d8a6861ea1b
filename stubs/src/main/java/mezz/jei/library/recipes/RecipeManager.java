// Stand-in for JEI 19's RecipeManager: the loaded recipes sorted into categories, with recipe, category and catalyst lookups and recipe layouts.
package mezz.jei.library.recipes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Collections;
import java.util.stream.Stream;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeCatalystLookup;
import mezz.jei.api.recipe.IRecipeCategoriesLookup;
import mezz.jei.api.recipe.IRecipeLookup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.gui.ingredients.RecipeSlot;
import mezz.jei.library.gui.recipes.RecipeLayout;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.ingredients.TypedIngredient;
import mezz.jei.library.plugins.vanilla.VanillaRecipeCategory;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipeManager implements IRecipeManager {
    private final Map<RecipeType<?>, VanillaRecipeCategory<?>> categories = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> recipes = new LinkedHashMap<>();
    /** Slots are laid out once per recipe; lookups match focuses against them. */
    private final Map<Object, List<RecipeSlot>> slots = new IdentityHashMap<>();
    private final Set<Object> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    private final IngredientManager ingredientManager;
    private final HolderLookup.Provider registries;

    /** Each loaded recipe goes to the first category that accepts it; recipes no category can show are left out. */
    public RecipeManager(List<VanillaRecipeCategory<?>> categoryList, Collection<RecipeHolder<?>> loaded,
                         IngredientManager ingredientManager, HolderLookup.Provider registries) {
        this.ingredientManager = ingredientManager;
        this.registries = registries;
        for (VanillaRecipeCategory<?> category : categoryList) {
            categories.put(category.getRecipeType(), category);
            recipes.put(category.getRecipeType(), new ArrayList<>());
        }
        for (RecipeHolder<?> holder : loaded) {
            categoryList.stream().filter(category -> category.accepts(holder)).findFirst()
                    .ifPresent(category -> {
                        recipes.get(category.getRecipeType()).add(holder);
                        shown.add(holder);
                    });
        }
    }

    public Stream<RecipeType<?>> getRecipeTypes() {
        return categories.keySet().stream();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<RecipeSlot> slotsOf(VanillaRecipeCategory<?> category, Object recipe) {
        return slots.computeIfAbsent(recipe, key -> ((VanillaRecipeCategory) category).createSlots((RecipeHolder) key, registries));
    }

    /** Input and output focuses match a slot of that role holding the ingredient; a catalyst focus matches every recipe its station makes. */
    private boolean matches(VanillaRecipeCategory<?> category, Object recipe, IFocus<?> focus) {
        String key = ingredientManager.keyOf(focus.getTypedValue());
        if (focus.getRole() == RecipeIngredientRole.CATALYST) {
            return category.getCatalysts().stream().anyMatch(stack -> ingredientManager.keyOf(new TypedIngredient<>(VanillaTypes.ITEM_STACK, stack)).equals(key));
        }
        return slotsOf(category, recipe).stream()
                .filter(slot -> slot.role() == focus.getRole())
                .flatMap(RecipeSlot::getAllIngredients)
                .anyMatch(ingredient -> ingredientManager.keyOf(ingredient).equals(key));
    }

    @Override
    public <R> IRecipeLookup<R> createRecipeLookup(RecipeType<R> recipeType) {
        return new IRecipeLookup<>() {
            private final List<IFocus<?>> focuses = new ArrayList<>();

            @Override
            public IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> limit) {
                focuses.addAll(limit);
                return this;
            }

            /** No recipe is hidden here. */
            @Override
            public IRecipeLookup<R> includeHidden() {
                return this;
            }

            /** With focuses, a recipe is kept when it matches any of them. */
            @Override
            @SuppressWarnings("unchecked")
            public Stream<R> get() {
                VanillaRecipeCategory<?> category = categories.get(recipeType);
                if (category == null) {
                    return Stream.empty();
                }
                return recipes.get(recipeType).stream()
                        .filter(recipe -> focuses.isEmpty() || focuses.stream().anyMatch(focus -> matches(category, recipe, focus)))
                        .map(recipe -> (R) recipe);
            }
        };
    }

    @Override
    public IRecipeCategoriesLookup createRecipeCategoryLookup() {
        return new IRecipeCategoriesLookup() {
            private Collection<RecipeType<?>> types;
            private boolean includeHidden;

            @Override
            public IRecipeCategoriesLookup limitTypes(Collection<RecipeType<?>> recipeTypes) {
                types = List.copyOf(recipeTypes);
                return this;
            }

            @Override
            public IRecipeCategoriesLookup includeHidden() {
                includeHidden = true;
                return this;
            }

            /** A category with no recipes is hidden unless hidden ones are asked for. */
            @Override
            public Stream<IRecipeCategory<?>> get() {
                return categories.values().stream()
                        .filter(category -> types == null || types.contains(category.getRecipeType()))
                        .filter(category -> includeHidden || !recipes.get(category.getRecipeType()).isEmpty())
                        .map(category -> (IRecipeCategory<?>) category);
            }
        };
    }

    @Override
    public IRecipeCatalystLookup createRecipeCatalystLookup(RecipeType<?> recipeType) {
        return new IRecipeCatalystLookup() {
            @Override
            public IRecipeCatalystLookup includeHidden() {
                // This changes nothing here, so the same station items come back either way,
                // whereas in JEI it also brings in catalysts that were hidden.
                return this;
            }

            @Override
            public Stream<ITypedIngredient<?>> get() {
                VanillaRecipeCategory<?> category = categories.get(recipeType);
                return category == null ? Stream.empty() : category.getCatalysts().stream()
                        .map(stack -> (ITypedIngredient<?>) new TypedIngredient<>(VanillaTypes.ITEM_STACK, stack));
            }
        };
    }

    /** Only this manager's categories can lay out recipes, and only recipes they hold. */
    @Override
    public <T> Optional<IRecipeLayoutDrawable<T>> createRecipeLayoutDrawable(IRecipeCategory<T> recipeCategory, T recipe, IFocusGroup focusGroup) {
        VanillaRecipeCategory<?> category = categories.get(recipeCategory.getRecipeType());
        if (category != recipeCategory || !shown.contains(recipe)) {
            return Optional.empty();
        }
        return Optional.of(new RecipeLayout<>(category, recipe, slotsOf(category, recipe), focusGroup, ingredientManager));
    }
}
