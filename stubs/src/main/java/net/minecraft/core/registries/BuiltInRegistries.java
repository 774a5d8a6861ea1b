// Stand-in for Minecraft's BuiltInRegistries: the game's static registries, filled with the vanilla entries the code names and those a data pack adds.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, ResourceLocation.withDefaultNamespace("air"));
    public static final Registry<Fluid> FLUID = new MappedRegistry<>(Registries.FLUID, ResourceLocation.withDefaultNamespace("empty"));
    public static final Registry<RecipeType<?>> RECIPE_TYPE = new MappedRegistry<>(Registries.RECIPE_TYPE);
    /**
     * No default here; the game's entity type registry falls back to pig for unknown ids.
     */
    public static final Registry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>(Registries.ENTITY_TYPE);

    static {
        // Any first use of a registry registers the vanilla entries, as the game's bootstrap does.
        Blocks.AIR.getClass();
        Items.AIR.getClass();
        Fluids.EMPTY.getClass();
        RecipeType.CRAFTING.getClass();
    }

    private BuiltInRegistries() {
    }
}
