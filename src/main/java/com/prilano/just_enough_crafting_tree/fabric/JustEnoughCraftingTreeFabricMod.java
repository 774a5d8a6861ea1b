/*
 * Server-side Fabric entry point: points the platform services at Fabric's config directory and
 * mod-loaded check, then runs the mod's shared initialisation.
 */
package com.prilano.just_enough_crafting_tree.fabric;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.PlatformServices;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class JustEnoughCraftingTreeFabricMod implements ModInitializer {
    @Override
    public void onInitialize() {
        PlatformServices.setConfigDirSupplier(() -> FabricLoader.getInstance().getConfigDir());
        PlatformServices.setModLoadedPredicate(modId -> FabricLoader.getInstance().isModLoaded(modId));
        // Called after the two setters, so PlatformServices already holds Fabric's suppliers when
        // init runs.
        JustEnoughCraftingTree.init();
    }
}
