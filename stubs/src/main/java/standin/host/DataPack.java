// Stand-in for the game's data pack loading: registers the items, blocks and entity types a pack names, then reads its tags, worldgen features and recipes.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;

public final class DataPack {
    private final ResourceManager resources;
    private final RegistryAccess registryAccess;
    private final RecipeManager recipeManager;

    private DataPack(ResourceManager resources, RegistryAccess registryAccess, RecipeManager recipeManager) {
        this.resources = resources;
        this.registryAccess = registryAccess;
        this.recipeManager = recipeManager;
    }

    public ResourceManager resources() {
        return resources;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager recipeManager() {
        return recipeManager;
    }

    /** Loads a pack folder holding data/<namespace>/... in the 1.21 layout. */
    public static DataPack load(Path packRoot) {
        FolderResourceManager resources = new FolderResourceManager(packRoot);
        Map<ResourceLocation, JsonObject> recipeFiles = jsonFiles(resources, "recipe");
        Map<ResourceLocation, JsonObject> itemTags = jsonFiles(resources, "tags/item");
        Map<ResourceLocation, JsonObject> blockTags = jsonFiles(resources, "tags/block");
        Map<ResourceLocation, JsonObject> featureFiles = jsonFiles(resources, "worldgen/configured_feature");
        registerNamedObjects(resources, recipeFiles, itemTags, blockTags, featureFiles);
        bindTags(itemTags, BuiltInRegistries.ITEM);
        bindTags(blockTags, BuiltInRegistries.BLOCK);
        MappedRegistry<ConfiguredFeature<?, ?>> configuredFeatures = Worldgen.configuredFeatures(featureFiles);
        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(List.of(
                BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK, BuiltInRegistries.FLUID,
                BuiltInRegistries.RECIPE_TYPE, BuiltInRegistries.ENTITY_TYPE,
                configuredFeatures, Worldgen.placedFeatures(resources, configuredFeatures)));
        RecipeManager recipes = new RecipeManager(access);
        List<RecipeHolder<?>> holders = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonObject> file : recipeFiles.entrySet()) {
            RecipeHolder<?> holder = RecipeManager.fromJson(file.getKey(), file.getValue(), access);
            if (holder != null) {
                holders.add(holder);
            }
        }
        recipes.replaceRecipes(holders);
        return new DataPack(resources, access, recipes);
    }

