/*
 * Returns a one-item copy of a stack, or the empty stack for null or empty input.
 */
package com.prilano.just_enough_crafting_tree.util;

import net.minecraft.world.item.ItemStack;

public final class ItemStacks {
    private ItemStacks() {
    }

    public static ItemStack singleCopy(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return ItemStack.EMPTY;
        }

        return stack.copyWithCount(1);
    }
}
