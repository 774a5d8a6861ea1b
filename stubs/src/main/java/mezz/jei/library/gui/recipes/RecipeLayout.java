// Stand-in for JEI 19's RecipeLayout: a recipe's slots placed on screen, drawn with their ingredients, with hover highlight and tooltip.
package mezz.jei.library.gui.recipes;

import java.util.List;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.library.gui.ingredients.RecipeSlot;
import mezz.jei.library.ingredients.IngredientManager;
import mezz.jei.library.plugins.vanilla.VanillaRecipeCategory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.RecipeHolder;

public class RecipeLayout<R> implements IRecipeLayoutDrawable<R>, IRecipeSlotsView {
    private final VanillaRecipeCategory<?> category;
    private final R recipe;
    private final List<RecipeSlot> slots;
    private final IFocusGroup focuses;
    private final IngredientManager ingredientManager;
    private int x;
    private int y;

    public RecipeLayout(VanillaRecipeCategory<?> category, R recipe, List<RecipeSlot> slots, IFocusGroup focuses, IngredientManager ingredientManager) {
        this.category = category;
        this.recipe = recipe;
        this.slots = List.copyOf(slots);
        this.focuses = focuses;
        this.ingredientManager = ingredientManager;
    }

    @Override
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void drawRecipe(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.pose().pushPose();
        guiGraphics.pose().translate(x, y, 0.0F);
        for (RecipeSlot slot : slots) {
            guiGraphics.fill(slot.x(), slot.y(), slot.x() + RecipeSlot.SIZE, slot.y() + RecipeSlot.SIZE, 0xFF373737);
            guiGraphics.fill(slot.x() + 1, slot.y() + 1, slot.x() + RecipeSlot.SIZE - 1, slot.y() + RecipeSlot.SIZE - 1, 0xFF8B8B8B);
            Optional<ITypedIngredient<?>> shown = displayed(slot);
            if (shown.isPresent()) {
                IIngredientRenderer renderer = ingredientManager.getIngredientRenderer(shown.get().getType());
                guiGraphics.pose().pushPose();
                guiGraphics.pose().translate(slot.x() + 1, slot.y() + 1, 0.0F);
                renderer.render(guiGraphics, shown.get().getIngredient());
                guiGraphics.pose().popPose();
            }
        }
        ((VanillaRecipeCategory) category).draw((RecipeHolder) recipe, guiGraphics);
        guiGraphics.pose().popPose();
    }

    /** Highlights the slot under the mouse and shows the name of what it holds. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void drawOverlays(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        Optional<RecipeSlot> hovered = slotAt(mouseX, mouseY);
        if (hovered.isEmpty()) {
            return;
        }
        RecipeSlot slot = hovered.get();
        guiGraphics.fill(x + slot.x() + 1, y + slot.y() + 1, x + slot.x() + 17, y + slot.y() + 17, 0x80FFFFFF);
        Optional<ITypedIngredient<?>> shown = displayed(slot);
        if (shown.isPresent()) {
            IIngredientHelper helper = ingredientManager.getIngredientHelper((IIngredientType) shown.get().getType());
            // Only the display name is shown, where JEI's slot tooltip also carries the
            // ingredient's own tooltip lines and mod name.
            guiGraphics.renderTooltip(Minecraft.getInstance().font, Component.literal(helper.getDisplayName(shown.get().getIngredient())), mouseX, mouseY);
        }
    }

    @Override
    public Rect2i getRect() {
        return new Rect2i(x, y, category.getWidth(), category.getHeight());
    }

    /** No recipe transfer handlers exist here, so there is no transfer button. */
    @Override
    public Rect2i getRecipeTransferButtonArea() {
        return new Rect2i(0, 0, 0, 0);
    }

    @Override
    public IRecipeSlotsView getRecipeSlotsView() {
        return this;
    }

    @Override
    public R getRecipe() {
        return recipe;
    }

    @Override
    public List<IRecipeSlotView> getSlotViews() {
        return List.copyOf(slots);
    }

    @Override
    public List<IRecipeSlotView> getSlotViews(RecipeIngredientRole role) {
        return slots.stream().filter(slot -> slot.role() == role).map(slot -> (IRecipeSlotView) slot).toList();
    }

    /** The ingredient shown in the slot under a GUI position, if any. */
    public Optional<ITypedIngredient<?>> getIngredientUnderMouse(double mouseX, double mouseY) {
        return slotAt(mouseX, mouseY).flatMap(this::displayed);
    }

    private Optional<RecipeSlot> slotAt(double mouseX, double mouseY) {
        int relativeX = (int) Math.floor(mouseX) - x;
        int relativeY = (int) Math.floor(mouseY) - y;
        return slots.stream().filter(slot -> slot.contains(relativeX, relativeY)).findFirst();
    }

    /** A slot shows the focused ingredient when it holds it in the focus's role, else its first one. */
    private Optional<ITypedIngredient<?>> displayed(RecipeSlot slot) {
        for (IFocus<?> focus : focuses.getAllFocuses()) {
            if (focus.getRole() != slot.role()) {
                continue;
            }
            String key = ingredientManager.keyOf(focus.getTypedValue());
            for (ITypedIngredient<?> ingredient : slot.ingredients()) {
                if (ingredientManager.keyOf(ingredient).equals(key)) {
                    return Optional.of(ingredient);
                }
            }
        }
        // JEI cycles through a slot's ingredients over time; here the first one stays shown
        // whenever no focus matches.
        return slot.ingredients().stream().findFirst();
    }
}
