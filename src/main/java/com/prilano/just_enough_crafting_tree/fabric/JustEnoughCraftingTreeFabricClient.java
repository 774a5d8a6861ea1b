/*
 * Wires the mod's client side into Fabric. It points the shared platform services at Fabric's
 * config directory and mod-loaded check, registers the open-tree key binding and forwards each
 * end-of-tick to the shared client handler. It also gives every container screen the tracked-plan
 * overlay, which is drawn after the screen and can take mouse scrolls before the screen does.
 */
package com.prilano.just_enough_crafting_tree.fabric;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTreeClient;
import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;
import com.prilano.just_enough_crafting_tree.mixin.HandledScreenAccessor;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class JustEnoughCraftingTreeFabricClient implements ClientModInitializer {
    /**
     * Single shared client handler; each end-of-client-tick event reaches its onEndClientTick.
     */
    private static final JustEnoughCraftingTreeClient CLIENT = new JustEnoughCraftingTreeClient();

    @Override
    public void onInitializeClient() {
        // Both setters run before the key binding and the tick handler are registered.
        PlatformServices.setConfigDirSupplier(() -> FabricLoader.getInstance().getConfigDir());
        PlatformServices.setModLoadedPredicate(modId -> FabricLoader.getInstance().isModLoaded(modId));
        KeyBindingHelper.registerKeyBinding(JustEnoughCraftingTreeClient.OPEN_TREE);
        ClientTickEvents.END_CLIENT_TICK.register(CLIENT::onEndClientTick);
        // Container screens get the tracked-plan overlay drawn after them and its scroll handled
        // first, as the Forge and NeoForge screen events do.
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // Both checks must pass: the accessor pattern also binds the variable the overlay
            // calls need, and other screens get no handlers.
            if (!(screen instanceof AbstractContainerScreen<?>) || !(screen instanceof HandledScreenAccessor accessor)) {
                return;
            }
            // These handlers are attached to this screen object only.
            ScreenEvents.afterRender(screen).register((current, context, mouseX, mouseY, tickDelta) ->
                    TrackedCraftPlanManager.getInstance().renderInventoryOverlay(context, accessor, current.width, current.height, mouseX, mouseY));
            // Fabric lets the scroll through only when this returns true, so a scroll the overlay
            // handles is kept from the screen.
            ScreenMouseEvents.allowMouseScroll(screen).register((current, mouseX, mouseY, horizontalAmount, verticalAmount) ->
                    !TrackedCraftPlanManager.getInstance().handleInventoryScroll(accessor, current.width, current.height, mouseX, mouseY, verticalAmount));
        });
    }
}
