// Stand-in for Forge's FMLPaths: the game's folders; the host's forge start sets the config folder.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR;

    private Path path;

    /**
     * This is null until setConfigDir runs. Forge fills it from the game folder at load.
     */
    public Path get() {
        return path;
    }

    public static void setConfigDir(Path configDir) {
        CONFIGDIR.path = configDir;
    }
}
