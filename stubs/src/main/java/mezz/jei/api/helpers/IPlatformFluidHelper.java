// Stand-in for JEI 19's IPlatformFluidHelper: the loader's fluid ingredient type and bucket volume.
package mezz.jei.api.helpers;

import mezz.jei.api.ingredients.IIngredientType;
import net.minecraft.core.Holder;
import net.minecraft.world.level.material.Fluid;

public interface IPlatformFluidHelper<T> {
    IIngredientType<T> getFluidIngredientType();

    T create(Holder<Fluid> fluid, long amount);

    long bucketVolume();
}
