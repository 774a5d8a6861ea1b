/*
 * Drives the tree screen on one shared TestWorld. It covers the widget's tree and its node
 * toggles, stepping the gear to another recipe with the method row's arrow, and reloading when the
 * recipe source changes while the screen is open. Each test opens its own screen with world.open,
 * which settles before any text is read.
 */
package com.prilano.just_enough_crafting_tree.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.just_enough_crafting_tree.client.TestWorld;
import com.prilano.just_enough_crafting_tree.integration.jei.JeiRuntimeHolder;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TreeScreenTest {
    @TempDir
    static Path dir;
    static TestWorld world;

    @BeforeAll
    static void join() throws IOException {
        world = new TestWorld(dir);
    }

    @Test
    void buildsTheTreeOfAnItemAndDrawsItsNodes() {
        world.open("test:widget");
        world.click(398, 25); // the details panel's close button
        world.click(186, 25); // the method panel's close button
        List<String> text = world.texts();
        assertTrue(text.contains("Crafting Tree: item.test.widget"));
        // The widget, its gears (3 per craft), sticks (2) and crafting table: four nodes with toggles.
        assertEquals(4, Collections.frequency(text, "++"));
        assertTrue(text.containsAll(List.of("-", "3", "2")));
    }

    @Test
    void steppingToAnotherRecipeChangesTheChildren() {
        world.open("test:gear");
        // "3/3" marks the third of the gear's three recipes, the one using plates.
        assertTrue(world.texts().containsAll(List.of("Method: Crafting (2x2)", "3/3", "item.test.plate", "0/2")));
        // "<" on the Method: row steps back one recipe, to 2/3, the four-ingot 2x2 recipe.
        world.clickText("<", "Method:");
        List<String> text = world.texts();
        assertTrue(text.containsAll(List.of("Method: Crafting (2x2)", "2/3", "item.test.iron_ingot", "0/4")));
        assertFalse(text.contains("item.test.plate"));
    }

    @Test
    void aRecipeSourceChangeWhileOpenReloadsTheTree() {
        world.open("test:gear");
        // The settle afterwards must carry the reload through to a drawn tree.
        JeiRuntimeHolder.clearRuntime(); // a new runtime generation: the recipe source is rebuilt
        world.settle();
        List<String> text = world.texts();
        // The drawn text is passed as the message, so a failure shows what was on screen.
        assertFalse(text.contains("Loading tree..."), text.toString());
        assertTrue(text.contains("Method: Crafting (2x2)"));
    }
}
