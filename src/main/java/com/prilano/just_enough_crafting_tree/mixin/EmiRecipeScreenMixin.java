/*
 * Adds a small "T" button to EMI's recipe screen that opens the crafting tree screen for whatever
 * stack EMI reports as hovered. The render hook runs each frame. It picks a free spot by testing
 * candidate positions against rectangles read by reflection from the screen's fields, draws the
 * button there, and stores the stack and position in the instance fields. The mouse hooks only
 * read that stored state, so a click acts on the button as drawn in the last frame. A left press
 * inside the button is swallowed, and the matching release opens the tree screen. @Pseudo and
 * require = 0 let the hooks be skipped without error when the target class or method is absent,
 * and each hook lists two method names so either one can match.
 */
package com.prilano.just_enough_crafting_tree.mixin;

import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeScreen;
import com.prilano.just_enough_crafting_tree.integration.emi.EmiHoverHelper;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.emi.emi.screen.RecipeScreen", remap = false)
public abstract class EmiRecipeScreenMixin {

    /**
     * Interior side length of the square button in GUI pixels, not counting the border.
     */
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_SIZE = 13;
    /**
     * Smallest distance kept between the button and the screen edges when positions are clamped
     * and scanned.
     */
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_MARGIN = 4;
    /**
     * Gap between the cursor and the nearest edge of the button for the four cursor-relative
     * candidates.
     */
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_OFFSET = 10;
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_BORDER = 1;
    /**
     * Padding added around the recipe panel in the occupied list, so panel candidates keep this
     * much space from it.
     */
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_CLEARANCE = 10;
    /**
     * Used both as the stride of the full-screen scan and as the padding around arrows, the
     * resolution button and page groups.
     */
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_SEARCH_STEP = 2;

    /**
     * Empty means no button was drawn in the last frame, which makes both mouse hooks ignore
     * clicks.
     */
    @Unique
    private ItemStack simpleCraftTree$buttonOutput = ItemStack.EMPTY;
    /**
     * Top-left corner of the button interior from the last frame that drew it; meaningful only
     * while the stored output is non-empty.
     */
    @Unique
    private int simpleCraftTree$buttonX;
    @Unique
    private int simpleCraftTree$buttonY;

    @Inject(method = {"render", "method_25394"}, at = @At("TAIL"), require = 0)
    private void simpleCraftTree$renderButton(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Cleared first so that every early return below leaves the button inactive for clicks
        // until a later frame draws it again.
        simpleCraftTree$buttonOutput = ItemStack.EMPTY;
        if (!PlatformServices.isModLoaded("emi")) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.font == null) {
            return;
        }
        // No button is offered while the tree screen itself is the current screen.
        if (minecraft.screen instanceof JustEnoughCraftingTreeScreen) {
            return;
        }

        ItemStack hoveredStack = EmiHoverHelper.getHoveredStack(minecraft);
        if (hoveredStack.isEmpty()) {
            return;
        }

        int[] position = simpleCraftTree$findButtonPosition(minecraft, mouseX, mouseY);
        int buttonX = position[0];
        int buttonY = position[1];
        // Both edges are inclusive, as in the click test, so x = 100 covers 100 through 113, which
        // is 14 pixels and includes the far edge.
        boolean hovered = mouseX >= buttonX
                && mouseX <= buttonX + SIMPLE_CRAFT_TREE$BUTTON_SIZE
                && mouseY >= buttonY
                && mouseY <= buttonY + SIMPLE_CRAFT_TREE$BUTTON_SIZE;

        int backgroundColor = hovered ? 0xFF202938 : 0xFF161C26;
        int borderColor = hovered ? 0xFF7CC0F2 : 0xFF3B4B64;
        // The border colour is filled one pixel larger on every side, and the background is then
        // filled over its middle, leaving a one-pixel frame.
        guiGraphics.fill(
                buttonX - SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                buttonY - SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                buttonX + SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                buttonY + SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                borderColor);
        guiGraphics.fill(
                buttonX,
                buttonY,
                buttonX + SIMPLE_CRAFT_TREE$BUTTON_SIZE,
                buttonY + SIMPLE_CRAFT_TREE$BUTTON_SIZE,
                backgroundColor);

        String label = "T";
        int labelWidth = minecraft.font.width(label);
        // Integer centring: a label 5 pixels wide gives (13 - 5) / 2 = 4, so the text starts 4
        // pixels into the button and sits 3 pixels below its top.
        guiGraphics.drawString(
                minecraft.font,
                label,
                buttonX + (SIMPLE_CRAFT_TREE$BUTTON_SIZE - labelWidth) / 2,
                buttonY + 3,
                0xFFE6F1FF,
                false);

