/*
 * Checks that the crafting tree builder takes its recipes from EMI when only "emi" is reported
 * loaded, and that those recipes follow the world the client joined last. The test writes a chest
 * recipe and a planks recipe into a temp data pack, joins a client world on it, starts the EMI
 * runtime and builds trees for a chest and for planks. It then rewrites planks.json, adds
 * stick.json, loads the same folder as a second pack, joins that world and starts EMI again before
 * building once more.
 */
package com.prilano.just_enough_crafting_tree.integration.emi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.Window;
import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeNode;
import com.prilano.just_enough_crafting_tree.recipe.JustEnoughCraftingTreeBuilder;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.recipe.RecipeSources;

import dev.emi.emi.runtime.EmiRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.host.DataPack;

class EmiRecipeSourceTest {
    @TempDir
    Path dir;

    @Test
    void emiRecipesBuildTheTree() throws IOException {
        Path recipes = Files.createDirectories(dir.resolve("pack/data/test/recipe"));
        Files.writeString(recipes.resolve("chest.json"), "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":[\"###\",\"# #\",\"###\"],"
                + "\"key\":{\"#\":{\"item\":\"minecraft:oak_planks\"}},\"result\":{\"id\":\"minecraft:chest\"}}");
        Files.writeString(recipes.resolve("planks.json"), "{\"type\":\"minecraft:crafting_shapeless\","
                + "\"ingredients\":[{\"item\":\"minecraft:oak_log\"}],\"result\":{\"id\":\"minecraft:oak_planks\",\"count\":4}}");
        // Config goes under the JUnit temp dir, and the predicate answers true only for "emi",
        // which is what RecipeSources.fromClient is expected to use to pick EMI's recipes.
        PlatformServices.setConfigDirSupplier(() -> dir.resolve("config"));
        PlatformServices.setModLoadedPredicate(id -> id.equals("emi"));
        DataPack pack = DataPack.load(dir.resolve("pack"));
        Minecraft minecraft = new Minecraft(new Window(854, 480, 2), pack.resources());
        minecraft.joinWorld(new ClientLevel(Level.OVERWORLD, new DimensionType(-64, 384), pack.registryAccess(),
                new Holder.Direct<>(new Biome()), pack.recipeManager()), new LocalPlayer());
        // EMI starts only after joinWorld, the order this test relies on for EMI to see the joined
        // world's recipe manager.
        EmiRuntime.start();

        JustEnoughCraftingTreeBuilder builder = new JustEnoughCraftingTreeBuilder(RecipeSources.fromClient(minecraft));
        JustEnoughCraftingTreeNode chest = builder.build(new ItemStack(Items.CHEST));

        // EMI's candidates carry the category name and the default "Other" group; vanilla's are "Vanilla".
        RecipeCandidate recipe = chest.getRecipe();
        // The pattern rows "###", "# #" and "###" hold 3 + 2 + 3 = 8 keyed cells, so the recipe
        // has 8 input slots; the blank cell adds none.
        assertEquals(List.of("Crafting", "Other", 8), List.of(recipe.label(), recipe.methodGroup(), recipe.inputSlots().size()));
        // The first option of the first input is the planks from the "#" key, and the station for
        // this 3x3 pattern is a crafting table.
        assertEquals(List.of(Items.OAK_PLANKS, Items.CRAFTING_TABLE), List.of(recipe.inputSlots().get(0).options().get(0).getItem(),
                recipe.stationSlots().get(0).options().get(0).getItem()));
        RecipeCandidate planks = builder.build(new ItemStack(Items.OAK_PLANKS)).getRecipe();
        // outputCount is the result's "count" of 4, and the single shapeless ingredient gives oak
        // log as the first input option.
        assertEquals(List.of("Other", 4, Items.OAK_LOG), List.of(planks.methodGroup(), planks.outputCount(),
                planks.inputSlots().get(0).options().get(0).getItem()));

        // Another world, where planks come 2 a craft and sticks have a recipe: EMI's recipes are those of the world joined.
        Files.writeString(recipes.resolve("planks.json"), "{\"type\":\"minecraft:crafting_shapeless\","
                + "\"ingredients\":[{\"item\":\"minecraft:oak_log\"}],\"result\":{\"id\":\"minecraft:oak_planks\",\"count\":2}}");
        Files.writeString(recipes.resolve("stick.json"), "{\"type\":\"minecraft:crafting_shapeless\","
                + "\"ingredients\":[{\"item\":\"minecraft:oak_planks\"}],\"result\":{\"id\":\"minecraft:stick\"}}");
        // The same folder is loaded again, so the second pack holds the rewritten planks.json and
        // the new stick.json.
        DataPack other = DataPack.load(dir.resolve("pack"));
        minecraft.joinWorld(new ClientLevel(Level.OVERWORLD, new DimensionType(-64, 384), other.registryAccess(),
                new Holder.Direct<>(new Biome()), other.recipeManager()), new LocalPlayer());
        // After EMI starts again for the second world, a new builder reports 2 planks a craft, not
        // the first world's 4.
        EmiRuntime.start();
        planks = new JustEnoughCraftingTreeBuilder(RecipeSources.fromClient(minecraft)).build(new ItemStack(Items.OAK_PLANKS)).getRecipe();
        assertEquals(List.of("Other", 2), List.of(planks.methodGroup(), planks.outputCount()));
    }
}
