/*
 * Keeps the user's tree choices across sessions in a pretty-printed JSON file in the platform
 * config directory. It holds a preferred recipe index per item, a chosen ingredient item per
 * string key, expanded tree paths, allow and deny item sets, disabled recipe method keys per
 * component key, and a target frame rate for tree loading. load builds an instance from the file,
 * dropping entries whose item ids are not registered or whose keys break the size limits. Callers
 * change the live collections returned by the accessors and then call save. save writes a fresh
 * PreferencesData after applying the same limits again. Items are kept as Item objects in memory
 * and as registry id strings on disk.
 */
package com.prilano.just_enough_crafting_tree.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.PlatformServices;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class JustEnoughCraftingTreePreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = PlatformServices.getConfigDir().resolve("just_enough_crafting_tree_preferences.json");
    /**
     * Bounds on the file and on what load and save keep: a 4 MiB file, 1024 expanded paths, path
     * keys up to 4096 characters with at most 30 slashes, method keys up to 1024 characters, and
     * 512 components with at most 128 methods each.
     */
    private static final long MAX_FILE_BYTES = 4L * 1024 * 1024;
    private static final int MAX_EXPANDED_PATHS = 1024;
    private static final int MAX_PATH_KEY_LENGTH = 4096;
    private static final int MAX_PATH_SEGMENTS = 30;
    private static final int MAX_METHOD_KEY_LENGTH = 1024;
    private static final int MAX_METHOD_COMPONENTS = 512;
    private static final int MAX_METHODS_PER_COMPONENT = 128;
    /**
     * Target frame rate for tree loading; stored values are held between 30 and 240, and 0 or
     * below falls back to this default.
     */
    public static final int DEFAULT_TREE_LOADING_TARGET_FPS = 50;
    private static final int MIN_TREE_LOADING_TARGET_FPS = 30;
    private static final int MAX_TREE_LOADING_TARGET_FPS = 240;

    private final Map<Item, Integer> recipePreference = new HashMap<>();
    private final Map<String, Item> ingredientPreference = new HashMap<>();
    /**
     * Only true entries are loaded or saved, so after a save and reload a false value and a
     * missing key read the same.
     */
    private final Map<String, Boolean> expandedPreference = new HashMap<>();
    private final Set<Item> naturalAllow = new HashSet<>();
    private final Set<Item> naturalDeny = new HashSet<>();
    private final Map<String, Set<String>> disabledRecipeMethodsByComponent = new HashMap<>();
    private int treeLoadingTargetFps = DEFAULT_TREE_LOADING_TARGET_FPS;

    /**
     * Returns the defaults for a missing file or a failed size check. A read or parse error also
     * yields the defaults, because Gson parses the whole file before any entry is copied.
     */
    public static JustEnoughCraftingTreePreferences load() {
        JustEnoughCraftingTreePreferences prefs = new JustEnoughCraftingTreePreferences();
        if (!Files.exists(FILE)) {
            return prefs;
        }
        try {
            // An oversized file is replaced by the defaults instead of being parsed.
            if (Files.size(FILE) > MAX_FILE_BYTES) {
                JustEnoughCraftingTree.LOGGER.warn("Resetting oversized JECT preferences file {} ({} bytes)", FILE, Files.size(FILE));
                prefs.save();
                return prefs;
            }
        } catch (IOException ex) {
            // Unlike the oversized case, nothing is written back here.
            JustEnoughCraftingTree.LOGGER.warn("Failed to inspect tree preferences file {}", FILE, ex);
            return prefs;
        }
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            PreferencesData data = GSON.fromJson(reader, PreferencesData.class);
            // Gson returns null for an empty file, which keeps the defaults; a section set to null
            // is read as empty.
            if (data == null) {
                return prefs;
            }
            for (Map.Entry<String, Integer> entry : Objects.requireNonNullElse(data.recipePreference, Map.<String, Integer>of()).entrySet()) {
                Item item = parseItem(entry.getKey());
                if (item != null && entry.getValue() != null) {
                    // Unregistered item ids and null values are skipped; negative indexes are
                    // raised to 0.
                    prefs.recipePreference.put(item, Math.max(0, entry.getValue()));
                }
            }
            for (Map.Entry<String, String> entry : Objects.requireNonNullElse(data.ingredientPreference, Map.<String, String>of()).entrySet()) {
                Item item = parseItem(entry.getValue());
                if (item != null) {
                    prefs.ingredientPreference.put(entry.getKey(), item);
                }
            }
            for (Map.Entry<String, Boolean> entry : Objects.requireNonNullElse(data.expandedPreference, Map.<String, Boolean>of()).entrySet()) {
                // The cap counts stored entries, so rejected keys do not use it up; with 1500
                // valid true entries only the first 1024 met in iteration order are kept.
                if (prefs.expandedPreference.size() >= MAX_EXPANDED_PATHS) {
                    break;
                }
                // isSafePathKey accepts only non-blank keys of at most 4096 characters with at
                // most 30 slashes; false values are dropped as well.
                if (Boolean.TRUE.equals(entry.getValue()) && isSafePathKey(entry.getKey())) {
                    prefs.expandedPreference.put(entry.getKey(), entry.getValue());
                }
            }
            for (String rawId : Objects.requireNonNullElse(data.naturalAllow, Set.<String>of())) {
                Item item = parseItem(rawId);
                if (item != null) {
                    prefs.naturalAllow.add(item);
                }
            }
            for (String rawId : Objects.requireNonNullElse(data.naturalDeny, Set.<String>of())) {
                Item item = parseItem(rawId);
                if (item != null) {
                    prefs.naturalDeny.add(item);
                }
            }
            for (Map.Entry<String, Set<String>> entry : Objects.requireNonNullElse(data.disabledRecipeMethodsByComponent, Map.<String, Set<String>>of()).entrySet()) {
                // Components past the 512th stored one, blank or over-long keys and null method
                // sets are skipped; once the cap is reached, every later entry is skipped too.
                if (prefs.disabledRecipeMethodsByComponent.size() >= MAX_METHOD_COMPONENTS || !isSafeComponentKey(entry.getKey()) || entry.getValue() == null) {
                    continue;
                }
                Set<String> methods = new HashSet<>();
                for (String methodKey : entry.getValue()) {
                    if (methods.size() >= MAX_METHODS_PER_COMPONENT) {
                        break;
                    }
                    if (isSafeMethodKey(methodKey)) {
                        methods.add(methodKey);
                    }
                }
                // A component whose methods were all rejected is not stored, so right after
                // loading each stored key has a non-empty set.
                if (!methods.isEmpty()) {
                    prefs.disabledRecipeMethodsByComponent.put(entry.getKey(), methods);
                }
            }
            prefs.treeLoadingTargetFps = clampTreeLoadingTargetFps(data.treeLoadingTargetFps);
        } catch (IOException | JsonParseException ex) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to load tree preferences from {}", FILE, ex);
        }
        return prefs;
    }

    /**
     * Rebuilds the JSON form from the live collections and overwrites the file, creating the
     * config directory when missing; write failures are only logged, and the in-memory state stays
     * as it was.
     */
    public void save() {
        PreferencesData data = new PreferencesData();
        for (Map.Entry<Item, Integer> entry : recipePreference.entrySet()) {
            // Items are written as their registry id strings, the same form parseItem reads back.
            data.recipePreference.put(BuiltInRegistries.ITEM.getKey(entry.getKey()).toString(), entry.getValue());
        }
        for (Map.Entry<String, Item> entry : ingredientPreference.entrySet()) {
            data.ingredientPreference.put(entry.getKey(), BuiltInRegistries.ITEM.getKey(entry.getValue()).toString());
        }
        for (Map.Entry<String, Boolean> entry : expandedPreference.entrySet()) {
            // The load limits are applied again, so entries added beyond them through the
            // accessors are left out of the file. Because the source is a HashMap, which entries
            // survive the cap depends on its iteration order.
            if (data.expandedPreference.size() >= MAX_EXPANDED_PATHS) {
                break;
            }
            if (Boolean.TRUE.equals(entry.getValue()) && isSafePathKey(entry.getKey())) {
                data.expandedPreference.put(entry.getKey(), true);
            }
        }
        for (Item item : naturalAllow) {
            data.naturalAllow.add(BuiltInRegistries.ITEM.getKey(item).toString());
        }
        for (Item item : naturalDeny) {
            data.naturalDeny.add(BuiltInRegistries.ITEM.getKey(item).toString());
        }
        for (Map.Entry<String, Set<String>> entry : disabledRecipeMethodsByComponent.entrySet()) {
            // Null or empty method sets are skipped as well, so no component is written with
            // nothing disabled.
            if (data.disabledRecipeMethodsByComponent.size() >= MAX_METHOD_COMPONENTS || !isSafeComponentKey(entry.getKey()) || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            Set<String> methods = new HashSet<>();
            for (String methodKey : entry.getValue()) {
                if (methods.size() >= MAX_METHODS_PER_COMPONENT) {
                    break;
                }
                if (isSafeMethodKey(methodKey)) {
                    methods.add(methodKey);
                }
            }
            if (!methods.isEmpty()) {
                data.disabledRecipeMethodsByComponent.put(entry.getKey(), methods);
            }
        }
        data.treeLoadingTargetFps = treeLoadingTargetFps;
        try {
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException ex) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to save tree preferences to {}", FILE, ex);
        }
    }

    /**
     * The accessors hand out the live collections, not copies; changes through them take effect at
     * once and reach the file only on the next save.
     */
    public Map<Item, Integer> recipePreference() {
        return recipePreference;
    }

    public Map<String, Item> ingredientPreference() {
        return ingredientPreference;
    }

    public Map<String, Boolean> expandedPreference() {
        return expandedPreference;
    }

    public Set<Item> naturalAllow() {
        return naturalAllow;
    }

    public Set<Item> naturalDeny() {
        return naturalDeny;
    }

    public Map<String, Set<String>> disabledRecipeMethodsByComponent() {
        return disabledRecipeMethodsByComponent;
    }

    public int treeLoadingTargetFps() {
        return treeLoadingTargetFps;
    }

    public void setTreeLoadingTargetFps(int treeLoadingTargetFps) {
        this.treeLoadingTargetFps = clampTreeLoadingTargetFps(treeLoadingTargetFps);
    }

    private static Item parseItem(String rawId) {
        // tryParse yields null for a malformed id, and the containsKey check stops a well-formed
        // but unregistered id from reaching get, so both cases return null.
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return null;
        }
        return BuiltInRegistries.ITEM.get(id);
    }

    private static boolean isSafePathKey(String pathKey) {
        if (pathKey == null || pathKey.isBlank() || pathKey.length() > MAX_PATH_KEY_LENGTH) {
            return false;
        }
        // Slashes are counted, not segments: a key with 30 slashes passes and one with 31 fails as
        // soon as the 31st is seen.
        int segments = 0;
        for (int i = 0; i < pathKey.length(); i++) {
            if (pathKey.charAt(i) == '/' && ++segments > MAX_PATH_SEGMENTS) {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafeMethodKey(String methodKey) {
        return methodKey != null && !methodKey.isBlank() && methodKey.length() <= MAX_METHOD_KEY_LENGTH;
    }

    private static boolean isSafeComponentKey(String componentKey) {
        // Component keys share the path key length limit but have no slash limit.
        return componentKey != null && !componentKey.isBlank() && componentKey.length() <= MAX_PATH_KEY_LENGTH;
    }

    private static int clampTreeLoadingTargetFps(int value) {
        // Values of 0 or below map to the default 50; the rest are clamped to 30 through 240, so
        // 500 gives 240 and 10 gives 30.
        if (value <= 0) {
            return DEFAULT_TREE_LOADING_TARGET_FPS;
        }
        return Math.max(MIN_TREE_LOADING_TARGET_FPS, Math.min(MAX_TREE_LOADING_TARGET_FPS, value));
    }

    /**
     * The JSON shape read and written by Gson, whose field names become the JSON keys; item ids
     * appear here as strings, and every section starts empty.
     */
    private static final class PreferencesData {
        private final Map<String, Integer> recipePreference = new HashMap<>();
        private final Map<String, String> ingredientPreference = new HashMap<>();
        private final Map<String, Boolean> expandedPreference = new HashMap<>();
        private final Set<String> naturalAllow = new HashSet<>();
        private final Set<String> naturalDeny = new HashSet<>();
        private final Set<String> disabledRecipeMethods = new HashSet<>();
        private final Map<String, Set<String>> disabledRecipeMethodsByComponent = new HashMap<>();
        private int treeLoadingTargetFps = JustEnoughCraftingTreePreferences.DEFAULT_TREE_LOADING_TARGET_FPS;
    }
}