    /** Every JSON file under data/<namespace>/<folder>/, keyed by namespace:relative/path without .json. */
    static Map<ResourceLocation, JsonObject> jsonFiles(ResourceManager resources, String folder) {
        Map<ResourceLocation, JsonObject> files = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> entry : resources.listResources(folder, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = entry.getKey().getPath();
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(entry.getKey().getNamespace(),
                    path.substring(folder.length() + 1, path.length() - ".json".length()));
            try (Reader reader = new java.io.InputStreamReader(entry.getValue().open(), StandardCharsets.UTF_8)) {
                files.put(id, JsonParser.parseReader(reader).getAsJsonObject());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return files;
    }

    /**
     * Unlike the game, where data packs cannot add blocks, items or entity types, this registers a
     * placeholder for each id that the registries lack and that the pack's loot tables, tags,
     * configured features or recipes name; each new block also gets a block item under the same
     * id.
     */
    private static void registerNamedObjects(ResourceManager resources, Map<ResourceLocation, JsonObject> recipeFiles,
            Map<ResourceLocation, JsonObject> itemTags, Map<ResourceLocation, JsonObject> blockTags,
            Map<ResourceLocation, JsonObject> featureFiles) {
        Set<String> blocks = new LinkedHashSet<>();
        Set<String> items = new LinkedHashSet<>();
        Set<String> entities = new LinkedHashSet<>();
        jsonFiles(resources, "loot_table").forEach((id, json) -> {
            String path = id.getPath();
            if (path.startsWith("blocks/")) {
                blocks.add(id.getNamespace() + ":" + path.substring("blocks/".length()));
            } else if (path.startsWith("entities/") && path.indexOf('/', "entities/".length()) < 0) {
                entities.add(id.getNamespace() + ":" + path.substring("entities/".length()));
            }
            collectLootItems(json, items);
        });
        blockTags.values().forEach(json -> collectTagValues(json, blocks));
        itemTags.values().forEach(json -> collectTagValues(json, items));
        featureFiles.values().forEach(json -> collectStrings(json, "Name", blocks));
        recipeFiles.values().forEach(json -> {
            collectStrings(json, "item", items);
            collectStrings(json, "id", items);
        });
        for (String id : blocks) {
            ResourceLocation location = ResourceLocation.parse(id);
            if (!BuiltInRegistries.BLOCK.containsKey(location)) {
                Block block = Registry.register(BuiltInRegistries.BLOCK, location, new Block());
                Registry.register(BuiltInRegistries.ITEM, location, new BlockItem(block, new Item.Properties()));
            }
        }
        for (String id : entities) {
            ResourceLocation location = ResourceLocation.parse(id);
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(location)) {
                Registry.register(BuiltInRegistries.ENTITY_TYPE, location, new EntityType<>());
                // Each placeholder entity type also adds an item id ending in _spawn_egg, which
                // the loop below registers as a plain item.
                items.add(id + "_spawn_egg");
            }
        }
        for (String id : items) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location != null && !BuiltInRegistries.ITEM.containsKey(location)) {
                Registry.register(BuiltInRegistries.ITEM, location, new Item(new Item.Properties()));
            }
        }
    }

    private static void collectStrings(JsonElement element, String key, Set<String> out) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(child -> collectStrings(child, key, out));
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : element.getAsJsonObject().entrySet()) {
                JsonElement value = member.getValue();
                if (member.getKey().equals(key) && value.isJsonPrimitive() && value.getAsString().indexOf('#') < 0) {
                    out.add(ResourceLocation.parse(value.getAsString()).toString());
                } else {
                    collectStrings(value, key, out);
                }
            }
        }
    }

    private static void collectLootItems(JsonElement element, Set<String> out) {
        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(child -> collectLootItems(child, out));
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("type") && "minecraft:item".equals(ResourceLocation.parse(object.get("type").getAsString()).toString()) && object.has("name")) {
                out.add(ResourceLocation.parse(object.get("name").getAsString()).toString());
            }
            object.entrySet().forEach(member -> collectLootItems(member.getValue(), out));
        }
    }

    private static void collectTagValues(JsonObject json, Set<String> out) {
        for (JsonElement value : json.getAsJsonArray("values")) {
            String id = tagEntryId(value);
            if (!id.startsWith("#")) {
                out.add(ResourceLocation.parse(id).toString());
            }
        }
    }

    /** A tag's value is an id ("#" for a nested tag), or an object holding it under "id". */
    private static String tagEntryId(JsonElement value) {
        return value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
    }

    private static <T> void bindTags(Map<ResourceLocation, JsonObject> files, Registry<T> registry) {
        for (ResourceLocation tag : files.keySet()) {
            Set<T> members = new LinkedHashSet<>();
            resolveTag(tag, files, registry, members, new LinkedHashSet<>());
            ((MappedRegistry<T>) registry).bindTag(TagKey.create(registry.key(), tag), members);
        }
    }

    private static <T> void resolveTag(ResourceLocation tag, Map<ResourceLocation, JsonObject> files, Registry<T> registry, Set<T> members, Set<ResourceLocation> visiting) {
        JsonObject json = files.get(tag);
        // A nested tag this pack lacks, or one already visited while resolving this tag, is
        // skipped silently, while the game does not load a tag with a missing or cyclic required
        // reference.
        if (json == null || !visiting.add(tag)) {
            return;
        }
        for (JsonElement value : json.getAsJsonArray("values")) {
            String id = tagEntryId(value);
            if (id.startsWith("#")) {
                resolveTag(ResourceLocation.parse(id.substring(1)), files, registry, members, visiting);
            } else if (registry.containsKey(ResourceLocation.parse(id))) {
                members.add(registry.get(ResourceLocation.parse(id)));
            }
        }
    }

}
