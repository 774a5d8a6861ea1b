// Stand-in for JEI 19's IngredientListOverlay: every registered item in a grid at the right edge of container screens and the recipes screen.
package mezz.jei.gui.overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientListOverlay;
import mezz.jei.gui.recipes.RecipesGui;
import mezz.jei.gui.util.MouseUtil;
import mezz.jei.library.ingredients.IngredientManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike JEI's ingredient list, this one has no search field and no page buttons, and it holds
 * only item stacks rather than every registered ingredient type.
 */
public class IngredientListOverlay implements IIngredientListOverlay {
    private static final int CELL = 18;
    private static final int MARGIN = 4;
    private final IngredientManager ingredientManager;
    private final List<ITypedIngredient<ItemStack>> ingredients = new ArrayList<>();

    /** The list is every item in the registry, in registry order, air left out. */
    public IngredientListOverlay(IngredientManager ingredientManager) {
        this.ingredientManager = ingredientManager;
        for (Item item : BuiltInRegistries.ITEM) {
            ingredientManager.createTypedIngredient(VanillaTypes.ITEM_STACK, new ItemStack(item)).ifPresent(ingredients::add);
        }
    }

    public static boolean isShownOn(Screen screen) {
        return screen instanceof AbstractContainerScreen<?> || screen instanceof RecipesGui;
    }

    /** The grid takes the right quarter of the screen, from the top margin down; what does not fit is not shown. */
    private static int columns(Screen screen) {
        return Math.max(1, screen.width / 4 / CELL);
    }

    private static int left(Screen screen) {
        return screen.width - columns(screen) * CELL - MARGIN;
    }

    private int visibleCount(Screen screen) {
        int rows = Math.max(0, (screen.height - 2 * MARGIN) / CELL);
        return Math.min(ingredients.size(), rows * columns(screen));
    }

    private int indexAt(Screen screen, double mouseX, double mouseY) {
        int column = (int) Math.floor((mouseX - left(screen)) / CELL);
        int row = (int) Math.floor((mouseY - MARGIN) / CELL);
        if (column < 0 || column >= columns(screen) || row < 0) {
            return -1;
        }
        int index = row * columns(screen) + column;
        return index < visibleCount(screen) ? index : -1;
    }

    public void render(GuiGraphics guiGraphics, Screen screen, int mouseX, int mouseY) {
        if (!isShownOn(screen)) {
            return;
        }
        int columns = columns(screen);
        for (int index = 0; index < visibleCount(screen); index++) {
            guiGraphics.pose().pushPose();
            guiGraphics.pose().translate(left(screen) + index % columns * CELL + 1, MARGIN + index / columns * CELL + 1, 0.0F);
            ingredientManager.getIngredientRenderer(VanillaTypes.ITEM_STACK).render(guiGraphics, ingredients.get(index).getIngredient());
            guiGraphics.pose().popPose();
        }
        int hovered = indexAt(screen, mouseX, mouseY);
        if (hovered >= 0) {
            int x = left(screen) + hovered % columns * CELL + 1;
            int y = MARGIN + hovered / columns * CELL + 1;
            guiGraphics.fill(x, y, x + 16, y + 16, 0x80FFFFFF);
            String name = ingredientManager.getIngredientHelper(VanillaTypes.ITEM_STACK).getDisplayName(ingredients.get(hovered).getIngredient());
            // Only the display name is shown here, where JEI shows the ingredient's full tooltip
            // lines with its mod name.
            guiGraphics.renderTooltip(Minecraft.getInstance().font, Component.literal(name), mouseX, mouseY);
        }
    }

    @Override
    public Optional<ITypedIngredient<?>> getIngredientUnderMouse() {
        Screen screen = Minecraft.getInstance().screen;
        if (screen == null || !isShownOn(screen)) {
            return Optional.empty();
        }
        int index = indexAt(screen, MouseUtil.getX(), MouseUtil.getY());
        return index < 0 ? Optional.empty() : Optional.of(ingredients.get(index));
    }
}