        if (hovered) {
            guiGraphics.renderTooltip(minecraft.font, Component.translatable("screen.just_enough_crafting_tree.open_tree_button"), mouseX, mouseY);
        }

        // State is stored only after drawing succeeds, so clicks are accepted only at the place
        // the button was actually shown.
        simpleCraftTree$buttonOutput = ItemStacks.singleCopy(hoveredStack);
        simpleCraftTree$buttonX = buttonX;
        simpleCraftTree$buttonY = buttonY;
    }

    /**
     * Only the left button (0) counts. Returning true for a press inside the button keeps the
     * screen from handling that press; the tree opens on release instead.
     */
    @Inject(method = {"mouseClicked", "method_25402"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void simpleCraftTree$consumeButtonMouseDown(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (button != 0 || simpleCraftTree$buttonOutput.isEmpty()) {
            return;
        }

        if (simpleCraftTree$isInsideButton(mouseX, mouseY)) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = {"mouseReleased", "method_25406"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void simpleCraftTree$openTreeFromButton(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        // Requires a button drawn in the last frame and a left release inside its stored bounds;
        // otherwise the screen handles the release as usual.
        if (button != 0 || simpleCraftTree$buttonOutput.isEmpty()) {
            return;
        }

        if (!simpleCraftTree$isInsideButton(mouseX, mouseY)) {
            return;
        }

        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        // Replaces the current screen with the tree screen built from the stored stack, and
        // reports the release as handled.
        minecraft.setScreen(new JustEnoughCraftingTreeScreen(ItemStacks.singleCopy(simpleCraftTree$buttonOutput)));
        cir.setReturnValue(true);
    }

    @Unique
    private boolean simpleCraftTree$isInsideButton(double mouseX, double mouseY) {
        // Same inclusive bounds as the hover test in the render hook, so a highlighted button also
        // accepts the click.
        return mouseX >= simpleCraftTree$buttonX
                && mouseX <= simpleCraftTree$buttonX + SIMPLE_CRAFT_TREE$BUTTON_SIZE
                && mouseY >= simpleCraftTree$buttonY
                && mouseY <= simpleCraftTree$buttonY + SIMPLE_CRAFT_TREE$BUTTON_SIZE;
    }

    @Unique
    private int[] simpleCraftTree$findButtonPosition(Minecraft minecraft, int mouseX, int mouseY) {
        // Largest allowed top-left is screen size minus button size minus margin, e.g. width 320
        // gives 320 - 13 - 4 = 303. Math.max keeps it at least the margin on tiny screens, so the
        // clamp range is never inverted.
        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        int screenHeight = minecraft.getWindow().getGuiScaledHeight();
        int maxX = Math.max(SIMPLE_CRAFT_TREE$BUTTON_MARGIN, screenWidth - SIMPLE_CRAFT_TREE$BUTTON_SIZE - SIMPLE_CRAFT_TREE$BUTTON_MARGIN);
        int maxY = Math.max(SIMPLE_CRAFT_TREE$BUTTON_MARGIN, screenHeight - SIMPLE_CRAFT_TREE$BUTTON_SIZE - SIMPLE_CRAFT_TREE$BUTTON_MARGIN);

        List<Rect> occupied = simpleCraftTree$collectOccupiedRects();
        // A 16 by 16 square centred on the cursor is also treated as occupied, so the button never
        // lands over the slot being hovered.
        occupied.add(new Rect(mouseX - 8, mouseY - 8, 16, 16));

        // Preferred spots around the recipe panel first, then around the cursor.
        List<int[]> candidates = new ArrayList<>();
        Rect panel = simpleCraftTree$getPanelRect();
        if (panel != null) {
            int panelLeft = panel.x();
            int panelTop = panel.y();
            int panelRight = panel.x() + panel.width();
            int panelBottom = panel.y() + panel.height();
            int offset = SIMPLE_CRAFT_TREE$BUTTON_CLEARANCE + SIMPLE_CRAFT_TREE$BUTTON_BORDER;

            // Panel candidates sit 11 pixels outside the panel: the 10 pixel expansion of the panel
            // in the occupied list plus the button's 1 pixel border, so they just clear it before
            // clamping.
            candidates.add(new int[]{panelRight + offset, panelTop + offset});
            // The eight panel candidates, in order, are: right side top and bottom, left side top
            // and bottom, above at the left and right ends, and below at the left and right ends.
            candidates.add(new int[]{panelRight + offset, panelBottom - SIMPLE_CRAFT_TREE$BUTTON_SIZE - offset});
            candidates.add(new int[]{panelLeft - SIMPLE_CRAFT_TREE$BUTTON_SIZE - offset, panelTop + offset});
            candidates.add(new int[]{panelLeft - SIMPLE_CRAFT_TREE$BUTTON_SIZE - offset, panelBottom - SIMPLE_CRAFT_TREE$BUTTON_SIZE - offset});
            candidates.add(new int[]{panelLeft + offset, panelTop - SIMPLE_CRAFT_TREE$BUTTON_SIZE - offset});
            candidates.add(new int[]{panelRight - SIMPLE_CRAFT_TREE$BUTTON_SIZE - offset, panelTop - SIMPLE_CRAFT_TREE$BUTTON_SIZE - offset});
            candidates.add(new int[]{panelLeft + offset, panelBottom + offset});
            candidates.add(new int[]{panelRight - SIMPLE_CRAFT_TREE$BUTTON_SIZE - offset, panelBottom + offset});
        }

        // The four cursor candidates, in order, are: below-right, below-left, above-right and
        // above-left, each kept 10 pixels off the cursor.
        candidates.add(new int[]{mouseX + SIMPLE_CRAFT_TREE$BUTTON_OFFSET, mouseY + SIMPLE_CRAFT_TREE$BUTTON_OFFSET});
        candidates.add(new int[]{mouseX - SIMPLE_CRAFT_TREE$BUTTON_SIZE - SIMPLE_CRAFT_TREE$BUTTON_OFFSET, mouseY + SIMPLE_CRAFT_TREE$BUTTON_OFFSET});
        candidates.add(new int[]{mouseX + SIMPLE_CRAFT_TREE$BUTTON_OFFSET, mouseY - SIMPLE_CRAFT_TREE$BUTTON_SIZE - SIMPLE_CRAFT_TREE$BUTTON_OFFSET});
        candidates.add(new int[]{mouseX - SIMPLE_CRAFT_TREE$BUTTON_SIZE - SIMPLE_CRAFT_TREE$BUTTON_OFFSET, mouseY - SIMPLE_CRAFT_TREE$BUTTON_SIZE - SIMPLE_CRAFT_TREE$BUTTON_OFFSET});

        // Candidates are tried in list order, and the first whose 15 by 15 bordered rectangle hits
        // nothing wins. Clamping can pull a candidate back onto an occupied area, in which case it
        // is rejected like any other.
        for (int[] candidate : candidates) {
            int x = Mth.clamp(candidate[0], SIMPLE_CRAFT_TREE$BUTTON_MARGIN, maxX);
            int y = Mth.clamp(candidate[1], SIMPLE_CRAFT_TREE$BUTTON_MARGIN, maxY);
            Rect buttonRect = new Rect(x - SIMPLE_CRAFT_TREE$BUTTON_BORDER, y - SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                    SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2,
                    SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2);
            boolean intersects = false;
            for (Rect rect : occupied) {
                if (buttonRect.intersects(rect)) {
                    intersects = true;
                    break;
                }
            }
            if (!intersects) {
                return new int[]{x, y};
            }
        }

        // Fall back to scanning the whole screen for a free spot.
        for (int y = SIMPLE_CRAFT_TREE$BUTTON_MARGIN; y <= maxY; y += SIMPLE_CRAFT_TREE$BUTTON_SEARCH_STEP) {
            for (int x = SIMPLE_CRAFT_TREE$BUTTON_MARGIN; x <= maxX; x += SIMPLE_CRAFT_TREE$BUTTON_SEARCH_STEP) {
                Rect buttonRect = new Rect(x - SIMPLE_CRAFT_TREE$BUTTON_BORDER, y - SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                        SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2,
                        SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2);
                boolean intersects = false;
                for (Rect rect : occupied) {
                    if (buttonRect.intersects(rect)) {
                        intersects = true;
                        break;
                    }
                }
                if (!intersects) {
                    return new int[]{x, y};
                }
            }
        }

        // If nothing is free, the button goes to the top-left corner even though it overlaps
        // something.
        return new int[]{SIMPLE_CRAFT_TREE$BUTTON_MARGIN, SIMPLE_CRAFT_TREE$BUTTON_MARGIN};
    }

    /**
     * Builds the list of areas the button must avoid: the panel padded by 10, then the arrow
     * widgets, the resolution button and each group on the current page, each padded by 2. Fields
     * that are missing or not of the expected kind are skipped, so the list may be empty.
     */
    @Unique
    private List<Rect> simpleCraftTree$collectOccupiedRects() {
        List<Rect> rects = new ArrayList<>();
        Rect panel = simpleCraftTree$getPanelRect();
        if (panel != null) {
            rects.add(simpleCraftTree$expandRect(panel, SIMPLE_CRAFT_TREE$BUTTON_CLEARANCE));
        }

        // Arrow entries are read through getter methods, while page entries are read as groups
        // with fields and child widgets.
        Object arrows = simpleCraftTree$getFieldValue(this, "arrows");
        if (arrows instanceof List<?> arrowList) {
            for (Object arrow : arrowList) {
                Rect rect = simpleCraftTree$rectFromWidgetObject(arrow);
                if (rect != null) {
                    rects.add(simpleCraftTree$expandRect(rect, SIMPLE_CRAFT_TREE$BUTTON_SEARCH_STEP));
                }
            }
        }

        Object resolutionButton = simpleCraftTree$getFieldValue(this, "resolutionButton");
        Rect resolutionRect = simpleCraftTree$rectFromWidgetObject(resolutionButton);
        if (resolutionRect != null) {
            rects.add(simpleCraftTree$expandRect(resolutionRect, SIMPLE_CRAFT_TREE$BUTTON_SEARCH_STEP));
        }

        Object currentPage = simpleCraftTree$getFieldValue(this, "currentPage");
        if (currentPage instanceof List<?> pages) {
            for (Object page : pages) {
                Rect pageRect = simpleCraftTree$rectFromGroupObject(page);
                if (pageRect != null) {
                    rects.add(simpleCraftTree$expandRect(pageRect, SIMPLE_CRAFT_TREE$BUTTON_SEARCH_STEP));
                }
            }
        }

        return rects;
    }

    /**
     * Reads the panel bounds from the screen's x, y, backgroundWidth and backgroundHeight fields.
     * Returns null when any is missing or the size is not positive, which drops both the panel
     * padding and the panel candidates.
     */
    @Unique
    private Rect simpleCraftTree$getPanelRect() {
        Integer x = simpleCraftTree$readIntField(this, "x");
        Integer y = simpleCraftTree$readIntField(this, "y");
        Integer width = simpleCraftTree$readIntField(this, "backgroundWidth");
        Integer height = simpleCraftTree$readIntField(this, "backgroundHeight");
        if (x == null || y == null || width == null || height == null || width <= 0 || height <= 0) {
            return null;
        }
        return new Rect(x, y, width, height);
    }

    @Unique
    private Rect simpleCraftTree$rectFromGroupObject(Object group) {
        if (group == null) {
            return null;
        }
        Integer x = simpleCraftTree$readIntField(group, "x");
        Integer y = simpleCraftTree$readIntField(group, "y");
        Integer width = simpleCraftTree$readIntField(group, "width");
        Integer height = simpleCraftTree$readIntField(group, "height");
        Rect direct = null;
        if (x != null && y != null && width != null && height != null && width > 0 && height > 0) {
            direct = new Rect(x, y, width, height);
        }

        Rect merged = direct;
        Object widgets = simpleCraftTree$getFieldValue(group, "widgets");
        if (widgets instanceof List<?> widgetList) {
            for (Object widget : widgetList) {
                Rect widgetRect = simpleCraftTree$rectFromEmiWidget(widget);
                if (widgetRect == null) {
                    continue;
                }
                if (merged == null) {
                    merged = widgetRect;
                } else {
                    // Union of two boxes: (10,10,20,20) and (25,5,10,10) give left 10, top 5,
                    // right 35, bottom 30, so the result is (10,5,25,25).
                    int right = Math.max(merged.x() + merged.width(), widgetRect.x() + widgetRect.width());
                    int bottom = Math.max(merged.y() + merged.height(), widgetRect.y() + widgetRect.height());
                    int left = Math.min(merged.x(), widgetRect.x());
                    int top = Math.min(merged.y(), widgetRect.y());
                    merged = new Rect(left, top, right - left, bottom - top);
                }
            }
        }
        return merged;
    }

    @Unique
    private Rect simpleCraftTree$rectFromEmiWidget(Object widget) {
        if (widget == null) {
            return null;
        }
        Object bounds = simpleCraftTree$invokeNoArg(widget, "getBounds");
        if (bounds == null) {
            return null;
        }

        Integer x = simpleCraftTree$invokeIntNoArg(bounds, "x");
        if (x == null) {
            x = simpleCraftTree$invokeIntNoArg(bounds, "left");
        }
        Integer y = simpleCraftTree$invokeIntNoArg(bounds, "y");
        if (y == null) {
            y = simpleCraftTree$invokeIntNoArg(bounds, "top");
        }
        Integer width = simpleCraftTree$invokeIntNoArg(bounds, "width");
        Integer height = simpleCraftTree$invokeIntNoArg(bounds, "height");

        // The fallback is used only when width is absent or not positive, e.g. x = 10 and right =
        // 30 give width 20. When right is not greater than x, width stays invalid and the widget
        // yields null.
        if ((width == null || width <= 0) && x != null) {
            Integer right = simpleCraftTree$invokeIntNoArg(bounds, "right");
            if (right != null && right > x) {
                width = right - x;
            }
        }
        if ((height == null || height <= 0) && y != null) {
            Integer bottom = simpleCraftTree$invokeIntNoArg(bounds, "bottom");
            if (bottom != null && bottom > y) {
                height = bottom - y;
            }
        }

        if (x == null || y == null || width == null || height == null || width <= 0 || height <= 0) {
            return null;
        }
        return new Rect(x, y, width, height);
    }

    @Unique
    private Rect simpleCraftTree$rectFromWidgetObject(Object widget) {
        if (widget == null) {
            return null;
        }
        Integer x = simpleCraftTree$invokeIntNoArg(widget, "getX");
        Integer y = simpleCraftTree$invokeIntNoArg(widget, "getY");
        Integer width = simpleCraftTree$invokeIntNoArg(widget, "getWidth");
        Integer height = simpleCraftTree$invokeIntNoArg(widget, "getHeight");
        if (x == null || y == null || width == null || height == null || width <= 0 || height <= 0) {
            return null;
        }
        return new Rect(x, y, width, height);
    }

    @Unique
    private static Object simpleCraftTree$getFieldValue(Object target, String fieldName) {
        if (target == null) {
            return null;
        }
        Field field = simpleCraftTree$findField(target.getClass(), fieldName);
        if (field == null) {
            return null;
        }
        try {
            return field.get(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Unique
    private static Integer simpleCraftTree$readIntField(Object target, String fieldName) {
        Object value = simpleCraftTree$getFieldValue(target, fieldName);
        // Any Number is accepted and narrowed with intValue, so a float field such as 12.7 reads
        // as 12; anything else gives null.
        if (value instanceof Number number) {
            return number.intValue();
        }
        return null;
    }

    @Unique
    private static Integer simpleCraftTree$invokeIntNoArg(Object target, String methodName) {
        Object value = simpleCraftTree$invokeNoArg(target, methodName);
        if (value instanceof Number number) {
            return number.intValue();
        }
        return null;
    }

    @Unique
    private static Object simpleCraftTree$invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        Method method = simpleCraftTree$findMethod(target.getClass(), methodName);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    @Unique
    private static Method simpleCraftTree$findMethod(Class<?> type, String methodName) {
        Class<?> current = type;
        while (current != null) {
            for (Method method : current.getDeclaredMethods()) {
                if (!method.getName().equals(methodName) || method.getParameterCount() != 0) {
                    continue;
                }
                method.setAccessible(true);
                return method;
            }
            current = current.getSuperclass();
        }
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != 0) {
                continue;
            }
            method.setAccessible(true);
            return method;
        }
        return null;
    }

    @Unique
    private static Field simpleCraftTree$findField(Class<?> type, String fieldName) {
        Class<?> current = type;
        while (current != null) {
            try {
                Field field = current.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (ReflectiveOperationException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    @Unique
    private static Rect simpleCraftTree$expandRect(Rect rect, int margin) {
        return new Rect(
                rect.x() - margin,
                rect.y() - margin,
                rect.width() + margin * 2,
                rect.height() + margin * 2);
    }

    /**
     * Axis-aligned rectangle given by its top-left corner and size, in GUI-scaled pixels.
     */
    @Unique
    private record Rect(int x, int y, int width, int height) {
        private boolean intersects(Rect other) {
            // Comparisons are strict, so rectangles that only share an edge do not count: one
            // ending at x = 20 (x + width = 20) and one starting at x = 20 do not intersect.
            return x < other.x + other.width
                    && x + width > other.x
                    && y < other.y + other.height
                    && y + height > other.y;
        }
    }
}
