// Stand-in for Minecraft's ChatFormatting: the text colours the code uses, with their RGB values.
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA(0x00AAAA),
    DARK_GRAY(0x555555),
    GRAY(0xAAAAAA),
    GOLD(0xFFAA00),
    AQUA(0x55FFFF),
    WHITE(0xFFFFFF);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    public Integer getColor() {
        return color;
    }
}
