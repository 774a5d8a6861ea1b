// Stand-in for EMI's EmiIngredient: what fills one recipe slot, a list of alternative stacks and an amount.
package dev.emi.emi.api.stack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public interface EmiIngredient {
    List<EmiStack> getEmiStacks();

    long getAmount();

    default boolean isEmpty() {
        for (EmiStack stack : getEmiStacks()) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** The items a vanilla ingredient accepts; one item gives a plain stack, none gives EMPTY. */
    static EmiIngredient of(Ingredient ingredient) {
        List<EmiStack> stacks = new ArrayList<>();
        for (ItemStack item : ingredient.getItems()) {
            stacks.add(EmiStack.of(item));
        }
        if (stacks.isEmpty()) {
            return EmiStack.EMPTY;
        }
        return stacks.size() == 1 ? stacks.get(0) : new ListEmiIngredient(stacks, 1);
    }
}
