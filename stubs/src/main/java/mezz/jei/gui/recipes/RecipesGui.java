// Stand-in for JEI 19's RecipesGui: the recipes screen, one category at a time, paged, with its station items; clicking an ingredient looks it up.
package mezz.jei.gui.recipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.runtime.IRecipesGui;
import mezz.jei.gui.util.MouseUtil;
import mezz.jei.library.focus.Focus;
import mezz.jei.library.focus.FocusGroup;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Unlike JEI's recipes screen, this one has no recipe transfer or bookmark buttons and keeps no
 * history of earlier lookups.
 */
public class RecipesGui extends Screen implements IRecipesGui {
    private static final int PANEL_WIDTH = 180;
    private static final int MARGIN = 8;
    private static final int HEADER = 32;
    private static final int SPACING = 6;
    private static final int BUTTON = 12;

    /** One category's recipes for the current focuses. */
    private record Tab(IRecipeCategory<?> category, List<?> recipes) {
    }

    private final IRecipeManager recipeManager;
    private final RecipeGuiLayouts layouts = new RecipeGuiLayouts();
    private List<Tab> tabs = List.of();
    private IFocusGroup focuses = FocusGroup.EMPTY;
    private int tabIndex;
    private int page;
    private Screen parent;
    private int left;

    public RecipesGui(IRecipeManager recipeManager) {
        super(Component.literal("Recipes"));
        this.recipeManager = recipeManager;
    }

