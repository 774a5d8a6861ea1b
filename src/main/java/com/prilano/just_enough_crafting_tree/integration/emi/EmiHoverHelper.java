package com.prilano.just_enough_crafting_tree.integration.emi;

import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_310;

/**
 * Reads the stack under the cursor in EMI's screens, returning the empty stack whenever EMI or any
 * needed method is missing.
 */
public final class EmiHoverHelper {
    private static final Object INIT_LOCK = new Object();
    private static volatile boolean initAttempted;
    private static volatile boolean available;

    /**
     * Written once under INIT_LOCK before the volatile initAttempted write, so readers that see
     * initAttempted true also see these.
     */
    private static Method getHoveredStackWithCoordsMethod;
    private static Method getHoveredStackMethod;
    private static Method interactionIsEmptyMethod;
    private static Method interactionGetStackMethod;
    private static Method ingredientGetEmiStacksMethod;
    private static Method emiStackGetItemStackMethod;

    private EmiHoverHelper() {
    }

    public static class_1799 getHoveredStack(class_310 client) {
        if (client == null) {
            return class_1799.field_8037;
        }

        ensureInitialized();
        if (!available) {
            return class_1799.field_8037;
        }

        try {
            Object interaction = null;

            // The coordinate overload is tried first, and the boolean-only overload is a fallback
            // when it is absent or returns null.
            if (getHoveredStackWithCoordsMethod != null) {
                // Convert raw window mouse coordinates to scaled GUI coordinates
                int mouseX = (int) Math.round(client.field_1729.method_1603() * (double) client.method_22683().method_4486()
                        / (double) client.method_22683().method_4480());
                int mouseY = (int) Math.round(client.field_1729.method_1604() * (double) client.method_22683().method_4502()
                        / (double) client.method_22683().method_4507());
                interaction = getHoveredStackWithCoordsMethod.invoke(null, mouseX, mouseY, true);
            }

            if (interaction == null && getHoveredStackMethod != null) {
                interaction = getHoveredStackMethod.invoke(null, true);
            }

            if (interaction == null) {
                return class_1799.field_8037;
            }

            // isEmpty is optional: when it is missing the stack is read and emptiness shows up
            // later as no usable item.
            if (interactionIsEmptyMethod != null) {
                Object empty = interactionIsEmptyMethod.invoke(interaction);
                if (Boolean.TRUE.equals(empty)) {
                    return class_1799.field_8037;
                }
            }

            if (interactionGetStackMethod == null) {
                return class_1799.field_8037;
            }

            Object ingredient = interactionGetStackMethod.invoke(interaction);
            return extractFirstItemStack(ingredient);
        } catch (ReflectiveOperationException ignored) {
            return class_1799.field_8037;
        }
    }

    /**
     * Returns a one-item copy of the first non-empty stack among the ingredient's alternatives, or
     * the empty stack.
     */
    private static class_1799 extractFirstItemStack(Object ingredient) throws ReflectiveOperationException {
        if (ingredient == null || ingredientGetEmiStacksMethod == null || emiStackGetItemStackMethod == null) {
            return class_1799.field_8037;
        }

        Object values = ingredientGetEmiStacksMethod.invoke(ingredient);
        if (!(values instanceof List<?> stacks) || stacks.isEmpty()) {
            return class_1799.field_8037;
        }

        for (Object emiStack : stacks) {
            Object rawStack = emiStackGetItemStackMethod.invoke(emiStack);
            if (rawStack instanceof class_1799 stack && !stack.method_7960()) {
                return ItemStacks.singleCopy(stack);
            }
        }

        return class_1799.field_8037;
    }

    // EMI is an optional dependency, so its API is resolved reflectively once
    private static void ensureInitialized() {
        // Double-checked lock, so resolution runs at most once even when EMI is absent; a failed
        // lookup is never retried.
        if (initAttempted) {
            return;
        }

        synchronized (INIT_LOCK) {
            if (initAttempted) {
                return;
            }

            // Set before lookups so a thrown ClassNotFoundException still counts as an attempt.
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

                // Requires at least one hover overload plus the stack-extraction chain; isEmpty is
                // not required.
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
     * Returns null instead of throwing so each method can be missing independently.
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
