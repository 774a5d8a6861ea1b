/*
 * Checks that building a tree writes a per-item recipe cache under the config dir, and that a
 * later source answers from that cache while its fingerprint still matches. The stick recipe in
 * the live recipe manager is swapped for one with another count and ingredient under the same id.
 * The vanilla source, built straight on the manager, sees the new recipe, while a tree built
 * through RecipeSources.fromClient on a rejoined client still gets the cached one.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.prilano.just_enough_crafting_tree.client.screen.JustEnoughCraftingTreeNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import org.junit.jupiter.api.Test;
import standin.host.DataPack;

class RecipeCacheTest {
    private Path config;

    @Test
    void treeBuildWritesTheRecipeCacheAndANewSourceReadsItBack() throws Exception {
        config = SampleWorld.freshConfigDir();
        DataPack pack = SampleWorld.load();
        JustEnoughCraftingTreeNode root = new JustEnoughCraftingTreeBuilder(RecipeSources.fromClient(SampleWorld.join(pack)))
                .build(SampleWorld.stack("stick", 1));
        assertEquals(4, root.getRecipe().outputCount());
        Path file = awaitCacheFile("stick.json");
        // The cache file is JSON with a "candidates" array, and its first entry holds the same
        // outputCount of 4.
        assertEquals(4, JsonParser.parseString(Files.readString(file)).getAsJsonObject()
                .getAsJsonArray("candidates").get(0).getAsJsonObject().get("outputCount").getAsInt());

        // The same recipe ids with another stick count: the fingerprint stays, so a new source
        // answers from the files while the live recipes now make 2.
        RecipeManager manager = pack.recipeManager();
        ResourceLocation stickId = ResourceLocation.withDefaultNamespace("stick");
        List<RecipeHolder<?>> changed = new ArrayList<>();
        for (RecipeHolder<?> holder : manager.getRecipes()) {
            changed.add(!holder.id().equals(stickId) ? holder : RecipeManager.fromJson(stickId, JsonParser.parseString(
                    "{\"type\":\"minecraft:crafting_shapeless\",\"ingredients\":[{\"tag\":\"minecraft:planks\"}],"
                            + "\"result\":{\"id\":\"minecraft:stick\",\"count\":2}}").getAsJsonObject(), pack.registryAccess()));
        }
        manager.replaceRecipes(changed);
        Minecraft rejoined = SampleWorld.join(pack);
        // Reading the manager directly gives the new count of 2.
        assertEquals(2, new VanillaRecipeSource(manager, pack.registryAccess())
                .getRecipesFor(SampleWorld.stack("stick", 1)).get(0).outputCount());
        JustEnoughCraftingTreeNode again = new JustEnoughCraftingTreeBuilder(RecipeSources.fromClient(rejoined))
                .build(SampleWorld.stack("stick", 1));
        // The 4 and the 2 input slots both come from the cache, not from the one-ingredient recipe
        // now loaded.
        assertEquals(4, again.getRecipe().outputCount());
        assertEquals(2, again.getRecipe().inputSlots().size());
    }

    /**
     * Polls up to 100 times 50 ms, about 5 seconds, because the cache is written on another
     * thread; Files.walk finds the file at any depth under the cache root.
     */
    private Path awaitCacheFile(String name) throws IOException, InterruptedException {
        Path root = config.resolve("just_enough_crafting_tree_recipe_cache");
        for (int attempt = 0; attempt < 100; attempt++) {
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    Path found = files.filter(path -> path.getFileName().toString().equals(name)).findFirst().orElse(null);
                    if (found != null) {
                        return found;
                    }
                }
            }
            Thread.sleep(50);
        }
        // assertTrue(false) fails the test here; the return after it is only there so the method
        // compiles.
        assertTrue(false, "no " + name + " under " + root);
        return null;
    }
}
