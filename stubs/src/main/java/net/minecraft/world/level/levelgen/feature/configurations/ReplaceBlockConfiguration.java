// Stand-in for Minecraft's ReplaceBlockConfiguration: the block states a replace-single-block feature places.
package net.minecraft.world.level.levelgen.feature.configurations;

import java.util.List;

public class ReplaceBlockConfiguration {
    public final List<OreConfiguration.TargetBlockState> targetStates;

    public ReplaceBlockConfiguration(List<OreConfiguration.TargetBlockState> targetStates) {
        this.targetStates = List.copyOf(targetStates);
    }
}
