/*
 * Finds the item stack under the mouse in EMI's overlay without a compile-time link to EMI. On
 * first use it looks up EMI's API classes and methods by reflection and records whether enough
 * were found. getHoveredStack asks EMI for the hovered interaction, preferring the lookup that
 * takes GUI coordinates, and then reduces the interaction's ingredient to its first non-empty item
 * stack. Missing EMI, missing methods or failed calls all give ItemStack.EMPTY.
 */
package com.prilano.just_enough_crafting_tree.integration.emi;

import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

public final class EmiHoverHelper {
    private static final Object INIT_LOCK = new Object();
    /**
     * Set once, inside the lock, before the lookup, so a failed lookup is never retried.
     */
    private static volatile boolean initAttempted;
    /**
     * True only when at least one hover lookup, getStack, getEmiStacks and getItemStack were all
     * found.
     */
    private static volatile boolean available;

    /**
     * Written only under INIT_LOCK, before initAttempted's volatile write becomes visible; each
     * stays null if its method was not found.
     */
    private static Method getHoveredStackWithCoordsMethod;
    private static Method getHoveredStackMethod;
    private static Method interactionIsEmptyMethod;
    private static Method interactionGetStackMethod;
    private static Method ingredientGetEmiStacksMethod;
    private static Method emiStackGetItemStackMethod;

    private EmiHoverHelper() {
    }

    /**
     * Returns EMPTY for a null client, when EMI is unavailable, when nothing is hovered, or when a
     * reflective call fails.
     */
    public static ItemStack getHoveredStack(Minecraft client) {
        if (client == null) {
            return ItemStack.EMPTY;
        }

        ensureInitialized();
        if (!available) {
            return ItemStack.EMPTY;
        }

        try {
            Object interaction = null;

            if (getHoveredStackWithCoordsMethod != null) {
                // Convert raw window mouse coordinates to scaled GUI coordinates
                int mouseX = (int) Math.round(client.mouseHandler.xpos() * (double) client.getWindow().getGuiScaledWidth()
                        / (double) client.getWindow().getScreenWidth());
                int mouseY = (int) Math.round(client.mouseHandler.ypos() * (double) client.getWindow().getGuiScaledHeight()
                        / (double) client.getWindow().getScreenHeight());
                interaction = getHoveredStackWithCoordsMethod.invoke(null, mouseX, mouseY, true);
            }

            // The single-argument lookup is used when the coordinate lookup is missing or returns
            // null.
            if (interaction == null && getHoveredStackMethod != null) {
                interaction = getHoveredStackMethod.invoke(null, true);
            }

            if (interaction == null) {
                return ItemStack.EMPTY;
            }

            // isEmpty is optional; without it the check is skipped and getStack decides.
            if (interactionIsEmptyMethod != null) {
                Object empty = interactionIsEmptyMethod.invoke(interaction);
                if (Boolean.TRUE.equals(empty)) {
                    return ItemStack.EMPTY;
                }
            }

            if (interactionGetStackMethod == null) {
                return ItemStack.EMPTY;
            }

            Object ingredient = interactionGetStackMethod.invoke(interaction);
            return extractFirstItemStack(ingredient);
        } catch (ReflectiveOperationException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Walks the ingredient's EMI stacks in order and returns a single copy of the first one that
     * converts to a non-empty ItemStack.
     */
    private static ItemStack extractFirstItemStack(Object ingredient) throws ReflectiveOperationException {
        if (ingredient == null || ingredientGetEmiStacksMethod == null || emiStackGetItemStackMethod == null) {
            return ItemStack.EMPTY;
        }

        Object values = ingredientGetEmiStacksMethod.invoke(ingredient);
        // A result that is not a List, or is an empty one, means no item.
        if (!(values instanceof List<?> stacks) || stacks.isEmpty()) {
            return ItemStack.EMPTY;
        }

        for (Object emiStack : stacks) {
            Object rawStack = emiStackGetItemStackMethod.invoke(emiStack);
            if (rawStack instanceof ItemStack stack && !stack.isEmpty()) {
                return ItemStacks.singleCopy(stack);
            }
        }

        return ItemStack.EMPTY;
    }

    // EMI is an optional dependency, so its API is resolved reflectively once
    private static void ensureInitialized() {
        if (initAttempted) {
            return;
        }

        // Double-checked locking: the volatile flag avoids the lock after the first call, and the
        // second check stops two threads from both running the lookup.
        synchronized (INIT_LOCK) {
            if (initAttempted) {
                return;
            }

            initAttempted = true;
            try {
                Class<?> emiApiClass = Class.forName("dev.emi.emi.api.EmiApi");
                Class<?> interactionClass = Class.forName("dev.emi.emi.api.stack.EmiStackInteraction");
                Class<?> ingredientClass = Class.forName("dev.emi.emi.api.stack.EmiIngredient");
                Class<?> emiStackClass = Class.forName("dev.emi.emi.api.stack.EmiStack");

                getHoveredStackWithCoordsMethod = findMethod(emiApiClass, "getHoveredStack", int.class, int.class, boolean.class);
                getHoveredStackMethod = findMethod(emiApiClass, "getHoveredStack", boolean.class);
                interactionIsEmptyMethod = findMethod(interactionClass, "isEmpty");
                interactionGetStackMethod = findMethod(interactionClass, "getStack");
                ingredientGetEmiStacksMethod = findMethod(ingredientClass, "getEmiStacks");
                emiStackGetItemStackMethod = findMethod(emiStackClass, "getItemStack");

                available = (getHoveredStackWithCoordsMethod != null || getHoveredStackMethod != null)
                        && interactionGetStackMethod != null
                        && ingredientGetEmiStacksMethod != null
                        && emiStackGetItemStackMethod != null;
            } catch (ClassNotFoundException ignored) {
                available = false;
            }
        }
    }

    /**
     * getMethod sees only public methods, inherited ones included; a missing method gives null
     * instead of an exception.
     */
    private static Method findMethod(Class<?> type, String name, Class<?>... parameterTypes) {
        try {
            Method method = type.getMethod(name, parameterTypes);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
