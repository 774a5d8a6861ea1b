/*
 * Checks that the tracked plan manager saves its windows to the config file and that a newly
 * constructed manager reads them back. It also checks that truncated save files load as nothing
 * tracked. getInstance returns a shared manager, so nextStart builds another one through the
 * private constructor by reflection to stand for the next game start. Both tests share one
 * TestWorld and its config folder, and the second test overwrites the save files with whatever is
 * there.
 */
package com.prilano.just_enough_crafting_tree.client.overlay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilano.just_enough_crafting_tree.client.TestWorld;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrackedPlanTest {
    @TempDir
    static Path dir;
    static TestWorld world;

    @BeforeAll
    static void join() throws IOException {
        world = new TestWorld(dir);
    }

    @Test
    void aTrackedPlanIsSavedAndRestoredOnTheNextStart() throws Exception {
        String gear = "minecraft:item_stack|test:gear";
        TrackedCraftPlanManager manager = TrackedCraftPlanManager.getInstance();
        world.open("test:gear");
        assertFalse(manager.hasPlan());
        world.clickText("Track plan", null);
        world.clickText("Mark done", null);
        // Mark done on the root marks the root itself, so its path is passed as both arguments to
        // isCompleted.
        assertTrue(manager.isTrackingRoot(gear));
        assertTrue(manager.isCompleted(gear, gear));
        // The file is already written when the click returns, so it can be read right away.
        String saved = Files.readString(world.configDir.resolve("just_enough_crafting_tree_tracked_windows.json"));
        assertTrue(saved.contains("\"pathKey\": \"" + gear + "\""));

        // The next start: a new manager reads the windows back from the file.
        TrackedCraftPlanManager restored = nextStart();
        assertTrue(restored.isTrackingRoot(gear));
        assertTrue(restored.isCompleted(gear, gear));
    }

    @Test
    void aTruncatedSaveLoadsAsNothingTracked() throws Exception {
        // Both files are cut off mid-object. Loading must fall back to nothing tracked instead of
        // failing.
        Files.writeString(world.configDir.resolve("just_enough_crafting_tree_tracked_windows.json"), "{\"windows\": [");
        Files.writeString(world.configDir.resolve("just_enough_crafting_tree_tracked_plan.json"), "{\"root\": {");
        assertFalse(nextStart().hasPlan());
        // The plan file read on its own through TrackedCraftPlanPersistence also yields null.
        assertNull(TrackedCraftPlanPersistence.load());
    }

    /** The manager a new start makes. */
    private static TrackedCraftPlanManager nextStart() throws ReflectiveOperationException {
        // The no-argument private constructor is made callable, so the test gets a fresh manager
        // instead of the one getInstance shares.
        Constructor<TrackedCraftPlanManager> start = TrackedCraftPlanManager.class.getDeclaredConstructor();
        start.setAccessible(true);
        return start.newInstance();
    }
}
