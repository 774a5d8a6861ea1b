// Stand-in for Minecraft's MouseHandler: the cursor position in window pixels.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    /** The window reports a cursor move. */
    public void onMove(double x, double y) {
        this.xpos = x;
        this.ypos = y;
    }
}
