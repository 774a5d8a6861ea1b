/*
 * Builds a client world on a data pack written to a temporary directory and gives tests screen
 * helpers: opening a tree, ticking and drawing it, reading its text and clicking points or
 * strings. The constructor points the platform's config directory at a folder under the same
 * directory, so preferences and tracked plans that screens save land there. Every helper works on
 * minecraft.screen, so a screen must be open before settle, render, texts or click are called.
 * Each draw goes into a fresh 854x480 image whose recorded strings the caller reads.
 */
package com.prilano.just_enough_crafting_tree.client;

import com.mojang.blaze3d.platform.Window;
import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeScreen;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.GuiGraphics.DrawnText;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import standin.host.DataPack;

/**
 * A world joined on a small pack of the tests' own: widget <- 3 gear + 2 stick (3x3 grid);
 * gear <- iron_ingot (stonecutting) | 4 iron_ingot (2x2) | 2 plate (2x2); iron_ingot <- scrap
 * (smelting); stick <- 2 #test:planks (oak_planks, birch_planks).
 */
public final class TestWorld {
    public final Minecraft minecraft;
    public final Path configDir;

    public TestWorld(Path dir) throws IOException {
        configDir = Files.createDirectories(dir.resolve("config"));
        // PlatformServices hands out this folder as the config directory, so files the screens
        // save stay under the test's temporary directory.
        PlatformServices.setConfigDirSupplier(() -> configDir);
        Path data = dir.resolve("pack/data/test");
        Files.createDirectories(data.resolve("tags/item"));
        // This is the #test:planks tag the stick recipe asks for, naming two items.
        Files.writeString(data.resolve("tags/item/planks.json"), "{\"values\":[\"test:oak_planks\",\"test:birch_planks\"]}");
        // Map.of has no iteration order, so the files are written in any order; only their names
        // matter.
        Map<String, String> recipes = Map.of(
                "widget", shaped("\"GGG\",\" S \",\" S \"", "\"G\":{\"item\":\"test:gear\"},\"S\":{\"item\":\"test:stick\"}", "test:widget"),
                "gear_cut", "{\"type\":\"minecraft:stonecutting\",\"ingredient\":{\"item\":\"test:iron_ingot\"},\"result\":{\"id\":\"test:gear\"}}",
                "gear_from_ingots", shaped("\"II\",\"II\"", "\"I\":{\"item\":\"test:iron_ingot\"}", "test:gear"),
                "gear_from_plates", "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"test:plate\"},{\"item\":\"test:plate\"}],\"result\":{\"id\":\"test:gear\"}}",
                "iron_ingot", "{\"type\":\"minecraft:smelting\",\"ingredient\":{\"item\":\"test:scrap\"},\"result\":{\"id\":\"test:iron_ingot\"}}",
                "stick", shaped("\"P\",\"P\"", "\"P\":{\"tag\":\"test:planks\"}", "test:stick"));
        Files.createDirectories(data.resolve("recipe"));
        for (Map.Entry<String, String> recipe : recipes.entrySet()) {
            Files.writeString(data.resolve("recipe/" + recipe.getKey() + ".json"), recipe.getValue());
        }
        // The pack is loaded after all writes, so it sees the tag and all six recipes.
        DataPack pack = DataPack.load(dir.resolve("pack"));
        minecraft = new Minecraft(new Window(854, 480, 2), pack.resources());
        minecraft.joinWorld(new ClientLevel(Level.OVERWORLD, new DimensionType(-64, 384), pack.registryAccess(),
                new Holder.Direct<>(new Biome()), pack.recipeManager()), new LocalPlayer());
    }

    /**
     * Wraps pattern rows and key entries, given as JSON fragments without their brackets or
     * braces, into a crafting_shaped recipe. For example, "\"P\",\"P\"" becomes the pattern
     * ["P","P"].
     */
    private static String shaped(String pattern, String key, String result) {
        return "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[" + pattern + "],\"key\":{" + key + "},\"result\":{\"id\":\"" + result + "\"}}";
    }

    /**
     * Looks the namespace:path id up in the item registry and makes a stack of one.
     */
    public static ItemStack stack(String id) {
        return new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(id)));
    }

    /** Opens the tree for an item and lets its deferred load run to the end. */
    public JustEnoughCraftingTreeScreen open(String id) {
        JustEnoughCraftingTreeScreen screen = new JustEnoughCraftingTreeScreen(stack(id));
        // setScreen must come before settle, because settle ticks and draws whatever
        // minecraft.screen holds.
        minecraft.setScreen(screen);
        settle();
        return screen;
    }

    /** Ticks and draws the open screen as the game would, long enough for queued loading to finish. */
    public void settle() {
        // A hundred tick-and-draw rounds is a fixed budget. A load needing more would leave the
        // screen partly built when the test reads it.
        for (int i = 0; i < 100; i++) {
            minecraft.screen.tick();
            render();
        }
    }

    public List<DrawnText> render() {
        GuiGraphics graphics = new GuiGraphics(minecraft, new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB));
        // The mouse is placed at 0,0 with partial tick 0. frameRendered follows each draw, as it
        // does after a frame in the game.
        minecraft.screen.render(graphics, 0, 0, 0.0F);
        minecraft.frameRendered();
        // Every string this draw recorded comes back with the position it was drawn at.
        return graphics.drawnText();
    }

    public List<String> texts() {
        return render().stream().map(DrawnText::text).toList();
    }

    /** A left click (press and release) on the open screen, then time to rebuild. */
    public void click(double x, double y) {
        Screen screen = minecraft.screen;
        // Button 0 is the left button. Pressing and releasing at one point make one click.
        screen.mouseClicked(x, y, 0);
        screen.mouseReleased(x, y, 0);
        // Settling afterwards gives any rebuild the click starts time to finish before the next
        // read.
        settle();
    }

    /** Clicks the first drawn string equal to text, optionally on the row of another string. */
    public void clickText(String text, String sameRowAs) {
        List<DrawnText> drawn = render();
        // With sameRowAs null, row is unused. Otherwise row is the y of the first string starting
        // with sameRowAs, so clickText("<", "Method:") clicks the "<" on the method line and not
        // another one. orElseThrow fails the test when nothing matches.
        int row = sameRowAs == null ? Integer.MIN_VALUE : drawn.stream().filter(t -> t.text().startsWith(sameRowAs)).findFirst().orElseThrow().y();
        DrawnText target = drawn.stream().filter(t -> t.text().equals(text) && (sameRowAs == null || t.y() == row)).findFirst().orElseThrow();
        // Adding 2 and 3 puts the click inside the string rather than on its top-left corner.
        click(target.x() + 2, target.y() + 3);
    }
}
