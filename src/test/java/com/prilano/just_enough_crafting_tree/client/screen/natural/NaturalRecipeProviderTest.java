/*
 * Checks that NaturalRecipeProvider turns data-pack world generation and loot tables into natural
 * recipe pages. Each test writes JSON under data/testpack in a fresh directory, loads it into a
 * joined client world and reads the provider's candidates for one item. Ore heights, counts and
 * drop chances are read from the page renderer's private fields by reflection. The loot tests
 * cover pool and entry random_chance, inverted conditions, nested tables, looting, and items that
 * only a chest yields.
 */
package com.prilano.just_enough_crafting_tree.client.screen.natural;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.Window;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.host.DataPack;

class NaturalRecipeProviderTest {
    /**
     * This is a one-pool entity loot table. The first %s fills the entries array, and the second
     * adds text after it inside the pool, such as a pool-level conditions list.
     */
    private static final String DROP = """
            {"type": "minecraft:entity", "pools": [{"rolls": 1.0, "bonus_rolls": 0.0, "entries": [%s]%s}]}""";

    @TempDir
    Path pack;

    @Test
    void oreFromPlacedFeatureAndMobDropChance() throws Exception {
        // This is an ore feature of size 6 whose one target is tin ore in stone ore replaceables.
        write("worldgen/configured_feature/ore_tin.json", """
                {"type": "minecraft:ore", "config": {"discard_chance_on_air_exposure": 0.0, "size": 6, "targets": [
                  {"state": {"Name": "testpack:tin_ore"}, "target": {"predicate_type": "minecraft:tag_match", "tag": "minecraft:stone_ore_replaceables"}}]}}""");
        // The feature is placed a uniform 6 to 10 times, between 40 above the bottom and absolute
        // y 56.
        write("worldgen/placed_feature/ore_tin.json", """
                {"feature": "testpack:ore_tin", "placement": [
                  {"type": "minecraft:count", "count": {"type": "minecraft:uniform", "min_inclusive": 6, "max_inclusive": 10}},
                  {"type": "minecraft:in_square"},
                  {"type": "minecraft:height_range", "height": {"type": "minecraft:uniform", "min_inclusive": {"above_bottom": 40}, "max_inclusive": {"absolute": 56}}},
                  {"type": "minecraft:biome"}]}""");
        write("loot_table/blocks/tin_ore.json", DROP.formatted("{\"type\": \"minecraft:item\", \"name\": \"testpack:raw_tin\"}", ""));
        write("loot_table/entities/goblin.json", DROP.formatted("{\"type\": \"minecraft:item\", \"name\": \"testpack:scrap\"}",
                ", \"conditions\": [{\"condition\": \"minecraft:random_chance\", \"chance\": 0.25}]"));
        Minecraft minecraft = load();
        NaturalRecipeProvider provider = new NaturalRecipeProvider(minecraft);

        // only fails unless exactly one candidate carries this label.
        RecipeCandidate ore = only(provider.getCandidates(item("raw_tin")), "ore/testpack_tin_ore");
        // The registries find the ore, so the JSON scan of the same placed feature adds no second page.
        assertEquals(1, provider.getCandidates(item("raw_tin")).stream().filter(candidate -> candidate.label().contains("/ore/")).count());
        NaturalRecipeLayoutRenderer.OreStats stats = field(ore.renderer(), "oreStats");
        // The dimension's bottom is -64, so above_bottom 40 gives -64 + 40 = -24.
        assertEquals(-24, stats.minY());
        assertEquals(56, stats.maxY());
        // The uniform 6 to 10 count shows as 8, its midpoint (6 + 10) / 2.
        assertEquals(8, stats.count());
        assertEquals(6, stats.size());
        GuiGraphics graphics = new GuiGraphics(minecraft, new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB));
        // Drawing the page must show both height bounds as text.
        ore.renderer().render(graphics, 10, 10, 300, 230, 0, 0);
        List<String> text = graphics.drawnText().stream().map(GuiGraphics.DrawnText::text).toList();
        assertTrue(text.contains("-24") && text.contains("56"), text.toString());

