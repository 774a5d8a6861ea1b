/*
 * Works out where an item can be obtained without crafting and turns each source into a recipe
 * candidate: an ore vein, a block, mob, chest or gameplay loot table, or a hard-coded raw ore
 * fallback. getCandidates picks a data resource manager and a loot context, then buildCandidates
 * runs the ore lookups followed by the loot table scans. Ore statistics come from the live
 * placed-feature registry when one is reachable, summed into a per-height density profile, and
 * otherwise from parsing worldgen JSON. Block, chest and gameplay tables get a single chance read
 * from their conditions. Mob tables are estimated by seeded random sampling at four looting
 * levels.
 */
package com.prilano.just_enough_crafting_tree.client.screen.natural;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prilano.just_enough_crafting_tree.recipe.NaturalCandidateProvider;
import com.prilano.just_enough_crafting_tree.recipe.RecipeCandidate;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;
import net.minecraft.util.valueproviders.IntProvider;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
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
 * Keeps two caches whose validity is tied to the resource manager instance and loot context key
 * stored below. Reusing one instance across lookups is what lets those caches avoid repeated
 * resource scans and mob simulations.
 */
public class NaturalRecipeProvider implements NaturalCandidateProvider {

    /**
     * Mob drops are simulated for looting levels 0 through 3, and index i of every per-level array
     * holds level i.
     */
    private static final int LOOTING_LEVEL_COUNT = 4;
    /**
     * Every simulation starts with 256 sampled kills. If fewer than 24 of them yield the item,
     * sampling continues up to 2048 kills in total.
     */
    private static final int MOB_SIMULATION_INITIAL_SAMPLES = 256;
    private static final int MOB_SIMULATION_REFINE_HITS = 24;
    private static final int MOB_SIMULATION_MAX_SAMPLES = 2048;

    private final Minecraft client;
    /**
     * Per-item results, stored as unmodifiable lists. getCandidates empties this map whenever the
     * resource manager or the loot context changes.
     */
    private final Map<Item, List<RecipeCandidate>> cache = new HashMap<>();
    /**
     * Keyed as "context key|item id|loot table id". Only non-null computations are stored, so a
     * table that yields nothing is simulated again on the next lookup that reaches it.
     */
    private final Map<String, MobDropComputation> mobDropCache = new HashMap<>();

    /**
     * Compared by reference rather than equals, so any new manager instance, for example after a
     * data reload, counts as a change and clears both caches.
     */
    private ResourceManager cachedResourceManager;
    /**
     * A real context key always contains '|' separators, so this empty start value guarantees the
     * first call clears and records state.
     */
    private String cachedContextKey = "";

    public NaturalRecipeProvider(Minecraft client) {
        this.client = client;
    }

    @Override
    public List<RecipeCandidate> getCandidates(Item item) {
        // Both values are resolved on every call because the world, server or player position can
        // change between calls. Each resolution is cheap next to rebuilding candidates.
        ResourceManager resourceManager = resolveDataResourceManager();
        String contextKey = computeLootContext().cacheKey();
        // If either the manager reference or the context key (difficulty, dimension, biome, player
        // kill) differs from the stored pair, all cached items and mob simulations are dropped
        // together. Neither cache ever holds data from another world or context.
        if (resourceManager != this.cachedResourceManager || !contextKey.equals(this.cachedContextKey)) {
            this.cache.clear();
            this.mobDropCache.clear();
            this.cachedResourceManager = resourceManager;
            this.cachedContextKey = contextKey;
        }

        List<RecipeCandidate> cached = this.cache.get(item);
        if (cached != null) {
            return cached;
        }

        List<RecipeCandidate> candidates = this.buildCandidates(item, resourceManager);
        // List.copyOf makes the stored and returned list unmodifiable, so a caller cannot alter
        // what later calls receive from the cache.
        List<RecipeCandidate> immutable = List.copyOf(candidates);
        this.cache.put(item, immutable);
        return immutable;
    }

    /**
     * Candidate order is fixed by the calls below: ore from registries or JSON, then ore found
     * through block drop sources, then block, mob, chest and gameplay drops. Hard-coded fallbacks
     * are added only if nothing else was found.
     */
    private List<RecipeCandidate> buildCandidates(Item item, ResourceManager resourceManager) {
        List<RecipeCandidate> candidates = new ArrayList<>();
        ItemStack target = new ItemStack(item);
        // Shared by every ore path in this build, so the same ore block from the same source id is
        // listed once. This matters when the registry lookup and a block drop source both reach
        // one ore.
        Set<String> seenOreKeys = new LinkedHashSet<>();

        // Registry data is consulted first because it reflects the loaded world; the JSON scan
        // is only a fallback when the registries find no ore.
        OreStatsResult registryOreStats = this.findOreGenFromRegistries(item, resourceManager);
        if (registryOreStats != null) {
            this.addOreCandidate(candidates, target, registryOreStats, seenOreKeys);
        }

        // Without a manager only the registry ore result can be produced. The JSON scan and every
        // loot table scan are skipped.
        if (resourceManager != null) {
            // The JSON scan runs only when the registry lookup returned nothing, so at most one of
            // the two direct ore results is added.
            OreStatsResult oreStats = registryOreStats == null ? this.findOreGen(resourceManager, item) : null;
            if (oreStats != null) {
                this.addOreCandidate(candidates, target, oreStats, seenOreKeys);
            }

            // Block drops are computed once and used twice: to find ore blocks whose tables drop
            // the item, and as block drop candidates.
            List<DropEntry> blockDrops = this.findBlockDrops(resourceManager, item);
            this.addOreCandidatesFromBlockDrops(candidates, target, resourceManager, blockDrops, seenOreKeys);
            this.addDropCandidates(candidates, target, "block", blockDrops);
            this.addDropCandidates(candidates, target, "mob", this.findMobDrops(resourceManager, item));
            this.addDropCandidates(candidates, target, "chest", this.findChestDrops(resourceManager, item));
            this.addDropCandidates(
                    candidates,
                    target,
                    "gameplay",
                    this.findGameplayDrops(resourceManager, item)
            );
        }

        // Fallbacks never mix with real data; they appear only when every scan above came back
        // empty.
        if (candidates.isEmpty()) {
            this.addVanillaFallbackCandidates(item, target, candidates);
        }

        return candidates;
    }

    /**
     * The integrated server's manager is tried first. In multiplayer, or when the reflective
     * search finds nothing, the client's own manager is used and the scans below work with
     * whatever it lists.
     */
    private ResourceManager resolveDataResourceManager() {
        ResourceManager serverManager = this.findServerDataResourceManager();
        if (serverManager != null) {
            return serverManager;
        }
        return this.client.getResourceManager();
    }

    private ResourceManager findServerDataResourceManager() {
        // Null outside singleplayer, so multiplayer sessions skip the reflective search entirely.
        Object integratedServer = this.client.getSingleplayerServer();
        if (integratedServer == null) {
            return null;
        }

        // An identity-based set so objects are compared by reference. This stops cycles between
        // server subsystems from being walked twice even when a class overrides equals.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        // Depth 8 bounds how many getter or field hops the search may follow from the server
        // object.
        return this.findResourceManagerRecursive(integratedServer, 8, visited);
    }

    // Walks getters and fields reflectively until a ResourceManager holding the server data packs is found.
    private ResourceManager findResourceManagerRecursive(Object current, int depth, Set<Object> visited) {
        // The match test comes before the depth check, so a ResourceManager reached exactly at
        // depth 0 is still returned.
        if (current == null) {
            return null;
        }
        if (current instanceof ResourceManager resourceManager) {
            return resourceManager;
        }
        if (depth <= 0 || visited.contains(current)) {
            return null;
        }

        visited.add(current);

        // These names are tried first through invokeNoArg. A missing method yields null, which the
        // recursive call turns straight into null.
        String[] preferredNoArgMethods = {
                "getResourceManager",
                "getDataPackContents",
                "getReloadableResources",
                "getDataPackManager",
                "getDataPackSettings"
        };

        for (String methodName : preferredNoArgMethods) {
            Object result = this.invokeNoArg(current, methodName);
            ResourceManager nested = this.findResourceManagerRecursive(result, depth - 1, visited);
            if (nested != null) {
                return nested;
            }
        }

        // getMethods lists public methods, inherited ones included. Only no-argument, non-void
        // methods whose lowercase name mentions resource, datapack or reloadable are invoked.
        for (Method method : current.getClass().getMethods()) {
            if (method.getParameterCount() != 0 || method.getReturnType() == void.class) {
                continue;
            }

            String methodName = method.getName().toLowerCase(Locale.ROOT);
            if (!methodName.contains("resource") && !methodName.contains("datapack") && !methodName.contains(
                    "reloadable")) {
                continue;
            }

            Object result;
            try {
                // Any exception thrown by the getter just skips that method, so one failing
                // accessor does not end the search.
                result = method.invoke(current);
            } catch (Exception ignored) {
                continue;
            }

            ResourceManager nested = this.findResourceManagerRecursive(result, depth - 1, visited);
            if (nested != null) {
                return nested;
            }
        }

        // getDeclaredFields covers only fields declared on the runtime class itself, not on
        // superclasses. A field qualifies if either its name or its type name mentions one of the
        // three keywords.
        for (Field field : current.getClass().getDeclaredFields()) {
            String fieldName = field.getName().toLowerCase(Locale.ROOT);
            String typeName = field.getType().getName().toLowerCase(Locale.ROOT);
            if (!fieldName.contains("resource") && !fieldName.contains("datapack") && !fieldName.contains(
                    "reloadable") && !typeName.contains("resource") && !typeName.contains(
                    "datapack") && !typeName.contains("reloadable")) {
                continue;
            }

            try {
                // setAccessible or get can throw, for example under module access rules. The catch
                // below swallows that and moves on to the next field.
                field.setAccessible(true);
                Object value = field.get(current);
                ResourceManager nested = this.findResourceManagerRecursive(value, depth - 1, visited);
                if (nested != null) {
                    return nested;
                }
            } catch (Exception ignored) {
            }
        }

        return null;
    }

