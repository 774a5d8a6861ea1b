/*
 * Runs the shared loader-start checks on a Fabric host and adds one more. A click on the tracked
 * plan window's close button must be handled by the window even after the window is dragged so
 * that the button lies over the held pickaxe's inventory slot.
 */
package com.prilano.just_enough_crafting_tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

class FabricStartTest extends LoaderStartTest {
    /** Centre of the inventory screen's first hotbar slot (the held pickaxe) on the host's 640x360 GUI. */
    private static final int SLOT_X = 248;
    private static final int SLOT_Y = 247;

    @BeforeAll
    static void startOnFabric() {
        start("fabric");
    }

    @Test
    @Order(2)
    void aClickOnTheTrackedWindowsHeaderButtonIsTakenBeforeTheSlots() {
        trackPlanAndOpenInventory();
        int[] title = host.find("Iron Pickaxe");
        int[] close = host.find("X");
        String grab = (title[0] + 2) + " " + (title[1] + 3);
        host.run("click " + grab);
        // The drag offset carries the close button's text from close[0] to SLOT_X - 2, so its
        // click point (x + 2, y + 3) becomes the slot centre. For example, a close button at x 300
        // gives an offset of 248 - 300 - 2 = -54.
        host.run("drag " + grab + " " + (SLOT_X - close[0] - 2) + " " + (SLOT_Y - close[1] - 3));
        host.run("release " + grab);
        close = host.find("X");
        assertEquals(SLOT_X - 2, close[0], "the close button now lies over the pickaxe's slot");

        String at = (close[0] + 2) + " " + (close[1] + 3);
        // "click handled" shows the press went to the window. The screen check after the release
        // shows the inventory stayed open instead of the slot taking the pickaxe.
        assertEquals("click handled", host.run("click " + at));
        host.run("release " + at);
        assertEquals("InventoryScreen \"Crafting\"", host.run("screen"), "the slot did not take the click");
        assertNull(host.find("Iron Pickaxe"), "the window closed");
        host.run("close");
    }
}
