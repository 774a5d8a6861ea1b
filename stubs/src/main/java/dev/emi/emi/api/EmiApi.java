// Stand-in for EMI's EmiApi: the loaded recipe manager and the stack under the cursor.
package dev.emi.emi.api;

import com.mojang.blaze3d.platform.Window;

import dev.emi.emi.api.recipe.EmiRecipeManager;
import dev.emi.emi.api.stack.EmiStackInteraction;
import dev.emi.emi.runtime.EmiRuntime;
import dev.emi.emi.screen.RecipeScreen;

import net.minecraft.client.Minecraft;

public final class EmiApi {
    private EmiApi() {
    }

    /** Null until EMI has loaded the world's recipes. */
    public static EmiRecipeManager getRecipeManager() {
        return EmiRuntime.getRecipeManager();
    }

    /** The stack under a GUI position on EMI's open screen, EMPTY elsewhere. */
    public static EmiStackInteraction getHoveredStack(int mouseX, int mouseY, boolean notClick) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only EMI's recipe screen is searched here, while EMI also finds stacks in its sidebars
        // on other screens.
        if (minecraft != null && minecraft.screen instanceof RecipeScreen screen) {
            return screen.getHoveredStack(mouseX, mouseY);
        }
        return EmiStackInteraction.EMPTY;
    }

    /** As above, at the cursor's current position. */
    public static EmiStackInteraction getHoveredStack(boolean notClick) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return EmiStackInteraction.EMPTY;
        }
        Window window = minecraft.getWindow();
        int mouseX = (int) (minecraft.mouseHandler.xpos() * window.getGuiScaledWidth() / window.getScreenWidth());
        int mouseY = (int) (minecraft.mouseHandler.ypos() * window.getGuiScaledHeight() / window.getScreenHeight());
        return getHoveredStack(mouseX, mouseY, notClick);
    }
}
