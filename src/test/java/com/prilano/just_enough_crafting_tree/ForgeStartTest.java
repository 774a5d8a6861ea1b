/*
 * Runs every check in LoaderStartTest on a host started as Forge.
 */
package com.prilano.just_enough_crafting_tree;

import org.junit.jupiter.api.BeforeAll;

class ForgeStartTest extends LoaderStartTest {
    @BeforeAll
    static void startOnForge() {
        start("forge");
    }
}
