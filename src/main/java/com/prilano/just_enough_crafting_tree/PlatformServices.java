/*
 * Routes config-directory and mod-loaded queries through static functions that can be swapped.
 * Shared code asks this class, and a loader entrypoint installs the real answers through the
 * setters. A query made before a setter runs gets the default answer.
 */
package com.prilano.just_enough_crafting_tree;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Small loader bridge used by shared code.  Loader entrypoints can replace
 * the default suppliers through the setters.
 */
public final class PlatformServices {
    /**
     * Until replaced, the config directory is the working directory and every mod id is reported
     * as not loaded.
     */
    private static Supplier<Path> configDirSupplier = () -> Paths.get(".");
    private static Predicate<String> modLoadedPredicate = modId -> false;

    private PlatformServices() {
    }

    public static void setConfigDirSupplier(Supplier<Path> supplier) {
        configDirSupplier = Objects.requireNonNull(supplier, "supplier");
    }

    public static void setModLoadedPredicate(Predicate<String> predicate) {
        modLoadedPredicate = Objects.requireNonNull(predicate, "predicate");
    }

    public static Path getConfigDir() {
        return configDirSupplier.get();
    }

    public static boolean isModLoaded(String modId) {
        return modLoadedPredicate.test(modId);
    }
}
