// Stand-in for JEI 19's ItemStackRenderer: draws an item stack and its count at the origin.
package mezz.jei.library.plugins.vanilla.ingredients;

import mezz.jei.api.ingredients.IIngredientRenderer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderer implements IIngredientRenderer<ItemStack> {
    @Override
    public void render(GuiGraphics guiGraphics, ItemStack ingredient) {
        guiGraphics.renderItem(ingredient, 0, 0);
        guiGraphics.renderItemDecorations(Minecraft.getInstance().font, ingredient, 0, 0);
    }
}
