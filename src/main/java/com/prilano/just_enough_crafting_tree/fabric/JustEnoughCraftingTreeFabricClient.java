package com.prilano.just_enough_crafting_tree.fabric;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTreeClient;
import com.prilano.just_enough_crafting_tree.PlatformServices;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Single client instance whose end-of-tick handler is registered during client initialization.
 */
public final class JustEnoughCraftingTreeFabricClient implements ClientModInitializer {
    private static final JustEnoughCraftingTreeClient CLIENT = new JustEnoughCraftingTreeClient();

    @Override
    public void onInitializeClient() {
        // Both client and common entrypoints install the same platform hooks, so either one alone
        // leaves PlatformServices usable.
        PlatformServices.setConfigDirSupplier(() -> FabricLoader.getInstance().getConfigDir());
        PlatformServices.setModLoadedPredicate(modId -> FabricLoader.getInstance().isModLoaded(modId));
        KeyBindingHelper.registerKeyBinding(JustEnoughCraftingTreeClient.OPEN_TREE);
        ClientTickEvents.END_CLIENT_TICK.register(CLIENT::onEndClientTick);
    }
}
