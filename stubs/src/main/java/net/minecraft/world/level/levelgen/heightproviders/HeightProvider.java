// Stand-in for Minecraft's HeightProvider: the shape of the Y levels a feature is placed at.
package net.minecraft.world.level.levelgen.heightproviders;

public abstract class HeightProvider {
}
