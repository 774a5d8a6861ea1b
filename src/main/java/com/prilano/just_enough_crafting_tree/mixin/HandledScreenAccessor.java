/*
 * Mixin accessor interface that exposes AbstractContainerScreen's private position, size and
 * hovered-slot fields, so the click handlers can pass the container's on-screen bounds to
 * TrackedCraftPlanManager.
 */
package com.prilano.just_enough_crafting_tree.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface HandledScreenAccessor {
    @Accessor("leftPos")
    int simpleCraftTree$getLeft();

    @Accessor("topPos")
    int simpleCraftTree$getTop();

    @Accessor("imageWidth")
    int simpleCraftTree$getImageWidth();

    @Accessor("imageHeight")
    int simpleCraftTree$getImageHeight();

    @Accessor("hoveredSlot")
    Slot simpleCraftTree$getFocusedSlot();
}