    /** Opens on the recipes matching any focus (all recipes with none); when nothing matches, nothing opens. */
    @Override
    public void show(List<IFocus<?>> focusList) {
        List<Tab> found = new ArrayList<>();
        for (IRecipeCategory<?> category : recipeManager.createRecipeCategoryLookup().get().toList()) {
            List<?> recipes = recipeManager.createRecipeLookup(category.getRecipeType()).limitFocus(focusList).get().toList();
            if (!recipes.isEmpty()) {
                found.add(new Tab(category, recipes));
            }
        }
        if (found.isEmpty()) {
            return;
        }
        tabs = found;
        // Each lookup replaces the current focuses outright, so there is no stepping back to the
        // previous lookup as JEI allows; closing returns straight to the screen it was opened
        // from.
        focuses = new FocusGroup(focusList);
        tabIndex = 0;
        page = 0;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.screen == this) {
            updateLayouts();
        } else {
            parent = minecraft.screen;
            minecraft.setScreen(this);
        }
    }

    @Override
    public <T> Optional<T> getIngredientUnderMouse(IIngredientType<T> ingredientType) {
        if (Minecraft.getInstance().screen != this) {
            return Optional.empty();
        }
        // Only recipe slots are searched, so the station items drawn left of the panel are never
        // reported, whereas JEI also reports its catalysts under the mouse.
        return layouts.getIngredientUnderMouse(MouseUtil.getX(), MouseUtil.getY())
                .filter(typed -> typed.getType() == ingredientType)
                .map(typed -> ingredientType.getIngredientClass().cast(typed.getIngredient()));
    }

    @Override
    protected void init() {
        left = (width - PANEL_WIDTH) / 2;
        updateLayouts();
    }

    private Tab tab() {
        return tabs.get(tabIndex);
    }

    private int perPage() {
        int area = height - 2 * MARGIN - HEADER;
        return Math.max(1, (area + SPACING) / (tab().category().getHeight() + SPACING));
    }

    private int pageCount() {
        return (tab().recipes().size() + perPage() - 1) / perPage();
    }

    private void updateLayouts() {
        List<IRecipeLayoutDrawable<?>> drawables = new ArrayList<>();
        IRecipeCategory<?> category = tab().category();
        page = Math.min(page, pageCount() - 1);
        List<?> recipes = tab().recipes();
        int y = MARGIN + HEADER;
        for (int index = page * perPage(); index < Math.min(recipes.size(), (page + 1) * perPage()); index++) {
            Optional<IRecipeLayoutDrawable<?>> layout = createLayout(category, recipes.get(index));
            if (layout.isPresent()) {
                layout.get().setPosition(left + (PANEL_WIDTH - category.getWidth()) / 2, y);
                drawables.add(layout.get());
            }
            y += category.getHeight() + SPACING;
        }
        layouts.setRecipeLayouts(drawables);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Optional<IRecipeLayoutDrawable<?>> createLayout(IRecipeCategory<?> category, Object recipe) {
        return recipeManager.createRecipeLayoutDrawable((IRecipeCategory) category, recipe, focuses);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        int right = left + PANEL_WIDTH;
        guiGraphics.fill(left, MARGIN, right, height - MARGIN, 0xFFC6C6C6);
        String title = tab().category().getTitle().getString();
        guiGraphics.drawString(font, title, left + (PANEL_WIDTH - font.width(title)) / 2, MARGIN + 6, 0xFF404040, false);
        String pages = (page + 1) + "/" + pageCount();
        guiGraphics.drawString(font, pages, left + (PANEL_WIDTH - font.width(pages)) / 2, MARGIN + 20, 0xFF404040, false);
        drawButton(guiGraphics, left + 4, MARGIN + 4, "<");
        drawButton(guiGraphics, right - 4 - BUTTON, MARGIN + 4, ">");
        drawButton(guiGraphics, left + 4, MARGIN + 18, "<");
        drawButton(guiGraphics, right - 4 - BUTTON, MARGIN + 18, ">");
        int y = MARGIN + HEADER;
        for (ItemStack station : recipeManager.createRecipeCatalystLookup(tab().category().getRecipeType()).get()
                .flatMap(typed -> typed.getItemStack().stream()).toList()) {
            guiGraphics.fill(left - 22, y - 1, left - 2, y + 19, 0xFFC6C6C6);
            guiGraphics.renderItem(station, left - 20, y + 1);
            y += 20;
        }
        layouts.draw(guiGraphics, mouseX, mouseY);
    }

    private void drawButton(GuiGraphics guiGraphics, int x, int y, String label) {
        guiGraphics.fill(x, y, x + BUTTON, y + BUTTON, 0xFF8B8B8B);
        guiGraphics.drawString(font, label, x + (BUTTON - font.width(label)) / 2, y + 2, 0xFFFFFFFF, false);
    }

    private static boolean inButton(double mouseX, double mouseY, int x, int y) {
        return mouseX >= x && mouseX < x + BUTTON && mouseY >= y && mouseY < y + BUTTON;
    }

    /** The arrows turn categories (top row) and pages; a left click on an ingredient shows its recipes, a right click its uses. */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int right = left + PANEL_WIDTH;
        int step = inButton(mouseX, mouseY, left + 4, MARGIN + 4) || inButton(mouseX, mouseY, left + 4, MARGIN + 18) ? -1
                : inButton(mouseX, mouseY, right - 4 - BUTTON, MARGIN + 4) || inButton(mouseX, mouseY, right - 4 - BUTTON, MARGIN + 18) ? 1 : 0;
        if (step != 0 && mouseY < MARGIN + 4 + BUTTON) {
            // JEI offers one clickable icon tab per category; here the top arrow pair only steps
            // through the categories in order.
            tabIndex = Math.floorMod(tabIndex + step, tabs.size());
            page = 0;
            updateLayouts();
            return true;
        }
        if (step != 0) {
            page = Math.floorMod(page + step, pageCount());
            updateLayouts();
            return true;
        }
        Optional<ITypedIngredient<?>> ingredient = layouts.getIngredientUnderMouse(mouseX, mouseY);
        // Only mouse clicks start a lookup on this screen; JEI also does it with its show-recipes
        // and show-uses keys.
        if (ingredient.isPresent() && (button == GLFW.GLFW_MOUSE_BUTTON_LEFT || button == GLFW.GLFW_MOUSE_BUTTON_RIGHT)) {
            RecipeIngredientRole role = button == GLFW.GLFW_MOUSE_BUTTON_LEFT ? RecipeIngredientRole.OUTPUT : RecipeIngredientRole.INPUT;
            show(List.of(new Focus<>(role, ingredient.get())));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY == 0) {
            return false;
        }
        page = Math.floorMod(page + (scrollY < 0 ? 1 : -1), pageCount());
        updateLayouts();
        return true;
    }

    /** Closing goes back to the screen the recipes were opened from. */
    @Override
    public void onClose() {
        Screen previous = parent;
        parent = null;
        minecraft.setScreen(previous);
    }
}
