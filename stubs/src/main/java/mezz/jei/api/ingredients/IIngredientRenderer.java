// Stand-in for JEI 19's IIngredientRenderer: draws one ingredient of a type.
package mezz.jei.api.ingredients;

import net.minecraft.client.gui.GuiGraphics;

public interface IIngredientRenderer<T> {
    void render(GuiGraphics guiGraphics, T ingredient);
}
