package com.prilano.just_enough_crafting_tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** JEI on the Fabric start: its ingredient list feeds key U, and its recipes screen gets a "T" button. */
class JeiHostTest {
    /**
     * Static, so both tests share one config directory.
     */
    @TempDir
    static Path config;
    /**
     * One host serves both tests, so each test ends with "close" and the next one starts with no
     * screen open.
     */
    static HostSession host;

    @BeforeAll
    static void start() {
        host = new HostSession(config, "fabric", "--with", "jei");
    }

    @Test
    void keyUOverAnItemInJeisIngredientListOpensItsTree() {
        host.run("inventory");
        // The first cell of the ingredient list at the screen's right edge shows the first registered item.
        host.run("move 500 14");
        host.run("key u");
        host.run("tick");
        assertEquals("JustEnoughCraftingTreeScreen \"Crafting Tree: Stone\"", host.run("screen"));
        host.run("close");
    }

    @Test
    void theTButtonOnJeisRecipesScreenOpensTheTreeForTheRecipesOutput() {
        host.run("jei iron_pickaxe");
        // The tick lets the recipes screen finish drawing before the "T" button is looked for.
        host.run("tick");
        host.clickText("T");
        assertEquals("JustEnoughCraftingTreeScreen \"Crafting Tree: Iron Pickaxe\"", host.run("screen"));
        host.run("close");
    }
}
