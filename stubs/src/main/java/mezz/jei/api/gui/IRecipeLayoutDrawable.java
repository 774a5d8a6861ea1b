// Stand-in for JEI 19's IRecipeLayoutDrawable: a recipe laid out by its category, drawable at a position.
package mezz.jei.api.gui;

import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public interface IRecipeLayoutDrawable<R> {
    void setPosition(int x, int y);

    void drawRecipe(GuiGraphics guiGraphics, int mouseX, int mouseY);

    void drawOverlays(GuiGraphics guiGraphics, int mouseX, int mouseY);

    Rect2i getRect();

    /** The recipe transfer button's area, relative to the layout. */
    Rect2i getRecipeTransferButtonArea();

    IRecipeSlotsView getRecipeSlotsView();

    R getRecipe();
}
