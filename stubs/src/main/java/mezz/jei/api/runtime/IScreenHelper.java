// Stand-in for JEI 19's IScreenHelper: finds ingredients drawn on other screens.
package mezz.jei.api.runtime;

import java.util.stream.Stream;

import net.minecraft.client.gui.screens.Screen;

public interface IScreenHelper {
    Stream<IClickableIngredient<?>> getClickableIngredientUnderMouse(Screen screen, double mouseX, double mouseY);
}
