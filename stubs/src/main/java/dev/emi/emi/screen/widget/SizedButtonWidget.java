// Stand-in for EMI's SizedButtonWidget: a small labelled button, such as the recipe screen's page arrows.
package dev.emi.emi.screen.widget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * EMI's is a vanilla button, but this plain class draws and presses only when its screen calls it.
 */
public class SizedButtonWidget {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final String label;
    private final Runnable onPress;

    public SizedButtonWidget(int x, int y, int width, int height, String label, Runnable onPress) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.label = label;
        this.onPress = onPress;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public void onPress() {
        onPress.run();
    }

    public void render(GuiGraphics draw, Font font, int mouseX, int mouseY) {
        draw.fill(x, y, x + width, y + height, isMouseOver(mouseX, mouseY) ? 0xFF7F7F7F : 0xFF555555);
        draw.drawString(font, label, x + (width - font.width(label)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, false);
    }
}
