/*
 * Registers a JEI plugin under a fixed identifier and copies JEI's runtime lifecycle into
 * JeiRuntimeHolder. The runtime is stored when JEI makes it available and cleared when it goes
 * away, so other code can read it from the holder.
 */
package com.prilano.just_enough_crafting_tree.integration.jei;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

@JeiPlugin
public class JustEnoughCraftingTreeJeiPlugin implements IModPlugin {
    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("just_enough_crafting_tree", "jei_plugin");

    @Override
    public ResourceLocation getPluginUid() {
        return ID;
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        JeiRuntimeHolder.setRuntime(jeiRuntime);
    }

    @Override
    public void onRuntimeUnavailable() {
        JeiRuntimeHolder.clearRuntime();
    }
}
