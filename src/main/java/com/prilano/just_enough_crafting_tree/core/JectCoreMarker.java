/*
 * Declares an empty final class that cannot be instantiated.
 */
package com.prilano.just_enough_crafting_tree.core;

public final class JectCoreMarker {
    private JectCoreMarker() {}
}
