/*
 * Describes one recipe ingredient or product, identified by a stable key built from its ingredient
 * type uid and ingredient uid. The constructor fills blank text with fallbacks and keeps amounts
 * at least 1; item and unknown are shortcuts for item stacks and unidentified entries. Equality,
 * hash and toString use the stable key alone, so two components with different amounts, names or
 * display stacks compare equal whenever their keys match.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class RecipeComponent {
    private static final String ITEM_TYPE_UID = "minecraft:item_stack";

    private final RecipeComponentType type;
    private final String ingredientTypeUid;
    private final String ingredientUid;
    /**
     * Built as '<type uid>|<uid>' after normalization; an empty stack passed to item gives
     * 'unknown|minecraft:air'.
     */
    private final String stableKey;
    private final String displayName;
    private final int amount;
    private final String data;
    private final ItemStack displayStack;

    public RecipeComponent(
            RecipeComponentType type,
            String ingredientTypeUid,
            String ingredientUid,
            String displayName,
            int amount,
            String data,
            ItemStack displayStack
    ) {
        // Null or blank uids become 'unknown', the display name falls back to the uid, the amount
        // is raised to at least 1, and null data becomes empty.
        this.type = type == null ? RecipeComponentType.UNKNOWN : type;
        this.ingredientTypeUid = normalize(ingredientTypeUid, "unknown");
        this.ingredientUid = normalize(ingredientUid, "unknown");
        this.stableKey = this.ingredientTypeUid + "|" + this.ingredientUid;
        this.displayName = normalize(displayName, this.ingredientUid);
        this.amount = Math.max(1, amount);
        this.data = data == null ? "" : data;
        this.displayStack = displayStack == null || displayStack.isEmpty()
                ? ItemStack.EMPTY
                : ItemStacks.singleCopy(displayStack);
    }

    /**
     * Empty stacks map to an unknown component keyed on minecraft:air. A non-empty component patch
     * is appended after '#', so the same item with different components gets a distinct key; the
     * amount comes from the stack count.
     */
    public static RecipeComponent item(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return unknown("minecraft:air", "Unknown item", 1, ItemStack.EMPTY);
        }
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String itemId = id == null ? "minecraft:air" : id.toString();
        String components = stack.getComponentsPatch().isEmpty() ? "" : stack.getComponentsPatch().toString();
        String uid = components.isEmpty() ? itemId : itemId + "#" + components;
        return new RecipeComponent(
                RecipeComponentType.ITEM,
                ITEM_TYPE_UID,
                uid,
                stack.getHoverName().getString(),
                Math.max(1, stack.getCount()),
                components,
                stack
        );
    }

    public static RecipeComponent unknown(String stableId, String displayName, int amount, ItemStack displayStack) {
        return new RecipeComponent(
                RecipeComponentType.UNKNOWN,
                "unknown",
                stableId,
                displayName,
                amount,
                "",
                displayStack
        );
    }

    public RecipeComponentType type() {
        return type;
    }

    public String ingredientTypeUid() {
        return ingredientTypeUid;
    }

    public String ingredientUid() {
        return ingredientUid;
    }

    public String stableKey() {
        return stableKey;
    }

    public String displayName() {
        return displayName;
    }

    public int amount() {
        return amount;
    }

    public String data() {
        return data;
    }

    public ItemStack displayStack() {
        return displayStack;
    }

    /**
     * Requires both the ITEM type and a non-empty display stack, so item() returns null for every
     * other case.
     */
    public boolean isItem() {
        return type == RecipeComponentType.ITEM && !displayStack.isEmpty();
    }

    public Item item() {
        return isItem() ? displayStack.getItem() : null;
    }

    /**
     * The stable key is unchanged, so the copy still equals the original despite its new amount.
     */
    public RecipeComponent withAmount(int newAmount) {
        return new RecipeComponent(type, ingredientTypeUid, ingredientUid, displayName, newAmount, data, displayStack);
    }

    public String shortTypeName() {
        return switch (type) {
            case ITEM -> "I";
            case FLUID -> "F";
            case CHEMICAL -> "C";
            case TAG -> "T";
            case UNKNOWN -> "?";
        };
    }

    /**
     * Searches the lower-cased typeUid and class name together; fluid is tested first, then the
     * chemical words, then tag, so 'fluid_tag' gives FLUID. ITEM is never returned here.
     */
    public static RecipeComponentType inferType(String typeUid, Class<?> ingredientClass) {
        String className = ingredientClass == null ? "" : ingredientClass.getName();
        String text = ((typeUid == null ? "" : typeUid) + " " + className).toLowerCase(Locale.ROOT);
        if (text.contains("fluid")) {
            return RecipeComponentType.FLUID;
        }
        if (text.contains("chemical")
                || text.contains("gas")
                || text.contains("infuse")
                || text.contains("pigment")
                || text.contains("slurry")) {
            return RecipeComponentType.CHEMICAL;
        }
        if (text.contains("tag")) {
            return RecipeComponentType.TAG;
        }
        return RecipeComponentType.UNKNOWN;
    }

    private static String normalize(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        return object instanceof RecipeComponent other && stableKey.equals(other.stableKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stableKey);
    }

    @Override
    public String toString() {
        return stableKey;
    }
}
