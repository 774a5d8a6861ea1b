// Stand-in for Minecraft's GuiGraphics: draws fills, text, items and tooltips into a BufferedImage and records each string it draws.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphics {
    private static final java.awt.Font TEXT_FONT = new java.awt.Font("DejaVu Sans Mono", java.awt.Font.PLAIN, 10);
    private static final java.awt.Font ICON_FONT = new java.awt.Font("DejaVu Sans Mono", java.awt.Font.BOLD, 7);

    /** A string as drawn: its text, colour and GUI position after the pose transform. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    private final Minecraft minecraft;
    private final BufferedImage image;
    private final Graphics2D graphics;
    private final int guiScale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<DrawnText> drawnText = new ArrayList<>();

    public GuiGraphics(Minecraft minecraft, BufferedImage image) {
        this.minecraft = minecraft;
        this.image = image;
        this.graphics = image.createGraphics();
        this.guiScale = Math.max(1, image.getWidth() / Math.max(1, minecraft.getWindow().getGuiScaledWidth()));
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return minecraft.getWindow().getGuiScaledWidth();
    }

    public int guiHeight() {
        return minecraft.getWindow().getGuiScaledHeight();
    }

    public List<DrawnText> drawnText() {
        return drawnText;
    }

    public BufferedImage image() {
        return image;
    }

    /**
     * Empty here because every call paints the image at once; the game's flush draws what it has
     * batched.
     */
    public void flush() {
    }

    private Graphics2D begin() {
        AffineTransform transform = AffineTransform.getScaleInstance(guiScale, guiScale);
        transform.concatenate(pose.last());
        graphics.setTransform(AffineTransform.getScaleInstance(guiScale, guiScale));
        graphics.setClip(scissors.isEmpty() ? null : scissors.peek());
        graphics.setTransform(transform);
        return graphics;
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        Rectangle area = new Rectangle(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
        scissors.push(scissors.isEmpty() ? area : area.intersection(scissors.peek()));
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        Graphics2D g = begin();
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(minX, maxX), Math.min(minY, maxY), Math.abs(maxX - minX), Math.abs(maxY - minY));
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (text == null) {
            return x;
        }
        Point2D at = pose.last().transform(new Point2D.Double(x, y), null);
        drawnText.add(new DrawnText(text, (int) Math.round(at.getX()), (int) Math.round(at.getY()), color));
        Graphics2D g = begin();
        g.setFont(TEXT_FONT);
        // Colours with alpha 0 are drawn opaque; the game does that for any alpha below 4,
        // checking the top six bits, so alpha 1 to 3 differ here.
        int alpha = (color >>> 24) == 0 ? 0xFF000000 : 0;
        if (dropShadow) {
            g.setColor(new Color(((color & 0xFCFCFC) >> 2) | (color & 0xFF000000) | alpha, true));
            g.drawString(text, x + 1, y + 8);
        }
        g.setColor(new Color(color | alpha, true));
        g.drawString(text, x, y + 7);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text.getString(), x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    /** Items have no art here: a grey square with the item's initials. */
    public void renderItem(ItemStack stack, int x, int y) {
        if (stack.isEmpty()) {
            return;
        }
        Graphics2D g = begin();
        g.setColor(new Color(0x8B8B8B));
        g.fillRect(x + 1, y + 1, 14, 14);
        g.setColor(new Color(0x373737));
        g.setStroke(new BasicStroke(0.5F));
        g.drawRect(x + 1, y + 1, 14, 14);
        g.setColor(Color.WHITE);
        g.setFont(ICON_FONT);
        g.drawString(initials(stack), x + 3, y + 11);
    }

    private static String initials(ItemStack stack) {
        StringBuilder initials = new StringBuilder();
        for (String word : BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().split("[_/]")) {
            if (!word.isEmpty() && initials.length() < 2) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        return initials.toString().toUpperCase(Locale.ROOT);
    }

    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        renderItemDecorations(font, stack, x, y, null);
    }

    /**
     * Only the count is drawn; the game's version also draws the durability bar and the cooldown
     * overlay.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y, String countText) {
        if (stack.isEmpty()) {
            return;
        }
        String text = countText != null ? countText : stack.getCount() == 1 ? null : String.valueOf(stack.getCount());
        if (text != null) {
            drawString(font, text, x + 19 - 2 - font.width(text), y + 6 + 3, 0xFFFFFF, true);
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (Component line : lines) {
            width = Math.max(width, font.width(line));
        }
        int height = lines.size() * 10 - 2;
        // Clamps the box into the screen; the game instead moves a tooltip that would run off the
        // right edge to the left of the cursor.
        int left = Math.max(4, Math.min(mouseX + 12, guiWidth() - width - 4));
        int top = Math.max(4, Math.min(mouseY - 12, guiHeight() - height - 4));
        pose.pushPose();
        fill(left - 3, top - 3, left + width + 3, top + height + 3, 0xF0100010);
        fill(left - 3, top - 3, left + width + 3, top - 2, 0x505000FF);
        for (int i = 0; i < lines.size(); i++) {
            Component line = lines.get(i);
            Integer color = line.getColor() == null ? null : line.getColor().getColor();
            drawString(font, line, left, top + i * 10, color == null ? 0xFFFFFF : color);
        }
        pose.popPose();
    }
}
