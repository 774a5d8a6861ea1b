// Stand-in for JEI 19's MouseUtil: the cursor in GUI coordinates, from the window's cursor position and GUI scale.
package mezz.jei.gui.util;

import net.minecraft.client.Minecraft;

public final class MouseUtil {
    private MouseUtil() {
    }

    public static double getX() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.mouseHandler.xpos() * minecraft.getWindow().getGuiScaledWidth() / minecraft.getWindow().getScreenWidth();
    }

    public static double getY() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.mouseHandler.ypos() * minecraft.getWindow().getGuiScaledHeight() / minecraft.getWindow().getScreenHeight();
    }
}
