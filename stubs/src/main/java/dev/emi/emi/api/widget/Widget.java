// Stand-in for EMI's Widget: one drawn part of a recipe, with its bounds.
package dev.emi.emi.api.widget;

import net.minecraft.client.gui.GuiGraphics;

public abstract class Widget {
    public abstract Bounds getBounds();

    public abstract void render(GuiGraphics draw, int mouseX, int mouseY, float delta);
}
