// Stand-in for Minecraft's Blocks: the vanilla blocks whose items the code names; a data pack registers more.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block DEEPSLATE = register("deepslate");
    public static final Block OAK_LOG = register("oak_log");
    public static final Block OAK_PLANKS = register("oak_planks");
    public static final Block IRON_ORE = register("iron_ore");
    public static final Block GOLD_ORE = register("gold_ore");
    public static final Block COPPER_ORE = register("copper_ore");
    public static final Block CRAFTING_TABLE = register("crafting_table");
    public static final Block FURNACE = register("furnace");
    public static final Block BLAST_FURNACE = register("blast_furnace");
    public static final Block SMOKER = register("smoker");
    public static final Block CAMPFIRE = register("campfire");
    public static final Block SOUL_CAMPFIRE = register("soul_campfire");
    public static final Block STONECUTTER = register("stonecutter");
    public static final Block SMITHING_TABLE = register("smithing_table");
    public static final Block CHEST = register("chest");
    public static final Block BARREL = register("barrel");
    public static final Block ENDER_CHEST = register("ender_chest");
    public static final Block BARRIER = register("barrier");

    private Blocks() {
    }

    public static Block register(String id) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.parse(id), new Block());
    }
}