    /**
     * Looks up a public no-argument method by exact name and calls it. A missing method, an access
     * failure or an exception from the call all return null.
     */
    private Object invokeNoArg(Object object, String methodName) {
        if (object == null) {
            return null;
        }

        try {
            Method method = object.getClass().getMethod(methodName);
            return method.invoke(object);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * JSON fallback for ore generation. It finds the first ore configured feature whose targets
     * name one of the item's ore candidates, then scores every placed feature that references it
     * and keeps the best. Example: raw_iron gives material "iron" and first candidate
     * minecraft:iron_ore. A configured feature targeting minecraft:deepslate_iron_ore also
     * qualifies through the fuzzy match.
     */
    private OreStatsResult findOreGen(ResourceManager resources, Item item) {
        ResourceLocation targetId = BuiltInRegistries.ITEM.getKey(item);
        String targetPath = targetId.getPath().toLowerCase(Locale.ROOT);

        // Candidates arrive sorted by oreCandidatePriority, so index 0 is the likeliest base ore
        // id, e.g. iron_ore ahead of deepslate_iron_ore.
        List<ResourceLocation> oreCandidates = this.findOreItemCandidates(targetId);
        if (oreCandidates.isEmpty()) {
            return null;
        }

        // Lowercased so they compare directly with the lowercased state names from the JSON.
        Set<String> oreCandidateKeys = new LinkedHashSet<>();
        for (ResourceLocation oreCandidate : oreCandidates) {
            oreCandidateKeys.add(oreCandidate.toString().toLowerCase(Locale.ROOT));
        }
        String oreMaterial = this.oreMaterialRoot(targetPath);

        // Only this first candidate id is used in the text prefilter below, so a configured
        // feature that mentions only other variants is never parsed.
        ResourceLocation oreBlockId = oreCandidates.get(0);
        ItemStack oreBlock = new ItemStack(BuiltInRegistries.ITEM.get(oreBlockId));
        ResourceLocation matchedOreTarget = null;

        List<ResourceEntry> configs = this.findResources(resources, "worldgen/configured_feature");
        ResourceLocation configuredFeature = null;
        Integer size = null;

        for (ResourceEntry entry : configs) {
            String text = this.readResource(entry.resource());
            // Cheap substring test on the raw text before paying for a JSON parse.
            if (text == null || !text.contains(oreBlockId.toString())) {
                continue;
            }

            JsonObject json = this.parse(text);
            if (json == null) {
                continue;
            }

            String type = this.getString(json, "type");
            // Accepts any feature type containing "ore", such as minecraft:ore or
            // minecraft:scattered_ore.
            if (type == null || !type.contains("ore")) {
                continue;
            }

            JsonObject config = json.getAsJsonObject("config");
            if (config == null) {
                continue;
            }

            JsonArray targets = config.getAsJsonArray("targets");
            if (targets == null) {
                continue;
            }

            for (JsonElement targetElement : targets) {
                JsonObject targetObject = targetElement.getAsJsonObject();
                JsonObject state = targetObject.getAsJsonObject("state");
                if (state == null) {
                    continue;
                }

                // Block state objects normally use "Name" with a capital N. The lowercase key is a
                // second try.
                String stateName = this.getString(state, "Name");
                if (stateName == null) {
                    stateName = this.getString(state, "name");
                }
                if (stateName == null) {
                    continue;
                }

                ResourceLocation stateId = ResourceLocation.tryParse(stateName);
                String normalizedStateName = stateName.toLowerCase(Locale.ROOT);
                // Either an exact id from the candidate list or a fuzzy match is enough. Fuzzy
                // means the path contains "_ore" and the material, so
                // "minecraft:deepslate_iron_ore" matches material "iron".
                boolean directMatch = oreCandidateKeys.contains(normalizedStateName);
                boolean fuzzyMatch = this.isLikelyMatchingOreTarget(stateId, normalizedStateName, oreMaterial);
                if (!directMatch && !fuzzyMatch) {
                    continue;
                }

                // The first matching target wins. Its config's size is kept, and the outer loop
                // also stops at the first matching configured feature, so the order of
                // findResources decides ties.
                size = this.getInt(config, "size");
                configuredFeature = entry.id();
                // The ore shown is swapped to the matched state only when that block id is also an
                // item id; otherwise the first candidate stays.
                if (stateId != null && BuiltInRegistries.ITEM.containsKey(stateId)) {
                    matchedOreTarget = stateId;
                }
                break;
            }

            if (configuredFeature != null) {
                break;
            }
        }

        if (configuredFeature == null) {
            return null;
        }

        // Second pass: placed features whose feature reference names the chosen configured
        // feature. Each one is parsed and scored, and the highest score supplies the heights,
        // count and rarity.
        List<ResourceEntry> placed = this.findResources(resources, "worldgen/placed_feature");
        Integer minY = null;
        Integer maxY = null;
        Integer count = null;
        Float chancePerChunk = null;
        NaturalRecipeLayoutRenderer.OreDistribution distribution = NaturalRecipeLayoutRenderer.OreDistribution.UNKNOWN;
        Integer plateau = null;
        ResourceLocation sourceId = configuredFeature;
        // Starts below any realistic score, so the first scored placed feature always replaces the
        // defaults.
        int bestScore = Integer.MIN_VALUE;

        for (ResourceEntry entry : placed) {
            String text = this.readResource(entry.resource());
            if (text == null || !text.contains(configuredFeature.toString())) {
                continue;
            }

            JsonObject json = this.parse(text);
            if (json == null) {
                continue;
            }

            // The text check above also passes for ids that merely start with this one, so the
            // feature reference itself must name the configured feature.
            if (!this.referencesConfiguredFeature(json.get("feature"), configuredFeature)) {
                continue;
            }

            JsonArray placement = json.getAsJsonArray("placement");
            if (placement == null) {
                continue;
            }

            Integer candidateMinY = null;
            Integer candidateMaxY = null;
            Integer candidateCount = null;
            Float candidateChancePerChunk = null;
            NaturalRecipeLayoutRenderer.OreDistribution candidateDistribution = NaturalRecipeLayoutRenderer.OreDistribution.UNKNOWN;
            Integer candidatePlateau = null;

            // Within one placement list a later modifier of the same kind overwrites values from
            // an earlier one.
            for (JsonElement element : placement) {
                JsonObject placementObject = element.getAsJsonObject();
                String modifierType = this.getString(placementObject, "type");
                if (modifierType == null) {
                    continue;
                }

                if (modifierType.contains("height_range")) {
                    HeightRange heightRange = this.parseHeightRange(placementObject.getAsJsonObject("height"));
                    if (heightRange != null) {
                        candidateMinY = heightRange.minY;
                        candidateMaxY = heightRange.maxY;
                        candidateDistribution = heightRange.distribution;
                        candidatePlateau = heightRange.plateau;
                    }
                    continue;
                }

                // Matches any modifier type containing "count". Extra fields add their
                // expectation: count absent, extra_chance 0.5 and extra_count 3 give round(0 +
                // 1.5) = 2.
                if (modifierType.contains("count")) {
                    Integer parsedCount = this.getInt(placementObject, "count");
                    if (parsedCount != null) {
                        candidateCount = parsedCount;
                    }

                    Float extraChance = this.getFloat(placementObject, "extra_chance");
                    Integer extraCount = this.getInt(placementObject, "extra_count");
                    if (extraChance != null && extraCount != null) {
                        int base = candidateCount == null ? 0 : candidateCount;
                        candidateCount = Math.round(base + (extraChance * extraCount));
                    }
                    continue;
                }

                // A rarity of 7 becomes a 1/7 ≈ 0.143 chance. Zero or negative values are ignored
                // so no division by zero occurs.
                if (modifierType.contains("rarity_filter")) {
                    Integer rarity = this.getInt(placementObject, "chance");
                    if (rarity != null && rarity > 0) {
                        candidateChancePerChunk = 1.0f / rarity;
                    }
                }
            }

            int score = this.orePlacementScore(
                    candidateMinY,
                    candidateMaxY,
                    candidateCount,
                    size,
                    candidateChancePerChunk
            );
            // Strictly greater, so among equal scores the placed feature listed first is kept.
            if (score > bestScore) {
                bestScore = score;
                minY = candidateMinY;
                maxY = candidateMaxY;
                count = candidateCount;
                chancePerChunk = candidateChancePerChunk;
                distribution = candidateDistribution;
                plateau = candidatePlateau;
                sourceId = entry.id();
            }
        }

        if (matchedOreTarget != null) {
            oreBlock = new ItemStack(BuiltInRegistries.ITEM.get(matchedOreTarget));
        }

        // Heights not found in any placement fall back to the current world's build limits. minY
        // and maxY are therefore always filled in, while count, size and chance may stay null.
        int worldMin = this.worldBottomY();
        int worldMax = this.worldTopY();
        return new OreStatsResult(
                oreBlock,
                minY == null ? worldMin : minY,
                maxY == null ? worldMax : maxY,
                count,
                size,
                chancePerChunk,
                distribution,
                plateau,
                sourceId,
                null
        );
    }

    /**
     * Registry-based ore lookup. It needs live registry access, collects every ore block that
     * could yield the item, and builds full stats for each. The one with the highest
     * orePlacementScore is returned, or null when no registry, no ore block or no matching placed
     * feature exists.
     */
    private OreStatsResult findOreGenFromRegistries(Item item, ResourceManager resources) {
        RegistryAccess registryAccess = this.resolveRegistryManager();
        if (registryAccess == null) {
            return null;
        }

        Set<Item> oreTargets = this.resolveOreBlockItems(item, resources);
        if (oreTargets.isEmpty()) {
            return null;
        }

        Registry<PlacedFeature> placedRegistry;
        try {
            // registryOrThrow throws when the placed-feature registry is absent from this access;
            // that case ends the lookup with null.
            placedRegistry = registryAccess.registryOrThrow(Registries.PLACED_FEATURE);
        } catch (RuntimeException ignored) {
            return null;
        }

        OreStatsResult best = null;
        int bestScore = Integer.MIN_VALUE;

        // Iterates in insertion order, so with equal scores the item itself comes first, then name
        // candidates, then block drop sources.
        for (Item oreTarget : oreTargets) {
            OreStatsResult candidate = this.findOreStatsForOreBlock(oreTarget, placedRegistry);
            if (candidate == null) {
                continue;
            }

            int score = this.orePlacementScore(
                    candidate.minY,
                    candidate.maxY,
                    candidate.count,
                    candidate.size,
                    candidate.chancePerChunk
            );
            if (score > bestScore) {
                bestScore = score;
                best = candidate;
            }
        }

        return best;
    }

    /**
     * Prefers the integrated server, then the network connection, then the client level. Null when
     * none exists, e.g. on the title screen.
     */
    private RegistryAccess resolveRegistryManager() {
        if (this.client.getSingleplayerServer() != null) {
            return this.client.getSingleplayerServer().registryAccess();
        }
        if (this.client.getConnection() != null) {
            return this.client.getConnection().registryAccess();
        }
        if (this.client.level != null) {
            return this.client.level.registryAccess();
        }
        return null;
    }

    /**
     * Gathers ore blocks in three ways: the item itself when its id looks like an ore, ore ids
     * derived from its name, and ore-like blocks whose loot tables drop it. Example: raw_iron
     * gains iron_ore from its name and also from the iron_ore block table that drops it.
     */
    private Set<Item> resolveOreBlockItems(Item item, ResourceManager resources) {
        Set<Item> result = new LinkedHashSet<>();
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);

        if (this.isOreLikeSource(itemId)) {
            result.add(item);
        }

        for (ResourceLocation candidate : this.findOreItemCandidates(itemId)) {
            if (BuiltInRegistries.ITEM.containsKey(candidate)) {
                result.add(BuiltInRegistries.ITEM.get(candidate));
            }
        }

        if (resources != null) {
            // Scans block loot tables again, separately from the scan in buildCandidates.
            for (DropEntry blockDrop : this.findBlockDrops(resources, item)) {
                ResourceLocation sourceId = blockDrop.sourceId();
                if (sourceId == null || !this.isOreLikeSource(sourceId) || !BuiltInRegistries.ITEM.containsKey(
                        sourceId)) {
                    continue;
                }
                result.add(BuiltInRegistries.ITEM.get(sourceId));
            }
        }

        return result;
    }

    /**
     * Combines every placed feature that generates this block into one density-by-height profile.
     * Each feature spreads its expected placements times cluster size over its height range,
     * shaped by its distribution. Bins are summed across features and normalized to the peak, so
     * the returned samples run from 0 to 1, one per Y level from minY to maxY.
     */
    private OreStatsResult findOreStatsForOreBlock(
            Item oreTarget,
            Registry<PlacedFeature> placedRegistry
    ) {
        // Only block items can be matched against feature target states; other items give null.
        if (!(oreTarget instanceof BlockItem blockItem)) {
            return null;
        }

        Block targetBlock = blockItem.getBlock();
        List<FeatureSample> samples = new ArrayList<>();
        int globalMinY = Integer.MAX_VALUE;
        int globalMaxY = Integer.MIN_VALUE;
        float expectedTotal = 0.0f;
        // Starts at 1, so the reported size is never below 1 even when no feature reports one.
        int maxClusterSize = 1;

        for (Map.Entry<ResourceKey<PlacedFeature>, PlacedFeature> entry : placedRegistry.entrySet()) {
            PlacedFeature placedFeature = entry.getValue();
            ConfiguredFeature<?, ?> configured = placedFeature.feature().value();
            if (configured == null || !this.configMatchesBlock(configured, targetBlock)) {
                continue;
            }

            // Features without a HeightRangePlacement, or whose provider can't be read, are left
            // out of the profile entirely.
            HeightProvider heightProvider = this.findHeightProviderFromModifiers(placedFeature.placement());
            if (heightProvider == null) {
                continue;
            }

            HeightRange heightRange = this.resolveHeightRangeFromProvider(heightProvider);
            if (heightRange == null) {
                continue;
            }

            Integer count = this.resolveCountFromModifiers(placedFeature.placement());
            Float chancePerChunk = this.resolveChanceFromModifiers(placedFeature.placement());
            // Missing count or rarity counts as 1. Example: count 4 with a rarity of 1/2 gives 2
            // expected placements.
            float expectedPlacements = (count == null ? 1.0f : count) * (chancePerChunk == null
                    ? 1.0f
                    : chancePerChunk);
            Integer size = this.extractSizeFromConfig(configured);
            int clusterSize = size == null ? 1 : Math.max(1, size);

            expectedTotal += expectedPlacements;
            maxClusterSize = Math.max(maxClusterSize, clusterSize);
            samples.add(new FeatureSample(heightProvider, heightRange, expectedPlacements, clusterSize, entry.getKey()
                    .location()));

            globalMinY = Math.min(globalMinY, heightRange.minY);
            globalMaxY = Math.max(globalMaxY, heightRange.maxY);
        }

        if (samples.isEmpty()) {
            return null;
        }

        // Clamped to the world's build limits. If that leaves an empty range, or a single level
        // where min equals max, no result is produced.
        globalMinY = Math.max(globalMinY, this.worldBottomY());
        globalMaxY = Math.min(globalMaxY, this.worldTopY());
        if (globalMinY >= globalMaxY) {
            return null;
        }

        // One bin per Y level, both ends inclusive: -64..320 gives 385 bins.
        double[] densityBins = new double[(globalMaxY - globalMinY) + 1];
        double peakDensity = 0.0;

        for (FeatureSample sample : samples) {
            HeightRange range = sample.range;
            int startY = Math.max(range.minY, globalMinY);
            int endY = Math.min(range.maxY, globalMaxY);
            if (endY < startY) {
                continue;
            }

            // The span uses the feature's full range, not the clipped one, so a height keeps its
            // position within the feature's own distribution even when part of the range lies
            // outside the world.
            int span = Math.max(1, range.maxY - range.minY);
            int sampleCount = (endY - startY) + 1;
            double[] weights = new double[sampleCount];
            double weightSum = 0.0;

            for (int i = 0; i < sampleCount; i++) {
                int y = startY + i;
                // Example: range -64..16 has span 80, so y = -24 maps to 0.5, the middle of the
                // shape.
                float normalizedHeight = (float) (y - range.minY) / span;
                double weight = this.distributionDensity(range.distribution, normalizedHeight, range);
                weights[i] = weight;
                weightSum += weight;
            }

            // All-zero weights would divide by zero below, so such a feature adds nothing.
            if (weightSum <= 0.0) {
                continue;
            }

            // Scales the weights so this feature's bins add up to expectedPlacements ×
            // clusterSize. Example: uniform weights over 10 heights with 2 placements and size 9
            // put 1.8 in each bin. Weights cover only the clipped heights, so the full amount
            // lands inside the world.
            double scale = sample.expectedPlacements * sample.clusterSize / weightSum;
            for (int i = 0; i < sampleCount; i++) {
                int y = startY + i;
                int arrayIndex = y - globalMinY;
                double density = densityBins[arrayIndex] + (weights[i] * scale);
                densityBins[arrayIndex] = density;
                if (density > peakDensity) {
                    peakDensity = density;
                }
            }
        }

        // Left all zero when nothing accumulated; otherwise every bin is divided by the peak, so
        // the highest bin reads 1.
        float[] densitySamples = new float[densityBins.length];
        if (peakDensity > 0.0) {
            for (int i = 0; i < densityBins.length; i++) {
                densitySamples[i] = (float) (densityBins[i] / peakDensity);
            }
        }

        // The peak bin value divided by 256 is reported as the chance; it is null when no density
        // accumulated.
        Float chancePerChunk = peakDensity > 0.0 ? (float) (peakDensity / 256.0) : null;
        ResourceLocation sourceId = BuiltInRegistries.ITEM.getKey(oreTarget);
        return new OreStatsResult(
                new ItemStack(oreTarget),
                globalMinY,
                globalMaxY,
                expectedTotal > 0.0f ? Math.round(expectedTotal) : null,
                maxClusterSize,
                chancePerChunk,
                NaturalRecipeLayoutRenderer.OreDistribution.UNKNOWN,
                null,
                sourceId,
                densitySamples
        );
    }

    /**
     * True when any target state of an ore or replace-block configuration places exactly this
     * block. Every other configuration type never matches.
     */
    private boolean configMatchesBlock(ConfiguredFeature<?, ?> configured, Block block) {
        Object config = configured.config();

        if (config instanceof OreConfiguration oreConfiguration) {
            for (OreConfiguration.TargetBlockState target : oreConfiguration.targetStates) {
                if (target.state.getBlock() == block) {
                    return true;
                }
            }
        }

        if (config instanceof ReplaceBlockConfiguration replaceConfig) {
            for (OreConfiguration.TargetBlockState target : replaceConfig.targetStates) {
                if (target.state.getBlock() == block) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Only ore configurations carry a size here. Others give null, which the caller treats as a
     * cluster size of 1.
     */
    private Integer extractSizeFromConfig(ConfiguredFeature<?, ?> configured) {
        Object config = configured.config();
        if (config instanceof OreConfiguration oreConfiguration) {
            return oreConfiguration.size;
        }
        return null;
    }

    /**
     * Returns the provider of the first height-range modifier that can be read reflectively; later
     * height modifiers are not consulted.
     */
    private HeightProvider findHeightProviderFromModifiers(List<PlacementModifier> modifiers) {
        for (PlacementModifier modifier : modifiers) {
            if (modifier instanceof HeightRangePlacement) {
                HeightProvider provider = this.extractHeightProvider(modifier);
                if (provider != null) {
                    return provider;
                }
            }
        }
        return null;
    }

    /**
     * Reads the first field whose type is a HeightProvider, searching only the fields declared on
     * the modifier's own class. Access failures move on to the next field.
     */
    private HeightProvider extractHeightProvider(PlacementModifier modifier) {
        for (Field field : modifier.getClass().getDeclaredFields()) {
            if (HeightProvider.class.isAssignableFrom(field.getType())) {
                try {
                    field.setAccessible(true);
                    return (HeightProvider) field.get(modifier);
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Takes the lowest and highest of all readable anchors, so field order does not matter.
     * Example: anchors above-bottom 0 and fixed 16 in a world whose bottom is -64 give the range
     * -64..16.
     */
    private HeightRange resolveHeightRangeFromProvider(HeightProvider provider) {
        if (provider == null) {
            return null;
        }

        List<VerticalAnchor> anchors = this.extractVerticalAnchorFields(provider);
        if (anchors.isEmpty()) {
            return null;
        }

        Integer minY = null;
        Integer maxY = null;
        for (VerticalAnchor anchor : anchors) {
            Integer value = this.resolveVerticalAnchor(anchor);
            if (value == null) {
                continue;
            }
            if (minY == null || value < minY) {
                minY = value;
            }
            if (maxY == null || value > maxY) {
                maxY = value;
            }
        }

        if (minY == null || maxY == null) {
            return null;
        }

        NaturalRecipeLayoutRenderer.OreDistribution distribution = this.distributionFromProvider(provider);
        Integer plateau = null;
        if (provider instanceof TrapezoidHeight) {
            // Only trapezoid providers carry a plateau; it is read from an int field whose name
            // contains "plateau".
            plateau = this.extractNamedIntField(provider, "plateau");
        }

        return new HeightRange(minY, maxY, distribution, plateau);
    }

    /**
     * Returns a relative weight for a height, which the caller normalizes. Examples at t = 0.25:
     * TRIANGLE gives 1 - |0.5 - 1| = 0.5. At t = 0.5, BIASED_BOTTOM gives 0.5^1.35 ≈ 0.39 and
     * VERY_BIASED_BOTTOM gives 0.5^2.1 ≈ 0.23, so the bottom of the range weighs most.
     */
    private double distributionDensity(
            NaturalRecipeLayoutRenderer.OreDistribution distribution,
            float normalizedHeight,
            HeightRange range
    ) {
        // Clamped because heights outside 0..1 can arise from the span being at least 1.
        float t = Mth.clamp(normalizedHeight, 0.0f, 1.0f);
        switch (distribution) {
            case UNIFORM -> {
                return 1.0;
            }
            case TRIANGLE -> {
                return Math.max(0.0f, 1.0f - Math.abs((2.0f * t) - 1.0f));
            }
            case TRAPEZOID -> {
                return this.trapezoidDensity(t, range);
            }
            case BIASED_BOTTOM -> {
                return Math.max(0.0, Math.pow(1.0f - t, 1.35));
            }
            case VERY_BIASED_BOTTOM -> {
                return Math.max(0.0, Math.pow(1.0f - t, 2.10));
            }
            case UNKNOWN -> {
                return 1.0;
            }
        }
        return 1.0;
    }

    /**
     * Flat top with linear ramps at each side. Example: range 0..99 gives span 100, and a plateau
     * of 50 gives flatRatio 0.5 and edge 0.25. So t = 0.1 weighs 0.4, and every t from 0.25 to
     * 0.75 weighs 1. Without a positive plateau it falls back to the triangle shape.
     */
    private double trapezoidDensity(float t, HeightRange range) {
        // Unlike the caller's span this one counts both ends, so a 0..99 range spans 100 levels.
        int span = Math.max(1, range.maxY - range.minY + 1);
        Integer plateau = range.plateau;
        if (plateau == null || plateau <= 0) {
            return Math.max(0.0f, 1.0f - Math.abs((2.0f * t) - 1.0f));
        }

        float flatRatio = Mth.clamp((float) plateau / span, 0.0f, 1.0f);
        // A plateau covering practically the whole range is flat everywhere, which also keeps edge
        // from shrinking toward zero.
        if (flatRatio >= 0.999f) {
            return 1.0;
        }

        // The lower bound keeps the divisions below from dividing by zero.
        float edge = Math.max(0.0001f, (1.0f - flatRatio) * 0.5f);
        if (t < edge) {
            return Mth.clamp(t / edge, 0.0f, 1.0f);
        }
        if (t > 1.0f - edge) {
            return Mth.clamp((1.0f - t) / edge, 0.0f, 1.0f);
        }
        return 1.0;
    }

    private NaturalRecipeLayoutRenderer.OreDistribution distributionFromProvider(HeightProvider provider) {
        if (provider instanceof TrapezoidHeight) {
            return NaturalRecipeLayoutRenderer.OreDistribution.TRAPEZOID;
        }
        if (provider instanceof UniformHeight) {
            return NaturalRecipeLayoutRenderer.OreDistribution.UNIFORM;
        }
        if (provider instanceof BiasedToBottomHeight) {
            return NaturalRecipeLayoutRenderer.OreDistribution.BIASED_BOTTOM;
        }
        if (provider instanceof VeryBiasedToBottomHeight) {
            return NaturalRecipeLayoutRenderer.OreDistribution.VERY_BIASED_BOTTOM;
        }
        // A constant height resolves to a single anchor, so min equals max and the uniform label
        // has no visible effect.
        if (provider instanceof ConstantHeight) {
            return NaturalRecipeLayoutRenderer.OreDistribution.UNIFORM;
        }
        return NaturalRecipeLayoutRenderer.OreDistribution.UNKNOWN;
    }

    /**
     * Walks the whole class hierarchy up to Object and collects every VerticalAnchor field value
     * in declaration order, skipping fields that can't be read.
     */
    private List<VerticalAnchor> extractVerticalAnchorFields(Object provider) {
        List<VerticalAnchor> anchors = new ArrayList<>();
        Class<?> current = provider.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (VerticalAnchor.class.isAssignableFrom(field.getType())) {
                    try {
                        field.setAccessible(true);
                        Object value = field.get(provider);
                        if (value instanceof VerticalAnchor anchor) {
                            anchors.add(anchor);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            current = current.getSuperclass();
        }
        return anchors;
    }

    // Anchors are told apart by class name since their concrete types differ between mappings.
    private Integer resolveVerticalAnchor(VerticalAnchor anchor) {
        if (anchor == null) {
            return null;
        }

        String className = anchor.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        Integer value = this.extractFirstIntField(anchor);

        // The order of checks matters: the combined "above" and "bottom" test must run before the
        // bare "bottom" test. Examples with bottom -64 and top 320: above-bottom 8 gives -56,
        // below-top 10 gives 310, and a fixed anchor returns its stored value.
        if (className.contains("above") && className.contains("bottom")) {
            return value == null ? null : this.worldBottomY() + value;
        }
        if (className.contains("below") && className.contains("top")) {
            return value == null ? null : this.worldTopY() - value;
        }
        if (className.contains("fixed")) {
            return value;
        }
        if (className.contains("bottom")) {
            return this.worldBottomY();
        }
        if (className.contains("top")) {
            return this.worldTopY();
        }
        // Any other anchor class falls back to its first int field as an absolute height.
        return value.intValue();
    }

    /**
     * Returns the first int field found, looking at the most derived class first and then its
     * superclasses. Null when no readable int field exists.
     */
    private Integer extractFirstIntField(Object object) {
        Class<?> current = object.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() == int.class) {
                    try {
                        field.setAccessible(true);
                        return field.getInt(object);
                    } catch (Exception ignored) {
                    }
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Uses the first CountPlacement whose IntProvider can be read. Its count is the rounded
     * midpoint of the provider's range.
     */
    private Integer resolveCountFromModifiers(List<PlacementModifier> modifiers) {
        for (PlacementModifier modifier : modifiers) {
            if (modifier instanceof CountPlacement) {
                Integer value = this.extractIntProviderAverage(modifier);
                if (value != null) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Reads the first RarityFilter's int field named like "chance" or "rarity". A value of 4
     * becomes a 0.25 chance; zero or missing gives null.
     */
    private Float resolveChanceFromModifiers(List<PlacementModifier> modifiers) {
        for (PlacementModifier modifier : modifiers) {
            if (modifier instanceof RarityFilter) {
                Integer chance = this.extractNamedIntField(modifier, "chance", "rarity");
                if (chance != null && chance > 0) {
                    return 1.0f / chance;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first int field whose lowercase name contains any of the fragments, searching
     * from the runtime class up through its superclasses.
     */
    private Integer extractNamedIntField(Object object, String... fragments) {
        Class<?> current = object.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (field.getType() != int.class) {
                    continue;
                }

                String fieldName = field.getName().toLowerCase(Locale.ROOT);
                boolean matched = false;
                for (String fragment : fragments) {
                    if (fieldName.contains(fragment)) {
                        matched = true;
                        break;
                    }
                }
                if (!matched) {
                    continue;
                }

                try {
                    field.setAccessible(true);
                    return field.getInt(object);
                } catch (Exception ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    private Integer extractIntProviderAverage(Object object) {
        IntProvider intProvider = this.extractIntProvider(object);
        if (intProvider == null) {
            return null;
        }
        // Midpoint rounded half up: a uniform 0..3 provider gives round(1.5) = 2, and a constant 6
        // gives 6.
        return Math.round((intProvider.getMinValue() + intProvider.getMaxValue()) / 2.0f);
    }

    private IntProvider extractIntProvider(Object object) {
        Class<?> current = object.getClass();
        while (current != null) {
            for (Field field : current.getDeclaredFields()) {
                if (!IntProvider.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    return (IntProvider) field.get(object);
                } catch (Exception ignored) {
                }
            }
            current = current.getSuperclass();
        }
        return null;
    }

    /**
     * Ranks competing placements by weighting chance × 10000, count × 100, size × 10 and height
     * span × 1. Example: no chance, count 16, size 10 and range -16..112 give 1600 + 100 + 128 =
     * 1828. A lone 1/7 chance adds round(1428.6) = 1429.
     */
    private int orePlacementScore(Integer minY, Integer maxY, Integer count, Integer size, Float chancePerChunk) {
        int score = 0;
        if (chancePerChunk != null) {
            score += Math.round(chancePerChunk * 10_000.0f);
        }
        if (count != null) {
            score += count * 100;
        }
        if (size != null) {
            score += size * 10;
        }
        if (minY != null && maxY != null) {
            score += Math.max(0, maxY - minY);
        }
        return score;
    }

    private void addOreCandidate(
            List<RecipeCandidate> candidates,
            ItemStack target,
            OreStatsResult oreStats,
            Set<String> seenOreKeys
    ) {
        // Nothing is added for a missing or empty ore stack.
        if (oreStats == null || oreStats.oreBlock == null || oreStats.oreBlock.isEmpty()) {
            return;
        }

        String oreItemId = BuiltInRegistries.ITEM.getKey(oreStats.oreBlock.getItem()).toString();
        // The key pairs the ore item id with its source, so one ore block from two different
        // placed features still gives two candidates.
        String oreKey = oreItemId + "|" + this.sourceKey(oreStats.sourceId);
        if (!seenOreKeys.add(oreKey)) {
            return;
        }

        NaturalRecipeLayoutRenderer.OreStats stats = new NaturalRecipeLayoutRenderer.OreStats(
                oreStats.minY,
                oreStats.maxY,
                oreStats.count,
                oreStats.size,
                oreStats.chancePerChunk,
                oreStats.distribution,
                oreStats.plateau,
                oreStats.densitySamples
        );

        ItemStack oreBlock = ItemStacks.singleCopy(oreStats.oreBlock);
        // The candidate id embeds the source key, e.g. source minecraft:ore_iron gives
        // ".../natural/ore/minecraft_ore_iron".
        candidates.add(new RecipeCandidate(
                "just_enough_crafting_tree:natural/ore/" + this.sourceKey(oreStats.sourceId),
                1,
                List.of(),
                List.of(),
                NaturalRecipeLayoutRenderer.ore(target, oreBlock, stats)
        ));
    }

    /**
     * For each block table id that looks like an ore and is also an item, looks up how that ore
     * block generates. It tries the registry first and JSON second, and adds the result through
     * the shared dedupe set.
     */
    private void addOreCandidatesFromBlockDrops(
            List<RecipeCandidate> candidates,
            ItemStack target,
            ResourceManager resources,
            List<DropEntry> blockDrops,
            Set<String> seenOreKeys
    ) {
        for (DropEntry blockDrop : blockDrops) {
            ResourceLocation sourceId = blockDrop.sourceId();
            if (sourceId == null || !this.isOreLikeSource(sourceId)) {
                continue;
            }
            if (!BuiltInRegistries.ITEM.containsKey(sourceId)) {
                continue;
            }

            Item sourceItem = BuiltInRegistries.ITEM.get(sourceId);
            OreStatsResult registryOreStats = this.findOreGenFromRegistries(sourceItem, resources);
            OreStatsResult oreStats = registryOreStats != null ? registryOreStats : this.findOreGen(
                    resources,
                    sourceItem
            );
            if (oreStats == null) {
                continue;
            }

            this.addOreCandidate(candidates, target, oreStats, seenOreKeys);
        }
    }

    /**
     * Ore-like means the path ends in "_ore", contains "_ore_", or names ancient debris. So
     * "deepslate_iron_ore" qualifies while "raw_iron_block" does not.
     */
    private boolean isOreLikeSource(ResourceLocation resourceLocation) {
        String path = resourceLocation.getPath().toLowerCase(Locale.ROOT);
        return path.endsWith("_ore") || path.contains("_ore_") || path.contains("ancient_debris");
    }

    /**
     * Adds one candidate per distinct source within a type. Each candidate carries exactly one
     * DropSource, so several tables dropping the item appear as separate candidates rather than
     * one combined list.
     */
    private void addDropCandidates(
            List<RecipeCandidate> candidates,
            ItemStack target,
            String type,
            List<DropEntry> drops
    ) {
        if (drops.isEmpty()) {
            return;
        }

        Set<String> seenSources = new LinkedHashSet<>();
        int fallbackIndex = 0;

        for (DropEntry dropEntry : drops) {
            // Entries without a source id get "source_0", "source_1" and so on; the counter
            // advances only for such entries.
            String sourceKey = dropEntry.sourceId() == null ? "source_" + fallbackIndex++ : this.sourceKey(dropEntry.sourceId());
            String seenKey = type + "|" + sourceKey;
            if (!seenSources.add(seenKey)) {
                continue;
            }

            List<NaturalRecipeLayoutRenderer.DropSource> oneSource = List.of(dropEntry.source());
            NaturalRecipeLayoutRenderer renderer = switch (type) {
                case "block" -> NaturalRecipeLayoutRenderer.block(target, oneSource);
                case "mob" -> NaturalRecipeLayoutRenderer.mob(target, oneSource);
                case "chest" -> NaturalRecipeLayoutRenderer.chest(target, oneSource);
                case "gameplay" -> NaturalRecipeLayoutRenderer.gameplay(target, oneSource);
                // The generic layout is used for any type string other than the four passed in by
                // buildCandidates.
                default -> NaturalRecipeLayoutRenderer.generic(target);
            };

            candidates.add(new RecipeCandidate(
                    "just_enough_crafting_tree:natural/" + type + "/" + sourceKey,
                    1,
                    List.of(),
                    List.of(),
                    renderer
            ));
        }
    }

    /**
     * Table ids are relative to the blocks folder, e.g. minecraft:iron_ore. That is why
     * buildDropSource and the ore lookups can treat them as item ids.
     */
    private List<DropEntry> findBlockDrops(ResourceManager resources, Item item) {
        return this.findDropEntries(resources, item, "loot_table/blocks", DropCategory.BLOCK);
    }

    /**
     * Unlike the other categories, mob tables are simulated. Each entity table whose text mentions
     * the item is run through computeMobDropComputation, memoized per context, table and item.
     * Tables whose context restrictions exclude the current world, or that never yield the item,
     * are dropped.
     */
    private List<DropEntry> findMobDrops(ResourceManager resources, Item item) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        LootContext context = this.computeLootContext();
        List<DropEntry> result = new ArrayList<>();

        for (ResourceEntry entry : this.findResources(resources, "loot_table/entities")) {
            String text = this.readResource(entry.resource());
            if (text == null || !text.contains(itemId.toString())) {
                continue;
            }

            // The context key is part of the key even though getCandidates also clears this map on
            // context changes.
            String cacheKey = context.cacheKey() + "|" + itemId + "|" + entry.id();
            MobDropComputation computed = this.mobDropCache.get(cacheKey);
            if (computed == null) {
                computed = this.computeMobDropComputation(
                        resources,
                        entry.id(),
                        text,
                        itemId,
                        context
                );
                if (computed != null) {
                    this.mobDropCache.put(cacheKey, computed);
                }
            }
            if (computed == null) {
                continue;
            }

            // The icon is the entity's spawn egg, or an empty stack when no matching egg item
            // exists.
            ItemStack eggStack = this.spawnEggForEntity(entry.id());
            Component displayName = entry.id() == null
                    ? Component.translatable("screen.just_enough_crafting_tree.natural.unknown")
                    : Component.translatable("entity." + entry.id().getNamespace() + "." + entry.id().getPath());
            // The looting-0 chance is the headline value. The per-level chances and expected
            // counts travel alongside it.
            result.add(new DropEntry(
                    entry.id(),
                    new NaturalRecipeLayoutRenderer.DropSource(
                            eggStack,
                            displayName,
                            computed.chances[0],
                            computed.chances,
                            computed.expectedPerKill,
                            computed.conditions,
                            computed.warnings
                    )
            ));
        }

        return result;
    }

    private List<DropEntry> findChestDrops(ResourceManager resources, Item item) {
        return this.findDropEntries(resources, item, "loot_table/chests", DropCategory.CHEST);
    }

    private List<DropEntry> findGameplayDrops(ResourceManager resources, Item item) {
        return this.findDropEntries(resources, item, "loot_table/gameplay", DropCategory.GAMEPLAY);
    }

    /**
     * Static drop lookup for block, chest and gameplay tables. A table qualifies when its parsed
     * pools contain an item entry with exactly this id, and the chance comes from random_chance
     * conditions along the path, without simulation.
     */
    private List<DropEntry> findDropEntries(
            ResourceManager resources,
            Item item,
            String category,
            DropCategory dropCategory
    ) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        List<DropEntry> result = new ArrayList<>();

        for (ResourceEntry entry : this.findResources(resources, category)) {
            String text = this.readResource(entry.resource());
            // Only a substring test: "minecraft:iron" also passes text that holds
            // "minecraft:iron_ingot". findChanceForItem then compares names exactly.
            if (text == null || !text.contains(itemId.toString())) {
                continue;
            }

            JsonObject json = this.parse(text);
            if (json == null) {
                continue;
            }

            EntryChanceMatch match = this.findChanceForItem(json, itemId.toString());
            if (!match.matched()) {
                continue;
            }
            result.add(new DropEntry(
                    entry.id(),
                    this.buildDropSource(dropCategory, entry.id(), match.chance())
            ));
        }

        return result;
    }

    /**
     * Returns null when the table's collected context restrictions reject the current context, or
     * when no looting level yields the item. Otherwise it returns per-level chances and expected
     * counts with display lines. Example: a table whose conditions name difficulty "hard" is
     * skipped entirely on normal difficulty.
     */
    private MobDropComputation computeMobDropComputation(
            ResourceManager resources,
            ResourceLocation lootTableId,
            String text,
            ResourceLocation itemId,
            LootContext context
    ) {
        JsonObject json = this.parse(text);
        if (json == null) {
            return null;
        }

        MobConditionSummary conditionSummary = this.summarizeMobConditions(json);
        // Restrictions from any pool or entry apply to the whole table here. A single restricted
        // pool therefore hides the whole table outside the matching context.
        if (!conditionSummary.matchesContext(context)) {
            return null;
        }

        float[] chances = new float[LOOTING_LEVEL_COUNT];
        float[] expectedPerKill = new float[LOOTING_LEVEL_COUNT];
        boolean anyNonZero = false;

        // Each looting level runs its own simulation with its own seeded random, so levels don't
        // share samples.
        for (int looting = 0; looting < LOOTING_LEVEL_COUNT; looting++) {
            MobSimulationResult sim = this.simulateMobDrop(
                    resources,
                    json,
                    itemId,
                    context,
                    looting
            );
            chances[looting] = sim.chance;
            expectedPerKill[looting] = sim.expectedPerKill;
            // The small threshold treats float noise as zero; a drop counts as real only above it
            // at some level.
            if (sim.expectedPerKill > 0.00001f || sim.chance > 0.00001f) {
                anyNonZero = true;
            }
        }

        if (!anyNonZero) {
            return null;
        }

        List<Component> conditions = new ArrayList<>();
        if (conditionSummary.requiresPlayerKill) {
            conditions.add(Component.translatable("screen.just_enough_crafting_tree.natural.mob.condition.player_kill"));
        }
        if (!conditionSummary.difficulties.isEmpty()) {
            conditions.add(Component.translatable(
                    "screen.just_enough_crafting_tree.natural.mob.condition.difficulty",
                    String.join(", ", conditionSummary.difficulties)
            ));
        }
        if (!conditionSummary.dimensions.isEmpty()) {
            conditions.add(Component.translatable(
                    "screen.just_enough_crafting_tree.natural.mob.condition.dimension",
                    String.join(", ", conditionSummary.dimensions)
            ));
        }
        if (!conditionSummary.biomes.isEmpty()) {
            conditions.add(Component.translatable(
                    "screen.just_enough_crafting_tree.natural.mob.condition.biome",
                    String.join(", ", conditionSummary.biomes)
            ));
        }
        if (conditionSummary.hasConditionalChance) {
            conditions.add(Component.translatable("screen.just_enough_crafting_tree.natural.mob.condition.conditional"));
        }
        if (conditionSummary.hasLootingScaling) {
            conditions.add(Component.translatable("screen.just_enough_crafting_tree.natural.mob.condition.looting"));
        }

        List<Component> warnings = new ArrayList<>();
        for (String warning : conditionSummary.warnings) {
            warnings.add(Component.translatable("screen.just_enough_crafting_tree.natural.mob.warning", warning));
        }
        // Drops at or below a 5% chance without looting get an extra rarity warning.
        if (chances[0] <= 0.05f) {
            warnings.add(Component.translatable("screen.just_enough_crafting_tree.natural.mob.warning.rare"));
        }

        return new MobDropComputation(chances, expectedPerKill, conditions, warnings);
    }

    // Monte Carlo estimate; rare drops get a larger sample to reduce noise.
    private MobSimulationResult simulateMobDrop(
            ResourceManager resources,
            JsonObject table,
            ResourceLocation itemId,
            LootContext context,
            int lootingLevel
    ) {
        // Seeded from looting level and item id, so repeated lookups give identical estimates.
        // Example: looting 2 seeds with 62 + the id's hash.
        Random random = new Random(31L * lootingLevel + itemId.hashCode());
        int positiveSamples = 0;
        long totalDrops = 0L;
        int totalSamples = 0;

        int targetSamples = MOB_SIMULATION_INITIAL_SAMPLES;
        for (int i = 0; i < targetSamples; i++) {
            int dropCount = this.simulateLootTable(
                    resources,
                    table,
                    itemId,
                    context,
                    lootingLevel,
                    random,
                    0
            );
            totalDrops += dropCount;
            totalSamples++;
            if (dropCount > 0) {
                positiveSamples++;
            }
        }

        // Rare results are refined: with 10 hits out of 256, sampling continues from index 256 up
        // to 2048, and every sample so far is kept in the totals.
        if (positiveSamples < MOB_SIMULATION_REFINE_HITS) {
            targetSamples = MOB_SIMULATION_MAX_SAMPLES;
            for (int i = MOB_SIMULATION_INITIAL_SAMPLES; i < targetSamples; i++) {
                int dropCount = this.simulateLootTable(
                        resources,
                        table,
                        itemId,
                        context,
                        lootingLevel,
                        random,
                        0
                );
                totalDrops += dropCount;
                totalSamples++;
                if (dropCount > 0) {
                    positiveSamples++;
                }
            }
        }

        // Chance is the share of kills yielding at least one item, and expected is the mean count.
        // Example: 30 hits and 36 items over 256 kills give about 0.117 and 0.141.
        float chance = positiveSamples / (float) totalSamples;
        float expected = totalDrops / (float) totalSamples;
        return new MobSimulationResult(chance, expected);
    }

    /**
     * Simulates one roll of a loot table and returns how many of the target item it yields. Each
     * pool that passes its conditions draws rolls plus bonus_rolls weighted entries, and their
     * counts add up.
     */
    private int simulateLootTable(
            ResourceManager resources,
            JsonObject table,
            ResourceLocation itemId,
            LootContext context,
            int lootingLevel,
            Random random,
            int depth
    ) {
        // Nested loot_table entries recurse through here; the depth cap stops runaway or cyclic
        // references.
        if (depth > 8 || table == null) {
            return 0;
        }

        JsonArray pools = table.getAsJsonArray("pools");
        if (pools == null) {
            return 0;
        }

        int totalCount = 0;
        for (JsonElement poolElement : pools) {
            if (!poolElement.isJsonObject()) {
                continue;
            }

            JsonObject pool = poolElement.getAsJsonObject();
            if (!this.passesConditions(
                    pool.getAsJsonArray("conditions"),
                    context,
                    lootingLevel,
                    random
            )) {
                continue;
            }

            JsonArray entries = pool.getAsJsonArray("entries");
            if (entries == null || entries.isEmpty()) {
                continue;
            }

            int rollCount = this.sampleRollCount(pool.get("rolls"), lootingLevel, random);
            // bonus_rolls is sampled the same way as rolls and the two are added. The sum is
            // floored at zero.
            rollCount += this.sampleRollCount(pool.get("bonus_rolls"), lootingLevel, random);
            rollCount = Math.max(0, rollCount);

            for (int roll = 0; roll < rollCount; roll++) {
                JsonObject selected = this.pickWeightedEntry(entries, random);
                if (selected == null) {
                    continue;
                }
                totalCount += this.simulateEntryDrop(resources, selected, itemId, context, lootingLevel, random, depth + 1);
            }
        }

        return Math.max(0, totalCount);
    }

    /**
     * Turns a number provider into a whole roll count, rounding fractions randomly. Example: 2.3
     * gives 2 with 70% odds and 3 with 30%. Missing values give 0, and negatives are clamped to 0.
     */
    private int sampleRollCount(JsonElement rollsElement, int lootingLevel, Random random) {
        if (rollsElement == null || rollsElement.isJsonNull()) {
            return 0;
        }

        double rolls = this.sampleNumber(rollsElement, lootingLevel, random);
        int intPart = (int) Math.floor(rolls);
        double frac = rolls - intPart;
        if (frac > 0.0d && random.nextDouble() < frac) {
            intPart += 1;
        }
        return Math.max(0, intPart);
    }

    /**
     * Draws one entry in proportion to weight, where a missing weight counts as 1 and weights
     * below 1 become 1. Example: weights 3 and 1 give nextInt(4); 0 to 2 picks the first entry and
     * 3 the second.
     */
    private JsonObject pickWeightedEntry(JsonArray entries, Random random) {
        int totalWeight = 0;
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : entries) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject entry = element.getAsJsonObject();
            int weight = this.getInt(entry, "weight") == null ? 1 : Math.max(
                    1,
                    this.getInt(entry, "weight")
            );
            totalWeight += weight;
            objects.add(entry);
        }

        if (objects.isEmpty() || totalWeight <= 0) {
            return null;
        }

        int target = random.nextInt(totalWeight);
        int cursor = 0;
        for (JsonObject object : objects) {
            // Weights are recomputed with the same rule as the first pass, so the cursor totals
            // match totalWeight.
            int weight = this.getInt(object, "weight") == null ? 1 : Math.max(
                    1,
                    this.getInt(object, "weight")
            );
            cursor += weight;
            if (target < cursor) {
                return object;
            }
        }
        return objects.get(objects.size() - 1);
    }

    /**
     * Applies the entry's conditions, then its body, then its functions, in that order. Functions
     * run only when the body yielded at least one item.
     */
    private int simulateEntryDrop(
            ResourceManager resources,
            JsonObject entry,
            ResourceLocation itemId,
            LootContext context,
            int lootingLevel,
            Random random,
            int depth
    ) {
        if (entry == null) {
            return 0;
        }

        if (!this.passesConditions(
                entry.getAsJsonArray("conditions"),
                context,
                lootingLevel,
                random
        )) {
            return 0;
        }

        int base = this.simulateEntryBody(resources, entry, itemId, context, lootingLevel, random, depth);
        if (base <= 0) {
            return 0;
        }

        return this.applyEntryFunctions(base, entry.getAsJsonArray("functions"), lootingLevel, random);
    }

    /**
     * Counts target items for one entry by type, matched by substring. An empty entry gives 0. An
     * item entry gives 1 on an exact name match. Alternatives use the first child whose conditions
     * pass. Groups and sequences sum every passing child. A loot_table entry simulates the
     * referenced table. Any other type, such as tags, gives 0.
     */
    private int simulateEntryBody(
            ResourceManager resources,
            JsonObject entry,
            ResourceLocation itemId,
            LootContext context,
            int lootingLevel,
            Random random,
            int depth
    ) {
        if (depth > 10) {
            return 0;
        }

        String type = this.getString(entry, "type");
        if (type == null) {
            // An entry without a type is treated as an item entry.
            type = "minecraft:item";
        }

        // Checked before "item" so an "empty" entry can never reach the item branch.
        if (type.contains("empty")) {
            return 0;
        }

        if (type.contains("item")) {
            String name = this.getString(entry, "name");
            // An item entry yields 1 only for the exact target id. Any quantity comes from its
            // functions afterwards.
            return name != null && name.equals(itemId.toString()) ? 1 : 0;
        }

        // The first child whose conditions pass is used even when it yields zero target items.
        // Later children are not tried after that.
        if (type.contains("alternatives")) {
            JsonArray children = entry.getAsJsonArray("children");
            if (children == null) {
                children = entry.getAsJsonArray("entries");
            }
            if (children == null) {
                return 0;
            }

            for (JsonElement child : children) {
                if (!child.isJsonObject()) {
                    continue;
                }
                JsonObject childObject = child.getAsJsonObject();
                if (!this.passesConditions(
                        childObject.getAsJsonArray("conditions"),
                        context,
                        lootingLevel,
                        random
                )) {
                    continue;
                }

                int simulated = this.simulateEntryBody(
                        resources,
                        childObject,
                        itemId,
                        context,
                        lootingLevel,
                        random,
                        depth + 1
                );
                return this.applyEntryFunctions(
                        simulated,
                        childObject.getAsJsonArray("functions"),
                        lootingLevel,
                        random
                );
            }
            return 0;
        }

        // Both type names sum every child whose conditions pass; each child's own functions are
        // applied before adding.
        if (type.contains("group") || type.contains("sequence")) {
            JsonArray children = entry.getAsJsonArray("children");
            if (children == null) {
                children = entry.getAsJsonArray("entries");
            }
            if (children == null) {
                return 0;
            }

            int sum = 0;
            for (JsonElement child : children) {
                if (!child.isJsonObject()) {
                    continue;
                }
                JsonObject childObject = child.getAsJsonObject();
                if (!this.passesConditions(
                        childObject.getAsJsonArray("conditions"),
                        context,
                        lootingLevel,
                        random
                )) {
                    continue;
                }

                int count = this.simulateEntryBody(
                        resources,
                        childObject,
                        itemId,
                        context,
                        lootingLevel,
                        random,
                        depth + 1
                );
                count = this.applyEntryFunctions(
                        count,
                        childObject.getAsJsonArray("functions"),
                        lootingLevel,
                        random
                );
                sum += count;
            }
            return sum;
        }

        // The "value" field names another table, which is read from disk and simulated one level
        // deeper. An unreadable reference gives 0.
        if (type.contains("loot_table")) {
            String tableRef = this.getString(entry, "value");
            if (tableRef == null) {
                return 0;
            }
            JsonObject tableJson = this.readReferencedLootTable(resources, tableRef);
            if (tableJson == null) {
                return 0;
            }
            return this.simulateLootTable(
                    resources,
                    tableJson,
                    itemId,
                    context,
                    lootingLevel,
                    random,
                    depth + 1
            );
        }

        return 0;
    }

    /**
     * Applies count functions in listed order. set_count replaces the count,
     * enchanted_count_increase adds per looting level, apply_bonus adds a random bonus, and
     * limit_count clamps. Unrecognized functions leave the count untouched. Example: base 1 with
     * set_count 2, then enchanted_count_increase of 1 at looting 2, gives 4.
     */
    private int applyEntryFunctions(int baseCount, JsonArray functions, int lootingLevel, Random random) {
        // A zero count is returned as is, so functions cannot turn a miss into a drop.
        if (baseCount <= 0 || functions == null) {
            return baseCount;
        }

        int count = baseCount;
        for (JsonElement functionElement : functions) {
            if (!functionElement.isJsonObject()) {
                continue;
            }
            JsonObject function = functionElement.getAsJsonObject();
            String functionType = this.getString(function, "function");
            if (functionType == null) {
                functionType = this.getString(function, "type");
            }
            if (functionType == null) {
                continue;
            }

            if (functionType.contains("set_count")) {
                count = this.sampleRollCount(function.get("count"), lootingLevel, random);
                continue;
            }

            if (functionType.contains("enchanted_count_increase")) {
                JsonElement countElement = function.get("count");
                double addPerLevel = countElement == null ? 1.0d : this.sampleNumber(countElement, lootingLevel, random);
                // Example: 0.5 per level at looting 3 gives round(1.5) = 2 extra items. Looting 0
                // adds nothing.
                int added = (int) Math.round(addPerLevel * lootingLevel);
                count += Math.max(0, added);
                continue;
            }

            if (functionType.contains("apply_bonus")) {
                JsonObject params = function.getAsJsonObject("parameters");
                if (params != null) {
                    Integer bonusMultiplier = this.getInt(params, "bonusMultiplier");
                    if (bonusMultiplier != null && bonusMultiplier > 0) {
                        // Adds a uniform 0..level bonus times the multiplier. Example: looting 2
                        // with multiplier 1 draws nextInt(3) and adds 0, 1 or 2.
                        count += random.nextInt(lootingLevel + 1) * bonusMultiplier;
                    }
                }
                continue;
            }

            if (functionType.contains("limit_count")) {
                JsonObject limit = function.getAsJsonObject("limit");
                if (limit != null) {
                    Integer min = this.getInt(limit, "min");
                    Integer max = this.getInt(limit, "max");
                    if (min != null && count < min) {
                        count = min;
                    }
                    if (max != null && count > max) {
                        count = max;
                    }
                }
            }
        }
        return Math.max(0, count);
    }

    /**
     * Evaluates a number provider: a bare number, constant, uniform or binomial form, nested
     * providers included. An object without a type is treated as uniform when it has min or max,
     * and as constant when it has value. Unknown forms give 0.
     */
    private double sampleNumber(JsonElement numberElement, int lootingLevel, Random random) {
        if (numberElement == null || numberElement.isJsonNull()) {
            return 0.0d;
        }
        if (numberElement.isJsonPrimitive()) {
            return numberElement.getAsDouble();
        }
        if (!numberElement.isJsonObject()) {
            return 0.0d;
        }

        JsonObject object = numberElement.getAsJsonObject();
        String type = this.getString(object, "type");
        if (type == null) {
            if (object.has("min") || object.has("max")) {
                type = "minecraft:uniform";
            } else if (object.has("value")) {
                type = "minecraft:constant";
            }
        }
        if (type == null) {
            return 0.0d;
        }

        if (type.contains("constant")) {
            JsonElement value = object.get("value");
            return value == null ? 0.0d : this.sampleNumber(value, lootingLevel, random);
        }

        if (type.contains("uniform")) {
            double min = this.sampleNumber(object.get("min"), lootingLevel, random);
            double max = this.sampleNumber(object.get("max"), lootingLevel, random);
            if (max < min) {
                double tmp = min;
                min = max;
                max = tmp;
            }
            // Example: {"min":1,"max":3} gives a double in [1,3). Reversed bounds are swapped
            // first.
            return min + (random.nextDouble() * (max - min));
        }

        if (type.contains("binomial")) {
            Integer n = this.getInt(object, "n");
            Float p = this.getFloat(object, "p");
            if (n == null || p == null) {
                return 0.0d;
            }
            int hits = 0;
            // Counts successes over n trials. Example: n 3 and p 0.5 give 0 to 3, averaging 1.5.
            for (int i = 0; i < Math.max(0, n); i++) {
                if (random.nextFloat() < p) {
                    hits++;
                }
            }
            return hits;
        }

        return 0.0d;
    }

    /**
     * Resolves a table id such as "minecraft:entities/sheep" to the file
     * "loot_table/entities/sheep.json" in the same namespace. Any failure, missing file or
     * unparsable text gives null.
     */
    private JsonObject readReferencedLootTable(ResourceManager resources, String tableId) {
        ResourceLocation refId = ResourceLocation.tryParse(tableId);
        if (refId == null) {
            return null;
        }

        // The 1.21 "loot_table" folder is assumed for referenced tables.
        String entryPath = "loot_table/" + refId.getPath() + ".json";
        ResourceLocation fullPath = ResourceLocation.fromNamespaceAndPath(refId.getNamespace(), entryPath);
        try {
            Resource resource = resources.getResource(fullPath).orElse(null);
            if (resource == null) {
                return null;
            }
            return this.parse(this.readResource(resource));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A list of conditions must all pass. A null list passes, and elements that are not objects
     * are skipped rather than failing.
     */
    private boolean passesConditions(
            JsonArray conditions,
            LootContext context,
            int lootingLevel,
            Random random
    ) {
        if (conditions == null) {
            return true;
        }

        for (JsonElement conditionElement : conditions) {
            if (!conditionElement.isJsonObject()) {
                continue;
            }
            if (!this.passesCondition(conditionElement.getAsJsonObject(), context, lootingLevel, random)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Evaluates one condition by substring of its type. The specific random-chance variants are
     * tested before the plain one. Condition types not recognized here pass, so such a restriction
     * never blocks a simulated drop.
     */
    private boolean passesCondition(
            JsonObject condition,
            LootContext context,
            int lootingLevel,
            Random random
    ) {
        String type = this.getString(condition, "condition");
        if (type == null) {
            type = this.getString(condition, "type");
        }
        if (type == null) {
            return true;
        }

        // A single object term is wrapped into an array. A missing term reads as an empty, passing
        // list, so the inverted result is false.
        if (type.contains("inverted")) {
            JsonArray terms = condition.get("term") instanceof JsonArray array ? array : null;
            if (terms == null && condition.has("term") && condition.get("term")
                    .isJsonObject()) {
                JsonArray single = new JsonArray();
                single.add(condition.get("term"));
                terms = single;
            }
            return !this.passesConditions(terms, context, lootingLevel, random);
        }

        // Any passing term is enough. A missing terms array passes, while an array holding no
        // usable object fails.
        if (type.contains("alternative") || type.contains("any_of")) {
            JsonArray terms = condition.getAsJsonArray("terms");
            if (terms == null) {
                return true;
            }
            for (JsonElement term : terms) {
                if (!term.isJsonObject()) {
                    continue;
                }
                if (this.passesCondition(term.getAsJsonObject(), context, lootingLevel, random)) {
                    return true;
                }
            }
            return false;
        }

        if (type.contains("all_of")) {
            JsonArray terms = condition.getAsJsonArray("terms");
            if (terms == null) {
                return true;
            }
            for (JsonElement term : terms) {
                if (!term.isJsonObject()) {
                    continue;
                }
                if (!this.passesCondition(term.getAsJsonObject(), context, lootingLevel, random)) {
                    return false;
                }
            }
            return true;
        }

        // computeLootContext always sets this to true, so the condition passes in every simulation
        // run here.
        if (type.contains("killed_by_player")) {
            return context.killedByPlayer;
        }

        if (type.contains("random_chance_with_looting")) {
            float base = this.getFloat(condition, "chance") == null ? 0.0f : this.getFloat(
                    condition,
                    "chance"
            );
            float multiplier = this.getFloat(condition, "looting_multiplier") == null ? 0.0f : this.getFloat(
                    condition,
                    "looting_multiplier"
            );
            // Example: base 0.025 and multiplier 0.01 at looting 3 give 0.055, clamped to 0..1.
            float chance = Mth.clamp(base + (multiplier * lootingLevel), 0.0f, 1.0f);
            return random.nextFloat() < chance;
        }

        if (type.contains("random_chance_with_enchanted_bonus")) {
            float chance = this.enchantedBonusChance(condition, lootingLevel);
            return random.nextFloat() < chance;
        }

        if (type.contains("random_chance")) {
            float chance = this.getFloat(condition, "chance") == null ? 0.0f : this.getFloat(
                    condition,
                    "chance"
            );
            return random.nextFloat() < Mth.clamp(chance, 0.0f, 1.0f);
        }

        if (type.contains("table_bonus")) {
            JsonArray chances = condition.getAsJsonArray("chances");
            if (chances == null || chances.isEmpty()) {
                return true;
            }
            // The looting level indexes the chances array, clamped to its ends. Example: with four
            // chances, looting 5 uses index 3.
            int index = Math.max(0, Math.min(lootingLevel, chances.size() - 1));
            float chance = chances.get(index).getAsFloat();
            return random.nextFloat() < Mth.clamp(chance, 0.0f, 1.0f);
        }

        if (type.contains("entity_properties") || type.contains("location_check")) {
            // Only difficulty, dimension and biome values found anywhere inside the condition are
            // checked against the context. Every other property in it is ignored.
            return this.matchesConditionContext(condition, context);
        }

        return true;
    }

    /**
     * Level 0 uses the unenchanted chance. Higher levels use base plus per-level times (level -
     * 1). Example: unenchanted 0.1, base 0.2 and per-level 0.05 give 0.1, 0.2, 0.25 and 0.3 for
     * levels 0 through 3.
     */
    private float enchantedBonusChance(JsonObject condition, int lootingLevel) {
        Float unenchanted = this.getFloat(condition, "unenchanted_chance");
        if (unenchanted == null) {
            unenchanted = 0.0f;
        }

        JsonObject enchantedChance = condition.getAsJsonObject("enchanted_chance");
        if (enchantedChance == null) {
            return Mth.clamp(unenchanted, 0.0f, 1.0f);
        }

        Float base = this.getFloat(enchantedChance, "base");
        Float perLevel = this.getFloat(enchantedChance, "per_level_above_first");
        if (base == null) {
            base = unenchanted;
        }
        if (perLevel == null) {
            perLevel = 0.0f;
        }

        float chance = lootingLevel <= 0
                ? unenchanted
                : base + (perLevel * Math.max(0, lootingLevel - 1));
        return Mth.clamp(chance, 0.0f, 1.0f);
    }

    private boolean matchesConditionContext(JsonObject condition, LootContext context) {
        ContextRestrictions restrictions = this.extractContextRestrictions(condition);
        return restrictions.matches(context);
    }

    /**
     * Collects flags, context restrictions and warnings from pool and entry conditions throughout
     * the table. These drive both context filtering and the condition lines shown with a mob drop.
     */
    private MobConditionSummary summarizeMobConditions(JsonObject mobTable) {
        MobConditionSummary summary = new MobConditionSummary();
        JsonArray pools = mobTable.getAsJsonArray("pools");
        if (pools == null) {
            return summary;
        }

        for (JsonElement poolElement : pools) {
            if (!poolElement.isJsonObject()) {
                continue;
            }
            JsonObject pool = poolElement.getAsJsonObject();
            this.collectConditionSummary(pool.getAsJsonArray("conditions"), summary);

            JsonArray entries = pool.getAsJsonArray("entries");
            this.collectEntryConditionSummary(entries, summary);
        }

        return summary;
    }

    /**
     * Recurses into both "children" and "entries", so conditions on nested alternatives and groups
     * are summarized as well.
     */
    private void collectEntryConditionSummary(JsonArray entries, MobConditionSummary summary) {
        if (entries == null) {
            return;
        }
        for (JsonElement entryElement : entries) {
            if (!entryElement.isJsonObject()) {
                continue;
            }
            JsonObject entry = entryElement.getAsJsonObject();
            this.collectConditionSummary(entry.getAsJsonArray("conditions"), summary);

            JsonArray children = entry.getAsJsonArray("children");
            this.collectEntryConditionSummary(children, summary);
            JsonArray nested = entry.getAsJsonArray("entries");
            this.collectEntryConditionSummary(nested, summary);
        }
    }

    /**
     * Reads each top-level condition in the list. Terms nested inside inverted, alternative or
     * all_of conditions are not summarized. A random_chance_with_enchanted_bonus condition sets
     * both the conditional-chance and the looting-scaling flags.
     */
    private void collectConditionSummary(JsonArray conditions, MobConditionSummary summary) {
        if (conditions == null) {
            return;
        }

        for (JsonElement conditionElement : conditions) {
            if (!conditionElement.isJsonObject()) {
                continue;
            }
            JsonObject condition = conditionElement.getAsJsonObject();
            String type = this.getString(condition, "condition");
            if (type == null) {
                type = this.getString(condition, "type");
            }
            if (type == null) {
                continue;
            }

            if (type.contains("killed_by_player")) {
                summary.requiresPlayerKill = true;
            }
            if (type.contains("random_chance")) {
                summary.hasConditionalChance = true;
            }
            if (type.contains("looting") || type.contains("enchanted_bonus") || type.contains("table_bonus")) {
                summary.hasLootingScaling = true;
            }
            if (type.contains("entity_properties") || type.contains("location_check")) {
                ContextRestrictions restrictions = this.extractContextRestrictions(condition);
                summary.difficulties.addAll(restrictions.difficulties);
                summary.dimensions.addAll(restrictions.dimensions);
                summary.biomes.addAll(restrictions.biomes);
            }

            // Types outside the recognized set are kept verbatim as warnings, e.g.
            // "minecraft:match_tool".
            if (!type.contains("killed_by_player") && !type.contains("random_chance") && !type.contains(
                    "entity_properties") && !type.contains("location_check") && !type.contains(
                    "table_bonus") && !type.contains("inverted") && !type.contains("alternative") && !type.contains(
                    "all_of") && !type.contains("any_of")) {
                summary.warnings.add(type);
            }
        }
    }

    private ContextRestrictions extractContextRestrictions(JsonObject condition) {
        ContextRestrictions restrictions = new ContextRestrictions();
        this.collectContextRestrictions(condition, restrictions);
        return restrictions;
    }

    /**
     * Walks every nested object and array, collecting values under "difficulty", "dimension",
     * "biome" and "biomes" at any depth. After those keys are checked, every member is recursed
     * into, so restrictions buried inside predicates are found too.
     */
    private void collectContextRestrictions(JsonElement element, ContextRestrictions restrictions) {
        if (element == null || element.isJsonNull()) {
            return;
        }

        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                this.collectContextRestrictions(child, restrictions);
            }
            return;
        }

        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();
        if (object.has("difficulty")) {
            this.addStringRestriction(object.get("difficulty"), restrictions.difficulties);
        }
        if (object.has("dimension")) {
            this.addIdentifierRestriction(object.get("dimension"), restrictions.dimensions);
        }
        if (object.has("biome")) {
            this.addIdentifierRestriction(object.get("biome"), restrictions.biomes);
        }
        if (object.has("biomes")) {
            this.addIdentifierRestriction(object.get("biomes"), restrictions.biomes);
        }

        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            this.collectContextRestrictions(entry.getValue(), restrictions);
        }
    }

    /**
     * Adds one lowercase string, or each element of an array recursively. Nested objects are
     * ignored.
     */
    private void addStringRestriction(JsonElement element, Set<String> target) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) {
                this.addStringRestriction(value, target);
            }
            return;
        }
        if (element.isJsonPrimitive()) {
            target.add(element.getAsString()
                    .toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Same collection rule as addStringRestriction, applied to dimension and biome ids.
     */
    private void addIdentifierRestriction(JsonElement element, Set<String> target) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement value : element.getAsJsonArray()) {
                this.addIdentifierRestriction(value, target);
            }
            return;
        }
        if (element.isJsonPrimitive()) {
            target.add(element.getAsString()
                    .toLowerCase(Locale.ROOT));
        }
    }

    /**
     * Picks icon and name by category. A block table whose id is also an item uses that item's
     * stack and hover name, otherwise a prettified id. Mobs use their spawn egg and translated
     * entity name. Chests and gameplay use a fixed icon and a prettified table path.
     */
    private NaturalRecipeLayoutRenderer.DropSource buildDropSource(
            DropCategory category,
            ResourceLocation sourceId,
            Float chance
    ) {
        ItemStack icon = ItemStack.EMPTY;
        Component name = Component.translatable("screen.just_enough_crafting_tree.natural.unknown");

        switch (category) {
            case BLOCK -> {
                if (sourceId != null && BuiltInRegistries.ITEM.containsKey(sourceId)) {
                    icon = new ItemStack(BuiltInRegistries.ITEM.get(sourceId));
                    name = icon.getHoverName();
                } else if (sourceId != null) {
                    name = Component.literal(this.prettyName(sourceId));
                }
            }
            case MOB -> {
                icon = this.spawnEggForEntity(sourceId);
                if (sourceId != null) {
                    name = Component.translatable("entity." + sourceId.getNamespace() + "." + sourceId.getPath());
                }
            }
            case CHEST -> {
                icon = this.chestIcon(sourceId);
                name = sourceId == null
                        ? Component.translatable("screen.just_enough_crafting_tree.natural.unknown")
                        : Component.literal(this.prettyName(sourceId));
            }
            case GAMEPLAY -> {
                icon = this.gameplayIcon(sourceId);
                name = sourceId == null
                        ? Component.translatable("screen.just_enough_crafting_tree.natural.unknown")
                        : Component.literal(this.prettyName(sourceId));
            }
        }

        return new NaturalRecipeLayoutRenderer.DropSource(icon, name, chance);
    }

    /**
     * Table paths are relative to the chests folder. For example "village/village_plains_house"
     * gives a barrel, an end_city path an ender chest, and anything else a chest.
     */
    private ItemStack chestIcon(ResourceLocation sourceId) {
        if (sourceId != null) {
            String path = sourceId.getPath();
            if (path.contains("village")) {
                return new ItemStack(Items.BARREL);
            }
            if (path.contains("end_city")) {
                return new ItemStack(Items.ENDER_CHEST);
            }
        }
        return new ItemStack(Items.CHEST);
    }

    /**
     * A path containing "fishing" gives a fishing rod, "piglin_bartering" matches "barter" and
     * gives a gold ingot, and anything else a compass.
     */
    private ItemStack gameplayIcon(ResourceLocation sourceId) {
        if (sourceId != null) {
            String path = sourceId.getPath();
            if (path.contains("fishing")) {
                return new ItemStack(Items.FISHING_ROD);
            }
            if (path.contains("barter")) {
                return new ItemStack(Items.GOLD_INGOT);
            }
        }
        return new ItemStack(Items.COMPASS);
    }

    /**
     * Uses the last path segment with underscores as spaces and the first letter capitalized.
     * "village/village_plains_house" becomes "Village plains house". A path ending in '/' has an
     * empty tail, so the full id is returned.
     */
    private String prettyName(ResourceLocation id) {
        String path = id.getPath();
        int slash = path.lastIndexOf('/');
        String tail = slash >= 0 ? path.substring(slash + 1) : path;
        if (tail.isEmpty()) {
            return id.toString();
        }
        String withSpaces = tail.replace('_', ' ');
        return Character.toUpperCase(withSpaces.charAt(0)) + withSpaces.substring(1);
    }

    /**
     * Flattens an id into one token for candidate ids and dedupe keys. Example:
     * "minecraft:village/village_plains_house" becomes "minecraft_village_village_plains_house".
     */
    private String sourceKey(ResourceLocation id) {
        if (id == null) {
            return "unknown";
        }
        return (id.getNamespace() + "_" + id.getPath())
                .replace('/', '_')
                .replace(':', '_');
    }

    /**
     * Looks for an item named "<entity path>_spawn_egg" in the entity's namespace;
     * minecraft:zombie maps to minecraft:zombie_spawn_egg. Returns an empty stack when there is no
     * such item.
     */
    private ItemStack spawnEggForEntity(ResourceLocation entityId) {
        if (entityId == null) {
            return ItemStack.EMPTY;
        }

        ResourceLocation eggId = ResourceLocation.fromNamespaceAndPath(
                entityId.getNamespace(),
                entityId.getPath() + "_spawn_egg"
        );
        if (BuiltInRegistries.ITEM.containsKey(eggId)) {
            return new ItemStack(BuiltInRegistries.ITEM.get(eggId));
        }

        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityId);
        if (type == null) {
            return ItemStack.EMPTY;
        }

        // No fallback icon when no matching spawn egg item exists.
        return ItemStack.EMPTY;
    }

    /**
     * Lists JSON files for a folder under several spellings: with and without the "worldgen/"
     * prefix, singular and plural loot folder names, and each also prefixed with "data/". Example:
     * "loot_table/blocks" is listed under four roots. The first file found for each normalized id
     * is kept.
     */
    private List<ResourceEntry> findResources(ResourceManager resources, String type) {
        List<String> roots = new ArrayList<>();
        roots.add(type);

        if (type.startsWith("worldgen/")) {
            roots.add(type.substring("worldgen/".length()));
        } else if (type.startsWith("configured_feature") || type.startsWith("placed_feature") || type.startsWith(
                "biome") || type.startsWith("dimension")) {
            roots.add("worldgen/" + type);
        }

        if (type.startsWith("loot_table/")) {
            roots.add("loot_tables/" + type.substring("loot_table/".length()));
        } else if (type.startsWith("loot_tables/")) {
            roots.add("loot_table/" + type.substring("loot_tables/".length()));
        }

        Map<String, ResourceEntry> resolved = new LinkedHashMap<>();
        for (String root : roots) {
            this.collectResources(resources, root, resolved);
            if (!root.startsWith("data/")) {
                this.collectResources(resources, "data/" + root, resolved);
            }
        }

        return new ArrayList<>(resolved.values());
    }

    private void collectResources(
            ResourceManager resources,
            String root,
            Map<String, ResourceEntry> target
    ) {
        // Only files ending in ".json" are listed; other files in the folder are ignored.
        Map<ResourceLocation, Resource> listed = resources.listResources(
                root,
                id -> id.getPath()
                        .endsWith(".json")
        );
        if (listed.isEmpty()) {
            return;
        }

        for (var entry : listed.entrySet()) {
            ResourceLocation normalized = this.normalizeResourceId(entry.getKey(), root);
            if (normalized == null) {
                continue;
            }
            // putIfAbsent makes earlier roots win, so the spelling passed in by the caller takes
            // precedence over its alternates.
            target.putIfAbsent(
                    normalized.toString(),
                    new ResourceEntry(normalized, entry.getValue())
            );
        }
    }

    /**
     * Strips the scanned root and the ".json" suffix so ids are relative to the folder. Example:
     * "minecraft:loot_table/blocks/iron_ore.json" under root "loot_table/blocks" becomes
     * "minecraft:iron_ore". Returns null for paths outside the root or with nothing left.
     */
    private ResourceLocation normalizeResourceId(ResourceLocation raw, String root) {
        String fullPath = raw.getPath();
        String expectedRoot = root;
        if (expectedRoot.startsWith("data/")) {
            expectedRoot = expectedRoot.substring("data/".length());
        }
        if (fullPath.startsWith("data/")) {
            fullPath = fullPath.substring("data/".length());
        }
        // Checked with a trailing slash, so root "loot_table/blocks" does not claim a sibling
        // folder such as "loot_table/blocks_extra".
        if (!fullPath.startsWith(expectedRoot + "/")) {
            return null;
        }

        String relative = fullPath.substring(expectedRoot.length() + 1);
        if (relative.endsWith(".json")) {
            relative = relative.substring(0, relative.length() - ".json".length());
        }
        if (relative.isEmpty()) {
            return null;
        }

        return ResourceLocation.fromNamespaceAndPath(raw.getNamespace(), relative);
    }

    /**
     * Stops at the first entry in the first pool, in file order, that names the item. Its chance
     * is the pool's random chance times the chance found along the entry's path. A null chance
     * means no random_chance condition was found on that path.
     */
    private EntryChanceMatch findChanceForItem(JsonObject root, String itemId) {
        JsonArray pools = root.getAsJsonArray("pools");
        if (pools == null) {
            return new EntryChanceMatch(false, null);
        }

        for (JsonElement poolElement : pools) {
            JsonObject pool = poolElement.getAsJsonObject();
            Float poolChance = this.findRandomChance(pool);
            JsonArray entries = pool.getAsJsonArray("entries");
            if (entries == null) {
                continue;
            }
            for (JsonElement entryElement : entries) {
                JsonObject entry = entryElement.getAsJsonObject();
                EntryChanceMatch entryMatch = this.findEntryChance(entry, itemId);
                if (entryMatch.matched) {
                    return new EntryChanceMatch(true, this.combineChance(poolChance, entryMatch.chance));
                }
            }
        }

        return new EntryChanceMatch(false, null);
    }

    /**
     * Matches an item entry by exact name. Otherwise it searches "children" and then "entries",
     * multiplying chances along the way. Example: an entry chance of 0.5 above a child chance of
     * 0.2 gives 0.1.
     */
    private EntryChanceMatch findEntryChance(JsonObject entry, String itemId) {
        Float entryChance = this.findRandomChance(entry);
        String type = this.getString(entry, "type");
        String name = this.getString(entry, "name");

        if (type != null && type.contains("item") && itemId.equals(name)) {
            return new EntryChanceMatch(true, entryChance);
        }

        JsonArray children = entry.getAsJsonArray("children");
        if (children != null) {
            for (JsonElement child : children) {
                if (!child.isJsonObject()) {
                    continue;
                }
                EntryChanceMatch childChance = this.findEntryChance(child.getAsJsonObject(), itemId);
                if (childChance.matched) {
                    return new EntryChanceMatch(
                            true,
                            this.combineChance(entryChance, childChance.chance)
                    );
                }
            }
        }

        JsonArray nested = entry.getAsJsonArray("entries");
        if (nested != null) {
            for (JsonElement child : nested) {
                if (!child.isJsonObject()) {
                    continue;
                }
                EntryChanceMatch nestedChance = this.findEntryChance(child.getAsJsonObject(), itemId);
                if (nestedChance.matched) {
                    return new EntryChanceMatch(
                            true,
                            this.combineChance(entryChance, nestedChance.chance)
                    );
                }
            }
        }

        return new EntryChanceMatch(false, null);
    }

    /**
     * Returns the first readable random-chance value among the conditions. The with_looting
     * variant yields its base "chance". The enchanted-bonus variant has no "chance" field, so the
     * first test falls through and it yields unenchanted_chance, or else the enchanted base.
     */
    private Float findRandomChance(JsonObject object) {
        JsonArray conditions = object.getAsJsonArray("conditions");
        if (conditions == null) {
            return null;
        }

        for (JsonElement conditionElement : conditions) {
            JsonObject condition = conditionElement.getAsJsonObject();
            String type = this.getString(condition, "condition");
            if (type == null) {
                type = this.getString(condition, "type");
            }
            if (type == null) {
                continue;
            }

            if (type.contains("random_chance")) {
                Float chance = this.getFloat(condition, "chance");
                if (chance != null) {
                    return chance;
                }
            }

            if (type.contains("random_chance_with_enchanted_bonus")) {
                Float unenchanted = this.getFloat(condition, "unenchanted_chance");
                if (unenchanted != null) {
                    return unenchanted;
                }
                JsonObject enchanted = condition.getAsJsonObject("enchanted_chance");
                if (enchanted != null) {
                    Float base = this.getFloat(enchanted, "base");
                    if (base != null) {
                        return base;
                    }
                }
            }
        }

        return null;
    }

    /**
     * A null side counts as certain, so chances combine like probabilities only when both are
     * known. Example: 0.5 and 0.2 give 0.1.
     */
    private Float combineChance(Float left, Float right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left * right;
    }

    /**
     * Heuristic for unknown "raw_" items. It shows the best-ranked ore candidate across the whole
     * world height, with no count, size or chance.
     */
    private void addHeuristicRawOreFallback(Item item, ItemStack target, List<RecipeCandidate> candidates) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        String path = itemId.getPath()
                .toLowerCase(Locale.ROOT);
        if (!path.startsWith("raw_")) {
            return;
        }

        List<ResourceLocation> oreCandidates = this.findOreItemCandidates(itemId);
        if (oreCandidates.isEmpty()) {
            return;
        }

        ResourceLocation oreId = oreCandidates.get(0);
        if (BuiltInRegistries.ITEM.containsKey(oreId)) {
            this.addOreFallback(
                    candidates,
                    target,
                    new ItemStack(BuiltInRegistries.ITEM.get(oreId)),
                    this.worldBottomY(),
                    this.worldTopY(),
                    null,
                    null,
                    null
            );
        }
    }

    /**
     * Collects ore item ids likely to relate to the target. It takes the target itself if it is an
     * ore, the conventional "<material>_ore", and then every same-namespace ore path containing
     * the material. Only when that finds nothing are other namespaces searched. Example:
     * minecraft:raw_iron gives iron_ore and then deepslate_iron_ore.
     */
    private List<ResourceLocation> findOreItemCandidates(ResourceLocation targetId) {
        String targetPath = targetId.getPath()
                .toLowerCase(Locale.ROOT);
        String namespace = targetId.getNamespace();
        String oreMaterial = this.oreMaterialRoot(targetPath);

        Set<ResourceLocation> candidates = new LinkedHashSet<>();

        if (targetPath.endsWith("_ore") || targetPath.contains("_ore_")) {
            candidates.add(targetId);
        }

        if (!oreMaterial.isEmpty()) {
            ResourceLocation conventional = ResourceLocation.fromNamespaceAndPath(
                    namespace,
                    oreMaterial + "_ore"
            );
            if (BuiltInRegistries.ITEM.containsKey(conventional)) {
                candidates.add(conventional);
            }
        }

        for (ResourceLocation currentId : BuiltInRegistries.ITEM.keySet()) {
            String currentPath = currentId.getPath()
                    .toLowerCase(Locale.ROOT);
            if (!(currentPath.endsWith("_ore") || currentPath.contains("_ore_"))) {
                continue;
            }
            if (!currentId.getNamespace()
                    .equals(namespace)) {
                continue;
            }
            if (!oreMaterial.isEmpty() && !currentPath.contains(oreMaterial)) {
                continue;
            }
            candidates.add(currentId);
        }

        if (candidates.isEmpty() && !oreMaterial.isEmpty()) {
            for (ResourceLocation currentId : BuiltInRegistries.ITEM.keySet()) {
                String currentPath = currentId.getPath()
                        .toLowerCase(Locale.ROOT);
                if (!(currentPath.endsWith("_ore") || currentPath.contains("_ore_"))) {
                    continue;
                }
                if (!currentPath.contains(oreMaterial)) {
                    continue;
                }
                candidates.add(currentId);
            }
        }

        // List.sort is stable, so ids with equal priority keep the order in which they were found.
        List<ResourceLocation> ordered = new ArrayList<>(candidates);
        ordered.sort(Comparator.comparingInt(id -> this.oreCandidatePriority(
                id.getPath()
                        .toLowerCase(Locale.ROOT),
                oreMaterial
        )));
        return ordered;
    }

    /**
     * Exact "<material>_ore" ranks 0, variants ending in it such as "deepslate_iron_ore" rank 1,
     * other deepslate ores 2, and everything else 3.
     */
    private int oreCandidatePriority(String path, String oreMaterial) {
        if (!oreMaterial.isEmpty() && path.equals(oreMaterial + "_ore")) {
            return 0;
        }
        if (!oreMaterial.isEmpty() && path.endsWith(oreMaterial + "_ore")) {
            return 1;
        }
        if (path.startsWith("deepslate_")) {
            return 2;
        }
        return 3;
    }

    /**
     * Derives the material token from a path. "raw_gold" gives "gold", "deepslate_gold_ore" gives
     * "deepslate_gold", and "gold_ore_cluster" gives "gold". Paths without these markers, such as
     * "gold_ingot", are returned whole.
     */
    private String oreMaterialRoot(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }

        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.startsWith("raw_")) {
            return lower.substring("raw_".length());
        }
        if (lower.endsWith("_ore")) {
            return lower.substring(0, lower.length() - "_ore".length());
        }
        if (lower.contains("_ore_")) {
            int idx = lower.indexOf("_ore_");
            return lower.substring(0, idx);
        }
        return lower;
    }

    /**
     * Accepts a target whose path contains "_ore" and, when a material is known, that material
     * too. A parsed id is checked on its path, and an unparsable name on the part after its colon
     * or on the whole string.
     */
    private boolean isLikelyMatchingOreTarget(ResourceLocation stateId, String normalizedStateName, String oreMaterial) {
        if (stateId != null) {
            String stateIdPath = stateId.getPath()
                    .toLowerCase(Locale.ROOT);
            return stateIdPath.contains("_ore") && (oreMaterial.isEmpty() || stateIdPath.contains(oreMaterial));
        }

        if (normalizedStateName.contains(":")) {
            String path = normalizedStateName.substring(normalizedStateName.indexOf(':') + 1);
            return path.contains("_ore") && (oreMaterial.isEmpty() || path.contains(oreMaterial));
        }

        return normalizedStateName.contains("_ore")
                && (oreMaterial.isEmpty() || normalizedStateName.contains(oreMaterial));
    }

    /**
     * True when the exact id string appears anywhere in the feature value: as a plain string,
     * inside an array, or within an inline feature object's members, searched recursively.
     */
    private boolean referencesConfiguredFeature(JsonElement featureElement, ResourceLocation configuredFeature) {
        if (featureElement == null || featureElement.isJsonNull() || configuredFeature == null) {
            return false;
        }

        String expectedId = configuredFeature.toString();
        if (featureElement.isJsonPrimitive()) {
            return expectedId.equals(featureElement.getAsString());
        }

        if (featureElement.isJsonArray()) {
            for (JsonElement child : featureElement.getAsJsonArray()) {
                if (this.referencesConfiguredFeature(child, configuredFeature)) {
                    return true;
                }
            }
            return false;
        }

        if (!featureElement.isJsonObject()) {
            return false;
        }

        JsonObject object = featureElement.getAsJsonObject();
        for (Map.Entry<String, JsonElement> member : object.entrySet()) {
            if (this.referencesConfiguredFeature(member.getValue(), configuredFeature)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hard-coded ore data for the three raw ores, with fixed Y range, count and size and no
     * chance. Every other item goes through the name-based heuristic.
     */
    private void addVanillaFallbackCandidates(Item item, ItemStack target, List<RecipeCandidate> candidates) {
        if (item == Items.RAW_IRON) {
            this.addOreFallback(
                    candidates,
                    target,
                    new ItemStack(Items.IRON_ORE),
                    -64,
                    320,
                    90,
                    9,
                    null
            );
        } else if (item == Items.RAW_GOLD) {
            this.addOreFallback(
                    candidates,
                    target,
                    new ItemStack(Items.GOLD_ORE),
                    -64,
                    32,
                    50,
                    9,
                    null
            );
        } else if (item == Items.RAW_COPPER) {
            this.addOreFallback(
                    candidates,
                    target,
                    new ItemStack(Items.COPPER_ORE),
                    -16,
                    112,
                    16,
                    10,
                    null
            );
        } else {
            this.addHeuristicRawOreFallback(item, target, candidates);
        }
    }

    /**
     * Builds an ore candidate with an UNKNOWN distribution and no density profile. All fallbacks
     * share one candidate id, and only one is added per build.
     */
    private void addOreFallback(
            List<RecipeCandidate> candidates,
            ItemStack target,
            ItemStack oreBlock,
            int minY,
            int maxY,
            Integer count,
            Integer size,
            Float chancePerChunk
    ) {
        NaturalRecipeLayoutRenderer.OreStats stats = new NaturalRecipeLayoutRenderer.OreStats(
                minY,
                maxY,
                count,
                size,
                chancePerChunk,
                NaturalRecipeLayoutRenderer.OreDistribution.UNKNOWN,
                null,
                null
        );
        candidates.add(new RecipeCandidate(
                "just_enough_crafting_tree:natural/ore",
                1,
                List.of(),
                List.of(),
                NaturalRecipeLayoutRenderer.ore(target, oreBlock, stats)
        ));
    }

    /**
     * Joins lines without separators. JSON treats line breaks as whitespace, so parsing is
     * unaffected, and the substring prefilters search this joined text. The stream is closed by
     * the try block, and a read failure gives null.
     */
    private String readResource(Resource resource) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                resource.open(),
                StandardCharsets.UTF_8
        ))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Any exception gives null, whether from malformed text, a root that is not an object, or null
     * text.
     */
    private JsonObject parse(String text) {
        try {
            return JsonParser.parseString(text)
                    .getAsJsonObject();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Non-primitive values give null. Numbers and booleans come back as their string form.
     */
    private String getString(JsonObject json, String key) {
        if (json == null || !json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    /**
     * Arrays and objects give null, so a count given as a number provider object reads as absent
     * here.
     */
    private Integer getInt(JsonObject json, String key) {
        if (json == null || !json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsInt();
    }

    private Float getFloat(JsonObject json, String key) {
        if (json == null || !json.has(key)) {
            return null;
        }
        JsonElement element = json.get(key);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsFloat();
    }

    /**
     * Both min_inclusive and max_inclusive must resolve, or no range is returned. The plateau is
     * read only if present.
     */
    private HeightRange parseHeightRange(JsonObject heightObject) {
        if (heightObject == null) {
            return null;
        }

        JsonObject minInclusive = heightObject.getAsJsonObject("min_inclusive");
        JsonObject maxInclusive = heightObject.getAsJsonObject("max_inclusive");
        Integer minY = this.extractHeight(minInclusive);
        Integer maxY = this.extractHeight(maxInclusive);
        if (minY == null || maxY == null) {
            return null;
        }

        String heightType = this.getString(heightObject, "type");
        NaturalRecipeLayoutRenderer.OreDistribution distribution = this.parseHeightDistribution(heightType);
        Integer plateau = this.getInt(heightObject, "plateau");
        return new HeightRange(minY, maxY, distribution, plateau);
    }

    private NaturalRecipeLayoutRenderer.OreDistribution parseHeightDistribution(String heightType) {
        if (heightType == null || heightType.isBlank()) {
            return NaturalRecipeLayoutRenderer.OreDistribution.UNKNOWN;
        }

        String normalized = heightType.toLowerCase(Locale.ROOT);
        // Checked before "biased_to_bottom", which is a substring of this type.
        if (normalized.contains("very_biased_to_bottom")) {
            return NaturalRecipeLayoutRenderer.OreDistribution.VERY_BIASED_BOTTOM;
        }
        if (normalized.contains("biased_to_bottom")) {
            return NaturalRecipeLayoutRenderer.OreDistribution.BIASED_BOTTOM;
        }
        if (normalized.contains("trapezoid")) {
            return NaturalRecipeLayoutRenderer.OreDistribution.TRAPEZOID;
        }
        if (normalized.contains("triangle")) {
            return NaturalRecipeLayoutRenderer.OreDistribution.TRIANGLE;
        }
        if (normalized.contains("uniform")) {
            return NaturalRecipeLayoutRenderer.OreDistribution.UNIFORM;
        }

        return NaturalRecipeLayoutRenderer.OreDistribution.UNKNOWN;
    }

    /**
     * Resolves an anchor object by its first present key: absolute, then below_top, then
     * above_bottom. Example: below_top 8 in a world whose top is 320 gives 312.
     */
    private Integer extractHeight(JsonObject anchor) {
        if (anchor == null) {
            return null;
        }

        Integer absolute = this.getInt(anchor, "absolute");
        if (absolute != null) {
            return absolute;
        }

        Integer belowTop = this.getInt(anchor, "below_top");
        if (belowTop != null) {
            return this.worldTopY() - belowTop;
        }

        Integer aboveBottom = this.getInt(anchor, "above_bottom");
        if (aboveBottom != null) {
            return this.worldBottomY() + aboveBottom;
        }

        return null;
    }

    /**
     * Uses -64 when no level is loaded.
     */
    private int worldBottomY() {
        return this.client.level == null ? -64 : this.client.level.getMinBuildHeight();
    }

    /**
     * Top is the minimum build height plus the dimension's height: a bottom of -64 and height 384
     * give 320. Uses 320 when no level is loaded.
     */
    private int worldTopY() {
        return this.client.level == null ? 320 : this.client.level.getMinBuildHeight()
                + this.client.level.dimensionType()
                .height();
    }

    /**
     * Defaults to normal difficulty, the overworld and plains when no level is loaded. The biome
     * is read at the player's position when a player exists, and every value is lowercased to
     * match collected restrictions. Player kill is always true.
     */
    private LootContext computeLootContext() {
        String difficulty = Difficulty.NORMAL.getKey()
                .toLowerCase(Locale.ROOT);
        String dimension = "minecraft:overworld";
        String biome = "minecraft:plains";

        if (this.client.level != null) {
            difficulty = this.client.level.getDifficulty()
                    .getKey()
                    .toLowerCase(Locale.ROOT);
            dimension = this.client.level.dimension()
                    .location()
                    .toString();
            if (this.client.player != null) {
                var biomeKey = this.client.level.getBiome(this.client.player.blockPosition())
                        .unwrapKey();
                if (biomeKey.isPresent()) {
                    biome = biomeKey.get()
                            .location()
                            .toString();
                }
            }
        }

        return new LootContext(difficulty, dimension.toLowerCase(Locale.ROOT), biome.toLowerCase(Locale.ROOT), true);
    }

    /**
     * Selects the icon and name rules in buildDropSource.
     */
    private enum DropCategory {
        BLOCK,
        MOB,
        CHEST,
        GAMEPLAY
    }

    /**
     * The id is already normalized relative to the scanned folder, e.g. minecraft:iron_ore for a
     * block table.
     */
    private record ResourceEntry(ResourceLocation id, Resource resource) {}

    /**
     * The source id is the normalized table id. It is used for dedupe keys and, for block tables,
     * as a possible ore block item id.
     */
    private record DropEntry(ResourceLocation sourceId, NaturalRecipeLayoutRenderer.DropSource source) {}

    /**
     * A match with a null chance means no random chance condition lay on the matched path.
     */
    private record EntryChanceMatch(boolean matched, Float chance) {}

    /**
     * Ore generation figures for one ore block and source. minY and maxY are always set, while
     * count, size, chance and plateau may be null.
     */
    private static final class OreStatsResult {
        private final ItemStack oreBlock;
        private final int minY;
        private final int maxY;
        private final Integer count;
        private final Integer size;
        private final Float chancePerChunk;
        private final NaturalRecipeLayoutRenderer.OreDistribution distribution;
        private final Integer plateau;
        private final ResourceLocation sourceId;
        /**
         * One value per Y level from minY to maxY, normalized so the peak is 1. Only the registry
         * path fills it; the other paths leave it null.
         */
        private final float[] densitySamples;

        private OreStatsResult(
                ItemStack oreBlock,
                int minY,
                int maxY,
                Integer count,
                Integer size,
                Float chancePerChunk,
                NaturalRecipeLayoutRenderer.OreDistribution distribution,
                Integer plateau,
                ResourceLocation sourceId,
                float[] densitySamples
        ) {
            this.oreBlock = oreBlock;
            this.minY = minY;
            this.maxY = maxY;
            this.count = count;
            this.size = size;
            this.chancePerChunk = chancePerChunk;
            this.distribution = distribution;
            this.plateau = plateau;
            this.sourceId = sourceId;
            this.densitySamples = densitySamples;
        }
    }

    /**
     * Inclusive height bounds with their distribution. The plateau is set only for trapezoid
     * heights.
     */
    private static final class HeightRange {
        private final int minY;
        private final int maxY;
        private final NaturalRecipeLayoutRenderer.OreDistribution distribution;
        private final Integer plateau;

        private HeightRange(
                int minY,
                int maxY,
                NaturalRecipeLayoutRenderer.OreDistribution distribution,
                Integer plateau
        ) {
            this.minY = minY;
            this.maxY = maxY;
            this.distribution = distribution;
            this.plateau = plateau;
        }
    }

    /**
     * One placed feature's contribution to the density profile: its range, expected placements per
     * chunk lookup and cluster size.
     */
    private record FeatureSample(
            HeightProvider provider,
            HeightRange range,
            float expectedPlacements,
            int clusterSize,
            ResourceLocation sourceId
    ) {}

    /**
     * The world conditions simulations run under. Every string is lowercased so it compares
     * directly with restriction sets.
     */
    private record LootContext(String difficultyId, String dimensionId, String biomeId, boolean killedByPlayer) {

        /**
         * Example: "normal|minecraft:overworld|minecraft:plains|true".
         */
        private String cacheKey() {
            return this.difficultyId + '|' + this.dimensionId + '|' + this.biomeId + '|' + this.killedByPlayer;
        }
    }

    /**
     * Difficulty, dimension and biome values gathered from one condition. An empty set places no
     * restriction on that dimension of the context.
     */
    private static final class ContextRestrictions {
        private final Set<String> difficulties = new LinkedHashSet<>();
        private final Set<String> dimensions = new LinkedHashSet<>();
        private final Set<String> biomes = new LinkedHashSet<>();

        /**
         * Every non-empty set must contain the context value. Example: difficulties {"hard"}
         * against "normal" fails, while empty sets always pass.
         */
        private boolean matches(LootContext context) {
            if (context == null) {
                return true;
            }

            boolean difficultyOk = this.difficulties.isEmpty() || this.difficulties.contains(context.difficultyId);
            boolean dimensionOk = this.dimensions.isEmpty() || this.dimensions.contains(context.dimensionId);
            boolean biomeOk = this.biomes.isEmpty() || this.biomes.contains(context.biomeId);
            return difficultyOk && dimensionOk && biomeOk;
        }
    }

    /**
     * Table-wide summary: flags for display lines, context restrictions used for filtering, and
     * unrecognized condition types kept as warnings.
     */
    private static final class MobConditionSummary {
        private boolean requiresPlayerKill;
        private boolean hasConditionalChance;
        private boolean hasLootingScaling;
        private final Set<String> difficulties = new LinkedHashSet<>();
        private final Set<String> dimensions = new LinkedHashSet<>();
        private final Set<String> biomes = new LinkedHashSet<>();
        private final Set<String> warnings = new LinkedHashSet<>();

        /**
         * Same rule as ContextRestrictions.matches, applied to restrictions merged from the whole
         * table.
         */
        private boolean matchesContext(LootContext context) {
            boolean difficultyOk = this.difficulties.isEmpty() || this.difficulties.contains(context.difficultyId);
            boolean dimensionOk = this.dimensions.isEmpty() || this.dimensions.contains(context.dimensionId);
            boolean biomeOk = this.biomes.isEmpty() || this.biomes.contains(context.biomeId);
            return difficultyOk && dimensionOk && biomeOk;
        }
    }

    /**
     * chances and expectedPerKill are indexed by looting level, from 0 to LOOTING_LEVEL_COUNT - 1.
     */
    private record MobDropComputation(
            float[] chances,
            float[] expectedPerKill,
            List<Component> conditions,
            List<Component> warnings
    ) {}

    /**
     * chance is the share of sampled kills that yield the item, and expectedPerKill is the mean
     * number of items per kill.
     */
    private record MobSimulationResult(float chance, float expectedPerKill) {}

}
