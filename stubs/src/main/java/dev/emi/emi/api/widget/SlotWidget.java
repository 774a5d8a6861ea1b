// Stand-in for EMI's SlotWidget: an 18x18 recipe slot drawing the first stack of its ingredient.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.item.ItemStack;

public class SlotWidget extends Widget {
    private final EmiIngredient stack;
    private final int x;
    private final int y;

    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    @Override
    public Bounds getBounds() {
        return new Bounds(x, y, 18, 18);
    }

    @Override
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        draw.fill(x, y, x + 18, y + 18, 0xFF373737);
        draw.fill(x + 1, y + 1, x + 18, y + 18, 0xFFFFFFFF);
        draw.fill(x + 1, y + 1, x + 17, y + 17, 0xFF8B8B8B);
        ItemStack shown = ItemStack.EMPTY;
        // Only the first non-empty alternative is shown in this stub, while EMI cycles through a
        // list ingredient's alternatives over time.
        for (EmiStack option : stack.getEmiStacks()) {
            if (!option.isEmpty()) {
                shown = option.getItemStack().copyWithCount((int) Math.max(1, Math.min(Integer.MAX_VALUE, stack.getAmount())));
                break;
            }
        }
        draw.renderItem(shown, x + 1, y + 1);
        draw.renderItemDecorations(Minecraft.getInstance().font, shown, x + 1, y + 1);
        if (getBounds().contains(mouseX, mouseY)) {
            draw.fill(x + 1, y + 1, x + 17, y + 17, 0x80FFFFFF);
        }
    }
}
