// Stand-in for NeoForge's FMLEnvironment: the side the game runs as; the stand-in host is a client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * This is fixed to CLIENT. In NeoForge, the side the game launched as sets it.
     */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
