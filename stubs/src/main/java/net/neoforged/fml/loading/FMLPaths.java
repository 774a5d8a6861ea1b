// Stand-in for NeoForge's FMLPaths: the game's folders; the host's neoforge start sets the config folder.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path;

    /**
     * This is null until setConfigDir runs. NeoForge fills it from the game folder at load.
     */
    public Path get() {
        return path;
    }

    public static void setConfigDir(Path configDir) {
        CONFIGDIR.path = configDir;
    }
}
