/*
 * Holds the checks every loader start must pass, run against one host that a subclass starts
 * through start(loader) in its @BeforeAll. The host and its state are shared by all tests of a
 * class, so @Order matters. Test 1 gives and holds the iron pickaxe that trackPlanAndOpenInventory
 * relies on in the later tests, and each test closes its screen before returning.
 */
package com.prilano.just_enough_crafting_tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs every loader start must run, on the sample data pack. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
abstract class LoaderStartTest {
    @TempDir
    static Path config;
    static HostSession host;

    static void start(String loader) {
        host = new HostSession(config, loader);
    }

    @Test
    @Order(1)
    void keyUOpensTheTreeForTheHeldItemAndNothingWhenTheHandsAreEmpty() {
        // Nothing is held yet, so key U must leave no screen open. The tick after each key press
        // lets the host act on it before the screen is read.
        host.run("key u");
        host.run("tick");
        assertEquals("no screen", host.run("screen"));

        host.run("give iron_pickaxe");
        host.run("hold iron_pickaxe");
        host.run("key u");
        host.run("tick");
        assertEquals("JustEnoughCraftingTreeScreen \"Crafting Tree: Iron Pickaxe\"", host.run("screen"));
        host.run("close");
    }

    /** Opens the tree for the held pickaxe, tracks its plan and opens the inventory. */
    static void trackPlanAndOpenInventory() {
        host.run("key u");
        // Forty ticks give the tree time to finish loading, so "Track plan" is drawn before
        // clickText looks for it; clickText throws if it is not drawn.
        host.run("tick 40");
        host.clickText("Track plan");
        host.run("close");
        host.run("inventory");
        host.run("tick");
    }

    @Test
    @Order(3)
    void aTrackedPlanIsDrawnOverTheInventoryAndZoomsOnScroll() {
        trackPlanAndOpenInventory();
        int[] title = host.find("Iron Pickaxe");
        int[] close = host.find("X");
        assertNotNull(title, "tracked window drawn over the inventory");

        // A scroll of 1 over the window's title must be consumed by a loader event listener. The
        // close button then sitting further right shows the window widened.
        assertEquals("scroll taken by a loader event listener", host.run("scroll " + (title[0] + 2) + " " + (title[1] + 3) + " 1"));
        assertTrue(host.find("X")[0] > close[0], "the window grew");
        host.run("close");
    }
}
