// Stand-in for Minecraft's KeyMapping: a named key binding that keeps its press state and click count.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

public class KeyMapping {
    private final String name;
    private final InputConstants.Key key;
    private final String category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
    }

    /** A key press or release from the window: every registered mapping bound to the key follows it, and a press counts one click. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.key.equals(key)) {
                mapping.setDown(down);
                if (down) {
                    mapping.clickCount++;
                }
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    /**
     * scanCode is ignored here; Minecraft checks it for scancode-bound keys when keyCode is
     * unknown.
     */
    public boolean matches(int keyCode, int scanCode) {
        return key.type() == InputConstants.Type.KEYSYM && key.value() == keyCode;
    }
}
