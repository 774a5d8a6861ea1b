package com.prilano.just_enough_crafting_tree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** EMI on the Fabric start: its recipe screen gets a "T" button while a stack is hovered. */
class EmiHostTest {
    /**
     * Static, so every test in the class shares one config directory.
     */
    @TempDir
    static Path config;

    @Test
    void theTButtonOnEmisRecipeScreenOpensTheTreeForTheHoveredStack() {
        // The "--with emi" argument starts the host with EMI loaded next to the mod.
        HostSession host = new HostSession(config, "fabric", "--with", "emi");
        host.run("emi iron_pickaxe");
        // The recipe's output slot on EMI's screen.
        host.run("move 327 59");
        // The tick after the move lets the hover count, so the "T" button is drawn before
        // clickText looks for it.
        host.run("tick");
        host.clickText("T");
        assertEquals("JustEnoughCraftingTreeScreen \"Crafting Tree: Iron Pickaxe\"", host.run("screen"));
    }
}
