/*
 * Holds the mod id constant and one logger named after it, both reached statically; the class
 * cannot be instantiated.
 */
package com.prilano.just_enough_crafting_tree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared mod id and logger.
 */
public final class JustEnoughCraftingTree {
    public static final String MOD_ID = "just_enough_crafting_tree";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private JustEnoughCraftingTree() {
    }

    public static void init() {
    }
}
