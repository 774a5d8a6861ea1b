// Stand-in for JEI 19's ScreenHelper: ingredients that screens register as clickable; no screen here registers a handler, so there are none.
package mezz.jei.library.runtime;

import java.util.stream.Stream;

import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IScreenHelper;
import net.minecraft.client.gui.screens.Screen;

public class ScreenHelper implements IScreenHelper {
    @Override
    public Stream<IClickableIngredient<?>> getClickableIngredientUnderMouse(Screen screen, double mouseX, double mouseY) {
        return Stream.empty();
    }
}
