// Stand-in for Minecraft's HeightRangePlacement: sets the Y of a feature's placement from a height provider.
package net.minecraft.world.level.levelgen.placement;

import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;

/**
 * Unlike Minecraft's, there are no uniform or triangle factories. Only of exists.
 */
public class HeightRangePlacement extends PlacementModifier {
    private final HeightProvider height;

    private HeightRangePlacement(HeightProvider height) {
        this.height = height;
    }

    public static HeightRangePlacement of(HeightProvider height) {
        return new HeightRangePlacement(height);
    }
}
