/*
 * Checks the recipe-method filter. Turning a method off in the method panel rebuilds the gear's
 * tree on stonecutting, stores the choice in the preferences file under the gear's component key,
 * and keeps it when the tree is reopened. The test then rewrites the preferences file by hand to
 * see how JustEnoughCraftingTreePreferences.load reads a null section and a truncated file. dir is
 * an instance field, so each test gets a fresh directory.
 */
package com.prilano.just_enough_crafting_tree.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.just_enough_crafting_tree.client.TestWorld;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MethodFilterTest {
    @TempDir
    Path dir;

    @Test
    void aMethodTurnedOffRebuildsTheTreeWithoutItAndStaysOff() throws Exception {
        // A world made here points the config directory at this test's own folder, so no earlier
        // preferences apply.
        TestWorld world = new TestWorld(dir);
        world.open("test:gear");
        assertTrue(world.texts().contains("Method: Crafting (2x2)"));
        world.clickText("Crafting (2x2)", null); // its row in the method panel
        List<String> text = world.texts();
        // With 2x2 crafting off, the tree falls back to stonecutting, whose single iron ingot
        // shows as 0/1.
        assertTrue(text.containsAll(List.of("Method: Stonecutting", "item.test.iron_ingot", "0/1")));
        assertFalse(text.contains("Method: Crafting (2x2)"));
        // The disabled set is saved at once, under the gear's component key.
        assertEquals(Map.of("minecraft:item_stack|test:gear", Set.of("vanilla:minecraft:crafting/2x2")),
                JustEnoughCraftingTreePreferences.load().disabledRecipeMethodsByComponent());
        world.open("test:gear");
        assertTrue(world.texts().contains("Method: Stonecutting"));

        // A hand-edited file: a section set to null is read as empty, and malformed JSON as defaults.
        Path file = world.configDir.resolve("just_enough_crafting_tree_preferences.json");
        Files.writeString(file, "{\"recipePreference\": null, \"disabledRecipeMethodsByComponent\": {\"minecraft:item_stack|test:gear\": [\"x\"]}}");
        assertEquals(Set.of("x"), JustEnoughCraftingTreePreferences.load().disabledRecipeMethodsByComponent().get("minecraft:item_stack|test:gear"));
        Files.writeString(file, "{\"recipePreference\": {");
        assertTrue(JustEnoughCraftingTreePreferences.load().disabledRecipeMethodsByComponent().isEmpty());
    }
}
