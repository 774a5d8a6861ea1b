/*
 * Runs the recipe source through JEI in one client world shared by every test, built from iron
 * recipes: shaped crafting for the block, the trapdoor and ingots from nuggets, shapeless ingots
 * from a block, two smelting and one blasting recipe. startJei writes them into the class's temp
 * pack once, joins the world and starts JEI with only "jei" reported loaded. The tests read
 * candidates through RecipeSources.fromClient, draw a JEI layout onto an image-backed GuiGraphics,
 * read the hovered ingredient list cell, and page recipes with a method left out.
 * keyUReadsTheJeiIngredientListFirst changes the shared client's screen and mouse position.
 */
package com.prilano.just_enough_crafting_tree.integration.jei;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.recipe.PlayerCraftingGrid;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeComponent;
import com.prilano.just_enough_crafting_tree.recipe.RecipePage;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSources;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.gui.IRecipeLayoutDrawable;
import mezz.jei.library.startup.JeiStarter;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.DataPack;

class JeiIntegrationTest {
    /**
     * Recipe file name to JSON; each file lands under data/minecraft/recipe, so its id is
     * minecraft: plus the name. Five of these make iron ingots (two crafting, two smelting, one
     * blasting), which the ordering and exclusion tests count on. Map.of has no set iteration
     * order, so the order files are written in can't matter.
     */
    static final Map<String, String> RECIPES = Map.of(
            "iron_block", "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"###\",\"###\",\"###\"],"
                    + "\"key\":{\"#\":{\"item\":\"minecraft:iron_ingot\"}},\"result\":{\"id\":\"minecraft:iron_block\"}}",
            "iron_trapdoor", "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"##\",\"##\"],"
                    + "\"key\":{\"#\":{\"item\":\"minecraft:iron_ingot\"}},\"result\":{\"id\":\"minecraft:iron_trapdoor\"}}",
            "iron_ingot_from_nuggets", "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"###\",\"###\",\"###\"],"
                    + "\"key\":{\"#\":{\"item\":\"minecraft:iron_nugget\"}},\"result\":{\"id\":\"minecraft:iron_ingot\"}}",
            "iron_ingot_from_iron_block", "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"item\":\"minecraft:iron_block\"}],"
                    + "\"result\":{\"id\":\"minecraft:iron_ingot\",\"count\":9}}",
            "iron_ingot_from_smelting_raw_iron", cooking("smelting", "raw_iron"),
            "iron_ingot_from_smelting_iron_ore", cooking("smelting", "iron_ore"),
            "iron_ingot_from_blasting_raw_iron", cooking("blasting", "raw_iron"));

    /**
     * A cooking recipe of the given type with one item ingredient and a single iron ingot as
     * result; no cooking time or experience is set.
     */
    static String cooking(String type, String input) {
        return "{\"type\":\"minecraft:" + type + "\",\"ingredient\":{\"item\":\"minecraft:" + input + "\"},"
                + "\"result\":{\"id\":\"minecraft:iron_ingot\"}}";
    }

    @TempDir
    static Path pack;
    static Minecraft minecraft;

    @BeforeAll
    static void startJei() throws IOException {
        Files.createDirectories(pack.resolve("data/minecraft/recipe"));
        for (Map.Entry<String, String> recipe : RECIPES.entrySet()) {
            Files.writeString(pack.resolve("data/minecraft/recipe/" + recipe.getKey() + ".json"), recipe.getValue());
        }
        DataPack data = DataPack.load(pack);
        minecraft = new Minecraft(new Window(854, 480, 2), data.resources());
        minecraft.joinWorld(new ClientLevel(Level.OVERWORLD, new DimensionType(-64, 384), data.registryAccess(),
                new Holder.Direct<>(new Biome()), data.recipeManager()), new LocalPlayer());
        // Only "jei" counts as loaded, so the sources read from the client are expected to come
        // through JEI.
        PlatformServices.setModLoadedPredicate(id -> id.equals("jei"));
        JeiStarter.start();
    }

