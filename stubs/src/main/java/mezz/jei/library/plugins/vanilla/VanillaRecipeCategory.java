// Stand-in for JEI 19's vanilla recipe categories: one Minecraft recipe type shown with its slots, an arrow and its station items.
package mezz.jei.library.plugins.vanilla;

import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.library.gui.ingredients.RecipeSlot;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class VanillaRecipeCategory<R extends Recipe<?>> implements IRecipeCategory<RecipeHolder<R>> {
    private final RecipeType<RecipeHolder<R>> recipeType;
    private final net.minecraft.world.item.crafting.RecipeType<?> vanillaType;
    private final Class<R> recipeClass;
    private final Component title;
    private final int width;
    private final int height;
    private final int arrowX;
    private final int arrowY;
    private final List<ItemStack> catalysts;
    /** Lays out a recipe's slots from the recipe and its result. */
    private final BiFunction<R, ItemStack, List<RecipeSlot>> slots;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public VanillaRecipeCategory(String path, String title, net.minecraft.world.item.crafting.RecipeType<?> vanillaType,
                                 Class<R> recipeClass, int width, int height, int arrowX, int arrowY,
                                 List<ItemStack> catalysts, BiFunction<R, ItemStack, List<RecipeSlot>> slots) {
        this.recipeType = (RecipeType) RecipeType.create("minecraft", path, RecipeHolder.class);
        this.vanillaType = vanillaType;
        this.recipeClass = recipeClass;
        this.title = Component.literal(title);
        this.width = width;
        this.height = height;
        this.arrowX = arrowX;
        this.arrowY = arrowY;
        this.catalysts = List.copyOf(catalysts);
        this.slots = slots;
    }

    @Override
    public RecipeType<RecipeHolder<R>> getRecipeType() {
        return recipeType;
    }

    @Override
    public Component getTitle() {
        return title;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    public List<ItemStack> getCatalysts() {
        return catalysts;
    }

    /** Whether a loaded recipe belongs here: its Minecraft type, and a recipe class this category can lay out. */
    public boolean accepts(RecipeHolder<?> holder) {
        return holder.value().getType() == vanillaType && recipeClass.isInstance(holder.value());
    }

    public List<RecipeSlot> createSlots(RecipeHolder<R> holder, HolderLookup.Provider registries) {
        return slots.apply(holder.value(), holder.value().getResultItem(registries));
    }

    /** Draws what is not a slot, relative to the layout: the arrow, and the cooking time of cooking recipes. */
    public void draw(RecipeHolder<R> holder, GuiGraphics guiGraphics) {
        // The arrow is built from plain fills, where JEI draws textures.
        int color = 0xFF8B8B8B;
        guiGraphics.fill(arrowX, arrowY + 6, arrowX + 16, arrowY + 10, color);
        for (int i = 0; i < 7; i++) {
            guiGraphics.fill(arrowX + 16 + i, arrowY + 1 + i, arrowX + 17 + i, arrowY + 15 - i, color);
        }
        if (holder.value() instanceof AbstractCookingRecipe cooking) {
            String time = String.format(Locale.ROOT, "%.1fs", cooking.getCookingTime() / 20.0F);
            guiGraphics.drawString(Minecraft.getInstance().font, time, arrowX, arrowY + 19, 0xFF808080, false);
        }
    }
}
