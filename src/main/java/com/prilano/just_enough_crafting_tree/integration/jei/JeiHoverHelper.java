/*
 * Finds the ingredient under the mouse across JEI's surfaces and turns it into a recipe component.
 * It checks, in order, clickable ingredients on the current screen, the ingredient list overlay,
 * the bookmark overlay, and finally item stacks in the recipes view. The first one that converts
 * is returned. Null is returned when JEI is absent, when nothing is hovered, or when any JEI call
 * fails.
 */
package com.prilano.just_enough_crafting_tree.integration.jei;

import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.item.ItemStack;

public final class JeiHoverHelper {
    private JeiHoverHelper() {}

    public static RecipeComponent getHoveredComponent(Minecraft client) {
        IJeiRuntime runtime = JeiRuntimeHolder.getRuntime();
        if (runtime == null || client == null) {
            return null;
        }

        Screen screen = client.screen;
        // Converts raw window pixels to GUI-scaled coordinates. For example, 960 pixels on a
        // 1920-wide window with a scaled width of 480 gives 240.
        double mouseX = client.mouseHandler.xpos() * client.getWindow().getGuiScaledWidth() / client.getWindow().getScreenWidth();
        double mouseY = client.mouseHandler.ypos() * client.getWindow().getGuiScaledHeight() / client.getWindow().getScreenHeight();

        try {
            if (screen != null) {
                // Entries without a typed ingredient, or that fail to convert, are skipped; the
                // first remaining entry wins.
                Optional<RecipeComponent> clickable = runtime.getScreenHelper()
                        .getClickableIngredientUnderMouse(screen, mouseX, mouseY)
                        .map(JeiHoverHelper::typedIngredient)
                        .filter(typed -> typed != null)
                        .map(typed -> JeiIngredientConverter.toComponent(runtime.getIngredientManager(), typed))
                        .filter(component -> component != null)
                        .findFirst();
                if (clickable.isPresent()) {
                    return clickable.get();
                }
            }

            Optional<ITypedIngredient<?>> overlay = runtime.getIngredientListOverlay().getIngredientUnderMouse();
            if (overlay.isPresent()) {
                RecipeComponent component = JeiIngredientConverter.toComponent(runtime.getIngredientManager(), overlay.get());
                if (component != null) {
                    return component;
                }
            }

            Optional<ITypedIngredient<?>> bookmark = runtime.getBookmarkOverlay().getIngredientUnderMouse();
            if (bookmark.isPresent()) {
                RecipeComponent component = JeiIngredientConverter.toComponent(runtime.getIngredientManager(), bookmark.get());
                if (component != null) {
                    return component;
                }
            }

            // This last step only asks for item stacks, so non-item ingredients in the recipes
            // view are not found here. An empty stack counts as nothing hovered.
            Optional<ItemStack> recipeGuiItem = runtime.getRecipesGui().getIngredientUnderMouse(VanillaTypes.ITEM_STACK);
            return recipeGuiItem.isPresent() && !recipeGuiItem.get().isEmpty()
                    ? RecipeComponent.item(recipeGuiItem.get())
                    : null;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Non-item components and an empty hover both give ItemStack.EMPTY.
     */
    public static ItemStack getHoveredStack(Minecraft client) {
        RecipeComponent component = getHoveredComponent(client);
        return component != null && component.isItem()
                ? ItemStacks.singleCopy(component.displayStack())
                : ItemStack.EMPTY;
    }

    private static ITypedIngredient<?> typedIngredient(IClickableIngredient<?> clickable) {
        return clickable.getTypedIngredient();
    }
}
