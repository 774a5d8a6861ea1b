/*
 * Draws one JEI recipe layout inside a given rectangle, scaling it down to fit but never scaling
 * it up. The layout is built lazily from the recipe manager, category and recipe with an empty
 * focus group, or taken from an optional prebuilt one. It is held by a soft reference, so memory
 * pressure may drop it and the next render rebuilds it. A failed build or draw sets a flag that
 * stops all further attempts for this instance.
 */
package com.prilano.just_enough_crafting_tree.integration.jei;

import com.prilano.just_enough_crafting_tree.recipe.RecipeLayoutRenderer;

import java.lang.ref.SoftReference;
import java.util.Optional;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.category.IRecipeCategory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;

public final class JeiRecipeLayoutRenderer implements RecipeLayoutRenderer {
    private final IRecipeManager recipeManager;
    private final IJeiHelpers helpers;
    private final IRecipeCategory<?> category;
    private final Object recipe;

    /**
     * The garbage collector may clear this reference under memory pressure, and getLayout rebuilds
     * the layout when that happens.
     */
    private SoftReference<IRecipeLayoutDrawable<?>> layoutReference;
    /**
     * Once creation or drawing fails this stays true, so the layout is never rebuilt and render
     * draws nothing.
     */
    private boolean missingLayout;

    public JeiRecipeLayoutRenderer(
            IRecipeManager recipeManager,
            IJeiHelpers helpers,
            IRecipeCategory<?> category,
            Object recipe
    ) {
        this(recipeManager, helpers, category, recipe, null);
    }

    public JeiRecipeLayoutRenderer(
            IRecipeManager recipeManager,
            IJeiHelpers helpers,
            IRecipeCategory<?> category,
            Object recipe,
            IRecipeLayoutDrawable<?> initialLayout
    ) {
        this.recipeManager = recipeManager;
        this.helpers = helpers;
        this.category = category;
        this.recipe = recipe;
        // A null initial layout gives an empty reference, so the first render builds the layout.
        this.layoutReference = new SoftReference<>(initialLayout);
    }

    private IRecipeLayoutDrawable<?> getLayout() {
        IRecipeLayoutDrawable<?> layout = layoutReference.get();
        // When the reference is cleared and the failure flag is set, this returns null without
        // retrying.
        if (layout != null || missingLayout) {
            return layout;
        }

        Optional<IRecipeLayoutDrawable<?>> layoutOpt;
        try {
            layoutOpt = createLayout();
        } catch (RuntimeException | LinkageError ignored) {
            missingLayout = true;
            return null;
        }
        if (layoutOpt.isEmpty()) {
            missingLayout = true;
            return null;
        }

        layout = layoutOpt.get();
        // The layout is wrapped in a new reference because the old one may already be cleared.
        layoutReference = new SoftReference<>(layout);
        return layout;
    }

    @SuppressWarnings("unchecked")
    private Optional<IRecipeLayoutDrawable<?>> createLayout() {
        return recipeManager.createRecipeLayoutDrawable(
                (IRecipeCategory<Object>) category,
                recipe,
                helpers.getFocusFactory().getEmptyFocusGroup()
        ).map(layout -> layout);
    }

    @Override
    public void render(GuiGraphics context, int left, int top, int right, int bottom, int mouseX, int mouseY) {
        try {
            IRecipeLayoutDrawable<?> drawable = getLayout();
            if (drawable == null) {
                return;
            }

            Rect2i rect = drawable.getRect();
            int recipeWidth = Math.max(1, rect.getWidth());
            int recipeHeight = Math.max(1, rect.getHeight());
            int availableWidth = Math.max(1, right - left);
            int availableHeight = Math.max(1, bottom - top);
            // For example, a 150x60 recipe in a 100x80 area gives min(0.667, 1.333) = 0.667. The
            // cap at 1 then keeps small recipes at their natural size.
            float fitScale = Math.min(
                    availableWidth / (float) recipeWidth,
                    availableHeight / (float) recipeHeight
            );
            float scale = Math.min(1.0F, fitScale);
            int drawWidth = Math.max(1, Math.round(recipeWidth * scale));
            // Centring uses the scaled width, and the top sits one pixel below the area's edge.
            int drawX = left + (availableWidth - drawWidth) / 2;
            int drawY = top + 1;

            // The tolerance treats scales within rounding of 1 as unscaled, so they take the plain
            // path below.
            if (scale < 0.999F) {
                // Mouse coordinates are mapped into the layout's unscaled space so JEI hover
                // checks line up. For example, scale 0.5, drawX 10 and mouseX 30 give a mapped x
                // of 10 + 40 = 50.
                int mappedMouseX = drawX + Math.round((mouseX - drawX) / scale);
                int mappedMouseY = drawY + Math.round((mouseY - drawY) / scale);
                context.pose().pushPose();
                try {
                    // Translating to the draw origin, scaling, then translating back scales about
                    // that point, so the layout is still positioned in unscaled coordinates.
                    context.pose().translate(drawX, drawY, 0.0F);
                    context.pose().scale(scale, scale, 1.0F);
                    context.pose().translate(-drawX, -drawY, 0.0F);
                    drawable.setPosition(drawX, drawY);
                    drawable.drawRecipe(context, mappedMouseX, mappedMouseY);
                    drawable.drawOverlays(context, mappedMouseX, mappedMouseY);
                } finally {
                    context.pose().popPose();
                }
                return;
            }

            drawable.setPosition(drawX, drawY);
            drawable.drawRecipe(context, mouseX, mouseY);
            drawable.drawOverlays(context, mouseX, mouseY);
        } catch (RuntimeException | LinkageError ignored) {
            // A draw failure disables this renderer and releases the cached layout so it can be
            // collected.
            missingLayout = true;
            layoutReference.clear();
        }
    }
}
