// Stand-in for Minecraft's Fluid: a registered fluid type.
package net.minecraft.world.level.material;

public class Fluid {
}
