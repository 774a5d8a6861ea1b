package com.prilano.just_enough_crafting_tree.recipe;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a recipe layout inside the given area, with the mouse position for hover handling.
 */
public interface RecipeLayoutRenderer {
    void render(GuiGraphics guiGraphics, int originX, int originY, int availableWidth, int availableHeight, int mouseX, int mouseY);
}
