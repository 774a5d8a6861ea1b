/*
 * Draws non-item recipe components with JEI's own ingredient renderers and formats their amounts,
 * showing fluids in buckets. Each component is resolved once, by its stable key, to a renderer
 * plus ingredient pair. Results go into a shared access-ordered cache, failures included. The
 * cache is dropped whenever the JEI runtime generation changes, so entries never outlive the
 * runtime they came from. Any JEI error makes render return false so the caller can fall back to
 * its own drawing.
 */
package com.prilano.just_enough_crafting_tree.integration.jei;

import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponentType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.gui.GuiGraphics;

public final class JeiComponentPresentation {
    private static final int RENDER_CACHE_LIMIT = 256;
    private static final long DEFAULT_BUCKET_VOLUME = 1000L;
    /**
     * This access-ordered LinkedHashMap evicts the least recently used entry once it holds more
     * than 256 keys. Empty Optionals are stored too, so components that cannot be resolved are not
     * looked up again on every frame.
     */
    private static final Map<String, Optional<RenderEntry>> RENDER_CACHE = new LinkedHashMap<>(64, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Optional<RenderEntry>> eldest) {
            return size() > RENDER_CACHE_LIMIT;
        }
    };

    /**
     * Holds the generation the cache was filled under. The minimum long value makes the first
     * lookup clear the cache and adopt the current generation.
     */
    private static long cachedGeneration = Long.MIN_VALUE;

    private JeiComponentPresentation() {
    }

    /**
     * Returns true only when JEI actually drew the component. Items, nulls, components that cannot
     * be resolved and thrown errors all return false.
     */
    public static boolean render(GuiGraphics context, RecipeComponent component, int x, int y) {
        if (context == null || component == null || component.isItem()) {
            return false;
        }

        try {
            Optional<RenderEntry> entry = resolveRenderEntry(component);
            if (entry.isEmpty()) {
                return false;
            }
            entry.get().render(context, x, y);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static String formatAmount(RecipeComponent component, int amount) {
        // Amounts below one are shown as 1.
        int safeAmount = Math.max(1, amount);
        if (component == null || component.type() != RecipeComponentType.FLUID) {
            return Integer.toString(safeAmount);
        }

        // For example, 250 with a 1000 bucket volume gives 0.250, rounded half-up to three
        // decimals. toPlainString keeps the text out of scientific notation.
        BigDecimal buckets = BigDecimal.valueOf(safeAmount)
                .divide(BigDecimal.valueOf(bucketVolume()), 3, RoundingMode.HALF_UP);
        return buckets.toPlainString();
    }

    /**
     * Synchronized because the cache and the generation are shared static state with no other
     * locking.
     */
    private static synchronized Optional<RenderEntry> resolveRenderEntry(RecipeComponent component) {
        long generation = JeiRuntimeHolder.getGeneration();
        if (generation != cachedGeneration) {
            RENDER_CACHE.clear();
            cachedGeneration = generation;
        }

        String key = component.stableKey();
        Optional<RenderEntry> cached = RENDER_CACHE.get(key);
        // A null lookup means the key is absent. A present but empty Optional is a cached miss and
        // is returned as is.
        if (cached != null) {
            return cached;
        }

        Optional<RenderEntry> resolved = createRenderEntry(component);
        RENDER_CACHE.put(key, resolved);
        return resolved;
    }

    @SuppressWarnings("unchecked")
    private static Optional<RenderEntry> createRenderEntry(RecipeComponent component) {
        IJeiRuntime runtime = JeiRuntimeHolder.getRuntime();
        if (runtime == null) {
            return Optional.empty();
        }

        Optional<ITypedIngredient<?>> typedOptional = JeiIngredientConverter.resolve(runtime, component);
        if (typedOptional.isEmpty()) {
            return Optional.empty();
        }

        ITypedIngredient<?> typed = typedOptional.get();
        IIngredientManager ingredientManager = runtime.getIngredientManager();
        IIngredientRenderer<Object> renderer =
                (IIngredientRenderer<Object>) ingredientManager.getIngredientRenderer(typed.getType());
        return Optional.of(new RenderEntry(renderer, typed.getIngredient()));
    }

    private static long bucketVolume() {
        try {
            IJeiRuntime runtime = JeiRuntimeHolder.getRuntime();
            if (runtime == null) {
                return DEFAULT_BUCKET_VOLUME;
            }
            long volume = runtime.getJeiHelpers().getPlatformFluidHelper().bucketVolume();
            // Non-positive volumes from JEI fall back to 1000, so the bucket division never
            // divides by zero.
            return volume <= 0L ? DEFAULT_BUCKET_VOLUME : volume;
        } catch (RuntimeException | LinkageError ignored) {
            return DEFAULT_BUCKET_VOLUME;
        }
    }

    private record RenderEntry(IIngredientRenderer<Object> renderer, Object ingredient) {
        private void render(GuiGraphics context, int x, int y) {
            // Push and pop surround the translate so the offset does not leak into later drawing,
            // even if the renderer throws.
            context.pose().pushPose();
            try {
                context.pose().translate(x, y, 0.0F);
                renderer.render(context, ingredient);
            } finally {
                context.pose().popPose();
            }
        }
    }
}
