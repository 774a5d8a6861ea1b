// Stand-in for the loader fluid stack JEI 19 shows: a registered fluid and an amount.
package mezz.jei.library.platform;

import net.minecraft.core.Holder;
import net.minecraft.world.level.material.Fluid;

public record FluidIngredient(Holder<Fluid> fluid, long amount) {
}
