/*
 * Adds a small "T" button beside each recipe in JEI's recipe screen; the button opens
 * JustEnoughCraftingTreeScreen for that recipe's first usable output. JEI's internal class is
 * targeted by name with optional injections, and its layout list is read through reflection, so a
 * missing field or method leaves the screen without buttons instead of failing. Each render clears
 * and rebuilds the button list, putting each button at the first spot that overlaps neither its
 * recipe's controls nor buttons placed earlier that frame. A mouse press on a button is swallowed
 * and the release opens the tree screen; both use the positions from the last render.
 */
package com.prilano.just_enough_crafting_tree.mixin;

import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeScreen;
import com.prilano.just_enough_crafting_tree.integration.jei.JeiIngredientConverter;
import com.prilano.just_enough_crafting_tree.integration.jei.JeiRuntimeHolder;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "mezz/jei/gui/recipes/RecipesGui", remap = false)
public abstract class JeiRecipesGuiMixin {
    /**
     * The button face is 13 by 13 pixels; the 1-pixel border on each side makes the drawn and
     * collision footprint 15 by 15.
     */
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_SIZE = 13;
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_GAP = 2;
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_BORDER = 1;
    /**
     * Clearance kept around the whole recipe area, while GAP pads JEI's smaller buttons; spots
     * outside the recipe use GAP plus CLEARANCE, 12 pixels.
     */
    @Unique
    private static final int SIMPLE_CRAFT_TREE$BUTTON_CLEARANCE = 10;
    /**
     * Minimum distance from the scaled screen edge when a button position is clamped.
     */
    @Unique
    private static final int SIMPLE_CRAFT_TREE$SCREEN_MARGIN = 4;
    /**
     * Resolved once at class load; if either field is null, getVisibleLayouts returns an empty
     * list and no buttons appear.
     */
    @Unique
    private static final Field SIMPLE_CRAFT_TREE$LAYOUTS_FIELD = findField("mezz.jei.gui.recipes.RecipesGui", "layouts");
    @Unique
    private static final Field SIMPLE_CRAFT_TREE$LAYOUT_LIST_FIELD = findField("mezz.jei.gui.recipes.RecipeGuiLayouts", "recipeLayoutsWithButtons");

    /**
     * Per-instance hit list written by render and read by the mouse handlers, so clicks match what
     * was last drawn.
     */
    @Unique
    private final List<ButtonEntry> simpleCraftTree$buttons = new ArrayList<>();

    /**
     * The names cover several mappings of render, and require = 0 lets the mixin apply even when
     * none of them matches.
     */
    @Inject(method = {"render", "method_25394", "m_88315_"}, at = @At("TAIL"), require = 0)
    private void simpleCraftTree$renderButtons(GuiGraphics context, int mouseX, int mouseY, float deltaTicks, CallbackInfo ci) {
        // Cleared first so buttons from an earlier frame, or from recipes no longer shown, stop
        // taking clicks even when rendering returns early.
        simpleCraftTree$buttons.clear();
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.font == null) {
            return;
        }

