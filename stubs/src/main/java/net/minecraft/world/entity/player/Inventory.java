// Stand-in for Minecraft's Inventory: 36 main slots (hotbar first), the off hand and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int SLOT_OFFHAND = 40;
    private final List<ItemStack> items = new ArrayList<>();
    public int selected;

    public Inventory() {
        for (int i = 0; i <= SLOT_OFFHAND; i++) {
            items.add(ItemStack.EMPTY);
        }
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    /** Puts a stack into matching stacks first, then the first empty main slot; false when nothing fit. */
    public boolean add(ItemStack stack) {
        // The selected and off hand slots get no priority here; the game tops those up first.
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            ItemStack existing = items.get(slot);
            if (ItemStack.isSameItemSameComponents(existing, stack) && !existing.isEmpty()) {
                int moved = Math.min(stack.getCount(), existing.getMaxStackSize() - existing.getCount());
                existing.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int slot = 0; slot < 36 && !stack.isEmpty(); slot++) {
            if (items.get(slot).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(slot, stack.copyWithCount(moved));
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }
}
