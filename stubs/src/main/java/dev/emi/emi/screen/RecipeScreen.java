// Stand-in for EMI's RecipeScreen: the recipes for a stack, a page at a time and one category a page, with page arrows.
package dev.emi.emi.screen;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.api.widget.SlotWidget;
import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.screen.widget.SizedButtonWidget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class RecipeScreen extends Screen {
    private static final int SLOT = 18;
    private static final int HEADER = 22;
    private static final int GAP = 4;

    private final Screen old;
    private final List<List<EmiRecipe>> pages = new ArrayList<>();
    private final Map<EmiRecipeCategory, List<EmiRecipe>> byCategory = new LinkedHashMap<>();
    private int page;
    private int x;
    private int y;
    private int backgroundWidth = 176;
    private int backgroundHeight;
    private List<SizedButtonWidget> arrows = List.of();
    private List<WidgetGroup> currentPage = List.of();

    public RecipeScreen(Screen old, List<EmiRecipe> recipes) {
        super(Component.literal("EMI recipes"));
        this.old = old;
        for (EmiRecipe recipe : recipes) {
            byCategory.computeIfAbsent(recipe.getCategory(), category -> new ArrayList<>()).add(recipe);
        }
    }

    @Override
    protected void init() {
        backgroundHeight = Math.max(HEADER + SLOT * 3 + GAP * 2, height - 20);
        x = (width - backgroundWidth) / 2;
        y = (height - backgroundHeight) / 2;
        // This stub pages with two arrow buttons and its header names one category per page, where
        // EMI puts a tab for each category above the recipe panel.
        arrows = List.of(
                new SizedButtonWidget(x + 5, y + 5, 12, 12, "<", () -> setPage(page - 1)),
                new SizedButtonWidget(x + backgroundWidth - 17, y + 5, 12, 12, ">", () -> setPage(page + 1)));
        // Pages are filled top to bottom with whole recipes; a category always starts a new page.
        pages.clear();
        int room = backgroundHeight - HEADER - GAP;
        for (List<EmiRecipe> recipes : byCategory.values()) {
            List<EmiRecipe> current = new ArrayList<>();
            int used = 0;
            for (EmiRecipe recipe : recipes) {
                int height = recipeHeight(recipe);
                if (!current.isEmpty() && used + height > room) {
                    pages.add(current);
                    current = new ArrayList<>();
                    used = 0;
                }
                current.add(recipe);
                used += height + GAP;
            }
            if (!current.isEmpty()) {
                pages.add(current);
            }
        }
        setPage(page);
    }

    private void setPage(int index) {
        if (pages.isEmpty()) {
            currentPage = List.of();
            return;
        }
        page = Math.floorMod(index, pages.size());
        List<WidgetGroup> groups = new ArrayList<>();
        int top = y + HEADER;
        for (EmiRecipe recipe : pages.get(page)) {
            groups.add(layout(recipe, x + 8, top));
            top += recipeHeight(recipe) + GAP;
        }
        currentPage = groups;
    }

    /** Inputs in a grid of up to three columns, an arrow, the outputs, then the catalysts at the right edge. */
    private WidgetGroup layout(EmiRecipe recipe, int left, int top) {
        int groupWidth = backgroundWidth - 16;
        int groupHeight = recipeHeight(recipe);
        List<Widget> widgets = new ArrayList<>();
        List<EmiIngredient> inputs = recipe.getInputs();
        int columns = Math.max(1, Math.min(3, inputs.size()));
        for (int i = 0; i < inputs.size(); i++) {
            widgets.add(new SlotWidget(inputs.get(i), left + (i % columns) * SLOT, top + (i / columns) * SLOT));
        }
        int middle = top + (groupHeight - SLOT) / 2;
        for (int i = 0; i < recipe.getOutputs().size(); i++) {
            widgets.add(new SlotWidget(recipe.getOutputs().get(i), left + 3 * SLOT + 24 + i * SLOT, middle));
        }
        List<EmiIngredient> catalysts = recipe.getCatalysts();
        for (int i = 0; i < catalysts.size(); i++) {
            // This stub gives each recipe its own catalyst slots at its right edge, whereas EMI
            // lists a category's workstations once, in a column beside the panel.
            widgets.add(new SlotWidget(catalysts.get(i), left + groupWidth - (catalysts.size() - i) * SLOT, middle));
        }
        return new WidgetGroup(left, top, groupWidth, groupHeight, widgets);
    }

    private static int recipeHeight(EmiRecipe recipe) {
        int inputs = recipe.getInputs().size();
        int columns = Math.max(1, Math.min(3, inputs));
        return Math.max(1, (inputs + columns - 1) / columns) * SLOT;
    }

    @Override
    public void render(GuiGraphics draw, int mouseX, int mouseY, float delta) {
        super.render(draw, mouseX, mouseY, delta);
        draw.fill(x, y, x + backgroundWidth, y + backgroundHeight, 0xFFC6C6C6);
        if (!pages.isEmpty()) {
            String header = pages.get(page).get(0).getCategory().getName().getString() + " " + (page + 1) + "/" + pages.size();
            draw.drawString(font, header, x + (backgroundWidth - font.width(header)) / 2, y + 7, 0xFF404040, false);
        }
        for (SizedButtonWidget arrow : arrows) {
            arrow.render(draw, font, mouseX, mouseY);
        }
        for (WidgetGroup group : currentPage) {
            for (Widget widget : group.widgets) {
                widget.render(draw, mouseX, mouseY, delta);
            }
            draw.drawString(font, "->", group.x + 3 * SLOT + 6, group.y + (group.height - 8) / 2, 0xFF404040, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            for (SizedButtonWidget arrow : arrows) {
                if (arrow.isMouseOver(mouseX, mouseY)) {
                    arrow.onPress();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    // Declared here, not only inherited, so mixins targeting this screen find it.
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(old);
    }

    /** The slot under a GUI position on the shown page. */
    public EmiStackInteraction getHoveredStack(int mouseX, int mouseY) {
        for (WidgetGroup group : currentPage) {
            for (Widget widget : group.widgets) {
                if (widget instanceof SlotWidget slot && slot.getBounds().contains(mouseX, mouseY)) {
                    return new EmiStackInteraction(slot.getStack());
                }
            }
        }
        return EmiStackInteraction.EMPTY;
    }
}
