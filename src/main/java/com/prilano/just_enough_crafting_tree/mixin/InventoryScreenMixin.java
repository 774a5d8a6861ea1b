/*
 * Sends the player inventory screen's mouse clicks and releases to TrackedCraftPlanManager ahead
 * of the screen's own code. It cancels the vanilla handler with a true result whenever the manager
 * consumes the event. It covers the InventoryScreen case that AbstractContainerScreenMixin skips
 * for these two events, and it passes the same accessor and screen size for clicks.
 */
package com.prilano.just_enough_crafting_tree.mixin;

import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(InventoryScreen.class)
public abstract class InventoryScreenMixin {
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void simpleCraftTree$handleTrackedCraftClick(
            double mouseX,
            double mouseY,
            int button,
            CallbackInfoReturnable<Boolean> cir
    ) {
        if (!(this instanceof HandledScreenAccessor accessor)) {
            return;
        }

        Screen screen = (Screen) (Object) this;
        if (TrackedCraftPlanManager.getInstance().handleInventoryClick(accessor, screen.width, screen.height, mouseX, mouseY, button)) {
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
        // Releases need only the button number, so no accessor or screen size is looked up.
        if (TrackedCraftPlanManager.getInstance().handleInventoryRelease(button)) {
            cir.setReturnValue(true);
        }
    }
}
