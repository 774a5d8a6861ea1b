// Stand-in for Minecraft's IntegratedServer: the singleplayer server, with its registries.
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;

public class IntegratedServer {
    private final RegistryAccess registryAccess;

    public IntegratedServer(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }
}
