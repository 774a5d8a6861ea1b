// Stand-in for Minecraft's CountPlacement: repeats a feature's placement a number of times per chunk.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.util.valueproviders.IntProvider;

/**
 * Unlike Minecraft's, there is no of(int) that takes a plain count.
 */
public class CountPlacement extends PlacementModifier {
    private final IntProvider count;

    private CountPlacement(IntProvider count) {
        this.count = count;
    }

    public static CountPlacement of(IntProvider count) {
        return new CountPlacement(count);
    }
}
