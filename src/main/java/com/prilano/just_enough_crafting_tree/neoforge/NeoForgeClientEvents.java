/*
 * Connects one shared client object and the tracked craft plan overlay to NeoForge. Key mappings
 * are registered on the mod bus, while tick, scroll and render handlers go on the game bus. The
 * scroll and render handlers act only on container screens that also implement
 * HandledScreenAccessor, and pass screen size and mouse position to the manager singleton.
 */
package com.prilano.just_enough_crafting_tree.neoforge;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTreeClient;
import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;
import com.prilano.just_enough_crafting_tree.mixin.HandledScreenAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge 事件接线类：把通用客户端逻辑暴露给 NeoForge 的事件总线。
 */
final class NeoForgeClientEvents {

    /**
     * Created once when the class loads, so every end-of-tick callback goes to the same instance.
     */
    private static final JustEnoughCraftingTreeClient CLIENT = new JustEnoughCraftingTreeClient();

    private NeoForgeClientEvents() {
    }

    /**
     * Key registration must use the mod bus passed in, because RegisterKeyMappingsEvent is posted
     * there, not on NeoForge.EVENT_BUS.
     */
    static void register(IEventBus modBus) {
        modBus.addListener(NeoForgeClientEvents::onRegisterKeyMappings);
        NeoForge.EVENT_BUS.addListener(NeoForgeClientEvents::onClientTick);
        NeoForge.EVENT_BUS.addListener(NeoForgeClientEvents::onMouseScrolled);
        // LOWEST priority runs this listener after the other post-render listeners, so the overlay
        // is drawn over their output.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, NeoForgeClientEvents::onScreenRenderPost);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(JustEnoughCraftingTreeClient.OPEN_TREE);
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        CLIENT.onEndClientTick(Minecraft.getInstance());
    }

    private static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        Screen screen = event.getScreen();
        // Both tests must pass; the second one also binds the accessor that the manager needs.
        if (!(screen instanceof AbstractContainerScreen<?>) || !(screen instanceof HandledScreenAccessor accessor)) {
            return;
        }

        boolean handled = TrackedCraftPlanManager.getInstance().handleInventoryScroll(
            accessor,
            screen.width,
            screen.height,
            event.getMouseX(),
            event.getMouseY(),
            event.getScrollDeltaY()
        );
        // Cancelling the Pre event stops the screen from also handling a scroll that the overlay
        // has used.
        if (handled) {
            event.setCanceled(true);
        }
    }

    private static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?>) || !(screen instanceof HandledScreenAccessor accessor)) {
            return;
        }

        TrackedCraftPlanManager.getInstance().renderInventoryOverlay(
            event.getGuiGraphics(),
            accessor,
            screen.width,
            screen.height,
            event.getMouseX(),
            event.getMouseY()
        );
    }
}
