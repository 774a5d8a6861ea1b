// Stand-in for Forge's FMLEnvironment: the side the game runs as; the stand-in host is a client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * This is fixed to CLIENT. In Forge, the side the game launched as sets it.
     */
    public static final Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
