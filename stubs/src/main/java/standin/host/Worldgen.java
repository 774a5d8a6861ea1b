// Stand-in for the game's worldgen registry loading: reads a pack's configured and placed features (1.21 JSON) into registries.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.valueproviders.ConstantInt;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.configurations.OreConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.ReplaceBlockConfiguration;
import net.minecraft.world.level.levelgen.heightproviders.BiasedToBottomHeight;
import net.minecraft.world.level.levelgen.heightproviders.ConstantHeight;
import net.minecraft.world.level.levelgen.heightproviders.HeightProvider;
import net.minecraft.world.level.levelgen.heightproviders.TrapezoidHeight;
import net.minecraft.world.level.levelgen.heightproviders.UniformHeight;
import net.minecraft.world.level.levelgen.heightproviders.VeryBiasedToBottomHeight;
import net.minecraft.world.level.levelgen.placement.CountPlacement;
import net.minecraft.world.level.levelgen.placement.HeightRangePlacement;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.minecraft.world.level.levelgen.placement.RarityFilter;

/**
 * Builds fresh configured and placed feature registries from JSON; each placed feature's feature
 * is looked up by id in the configured registry or built inline, and each placement entry becomes
 * a modifier, or an Unread marker when its kind is not parsed.
 */
final class Worldgen {
    private Worldgen() {
    }

    /** The pack's worldgen/configured_feature files, by id. */
    static MappedRegistry<ConfiguredFeature<?, ?>> configuredFeatures(Map<ResourceLocation, JsonObject> files) {
        MappedRegistry<ConfiguredFeature<?, ?>> registry = new MappedRegistry<>(Registries.CONFIGURED_FEATURE);
        files.forEach((id, json) -> Registry.register(registry, id, configuredFeature(json)));
        return registry;
    }

    static MappedRegistry<PlacedFeature> placedFeatures(ResourceManager resources, Registry<ConfiguredFeature<?, ?>> configured) {
        MappedRegistry<PlacedFeature> registry = new MappedRegistry<>(Registries.PLACED_FEATURE);
        DataPack.jsonFiles(resources, "worldgen/placed_feature").forEach((id, json) -> {
            JsonElement feature = json.get("feature");
            // The feature is an id in the configured feature registry or, inline, a configured feature itself.
            Holder<ConfiguredFeature<?, ?>> holder = feature.isJsonObject()
                    ? new Holder.Direct<>(configuredFeature(feature.getAsJsonObject()))
                    : configured.getHolder(ResourceLocation.parse(feature.getAsString())).orElseThrow(
                            () -> new IllegalStateException("Placed feature " + id + " names unknown configured feature " + feature.getAsString()));
            List<PlacementModifier> placement = new ArrayList<>();
            for (JsonElement modifier : json.getAsJsonArray("placement")) {
                placement.add(placementModifier(modifier.getAsJsonObject()));
            }
            Registry.register(registry, id, new PlacedFeature(holder, placement));
        });
        return registry;
    }

    /** Ore, scattered ore and replace-single-block configurations are read; other features keep their raw config. */
    private static ConfiguredFeature<?, ?> configuredFeature(JsonObject json) {
        ResourceLocation type = ResourceLocation.parse(json.get("type").getAsString());
        JsonObject config = json.getAsJsonObject("config");
        Object parsed = switch (type.toString()) {
            // discard_chance_on_air_exposure is not read here, while the game's ore configuration
            // reads it.
            case "minecraft:ore", "minecraft:scattered_ore" -> new OreConfiguration(targets(config), config.get("size").getAsInt());
            case "minecraft:replace_single_block" -> new ReplaceBlockConfiguration(targets(config));
            default -> config;
        };
        return new ConfiguredFeature<>(type, parsed);
    }

