// Stand-in for Fabric Loader's implementation: holds the config directory and mod ids the host's fabric start sets up.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    private final Set<String> mods = new LinkedHashSet<>();
    private Path configDir;

    private FabricLoaderImpl() {
    }

    public void setup(Path configDir, Set<String> modIds) {
        this.configDir = configDir;
        this.mods.addAll(modIds);
    }

    @Override
    public Path getConfigDir() {
        return configDir;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.contains(id);
    }
}
