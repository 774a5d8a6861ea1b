// Stand-in for Minecraft's Biome: a biome, known here only by its registry key.
package net.minecraft.world.level.biome;

public class Biome {
}