    private static List<OreConfiguration.TargetBlockState> targets(JsonObject config) {
        List<OreConfiguration.TargetBlockState> targets = new ArrayList<>();
        for (JsonElement target : config.getAsJsonArray("targets")) {
            String name = target.getAsJsonObject().getAsJsonObject("state").get("Name").getAsString();
            // Only the state's Name is read, so each target uses the block's default state and no
            // rule test, whereas the game reads the target rule test and the block properties too.
            targets.add(new OreConfiguration.TargetBlockState(BuiltInRegistries.BLOCK.get(ResourceLocation.parse(name)).defaultBlockState()));
        }
        return targets;
    }

    private static PlacementModifier placementModifier(JsonObject json) {
        String type = ResourceLocation.parse(json.get("type").getAsString()).toString();
        PlacementModifier parsed = switch (type) {
            case "minecraft:count" -> {
                // A count whose provider is not a plain int, constant or uniform becomes Unread,
                // whereas the game decodes every int provider type, such as clamped or weighted
                // lists.
                IntProvider count = intProvider(json.get("count"));
                yield count == null ? null : CountPlacement.of(count);
            }
            case "minecraft:height_range" -> {
                HeightProvider height = heightProvider(json.getAsJsonObject("height"));
                yield height == null ? null : HeightRangePlacement.of(height);
            }
            case "minecraft:rarity_filter" -> RarityFilter.onAverageOnceEvery(json.get("chance").getAsInt());
            default -> null;
        };
        return parsed != null ? parsed : new Unread(type);
    }

    /** A plain int or a constant / uniform provider; other provider kinds are not read (null). */
    private static IntProvider intProvider(JsonElement json) {
        if (json.isJsonPrimitive()) {
            return ConstantInt.of(json.getAsInt());
        }
        JsonObject object = json.getAsJsonObject();
        return switch (ResourceLocation.parse(object.get("type").getAsString()).toString()) {
            case "minecraft:constant" -> ConstantInt.of(object.get("value").getAsInt());
            case "minecraft:uniform" -> UniformInt.of(object.get("min_inclusive").getAsInt(), object.get("max_inclusive").getAsInt());
            default -> null;
        };
    }

    /** A bare anchor is a constant height; weighted lists are not read (null). */
    private static HeightProvider heightProvider(JsonObject json) {
        if (!json.has("type")) {
            return ConstantHeight.of(anchor(json));
        }
        JsonObject min = json.getAsJsonObject("min_inclusive");
        JsonObject max = json.getAsJsonObject("max_inclusive");
        return switch (ResourceLocation.parse(json.get("type").getAsString()).toString()) {
            case "minecraft:constant" -> ConstantHeight.of(anchor(json.getAsJsonObject("value")));
            case "minecraft:uniform" -> UniformHeight.of(anchor(min), anchor(max));
            case "minecraft:trapezoid" -> TrapezoidHeight.of(anchor(min), anchor(max), json.has("plateau") ? json.get("plateau").getAsInt() : 0);
            case "minecraft:biased_to_bottom" -> BiasedToBottomHeight.of(anchor(min), anchor(max), json.has("inner") ? json.get("inner").getAsInt() : 1);
            case "minecraft:very_biased_to_bottom" -> VeryBiasedToBottomHeight.of(anchor(min), anchor(max), json.has("inner") ? json.get("inner").getAsInt() : 1);
            default -> null;
        };
    }

    private static VerticalAnchor anchor(JsonObject json) {
        if (json.has("absolute")) {
            return VerticalAnchor.absolute(json.get("absolute").getAsInt());
        }
        if (json.has("above_bottom")) {
            return VerticalAnchor.aboveBottom(json.get("above_bottom").getAsInt());
        }
        if (json.has("below_top")) {
            return VerticalAnchor.belowTop(json.get("below_top").getAsInt());
        }
        throw new IllegalArgumentException("Not a vertical anchor: " + json);
    }

    /** A placement modifier the host does not read, kept by its type id. */
    private static final class Unread extends PlacementModifier {
        private final String type;

        private Unread(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return "PlacementModifier{" + type + "}";
        }
    }
}
