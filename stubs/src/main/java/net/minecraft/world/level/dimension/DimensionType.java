// Stand-in for Minecraft's DimensionType: a dimension's lowest build height and its height.
package net.minecraft.world.level.dimension;

public record DimensionType(int minY, int height) {
}
