/*
 * Connects client-side Forge events to the mod. Key mapping registration goes on the mod bus,
 * while tick, scroll and post-render screen events go on the global Forge bus. Each tick is
 * forwarded once to a single shared client instance. Container screens hand their scroll input and
 * overlay drawing to the tracked craft plan manager singleton, and only screens that are both
 * container screens and handled-screen accessors are processed.
 */
package com.prilano.just_enough_crafting_tree.forge;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTreeClient;
import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;
import com.prilano.just_enough_crafting_tree.mixin.HandledScreenAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

final class ForgeClientEvents {
    /**
     * One instance serves every tick callback, so any state it keeps persists across ticks.
     */
    private static final JustEnoughCraftingTreeClient CLIENT = new JustEnoughCraftingTreeClient();

    private ForgeClientEvents() {}

    static void register(IEventBus modBus) {
        modBus.addListener(ForgeClientEvents::onRegisterKeyMappings);

        MinecraftForge.EVENT_BUS.addListener(ForgeClientEvents::onClientTick);
        MinecraftForge.EVENT_BUS.addListener(ForgeClientEvents::onMouseScrolled);
        // Lowest priority makes this listener run after the others, so the overlay draws over
        // anything they rendered.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, ForgeClientEvents::onScreenRenderPost);
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(JustEnoughCraftingTreeClient.OPEN_TREE);
    }

    private static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire in both START and END phases, so filtering to END runs the client logic
        // once per tick.
        if (event.phase == TickEvent.Phase.END) {
            CLIENT.onEndClientTick(Minecraft.getInstance());
        }
    }

    private static void onMouseScrolled(ScreenEvent.MouseScrolled.Pre event) {
        Screen screen = event.getScreen();
        if (!(screen instanceof AbstractContainerScreen<?>) || !(screen instanceof HandledScreenAccessor accessor)) {
            return;
        }

        boolean intercepted = TrackedCraftPlanManager.getInstance().handleInventoryScroll(
                accessor,
                screen.width,
                screen.height,
                event.getMouseX(),
                event.getMouseY(),
                event.getDeltaY()
        );
        // Cancelling stops the screen's own scroll handling when the manager has consumed the
        // wheel movement.
        if (intercepted) {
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
