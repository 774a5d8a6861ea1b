// Stand-in for Minecraft's Items: the vanilla items the code names; a data pack registers more.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class Items {
    public static final Item AIR = registerBlock(Blocks.AIR);
    public static final Item STONE = registerBlock(Blocks.STONE);
    public static final Item DEEPSLATE = registerBlock(Blocks.DEEPSLATE);
    public static final Item OAK_LOG = registerBlock(Blocks.OAK_LOG);
    public static final Item OAK_PLANKS = registerBlock(Blocks.OAK_PLANKS);
    public static final Item IRON_ORE = registerBlock(Blocks.IRON_ORE);
    public static final Item GOLD_ORE = registerBlock(Blocks.GOLD_ORE);
    public static final Item COPPER_ORE = registerBlock(Blocks.COPPER_ORE);
    public static final Item CRAFTING_TABLE = registerBlock(Blocks.CRAFTING_TABLE);
    public static final Item FURNACE = registerBlock(Blocks.FURNACE);
    public static final Item BLAST_FURNACE = registerBlock(Blocks.BLAST_FURNACE);
    public static final Item SMOKER = registerBlock(Blocks.SMOKER);
    public static final Item CAMPFIRE = registerBlock(Blocks.CAMPFIRE);
    public static final Item SOUL_CAMPFIRE = registerBlock(Blocks.SOUL_CAMPFIRE);
    public static final Item STONECUTTER = registerBlock(Blocks.STONECUTTER);
    public static final Item SMITHING_TABLE = registerBlock(Blocks.SMITHING_TABLE);
    public static final Item CHEST = registerBlock(Blocks.CHEST);
    public static final Item BARREL = registerBlock(Blocks.BARREL);
    public static final Item ENDER_CHEST = registerBlock(Blocks.ENDER_CHEST);
    public static final Item BARRIER = registerBlock(Blocks.BARRIER);
    public static final Item RAW_IRON = registerItem("raw_iron");
    public static final Item RAW_GOLD = registerItem("raw_gold");
    public static final Item RAW_COPPER = registerItem("raw_copper");
    public static final Item GOLD_INGOT = registerItem("gold_ingot");
    public static final Item COMPASS = registerItem("compass");
    /**
     * In the game the fishing rod is a FishingRodItem with 64 durability, and that durability also
     * limits it to one per stack. Here it is a plain item set to stack to one, with no durability.
     */
    public static final Item FISHING_ROD = registerItem("fishing_rod", new Item(new Item.Properties().stacksTo(1)));

    private Items() {
    }

    public static Item registerBlock(Block block) {
        return Registry.register(BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK.getKey(block), new BlockItem(block, new Item.Properties()));
    }

    public static Item registerItem(String id) {
        return registerItem(id, new Item(new Item.Properties()));
    }

    public static Item registerItem(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.parse(id), item);
    }
}
