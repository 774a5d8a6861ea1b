// Stand-in for Minecraft's HolderLookup: access to registries, as recipes need for their results.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