    /**
     * Takes a full namespaced id such as "minecraft:iron_block"; recipesFor asks a newly built
     * source on the shared client each time.
     */
    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.parse(id));
    }

    static List<RecipeCandidate> recipesFor(String id) {
        return RecipeSources.fromClient(minecraft).getRecipesFor(new ItemStack(item(id)));
    }

    @Test
    void recipesComeThroughJeiAndItsLayoutIsDrawn() {
        List<RecipeCandidate> recipes = recipesFor("minecraft:iron_block");
        assertEquals(1, recipes.size());
        RecipeCandidate recipe = recipes.get(0);
        // Shaped recipes are keyed by JEI's crafting category followed by their grid size.
        assertEquals("jei:minecraft:crafting/3x3", recipe.methodKey());
        assertEquals(9, recipe.inputSlots().size());
        assertEquals(List.of(Items.CRAFTING_TABLE), recipe.stationSlots().get(0).components().stream().map(RecipeComponent::item).toList());
        JeiRecipeLayoutRenderer renderer = assertInstanceOf(JeiRecipeLayoutRenderer.class, recipe.renderer());

        // The 116x54 crafting layout is centred in 10..210 and pinned at y 11: it starts at x 52, its output slot at 146,29.
        GuiGraphics graphics = new GuiGraphics(minecraft, new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB));
        // The box 10..210 is 200 wide, and (200 - 116) / 2 = 42 puts the layout at x 52. The mouse
        // at 153,37 lies inside the 18-pixel output slot at 146,29 (146..164, 29..47), so its
        // tooltip is drawn.
        renderer.render(graphics, 10, 10, 210, 110, 153, 37);
        // The image is in screen pixels at GUI scale 2, so the GUI point 52,11 is read at 104,22.
        assertEquals(0xFF373737, graphics.image().getRGB(52 * 2, 11 * 2));
        String name = new ItemStack(item("minecraft:iron_block")).getHoverName().getString();
        assertTrue(graphics.drawnText().stream().anyMatch(text -> text.text().equals(name)), "tooltip of the hovered output slot");
    }

    @Test
    void aLayoutThatFailsWhileDrawnScaledLeavesThePoseAsItWas() {
        // A layout larger than its box is drawn scaled; its draw throws.
        IRecipeLayoutDrawable<?> failing = (IRecipeLayoutDrawable<?>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IRecipeLayoutDrawable.class}, (proxy, method, args) -> {
                    // Only getRect and drawRecipe are answered; any other method returns null, and
                    // one with a primitive return type would make the proxy throw
                    // NullPointerException.
                    if (method.getName().equals("getRect")) {
                        return new Rect2i(0, 0, 400, 400);
                    }
                    if (method.getName().equals("drawRecipe")) {
                        throw new IllegalStateException("draw failed");
                    }
                    return null;
                });
        GuiGraphics graphics = new GuiGraphics(minecraft, new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB));
        // A 400x400 rect in the 100x100 box 10..110 forces the scaled path; render is called
        // without assertThrows, so the exception from drawRecipe must not escape it.
        new JeiRecipeLayoutRenderer(null, null, null, null, failing).render(graphics, 10, 10, 110, 110, 0, 0);
        // An identity top transform means every pushPose made for the scaled draw was popped again
        // despite the throw.
        assertTrue(graphics.pose().last().isIdentity());
    }

    @Test
    void keyUReadsTheJeiIngredientListFirst() {
        minecraft.setScreen(new InventoryScreen(minecraft.player));
        // The list's first cell is at the top right of the 427x240 GUI (5 columns from x 333, from y 4): the first item.
        minecraft.mouseHandler.onMove(340 * 2, 10 * 2);
        RecipeComponent hovered = JeiHoverHelper.getHoveredComponent(minecraft);
        assertEquals(Items.STONE, hovered.item());

        // GUI point 10,10 is on the left edge, far from the list, so the helper gives null rather
        // than a component.
        minecraft.mouseHandler.onMove(10 * 2, 10 * 2);
        assertNull(JeiHoverHelper.getHoveredComponent(minecraft));
    }

    @Test
    void eachMethodShowsItsFirstRecipesBeforeRepeatsAndExcludedMethodsAreSkipped() {
        List<RecipeCandidate> recipes = recipesFor("minecraft:iron_ingot");
        // The regex strips the "jei:minecraft:" prefix and any "/size" suffix, so
        // "jei:minecraft:crafting/3x3" reads as "crafting".
        assertEquals(List.of("crafting", "smelting", "blasting", "smelting", "crafting"),
                recipes.stream().map(recipe -> recipe.methodKey().replaceAll("^jei:minecraft:|/.*$", "")).toList());
        // The shapeless one-ingredient recipe is keyed "/2x2", and its result count of 9 is the
        // ingots from one block.
        RecipeCandidate fromBlock = recipes.stream().filter(recipe -> recipe.methodKey().endsWith("/2x2")).findFirst().orElseThrow();
        assertEquals(9, fromBlock.outputCount());
        // Its station is the player's own crafting grid rather than a crafting table.
        assertTrue(PlayerCraftingGrid.isPlayerCraftingSlot(fromBlock.stationSlots().get(0)));

        // Leaving out jei:minecraft:smelting drops both smelting recipes, so 3 of the 5 iron ingot
        // recipes remain.
        RecipePage<RecipeCandidate> page = RecipeSources.fromClient(minecraft).getRecipePageExcludingMethods(
                RecipeComponent.item(new ItemStack(item("minecraft:iron_ingot"))), 0, 10, Set.of("jei:minecraft:smelting"));
        assertEquals(3, page.recipes().size());
        assertTrue(page.recipes().stream().noneMatch(recipe -> recipe.methodKey().equals("jei:minecraft:smelting")));
    }
}
