/*
 * Forwards each end-of-client-tick to the recipe sources and the tracked plan manager, then
 * handles the open-tree key. When the key fires, it picks a target component in a fixed order and
 * opens the tree screen for it. The order is JEI's hovered ingredient (only when the "jei" mod is
 * loaded), then the item under the mouse in a container screen, then the player's main-hand item,
 * then the offhand item. If every source is empty, nothing opens. The key is read both through
 * queued clicks and through a pressed-edge check against the previous tick's state.
 */
package com.prilano.just_enough_crafting_tree;

import com.mojang.blaze3d.platform.InputConstants;
import com.prilano.just_enough_crafting_tree.client.overlay.TrackedCraftPlanManager;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeScreen;
import com.prilano.just_enough_crafting_tree.integration.jei.JeiHoverHelper;
import com.prilano.just_enough_crafting_tree.mixin.HandledScreenAccessor;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSources;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public final class JustEnoughCraftingTreeClient {
	public static final KeyMapping OPEN_TREE = new KeyMapping(
            "key.just_enough_crafting_tree.open",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_U,
            "key.categories.just_enough_crafting_tree"
    );

    /**
     * Whether the key was down at the end of the previous tick. Comparing against it detects the
     * first tick of a press, so holding the key does not retry every tick.
     */
    private boolean openTreeKeyDown;

    public void onEndClientTick(Minecraft client) {
        RecipeSources.onClientTick(client);
        TrackedCraftPlanManager.getInstance().onEndClientTick(client);
        boolean opened = false;
        // Drains every queued click, trying to open once per click; opened becomes true if any
        // attempt found a target.
        while (OPEN_TREE.consumeClick()) {
            opened |= tryOpenTree(client);
        }

        boolean keyDown = OPEN_TREE.isDown();
        // Acts on a new press only when no queued click already opened the screen, so one press
        // never opens the tree twice in the same tick.
        if (!opened && keyDown && !openTreeKeyDown) {
            tryOpenTree(client);
        }
        // Updated on every tick, including ticks where a screen was opened, so the next edge check
        // compares against this tick.
        openTreeKeyDown = keyDown;
    }

    /**
     * Returns false without touching the current screen when no target is found.
     */
    private boolean tryOpenTree(Minecraft client) {
        RecipeComponent target = findTarget(client);
        if (target == null) {
            return false;
        }

        client.setScreen(new JustEnoughCraftingTreeScreen(target));
        return true;
    }

    /**
     * Each source is consulted only when the one before it yields nothing; returns null when all
     * are empty.
     */
    private static RecipeComponent findTarget(Minecraft client) {
        Screen screen = client.screen;
        if (PlatformServices.isModLoaded("jei")) {
            RecipeComponent jeiHovered = safeJeiHoveredComponent(client);
            if (jeiHovered != null) {
                return jeiHovered;
            }
        }

        if (screen instanceof AbstractContainerScreen<?> containerScreen) {
            ItemStack hovered = findHoveredStack(client, containerScreen);
            if (!hovered.isEmpty()) {
                return RecipeComponent.item(hovered);
            }
        }

        ItemStack held = findHeldStack(client);
        return held.isEmpty() ? null : RecipeComponent.item(held);
    }

    /**
     * Catches runtime failures and linkage errors from the JEI integration, so a broken or absent
     * class falls through to the other sources instead of failing the tick.
     */
    private static RecipeComponent safeJeiHoveredComponent(Minecraft client) {
        try {
            return JeiHoverHelper.getHoveredComponent(client);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns ItemStack.EMPTY for screens that do not implement HandledScreenAccessor, and when no
     * slot under the mouse holds an item.
     */
    private static ItemStack findHoveredStack(Minecraft client, AbstractContainerScreen<?> screen) {
        if (screen instanceof HandledScreenAccessor accessor) {
            Slot focused = accessor.simpleCraftTree$getFocusedSlot();
            if (focused != null) {
                ItemStack focusedStack = focused.getItem();
                if (!focusedStack.isEmpty()) {
                    return ItemStacks.singleCopy(focusedStack);
                }
            }

            // Converts raw window-pixel mouse coordinates into GUI-scaled coordinates, for example
            // 960 × 480 / 1920 = 240, so they are comparable with slot positions.
            double mouseX = client.mouseHandler.xpos()
                    * client.getWindow().getGuiScaledWidth()
                    / client.getWindow().getScreenWidth();
            double mouseY = client.mouseHandler.ypos()
                    * client.getWindow().getGuiScaledHeight()
                    / client.getWindow().getScreenHeight();
            int left = accessor.simpleCraftTree$getLeft();
            int top = accessor.simpleCraftTree$getTop();

            for (Slot slot : screen.getMenu().slots) {
                // Slot coordinates are relative to the container's left/top, so they are offset
                // into screen space.
                int slotX = left + slot.x;
                int slotY = top + slot.y;
                // Bounds are inclusive on both ends, so the hit box spans 17 pixels. An empty slot
                // under the mouse is skipped and scanning continues, and the first non-empty match
                // wins.
                if (mouseX >= slotX && mouseX <= slotX + 16 && mouseY >= slotY && mouseY <= slotY + 16) {
                    ItemStack stack = slot.getItem();
                    if (!stack.isEmpty()) {
                        return ItemStacks.singleCopy(stack);
                    }
                }
            }
            return ItemStack.EMPTY;
        }

        return ItemStack.EMPTY;
    }

    /**
     * Returns empty when there is no player, for example outside a world.
     */
    private static ItemStack findHeldStack(Minecraft client) {
        if (client.player == null) {
            return ItemStack.EMPTY;
        }

        ItemStack main = client.player.getMainHandItem();
        if (!main.isEmpty()) {
            return ItemStacks.singleCopy(main);
        }

        ItemStack off = client.player.getOffhandItem();
        return off.isEmpty() ? ItemStack.EMPTY : ItemStacks.singleCopy(off);
    }
}
