package com.prilano.just_enough_crafting_tree.integration.jei;

import mezz.jei.api.runtime.IJeiRuntime;

/**
 * Holds the current JEI runtime so recipes can be queried and their JEI layouts rendered.
 */
public final class JeiRuntimeHolder {
    /**
     * Volatile because it is set and read from different threads.
     */
    private static volatile IJeiRuntime runtime;
    private static volatile long generation;

    private JeiRuntimeHolder() {
    }

    /**
     * Every change of runtime bumps the generation, so holders of stale JEI data can tell when to
     * rebuild. The ++ is not atomic.
     */
    public static void setRuntime(IJeiRuntime runtime) {
        JeiRuntimeHolder.runtime = runtime;
        generation++;
    }

    public static IJeiRuntime getRuntime() {
        return runtime;
    }

    public static void clearRuntime() {
        runtime = null;
        generation++;
    }

    /** Incremented whenever the active JEI runtime changes. */
    public static long getGeneration() {
        return generation;
    }
}
