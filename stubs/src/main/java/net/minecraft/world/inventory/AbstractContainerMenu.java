// Stand-in for Minecraft's AbstractContainerMenu: a menu's slots and the stack carried on the cursor.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    /** A left click on a slot: picks its stack up, puts the carried stack down, or swaps them. */
    public void clicked(int slotIndex) {
        // Always swaps; the game merges equal stacks.
        Slot slot = slots.get(slotIndex);
        ItemStack inSlot = slot.getItem();
        slot.set(carried);
        carried = inSlot;
    }
}
