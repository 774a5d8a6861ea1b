// Stand-in for EMI's EmiRecipeCategory: a kind of recipe, named through the language files.
package dev.emi.emi.api.recipe;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class EmiRecipeCategory {
    private final ResourceLocation id;

    /**
     * EMI's constructor also takes an icon; this one takes only the id.
     */
    public EmiRecipeCategory(ResourceLocation id) {
        this.id = id;
    }

    public Component getName() {
        return Component.translatable("emi.category." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }
}