        for (IRecipeLayoutDrawable<?> layout : simpleCraftTree$getVisibleLayouts()) {
            RecipeComponent output = simpleCraftTree$getOutput(layout);
            if (output == null) {
                continue;
            }

            Rect2i layoutArea = layout.getRect();
            Rect2i bookmarkArea = simpleCraftTree$getRecipeBookmarkButtonArea(layout);
            // Each button must avoid its own recipe and controls plus every button already placed
            // this frame; those buttons are added with their 1-pixel border so neighbours do not
            // overlap.
            List<Rect> occupied = simpleCraftTree$collectOccupied(layout, layoutArea);
            for (ButtonEntry existing : simpleCraftTree$buttons) {
                occupied.add(new Rect(existing.x() - SIMPLE_CRAFT_TREE$BUTTON_BORDER, existing.y() - SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                        existing.size() + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2,
                        existing.size() + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2));
            }
            int[] position = simpleCraftTree$findButtonPosition(layoutArea, bookmarkArea, occupied, client);
            int x = position[0];
            int y = position[1];
            // Bounds are inclusive at both ends, so the hover area is 14 pixels wide, one more
            // than the 13-pixel face.
            boolean hovered = mouseX >= x && mouseX <= x + SIMPLE_CRAFT_TREE$BUTTON_SIZE
                    && mouseY >= y && mouseY <= y + SIMPLE_CRAFT_TREE$BUTTON_SIZE;
            int borderColor = hovered ? 0xFF7CC0F2 : 0xFF3B4B64;
            int fillColor = hovered ? 0xFF202938 : 0xFF161C26;

            // The border is filled as a 15-pixel square first, then the face paints over its inner
            // 13 pixels, leaving a 1-pixel frame.
            context.fill(x - SIMPLE_CRAFT_TREE$BUTTON_BORDER, y - SIMPLE_CRAFT_TREE$BUTTON_BORDER, x + SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER, y + SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER, borderColor);
            context.fill(x, y, x + SIMPLE_CRAFT_TREE$BUTTON_SIZE, y + SIMPLE_CRAFT_TREE$BUTTON_SIZE, fillColor);

            String label = "T";
            int textWidth = client.font.width(label);
            // Centres the label horizontally; a label 5 pixels wide lands (13 - 5) / 2 = 4 pixels
            // from the left edge.
            context.drawString(client.font, label, x + (SIMPLE_CRAFT_TREE$BUTTON_SIZE - textWidth) / 2, y + 3, 0xFFE6F1FF, false);
            if (hovered) {
                context.renderTooltip(client.font, Component.translatable("screen.just_enough_crafting_tree.open_tree_button"), mouseX, mouseY);
            }
            // Recorded after drawing so later layouts in this loop treat it as occupied.
            simpleCraftTree$buttons.add(new ButtonEntry(x, y, SIMPLE_CRAFT_TREE$BUTTON_SIZE, output));
        }
    }

    /**
     * Swallowing the left press on a button keeps JEI from acting on it; the tree opens on release
     * instead.
     */
    @Inject(method = {"mouseClicked", "method_25402", "m_6375_"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void simpleCraftTree$consumeButtonMouseDown(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return;
        }
        if (simpleCraftTree$findButton(mouseX, mouseY) != null) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = {"mouseReleased", "method_25406", "m_6348_"}, at = @At("HEAD"), cancellable = true, require = 0)
    private void simpleCraftTree$openTreeFromButton(double mouseX, double mouseY, int button, CallbackInfoReturnable<Boolean> cir) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return;
        }

        // Uses positions from the most recent render; where two buttons overlap, the one recorded
        // earlier wins.
        ButtonEntry entry = simpleCraftTree$findButton(mouseX, mouseY);
        if (entry == null || entry.output() == null) {
            return;
        }

        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }

        // Replacing the screen and returning true stops JEI's own release handling.
        client.setScreen(new JustEnoughCraftingTreeScreen(entry.output()));
        cir.setReturnValue(true);
    }

    /**
     * Returns the first button, in render order, whose inclusive square contains the point, or
     * null.
     */
    @Unique
    private ButtonEntry simpleCraftTree$findButton(double mouseX, double mouseY) {
        for (ButtonEntry button : simpleCraftTree$buttons) {
            if (mouseX >= button.x() && mouseX <= button.x() + button.size()
                    && mouseY >= button.y() && mouseY <= button.y() + button.size()) {
                return button;
            }
        }
        return null;
    }

    /**
     * Reads RecipesGui.layouts, then its recipeLayoutsWithButtons list, and unwraps each entry to
     * its drawable layout. Entries that do not yield an IRecipeLayoutDrawable are dropped, and any
     * reflective failure gives an empty list.
     */
    @Unique
    private List<IRecipeLayoutDrawable<?>> simpleCraftTree$getVisibleLayouts() {
        if (SIMPLE_CRAFT_TREE$LAYOUTS_FIELD == null || SIMPLE_CRAFT_TREE$LAYOUT_LIST_FIELD == null) {
            return List.of();
        }

        try {
            Object layouts = SIMPLE_CRAFT_TREE$LAYOUTS_FIELD.get(this);
            if (layouts == null) {
                return List.of();
            }
            Object rawList = SIMPLE_CRAFT_TREE$LAYOUT_LIST_FIELD.get(layouts);
            if (!(rawList instanceof List<?> list) || list.isEmpty()) {
                return List.of();
            }
            List<IRecipeLayoutDrawable<?>> result = new ArrayList<>();
            for (Object layoutWithButtons : list) {
                Object recipeLayout = simpleCraftTree$getRecipeLayout(layoutWithButtons);
                if (recipeLayout instanceof IRecipeLayoutDrawable<?> drawable) {
                    result.add(drawable);
                }
            }
            return result;
        } catch (ReflectiveOperationException ignored) {
            return List.of();
        }
    }

    /**
     * Entries may expose the layout through a getRecipeLayout getter or a recipeLayout accessor,
     * so both names are tried. Only methods declared on the entry's own class are found, and null
     * is returned when neither exists.
     */
    @Unique
    private static Object simpleCraftTree$getRecipeLayout(Object layoutWithButtons) throws ReflectiveOperationException {
        Method method = findMethod(layoutWithButtons.getClass(), "getRecipeLayout");
        if (method == null) {
            method = findMethod(layoutWithButtons.getClass(), "recipeLayout");
        }

        return method == null ? null : method.invoke(layoutWithButtons);
    }

    /**
     * Picks the first ingredient in any output slot that JeiIngredientConverter turns into a
     * RecipeComponent. With no JEI runtime registered, or no convertible output, the layout gets
     * no button.
     */
    @Unique
    private static RecipeComponent simpleCraftTree$getOutput(IRecipeLayoutDrawable<?> layout) {
        IJeiRuntime runtime = JeiRuntimeHolder.getRuntime();
        if (runtime == null) {
            return null;
        }

        for (IRecipeSlotView slotView : layout.getRecipeSlotsView().getSlotViews(RecipeIngredientRole.OUTPUT)) {
            for (ITypedIngredient<?> typed : slotView.getAllIngredients().toList()) {
                RecipeComponent component = JeiIngredientConverter.toComponent(runtime.getIngredientManager(), typed);
                if (component != null) {
                    return component;
                }
            }
        }

        return null;
    }

    /**
     * Builds the areas a button must avoid: the whole layout grown by 10 pixels, then its
     * bookmark, transfer and side buttons, each moved from layout-relative to screen coordinates
     * and grown by 2.
     */
    @Unique
    private static List<Rect> simpleCraftTree$collectOccupied(IRecipeLayoutDrawable<?> layout, Rect2i layoutArea) {
        List<Rect> occupied = new ArrayList<>();
        occupied.add(simpleCraftTree$expandRect(new Rect(layoutArea.getX(), layoutArea.getY(), layoutArea.getWidth(), layoutArea.getHeight()), SIMPLE_CRAFT_TREE$BUTTON_CLEARANCE));
        simpleCraftTree$addRelativeRect(occupied, layoutArea, simpleCraftTree$getRecipeBookmarkButtonArea(layout));
        simpleCraftTree$addRelativeRect(occupied, layoutArea, layout.getRecipeTransferButtonArea());

        // Side buttons are probed by index up to 8. A null area means the lookup failed or the
        // index is past the end, so probing stops; empty areas are skipped and probing continues.
        for (int i = 0; i < 8; i++) {
            Rect2i area = simpleCraftTree$getSideButtonArea(layout, i);
            if (area == null) {
                break;
            }
            if (area.getWidth() <= 0 || area.getHeight() <= 0) {
                continue;
            }
            simpleCraftTree$addRelativeRect(occupied, layoutArea, area);
        }
        return occupied;
    }

    /**
     * Looked up reflectively, with any failure giving an empty rectangle. addRelativeRect ignores
     * that rectangle, and findButtonPosition treats it as a 1-pixel anchor at the layout origin.
     */
    @Unique
    private static Rect2i simpleCraftTree$getRecipeBookmarkButtonArea(IRecipeLayoutDrawable<?> layout) {
        try {
            Method method = layout.getClass().getMethod("getRecipeBookmarkButtonArea");
            Object result = method.invoke(layout);
            if (result instanceof Rect2i rect) {
                return rect;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
        return new Rect2i(0, 0, 0, 0);
    }

    /**
     * Returns null both for a failed lookup and for a result that is not a Rect2i, and
     * collectOccupied uses that null as its stop signal.
     */
    @Unique
    private static Rect2i simpleCraftTree$getSideButtonArea(IRecipeLayoutDrawable<?> layout, int index) {
        try {
            Method method = layout.getClass().getMethod("getSideButtonArea", int.class);
            Object result = method.invoke(layout, index);
            return result instanceof Rect2i rect ? rect : null;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Moves a layout-relative area into screen space and pads it; for layout (100, 50) and area
     * (150, 2, 10, 10) the stored rectangle is (248, 50, 14, 14). Null or empty areas add nothing.
     */
    @Unique
    private static void simpleCraftTree$addRelativeRect(List<Rect> occupied, Rect2i layoutArea, Rect2i area) {
        if (area == null || area.getWidth() <= 0 || area.getHeight() <= 0) {
            return;
        }
        occupied.add(simpleCraftTree$expandRect(new Rect(
                layoutArea.getX() + area.getX(),
                layoutArea.getY() + area.getY(),
                area.getWidth(),
                area.getHeight()
        ), SIMPLE_CRAFT_TREE$BUTTON_GAP));
    }

    /**
     * Tries twelve fixed spots in order: four right of the layout, four left, two above and two
     * below. They are aligned to the bookmark button or to the layout's top and bottom edges. Each
     * spot is clamped onto the screen and accepted if its bordered 15-pixel square misses every
     * occupied rectangle.
     */
    @Unique
    private static int[] simpleCraftTree$findButtonPosition(Rect2i layoutArea, Rect2i bookmarkArea, List<Rect> occupied, Minecraft client) {
        // Without a client, the layout's right and bottom edges bound the search instead of the
        // scaled window.
        int screenWidth = client == null ? layoutArea.getX() + layoutArea.getWidth() : client.getWindow().getGuiScaledWidth();
        int screenHeight = client == null ? layoutArea.getY() + layoutArea.getHeight() : client.getWindow().getGuiScaledHeight();
        int minX = SIMPLE_CRAFT_TREE$SCREEN_MARGIN;
        int minY = SIMPLE_CRAFT_TREE$SCREEN_MARGIN;
        // Kept at least minX so the clamp range stays valid on tiny windows; on a screen 320 wide,
        // maxX is 320 - 13 - 4 = 303.
        int maxX = Math.max(minX, screenWidth - SIMPLE_CRAFT_TREE$BUTTON_SIZE - SIMPLE_CRAFT_TREE$SCREEN_MARGIN);
        int maxY = Math.max(minY, screenHeight - SIMPLE_CRAFT_TREE$BUTTON_SIZE - SIMPLE_CRAFT_TREE$SCREEN_MARGIN);
        int anchorX = layoutArea.getX() + bookmarkArea.getX();
        int anchorY = layoutArea.getY() + bookmarkArea.getY();
        // Empty bookmark areas count as 1 pixel so the stacked spots still sit below or beside the
        // anchor.
        int bookmarkWidth = Math.max(1, bookmarkArea.getWidth());
        int bookmarkHeight = Math.max(1, bookmarkArea.getHeight());
        // For a layout at x 100 with width 160, the right-side x is 100 + 160 + 12 = 272. Its
        // bordered square starts at 271, just past the clearance box that ends at 270.
        int outsideGap = SIMPLE_CRAFT_TREE$BUTTON_GAP + SIMPLE_CRAFT_TREE$BUTTON_CLEARANCE;
        int[][] candidates = new int[][]{
                {layoutArea.getX() + layoutArea.getWidth() + outsideGap, anchorY},
                {layoutArea.getX() + layoutArea.getWidth() + outsideGap, anchorY + bookmarkHeight + SIMPLE_CRAFT_TREE$BUTTON_GAP},
                {layoutArea.getX() + layoutArea.getWidth() + outsideGap, layoutArea.getY()},
                {layoutArea.getX() + layoutArea.getWidth() + outsideGap, layoutArea.getY() + layoutArea.getHeight() - SIMPLE_CRAFT_TREE$BUTTON_SIZE},
                {layoutArea.getX() - SIMPLE_CRAFT_TREE$BUTTON_SIZE - outsideGap, anchorY},
                {layoutArea.getX() - SIMPLE_CRAFT_TREE$BUTTON_SIZE - outsideGap, anchorY + bookmarkHeight + SIMPLE_CRAFT_TREE$BUTTON_GAP},
                {layoutArea.getX() - SIMPLE_CRAFT_TREE$BUTTON_SIZE - outsideGap, layoutArea.getY()},
                {layoutArea.getX() - SIMPLE_CRAFT_TREE$BUTTON_SIZE - outsideGap, layoutArea.getY() + layoutArea.getHeight() - SIMPLE_CRAFT_TREE$BUTTON_SIZE},
                {anchorX, layoutArea.getY() - SIMPLE_CRAFT_TREE$BUTTON_SIZE - outsideGap},
                {anchorX + bookmarkWidth + SIMPLE_CRAFT_TREE$BUTTON_GAP, layoutArea.getY() - SIMPLE_CRAFT_TREE$BUTTON_SIZE - outsideGap},
                {anchorX, layoutArea.getY() + layoutArea.getHeight() + outsideGap},
                {anchorX + bookmarkWidth + SIMPLE_CRAFT_TREE$BUTTON_GAP, layoutArea.getY() + layoutArea.getHeight() + outsideGap}
        };

        for (int[] candidate : candidates) {
            // Clamping can push a spot back onto the recipe near screen edges; the collision test
            // below then rejects it.
            int x = Mth.clamp(candidate[0], minX, maxX);
            int y = Mth.clamp(candidate[1], minY, maxY);
            Rect buttonRect = new Rect(x - SIMPLE_CRAFT_TREE$BUTTON_BORDER, y - SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                    SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2,
                    SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2);
            boolean collides = false;
            for (Rect rect : occupied) {
                if (buttonRect.intersects(rect)) {
                    collides = true;
                    break;
                }
            }
            if (!collides) {
                return new int[]{x, y};
            }
        }

        // If every fixed spot collides, this scans the screen top to bottom and left to right in
        // 2-pixel steps for the first free spot.
        for (int y = minY; y <= maxY; y += SIMPLE_CRAFT_TREE$BUTTON_GAP) {
            for (int x = minX; x <= maxX; x += SIMPLE_CRAFT_TREE$BUTTON_GAP) {
                Rect buttonRect = new Rect(x - SIMPLE_CRAFT_TREE$BUTTON_BORDER, y - SIMPLE_CRAFT_TREE$BUTTON_BORDER,
                        SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2,
                        SIMPLE_CRAFT_TREE$BUTTON_SIZE + SIMPLE_CRAFT_TREE$BUTTON_BORDER * 2);
                boolean collides = false;
                for (Rect rect : occupied) {
                    if (buttonRect.intersects(rect)) {
                        collides = true;
                        break;
                    }
                }
                if (!collides) {
                    return new int[]{x, y};
                }
            }
        }

        // With no free spot anywhere, the button goes to the top-left margin even though it
        // overlaps something.
        return new int[]{minX, minY};
    }

    /**
     * Opens a private field for reading; returns null when the class or field cannot be found,
     * which turns the buttons off.
     */
    @Unique
    private static Field findField(String className, String fieldName) {
        try {
            Class<?> type = Class.forName(className);
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Resolves the class by name and delegates; returns null when the class cannot be loaded.
     */
    @Unique
    private static Method findMethod(String className, String methodName) {
        try {
            Class<?> type = Class.forName(className);
            return findMethod(type, methodName);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Searches only methods declared directly on type, not inherited ones; setAccessible allows
     * calling non-public methods.
     */
    @Unique
    private static Method findMethod(Class<?> type, String methodName) {
        try {
            Method method = type.getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Grows a rectangle by margin on every side, so (10, 10, 5, 5) with margin 2 becomes (8, 8, 9,
     * 9).
     */
    @Unique
    private static Rect simpleCraftTree$expandRect(Rect rect, int margin) {
        return new Rect(rect.x() - margin, rect.y() - margin, rect.width() + margin * 2, rect.height() + margin * 2);
    }

    /**
     * Screen position, face size and the output captured when the button was drawn.
     */
    @Unique
    private record ButtonEntry(int x, int y, int size, RecipeComponent output) {
    }

    @Unique
    private record Rect(int x, int y, int width, int height) {
        /**
         * Uses strict comparisons, so rectangles that only share an edge do not intersect.
         */
        private boolean intersects(Rect other) {
            return this.x < other.x + other.width
                    && this.x + this.width > other.x
                    && this.y < other.y + other.height
                    && this.y + this.height > other.y;
        }
    }
}
