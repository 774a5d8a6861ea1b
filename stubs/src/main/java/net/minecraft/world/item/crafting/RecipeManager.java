// Stand-in for Minecraft's RecipeManager: the loaded recipes, read from data pack JSON in the 1.21 format.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class RecipeManager {
    private final HolderLookup.Provider registries;
    private Map<ResourceLocation, RecipeHolder<?>> byName = Map.of();

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byName.values();
    }

    public void replaceRecipes(Iterable<RecipeHolder<?>> recipes) {
        Map<ResourceLocation, RecipeHolder<?>> map = new LinkedHashMap<>();
        for (RecipeHolder<?> recipe : recipes) {
            map.put(recipe.id(), recipe);
        }
        byName = map;
    }

    /** Reads one recipe file; null for recipe types the game would load but that have no fixed result (such as smithing trims). */
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json, HolderLookup.Provider registries) {
        String type = ResourceLocation.parse(json.get("type").getAsString()).toString();
        Recipe<?> recipe = switch (type) {
            case "minecraft:crafting_shaped" -> shaped(json);
            case "minecraft:crafting_shapeless" -> new ShapelessRecipe(result(json), ingredients(json.getAsJsonArray("ingredients")));
            case "minecraft:smelting" -> cooking(RecipeType.SMELTING, json, 200);
            case "minecraft:blasting" -> cooking(RecipeType.BLASTING, json, 100);
            case "minecraft:smoking" -> cooking(RecipeType.SMOKING, json, 100);
            case "minecraft:campfire_cooking" -> cooking(RecipeType.CAMPFIRE_COOKING, json, 100);
            case "minecraft:stonecutting" -> new SingleItemRecipe(RecipeType.STONECUTTING, ingredient(json.get("ingredient")), result(json)) {
            };
            case "minecraft:smithing_transform" -> new SmithingTransformRecipe(ingredient(json.get("template")),
                    ingredient(json.get("base")), ingredient(json.get("addition")), result(json));
            case "minecraft:smithing_trim" -> null;
            default -> throw new IllegalArgumentException("Unknown recipe type " + type + " in " + id);
        };
        return recipe == null ? null : new RecipeHolder<>(id, recipe);
    }

    private static Recipe<?> shaped(JsonObject json) {
        JsonArray rows = json.getAsJsonArray("pattern");
        JsonObject key = json.getAsJsonObject("key");
        int height = rows.size();
        int width = 0;
        for (JsonElement row : rows) {
            width = Math.max(width, row.getAsString().length());
        }
        List<Ingredient> cells = new ArrayList<>();
        for (JsonElement row : rows) {
            String text = row.getAsString();
            for (int x = 0; x < width; x++) {
                // Here a short row is padded with blank cells. The game rejects a pattern whose
                // rows differ in width, trims blank outer rows and columns, and rejects key
                // symbols the pattern never uses; this stub does none of these.
                char symbol = x < text.length() ? text.charAt(x) : ' ';
                if (symbol == ' ') {
                    cells.add(Ingredient.EMPTY);
                } else if (key.has(String.valueOf(symbol))) {
                    cells.add(ingredient(key.get(String.valueOf(symbol))));
                } else {
                    throw new IllegalArgumentException("Pattern references symbol '" + symbol + "' but it's not defined in the key");
                }
            }
        }
        return new ShapedRecipe(width, height, cells, result(json));
    }

    private static Recipe<?> cooking(RecipeType<?> type, JsonObject json, int defaultTime) {
        int time = json.has("cookingtime") ? json.get("cookingtime").getAsInt() : defaultTime;
        return new AbstractCookingRecipe(type, ingredient(json.get("ingredient")), result(json), time) {
        };
    }

    private static List<Ingredient> ingredients(JsonArray array) {
        List<Ingredient> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(ingredient(element));
        }
        return list;
    }

    private static Ingredient ingredient(JsonElement element) {
        if (element.isJsonArray()) {
            return Ingredient.merge(ingredients(element.getAsJsonArray()));
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("tag")) {
            return Ingredient.of(TagKey.create(Registries.ITEM, ResourceLocation.parse(object.get("tag").getAsString())));
        }
        return Ingredient.of(item(object.get("item").getAsString()));
    }

    private static ItemStack result(JsonObject json) {
        JsonObject result = json.getAsJsonObject("result");
        int count = result.has("count") ? result.get("count").getAsInt() : 1;
        // This stub ignores any components given with the result, though the game applies them to
        // the result stack.
        return new ItemStack(item(result.get("id").getAsString()), count);
    }

    private static Item item(String id) {
        ResourceLocation location = ResourceLocation.parse(id);
        if (!BuiltInRegistries.ITEM.containsKey(location)) {
            throw new IllegalArgumentException("Unknown item '" + id + "'");
        }
        return BuiltInRegistries.ITEM.get(location);
    }
}
