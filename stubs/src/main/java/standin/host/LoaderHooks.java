// Stand-in for what a mod loader adds to the game: starting mods and posting its client events around ticks, screens and input.
package standin.host;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;

interface LoaderHooks {
    /** Runs the mod's entry points (or constructs its @Mod class) and registers its key mappings. */
    void start();

    void tickStart();

    void tickEnd();

    void screenOpened(Screen screen);

    /** False when a listener took the scroll, so the screen does not get it. */
    boolean allowScroll(Screen screen, double mouseX, double mouseY, double amount);

    void afterRender(Screen screen, GuiGraphics graphics, int mouseX, int mouseY);
}
