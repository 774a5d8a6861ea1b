/*
 * Forwards mouse clicks, drags and releases on container screens to the shared
 * TrackedCraftPlanManager before the screen's own handling runs. Each injection sits at the method
 * head. When the manager reports the event as handled, setting the return value to true cancels
 * the vanilla handler, so the overlay takes the input instead of the slots beneath it. Clicks and
 * releases on the player inventory screen are skipped here because InventoryScreenMixin routes
 * those same events for that screen; drags are not filtered this way.
 */
package com.prilano.just_enough_crafting_tree.mixin;

import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class AbstractContainerScreenMixin {
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void simpleCraftTree$handleTrackedCraftClick(
            double mouseX,
            double mouseY,
            int button,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // HandledScreenAccessor is mixed into AbstractContainerScreen as well, so this pattern
        // match binds the accessor that gives the manager the container's bounds and hovered slot.
        // The cast through Object lets the compiler accept a check against InventoryScreen.
        if ((Object) this instanceof InventoryScreen || !(this instanceof HandledScreenAccessor accessor)) {
            return;
        }

        Screen screen = (Screen) (Object) this;
        if (TrackedCraftPlanManager.getInstance().handleInventoryClick(accessor, screen.width, screen.height, mouseX, mouseY, button)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseDragged", at = @At("HEAD"), cancellable = true)
    private void simpleCraftTree$handleTrackedCraftDrag(
            double mouseX,
            double mouseY,
            int button,
            double dragX,
            double dragY,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (!(this instanceof HandledScreenAccessor accessor)) {
            return;
        }

        Screen screen = (Screen) (Object) this;
        if (TrackedCraftPlanManager.getInstance().handleInventoryDragged(accessor, screen.width, screen.height, mouseX, mouseY, button, dragX, dragY)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "mouseReleased", at = @At("HEAD"), cancellable = true)
    private void simpleCraftTree$handleTrackedCraftRelease(
            double mouseX,
            double mouseY,
            int button,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if ((Object) this instanceof InventoryScreen) {
            return;
        }

        if (TrackedCraftPlanManager.getInstance().handleInventoryRelease(button)) {
            cir.setReturnValue(true);
        }
    }
}
