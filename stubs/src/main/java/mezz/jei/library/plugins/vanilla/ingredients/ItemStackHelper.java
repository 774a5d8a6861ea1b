// Stand-in for JEI 19's ItemStackHelper: item stacks named by their hover name and identified by their item's registry id.
package mezz.jei.library.plugins.vanilla.ingredients;

import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.subtypes.UidContext;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class ItemStackHelper implements IIngredientHelper<ItemStack> {
    @Override
    public String getUniqueId(ItemStack ingredient, UidContext context) {
        // Only the item id, so stacks that differ in components share one uid; JEI adds subtype
        // data.
        return getResourceLocation(ingredient).toString();
    }

    @Override
    public String getDisplayName(ItemStack ingredient) {
        return ingredient.getHoverName().getString();
    }

    @Override
    public long getAmount(ItemStack ingredient) {
        return ingredient.getCount();
    }

    @Override
    public ItemStack getCheatItemStack(ItemStack ingredient) {
        return ingredient.copy();
    }

    @Override
    public ResourceLocation getResourceLocation(ItemStack ingredient) {
        return BuiltInRegistries.ITEM.getKey(ingredient.getItem());
    }

    /** The item registered under a uid, as one stack; empty for unknown ids and air. */
    public static Optional<ItemStack> byUid(String uid) {
        ResourceLocation id = ResourceLocation.tryParse(uid);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Optional.empty();
        }
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id));
        return stack.isEmpty() ? Optional.empty() : Optional.of(stack);
    }
}
