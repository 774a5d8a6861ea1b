package com.prilano.just_enough_crafting_tree;

import org.junit.jupiter.api.BeforeAll;

/**
 * Runs every check in LoaderStartTest on a host started as NeoForge.
 */
class NeoForgeStartTest extends LoaderStartTest {
    @BeforeAll
    static void startOnNeoForge() {
        start("neoforge");
    }
}
