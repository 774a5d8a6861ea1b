// Stand-in for Minecraft's Options: the game's registered key mappings (loaders append mods' keys here).
package net.minecraft.client;

public class Options {
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
