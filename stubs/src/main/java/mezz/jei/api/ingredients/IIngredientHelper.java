// Stand-in for JEI 19's IIngredientHelper: names, ids and amounts of one ingredient type.
package mezz.jei.api.ingredients;

import mezz.jei.api.ingredients.subtypes.UidContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public interface IIngredientHelper<V> {
    String getUniqueId(V ingredient, UidContext context);

    String getDisplayName(V ingredient);

    default long getAmount(V ingredient) {
        return 1;
    }

    ItemStack getCheatItemStack(V ingredient);

    ResourceLocation getResourceLocation(V ingredient);
}
