package com.prilano.just_enough_crafting_tree.recipe;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a recipe layout inside the area from left, top to right, bottom, with the mouse position
 * for hover handling.
 */
public interface RecipeLayoutRenderer {
    void render(GuiGraphics guiGraphics, int left, int top, int right, int bottom, int mouseX, int mouseY);
}
