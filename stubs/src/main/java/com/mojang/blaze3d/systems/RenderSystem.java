// Stand-in for Minecraft's RenderSystem: GL state switches, which the image-based GuiGraphics does not need.
package com.mojang.blaze3d.systems;

public final class RenderSystem {
    private RenderSystem() {
    }

    /**
     * Does nothing here; the game switches GL depth testing.
     */
    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }
}