        // The goblin's pool has one roll and a random_chance of 0.25 on the pool.
        float chance = source(provider, "scrap", "mob/testpack_goblin").chance();
        assertEquals(0.25f, chance, 0.06f);
    }

    @Test
    void lootTablesIn121Form() throws Exception {
        // The random_chance 0.25 is wrapped in inverted on the entry, so the shard drops with 1 -
        // 0.25 = 0.75.
        write("loot_table/entities/inverter.json", DROP.formatted("{\"type\": \"minecraft:item\", \"name\": \"testpack:shard\", \"conditions\": "
                + "[{\"condition\": \"minecraft:inverted\", \"term\": {\"condition\": \"minecraft:random_chance\", \"chance\": 0.25}}]}", ""));
        // There are two entries: the nested table with the default weight 1, and pearl with weight
        // 3 but chance 0. Pearl therefore comes only through the nested table, which always drops
        // it once picked: 1 / (1 + 3) = 0.25.
        write("loot_table/entities/nester.json", DROP.formatted("{\"type\": \"minecraft:loot_table\", \"value\": \"testpack:gameplay/inner\"}, "
                + "{\"type\": \"minecraft:item\", \"name\": \"testpack:pearl\", \"weight\": 3, \"conditions\": [{\"condition\": \"minecraft:random_chance\", \"chance\": 0.0}]}", ""));
        write("loot_table/gameplay/inner.json", DROP.formatted("{\"type\": \"minecraft:item\", \"name\": \"testpack:pearl\"}", ""));
        // set_count fixes one hide, and looting adds one per level, so expectedPerKill()[3] is
        // expected to be 1 + 3 × 1 = 4.
        write("loot_table/entities/looter.json", DROP.formatted("{\"type\": \"minecraft:item\", \"name\": \"testpack:hide\", \"functions\": ["
                + "{\"function\": \"minecraft:set_count\", \"count\": 1.0, \"add\": false},"
                + "{\"function\": \"minecraft:enchanted_count_increase\", \"enchantment\": \"minecraft:looting\", \"count\": 1.0}]}", ""));
        // The block table drops gem_block and the chest table drops gem, so gem's candidates must
        // be the chest page alone.
        write("loot_table/blocks/gem_block.json", DROP.formatted("{\"type\": \"minecraft:item\", \"name\": \"testpack:gem_block\"}", ""));
        write("loot_table/chests/gem_cache.json", DROP.formatted("{\"type\": \"minecraft:item\", \"name\": \"testpack:gem\"}", ""));
        NaturalRecipeProvider provider = new NaturalRecipeProvider(load());

        // An inverted condition's term is one object.
        assertEquals(0.75f, source(provider, "shard", "mob/testpack_inverter").chance(), 0.06f);
        // A nested table is named by "value" and lives under loot_table/: 1 in 4 rolls picks it.
        assertEquals(0.25f, source(provider, "pearl", "mob/testpack_nester").chance(), 0.06f);
        // Looting adds one per level.
        assertEquals(4.0f, source(provider, "hide", "mob/testpack_looter").expectedPerKill()[3], 0.001f);
        // A block that drops gem_block is not a source of gem.
        assertEquals(List.of("just_enough_crafting_tree:natural/chest/testpack_gem_cache"),
                provider.getCandidates(item("gem")).stream().map(RecipeCandidate::label).toList());
    }

    /**
     * Paths are taken under data/testpack, so every file lands in the testpack namespace of the
     * pack.
     */
    private void write(String path, String json) throws IOException {
        Path file = pack.resolve("data/testpack/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    /**
     * Each call loads the pack as written so far and joins a new client world on it, using the
     * same dimension values as TestWorld.
     */
    private Minecraft load() {
        DataPack data = DataPack.load(pack);
        Minecraft minecraft = new Minecraft(new Window(854, 480, 2), data.resources());
        minecraft.joinWorld(new ClientLevel(Level.OVERWORLD, new DimensionType(-64, 384), data.registryAccess(),
                new Holder.Direct<>(new Biome()), data.recipeManager()), new LocalPlayer());
        return minecraft;
    }

    /**
     * Resolves a path in the testpack namespace, so "raw_tin" becomes testpack:raw_tin.
     */
    private static net.minecraft.world.item.Item item(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("testpack", path));
    }

    /**
     * Labels are matched in full after the just_enough_crafting_tree:natural/ prefix. On a miss or
     * a duplicate, the assertion message lists every label found.
     */
    private static RecipeCandidate only(List<RecipeCandidate> candidates, String label) {
        List<RecipeCandidate> found = candidates.stream()
                .filter(candidate -> candidate.label().equals("just_enough_crafting_tree:natural/" + label)).toList();
        assertEquals(1, found.size(), candidates.stream().map(RecipeCandidate::label).toList().toString());
        return found.get(0);
    }

    /**
     * Returns the first DropSource of the single page with this label, read from the renderer's
     * private sources field.
     */
    private static NaturalRecipeLayoutRenderer.DropSource source(NaturalRecipeProvider provider, String item, String label) throws Exception {
        List<NaturalRecipeLayoutRenderer.DropSource> sources = field(only(provider.getCandidates(item(item)), label).renderer(), "sources");
        return sources.get(0);
    }

    /**
     * Reads a private field by reflection. The unchecked cast to T is only checked where the
     * caller uses the value, so a wrong type fails there with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
