/*
 * Serves as the Forge entry point. It gives the platform layer a config directory supplier and a
 * mod-loaded check, runs common init, and then registers client events on the client distribution
 * only.
 */
package com.prilano.just_enough_crafting_tree.forge;

import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.PlatformServices;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;

@Mod("just_enough_crafting_tree")
public final class JustEnoughCraftingTreeForgeMod {
    public JustEnoughCraftingTreeForgeMod(FMLJavaModLoadingContext context) {
        PlatformServices.setConfigDirSupplier(() -> FMLPaths.CONFIGDIR.get());
        PlatformServices.setModLoadedPredicate(modId -> ModList.get().isLoaded(modId));
        // Both platform hooks are set before this runs, so init code can already query them.
        JustEnoughCraftingTree.init();

        // Dedicated servers skip this branch, so the client-only event listeners are never
        // registered there.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            ForgeClientEvents.register(context.getModEventBus());
        }
    }
}
