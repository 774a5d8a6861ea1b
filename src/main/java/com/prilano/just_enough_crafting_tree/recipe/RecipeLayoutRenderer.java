package com.prilano.just_enough_crafting_tree.recipe;

import net.minecraft.class_332;

/**
 * Draws a recipe layout inside the given area, with the mouse position for hover handling.
 */
public interface RecipeLayoutRenderer {
    void render(class_332 guiGraphics, int originX, int originY, int availableWidth, int availableHeight, int mouseX, int mouseY);
}
