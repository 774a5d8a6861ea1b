/*
 * Converts JEI typed ingredients to the mod's recipe components and back. toComponent takes
 * non-empty item stacks directly. Other ingredients are read through JEI's ingredient helper for
 * their uid, name, amount, display stack and resource location. When JEI throws, it falls back to
 * an UNKNOWN component keyed by type uid and class name. resolve goes the other way by looking up
 * the type and ingredient uid. For fluids the uid lookup misses, it rebuilds a fluid ingredient
 * from the stored resource location and amount.
 */
package com.prilano.just_enough_crafting_tree.integration.jei;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponentType;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mezz.jei.api.helpers.IPlatformFluidHelper;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public final class JeiIngredientConverter {
    /**
     * Holds the type uids already reported, so the UNKNOWN-fallback debug message appears once per
     * type. The set is concurrent, so adds from several threads do not conflict.
     */
    private static final Set<String> LOGGED_UNKNOWN_TYPES = ConcurrentHashMap.newKeySet();

    private JeiIngredientConverter() {
    }

    public static RecipeComponent toComponent(IIngredientManager ingredientManager, ITypedIngredient<?> typed) {
        if (ingredientManager == null || typed == null || typed.getIngredient() == null) {
            return null;
        }

        // Non-empty item stacks skip the helper path entirely and become item components.
        Optional<ItemStack> itemStack = typed.getItemStack();
        if (itemStack.isPresent() && !itemStack.get().isEmpty()) {
            return RecipeComponent.item(itemStack.get());
        }

        try {
            return convertUnchecked(ingredientManager, typed);
        } catch (RuntimeException | LinkageError ignored) {
            Object ingredient = typed.getIngredient();
            String className = ingredient.getClass().getName();
            // The fallback key joins the type uid and the class name with a colon. The amount is
            // fixed at 1 and there is no display stack.
            return RecipeComponent.unknown(
                    typed.getType().getUid() + ":" + className,
                    ingredient.toString(),
                    1,
                    ItemStack.EMPTY
            );
        }
    }

    @SuppressWarnings("unchecked")
    private static RecipeComponent convertUnchecked(IIngredientManager ingredientManager, ITypedIngredient<?> typed) {
        IIngredientType<Object> type = (IIngredientType<Object>) typed.getType();
        Object ingredient = typed.getIngredient();

        IIngredientHelper<Object> helper = ingredientManager.getIngredientHelper(type);

        String typeUid = type.getUid();
        String ingredientUid = helper.getUniqueId(ingredient, UidContext.Ingredient);
        String displayName = helper.getDisplayName(ingredient);
        // JEI reports amounts as longs, and clampAmount maps them into the int range the component
        // stores.
        long rawAmount = helper.getAmount(ingredient);
        int amount = clampAmount(rawAmount);
        ItemStack displayStack = helper.getCheatItemStack(ingredient);
        ResourceLocation resourceLocation = helper.getResourceLocation(ingredient);
        // The data field holds the resource location text, which resolveFluid later parses to find
        // the fluid. Ingredients without a resource location store an empty string.
        String data = resourceLocation == null ? "" : resourceLocation.toString();

        RecipeComponentType componentType = RecipeComponent.inferType(typeUid, type.getIngredientClass());
        // add returns true only the first time a uid is seen, which limits logging to once per
        // type.
        if (componentType == RecipeComponentType.UNKNOWN && LOGGED_UNKNOWN_TYPES.add(typeUid)) {
            JustEnoughCraftingTree.LOGGER.debug(
                    "JECT is using the UNKNOWN fallback for JEI ingredient type {} ({})",
                    typeUid,
                    type.getIngredientClass().getName()
            );
        }

        return new RecipeComponent(componentType, typeUid, ingredientUid, displayName, amount, data, displayStack);
    }

    public static Optional<ITypedIngredient<?>> resolve(IIngredientManager ingredientManager, RecipeComponent component) {
        // Item components are excluded here and give an empty result.
        if (ingredientManager == null || component == null || component.isItem()) {
            return Optional.empty();
        }

        Optional<IIngredientType<?>> typeOptional = ingredientManager.getIngredientTypeForUid(component.ingredientTypeUid());
        if (typeOptional.isEmpty()) {
            return Optional.empty();
        }

        IIngredientType<?> type = typeOptional.get();
        return resolve(ingredientManager, type, component.ingredientUid());
    }

    public static Optional<ITypedIngredient<?>> resolve(IJeiRuntime runtime, RecipeComponent component) {
        if (runtime == null) {
            return Optional.empty();
        }

        IIngredientManager ingredientManager = runtime.getIngredientManager();
        Optional<ITypedIngredient<?>> resolved = resolve(ingredientManager, component);
        // Only a fluid component whose uid lookup failed goes on to the rebuild path. Every other
        // result is returned as is.
        if (resolved.isPresent() || component == null || component.type() != RecipeComponentType.FLUID) {
            return resolved;
        }

        return resolveFluid(runtime, component);
    }

    @SuppressWarnings("unchecked")
    private static Optional<ITypedIngredient<?>> resolve(
            IIngredientManager ingredientManager,
            IIngredientType<?> type,
            String ingredientUid
    ) {
        return ingredientManager.getTypedIngredientByUid((IIngredientType<Object>) type, ingredientUid)
                .map(typed -> typed);
    }

    @SuppressWarnings("unchecked")
    private static Optional<ITypedIngredient<?>> resolveFluid(IJeiRuntime runtime, RecipeComponent component) {
        // tryParse returns null instead of throwing on malformed text, so bad data yields an empty
        // result.
        ResourceLocation fluidId = ResourceLocation.tryParse(component.data());
        if (fluidId == null) {
            return Optional.empty();
        }

        // The fluid must still be registered; an unknown id gives an empty result.
        Optional<Holder.Reference<Fluid>> fluid = BuiltInRegistries.FLUID.getHolder(fluidId);
        if (fluid.isEmpty()) {
            return Optional.empty();
        }

        IPlatformFluidHelper<?> fluidHelper = runtime.getJeiHelpers().getPlatformFluidHelper();
        // The ingredient is rebuilt with the component's stored amount, so it keeps the original
        // quantity.
        Object ingredient = createFluidIngredient(fluidHelper, fluid.get(), component.amount());
        return runtime.getIngredientManager()
                .createTypedIngredient((IIngredientType<Object>) fluidHelper.getFluidIngredientType(), ingredient)
                .map(typed -> typed);
    }

    @SuppressWarnings("unchecked")
    private static Object createFluidIngredient(
            IPlatformFluidHelper<?> fluidHelper,
            Holder.Reference<Fluid> fluid,
            int amount
    ) {
        return ((IPlatformFluidHelper<Object>) fluidHelper).create(fluid, amount);
    }

    private static int clampAmount(long amount) {
        // For example, 0 or a negative value becomes 1, 5,000,000,000 becomes Integer.MAX_VALUE,
        // and 250 stays 250.
        if (amount <= 0L) {
            return 1;
        }
        if (amount > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) amount;
    }
}
