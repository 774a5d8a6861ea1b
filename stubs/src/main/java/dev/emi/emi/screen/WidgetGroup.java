// Stand-in for EMI's WidgetGroup: one recipe on a recipe screen page, its area and its widgets.
package dev.emi.emi.screen;

import dev.emi.emi.api.widget.Widget;

import java.util.List;

public class WidgetGroup {
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final List<Widget> widgets;

    public WidgetGroup(int x, int y, int width, int height, List<Widget> widgets) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.widgets = List.copyOf(widgets);
    }
}
