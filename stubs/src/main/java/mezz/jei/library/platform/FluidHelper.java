// Stand-in for JEI 19's platform fluid helper: the fluid ingredient type (1000 per bucket), named, identified and drawn as a plain square.
package mezz.jei.library.platform;

import java.util.Optional;

import mezz.jei.api.helpers.IPlatformFluidHelper;
import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientRenderer;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public class FluidHelper implements IPlatformFluidHelper<FluidIngredient>, IIngredientHelper<FluidIngredient>, IIngredientRenderer<FluidIngredient> {
    public static final IIngredientType<FluidIngredient> FLUID_STACK = new IIngredientType<>() {
        @Override
        public String getUid() {
            return "fluid_stack";
        }

        @Override
        public Class<? extends FluidIngredient> getIngredientClass() {
            return FluidIngredient.class;
        }
    };

    @Override
    public IIngredientType<FluidIngredient> getFluidIngredientType() {
        return FLUID_STACK;
    }

    @Override
    public FluidIngredient create(Holder<Fluid> fluid, long amount) {
        return new FluidIngredient(fluid, amount);
    }

    @Override
    public long bucketVolume() {
        return 1000;
    }

    @Override
    public String getUniqueId(FluidIngredient ingredient, UidContext context) {
        return getResourceLocation(ingredient).toString();
    }

    @Override
    public String getDisplayName(FluidIngredient ingredient) {
        ResourceLocation id = getResourceLocation(ingredient);
        return Component.translatable("block." + id.getNamespace() + "." + id.getPath()).getString();
    }

    @Override
    public long getAmount(FluidIngredient ingredient) {
        return ingredient.amount();
    }

    /** A fluid has no item form here (no bucket items are registered). */
    @Override
    public ItemStack getCheatItemStack(FluidIngredient ingredient) {
        return ItemStack.EMPTY;
    }

    @Override
    public ResourceLocation getResourceLocation(FluidIngredient ingredient) {
        return BuiltInRegistries.FLUID.getKey(ingredient.fluid().value());
    }

    @Override
    public void render(GuiGraphics guiGraphics, FluidIngredient ingredient) {
        // Every fluid is drawn as the same solid square in one fixed colour, whatever the fluid,
        // whereas JEI draws the fluid's own texture.
        guiGraphics.fill(1, 1, 15, 15, 0xFF3F5FBF);
    }

    public Optional<FluidIngredient> byUid(String uid) {
        ResourceLocation id = ResourceLocation.tryParse(uid);
        return id == null ? Optional.empty() : BuiltInRegistries.FLUID.getHolder(id).map(fluid -> create(fluid, bucketVolume()));
    }

    public static boolean isValid(FluidIngredient ingredient) {
        return ingredient.fluid().value() != Fluids.EMPTY && ingredient.amount() > 0;
    }
}
