// Stand-in for Minecraft's AbstractContainerScreen: a centred container panel that draws its menu's slots and moves stacks on click.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;
    protected final T menu;

    protected AbstractContainerScreen(T menu, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        guiGraphics.drawString(font, title, leftPos + 8, topPos + 6, 0x404040, false);
        hoveredSlot = null;
        for (Slot slot : menu.slots) {
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            boolean hovered = isHovering(slot, mouseX, mouseY);
            guiGraphics.fill(x - 1, y - 1, x + 17, y + 17, hovered ? 0xFFFFFFFF : 0xFF373737);
            guiGraphics.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            guiGraphics.renderItem(slot.getItem(), x, y);
            guiGraphics.renderItemDecorations(font, slot.getItem(), x, y);
            if (hovered) {
                hoveredSlot = slot;
            }
        }
        if (!menu.getCarried().isEmpty()) {
            guiGraphics.renderItem(menu.getCarried(), mouseX - 8, mouseY - 8);
            guiGraphics.renderItemDecorations(font, menu.getCarried(), mouseX - 8, mouseY - 8);
        }
    }

    private boolean isHovering(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - leftPos;
        double y = mouseY - topPos;
        return x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17;
    }

    /**
     * Any button calls clicked with only the slot index; the game's screen tells left, right and
     * shift clicks apart and sends them through the game mode.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (int index = 0; index < menu.slots.size(); index++) {
            if (isHovering(menu.slots.get(index), mouseX, mouseY)) {
                menu.clicked(index);
                return true;
            }
        }
        return false;
    }

    /**
     * No drag splitting here; the game's screen spreads a dragged stack over slots when the button
     * is released.
     */
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }
}
