/*
 * Decides whether a crafting recipe, bare or wrapped in a RecipeHolder, fits the 2×2 player grid,
 * and combines that with the recipe type into a CraftingCategory. The category then drives three
 * things: a suffix on the method key, a translated method label, and replacing the station slots
 * with one synthetic player-grid slot shown as a renamed crafting table. isPlayerCraftingSlot
 * recognises that synthetic slot later through COMPONENT_ID. Package-private overloads take a
 * precomputed fit flag or slot, so the decisions can be checked without building game objects.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;

/**
 * Characterizes Minecraft's standard 2×2 player crafting grid.
 *
 * <p>A crafting recipe belongs to the small player grid only when Minecraft can
 * place it inside that grid as-is. Recipes with a larger footprint must show the
 * 3×3 crafting table instead of the inventory icon.</p>
 */
public final class PlayerCraftingGrid {
    /**
     * isPlayerCraftingComponent matches this value against a component's ingredientUid.
     */
    public static final String COMPONENT_ID =
            "just_enough_crafting_tree:player_crafting_2x2";
    public static final String STANDARD_CRAFTING_TYPE_ID = "minecraft:crafting";

    private static final String TRANSLATION_KEY =
            "station.just_enough_crafting_tree.player_crafting_2x2";
    private static final String METHOD_2X2_TRANSLATION_KEY =
            "method.just_enough_crafting_tree.crafting_2x2";
    private static final String METHOD_3X3_TRANSLATION_KEY =
            "method.just_enough_crafting_tree.crafting_3x3";

    /**
     * OTHER covers every recipe type except minecraft:crafting, whatever its size.
     */
    public enum CraftingCategory {
        OTHER,
        PLAYER_2X2,
        GRID_3X3
    }

    private PlayerCraftingGrid() {}

    public static boolean fits(Object recipeObject) {
        // Holders are unwrapped so both forms are judged by the recipe inside.
        Object inspected = recipeObject instanceof RecipeHolder<?> holder
                ? holder.value()
                : recipeObject;
        if (!(inspected instanceof CraftingRecipe recipe)) return false;
        if (recipe instanceof ShapedRecipe shapedRecipe) {
            // Both the explicit width and height bounds and canCraftInDimensions must pass. For
            // example, a 3×1 shaped recipe fails here.
            if (!fitsShapedDimensions(shapedRecipe.getWidth(), shapedRecipe.getHeight())) {
                return false;
            }
            return shapedRecipe.canCraftInDimensions(2, 2);
        }
        // Shapeless recipes must pass the ingredient check and then still reach
        // canCraftInDimensions below. Any other crafting recipe is judged by canCraftInDimensions
        // alone.
        if (recipe instanceof ShapelessRecipe shapelessRecipe) {
            List<Ingredient> ingredients = shapelessRecipe.getIngredients();
            boolean hasEmptyIngredient = false;
            for (Ingredient ingredient : ingredients) {
                // A null ingredient counts as empty, and one empty ingredient rejects the whole
                // recipe.
                if (ingredient == null || ingredient.isEmpty()) {
                    hasEmptyIngredient = true;
                    break;
                }
            }
            if (!fitsShapelessIngredients(ingredients.size(), hasEmptyIngredient)) {
                return false;
            }
        }
        return recipe.canCraftInDimensions(2, 2);
    }

    static boolean fitsShapedDimensions(int width, int height) {
        // A zero or negative dimension never fits.
        return width > 0 && height > 0 && width <= 2 && height <= 2;
    }

    static boolean fitsShapelessIngredients(int ingredientCount,
            boolean containsEmptyIngredient) {
        // A shapeless recipe fits the player grid with one to four ingredients
        // and no empty slot.
        return ingredientCount > 0 && ingredientCount <= 4 && !containsEmptyIngredient;
    }

    public static CraftingCategory classify(String recipeTypeId, Object recipeObject) {
        // fits is evaluated before the type is checked, so it runs even for recipes that end up
        // OTHER.
        return classify(recipeTypeId, fits(recipeObject));
    }

    static CraftingCategory classify(String recipeTypeId, boolean fitsPlayerGrid) {
        // A null type id also yields OTHER.
        if (!STANDARD_CRAFTING_TYPE_ID.equals(recipeTypeId)) return CraftingCategory.OTHER;
        return fitsPlayerGrid ? CraftingCategory.PLAYER_2X2 : CraftingCategory.GRID_3X3;
    }

    public static List<RecipeSlot> normalizeStations(CraftingCategory category,
            List<RecipeSlot> stationSlots) {
        if (category != CraftingCategory.PLAYER_2X2) {
            return stationSlots == null ? List.of() : List.copyOf(stationSlots);
        }
        // A new slot, component and icon are built on each call.
        return normalizeStations(category, stationSlots, playerGridSlot());
    }

    static List<RecipeSlot> normalizeStations(CraftingCategory category,
            List<RecipeSlot> stationSlots, RecipeSlot playerGridSlot) {
        List<RecipeSlot> fallback = stationSlots == null ? List.of() : List.copyOf(stationSlots);
        // Without a player-grid slot the given stations are kept, as a copy.
        if (category != CraftingCategory.PLAYER_2X2 || playerGridSlot == null) return fallback;
        // For 2×2 recipes every original station is replaced by the single player-grid slot.
        return List.of(playerGridSlot);
    }

    public static String methodKey(String methodKeyBase, CraftingCategory category) {
        String base = methodKeyBase == null ? "" : methodKeyBase;
        // A null category acts as OTHER and a null base as empty, so base "crafting" becomes
        // "crafting/2x2" and a null base becomes "/2x2".
        return switch (category == null ? CraftingCategory.OTHER : category) {
            case PLAYER_2X2 -> base + "/2x2";
            case GRID_3X3 -> base + "/3x3";
            case OTHER -> base;
        };
    }

    public static String methodLabel(String methodLabel, CraftingCategory category) {
        return switch (category == null ? CraftingCategory.OTHER : category) {
            // getString resolves the translation at the time of the call.
            case PLAYER_2X2 -> Component.translatable(METHOD_2X2_TRANSLATION_KEY).getString();
            case GRID_3X3 -> Component.translatable(METHOD_3X3_TRANSLATION_KEY).getString();
            // The caller's label is returned unchanged, even if it is null.
            case OTHER -> methodLabel;
        };
    }

    public static boolean isPlayerCraftingSlot(RecipeSlot stationSlot) {
        if (stationSlot == null) return false;
        // One matching component is enough to treat the whole slot as the player grid.
        for (RecipeComponent component : stationSlot.components()) {
            if (isPlayerCraftingComponent(component)) return true;
        }
        return false;
    }

    public static boolean isPlayerCraftingComponent(RecipeComponent component) {
        return component != null && COMPONENT_ID.equals(component.ingredientUid());
    }

    private static RecipeSlot playerGridSlot() {
        RecipeComponent component = playerGridComponent();
        return new RecipeSlot(List.of(playerGridIcon()), 1, List.of(component));
    }

    private static RecipeComponent playerGridComponent() {
        return RecipeComponent.unknown(
                COMPONENT_ID,
                Component.translatable(TRANSLATION_KEY).getString(),
                1,
                playerGridIcon());
    }

    private static ItemStack playerGridIcon() {
        ItemStack stack = new ItemStack(Items.CRAFTING_TABLE);
        // The custom name makes the crafting-table icon show the player-grid station name.
        stack.set(DataComponents.CUSTOM_NAME, Component.translatable(TRANSLATION_KEY));
        return stack;
    }
}
