// Stand-in for Fabric API's ScreenMouseEvents: per screen, whether a mouse scroll may reach the screen.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenMouseEvents {
    private static final Map<Screen, Event<AllowMouseScroll>> ALLOW_MOUSE_SCROLL = new WeakHashMap<>();

    private ScreenMouseEvents() {
    }

    public static Event<AllowMouseScroll> allowMouseScroll(Screen screen) {
        return ALLOW_MOUSE_SCROLL.computeIfAbsent(screen, key -> EventFactory.createArrayBacked(AllowMouseScroll.class, listeners -> (current, mouseX, mouseY, horizontalAmount, verticalAmount) -> {
            for (AllowMouseScroll listener : listeners) {
                if (!listener.allowMouseScroll(current, mouseX, mouseY, horizontalAmount, verticalAmount)) {
                    return false;
                }
            }
            return true;
        }));
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(Screen screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
