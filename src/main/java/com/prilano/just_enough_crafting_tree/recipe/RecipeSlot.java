/*
 * Describes one input slot of a recipe: the item stacks that can fill it, how many are used per
 * craft, and the components behind those options. The compact constructor normalizes every way of
 * building a slot: null options become an empty list, null or empty stacks are dropped and the
 * others replaced by ItemStacks.singleCopy, the count is raised to at least 1, and missing
 * components are derived from the options. Callers such as fromComponents can therefore pass raw
 * data.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public record RecipeSlot(List<ItemStack> options, int countPerCraft, List<RecipeComponent> components)
    implements RecipeSlotView<RecipeComponent> {
    public RecipeSlot {
        options = options == null ? List.of() : copyStacks(options);
        // A count of 0 or -3 becomes 1.
        countPerCraft = Math.max(1, countPerCraft);
        // Runs after options is reassigned, so derived components come from the filtered copies,
        // not the caller's list.
        components = components == null || components.isEmpty()
            ? componentsFromItems(options)
            : List.copyOf(components);
    }

    public RecipeSlot(List<ItemStack> options, int countPerCraft) {
        // The empty component list makes the constructor derive one component per option.
        this(options, countPerCraft, List.of());
    }

    /**
     * The slot count is the largest component amount, clamped to at least 1; null components are
     * skipped.
     */
    public static RecipeSlot fromComponents(List<RecipeComponent> components) {
        int countPerCraft = 1;
        List<ItemStack> options = new ArrayList<>();
        List<RecipeComponent> kept = new ArrayList<>();

        if (components != null) {
            for (RecipeComponent component : components) {
                if (component == null) {
                    continue;
                }
                kept.add(component);

                countPerCraft = Math.max(countPerCraft, component.amount());

                // A component with an empty display stack is still kept but adds no option, so
                // options and components can differ in length.
                if (!component.displayStack().isEmpty()) {
                    options.add(component.displayStack());
                }
            }
        }

        // If every input component was null, kept is empty and the constructor derives components
        // from the options, which are empty too.
        return new RecipeSlot(options, countPerCraft, kept);
    }

    public RecipeComponent primaryComponent() {
        // Null when the slot has neither components nor options to derive them from.
        return components.isEmpty() ? null : components.get(0);
    }

    private static List<ItemStack> copyStacks(List<ItemStack> options) {
        List<ItemStack> copies = new ArrayList<>(options.size());

        for (ItemStack option : options) {
            if (option == null || option.isEmpty()) {
                continue;
            }

            copies.add(ItemStacks.singleCopy(option));
        }

        return List.copyOf(copies);
    }

    private static List<RecipeComponent> componentsFromItems(List<ItemStack> options) {
        if (options.isEmpty()) {
            return List.of();
        }

        List<RecipeComponent> components = new ArrayList<>(options.size());

        for (ItemStack option : options) {
            // One item component per stack, in option order, so component 0 matches option 0.
            components.add(RecipeComponent.item(option));
        }

        return List.copyOf(components);
    }
}
