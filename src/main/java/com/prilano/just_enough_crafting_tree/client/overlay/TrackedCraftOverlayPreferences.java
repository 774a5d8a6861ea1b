/*
 * Keeps the tracked-craft overlay's anchor, x/y offsets and scale, and loads and saves them as a
 * pretty-printed JSON file in the config directory. load starts from a default instance and copies
 * fields from the parsed PreferencesData, falling back per field when a value is missing,
 * non-finite or invalid. save copies the fields into a fresh PreferencesData and writes it. The
 * setters apply the same checks as load, so the fields always hold a known anchor, finite offsets
 * and a positive finite scale.
 */
package com.prilano.just_enough_crafting_tree.client.overlay;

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
import java.util.Objects;

final class TrackedCraftOverlayPreferences {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved once when the class initialises, so the loader must install the config-directory
     * supplier in PlatformServices before this class is first used; otherwise the file is read and
     * written under the working directory.
     */
    private static final Path FILE = PlatformServices.getConfigDir().resolve(
            "just_enough_crafting_tree_overlay_preferences.json"
    );
    private static final float DEFAULT_SCALE = 1.0F;

    private TrackedCraftOverlayAnchor anchor = TrackedCraftOverlayAnchor.TOP_CENTER;
    private double offsetX;
    private double offsetY;
    private float scale = DEFAULT_SCALE;

    static TrackedCraftOverlayPreferences load() {
        TrackedCraftOverlayPreferences preferences = new TrackedCraftOverlayPreferences();
        if (!Files.exists(FILE)) {
            return preferences;
        }

        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            // Gson yields null for an empty file, which leaves every default in place.
            PreferencesData data = GSON.fromJson(reader, PreferencesData.class);
            if (data == null) {
                return preferences;
            }

            preferences.anchor = parseAnchor(data.anchor);
            // A missing offset keeps PreferencesData's 0, and NaN or infinity is also replaced by
            // 0.
            preferences.offsetX = Double.isFinite(data.offsetX) ? data.offsetX : 0.0D;
            preferences.offsetY = Double.isFinite(data.offsetY) ? data.offsetY : 0.0D;
            // Example: a stored scale of -2, 0 or NaN gives 1.0, while 1.5 is kept.
            preferences.scale = Float.isFinite(data.scale) && data.scale > 0.0F ? data.scale : DEFAULT_SCALE;
            return preferences;
        } catch (IOException | JsonParseException exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to load overlay preferences from {}", FILE, exception);
            return preferences;
        }
    }

    void save() {
        PreferencesData data = new PreferencesData();
        data.anchor = this.anchor.name();
        data.offsetX = this.offsetX;
        data.offsetY = this.offsetY;
        data.scale = this.scale;

        try {
            // The directory is created first because opening the writer fails when the parent
            // folder is missing.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (IOException exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to save overlay preferences to {}", FILE, exception);
        }
    }

    TrackedCraftOverlayAnchor anchor() {
        return this.anchor;
    }

    void setAnchor(TrackedCraftOverlayAnchor anchor) {
        this.anchor = Objects.requireNonNullElse(anchor, TrackedCraftOverlayAnchor.TOP_CENTER);
    }

    double offsetX() {
        return this.offsetX;
    }

    void setOffsetX(double offsetX) {
        this.offsetX = Double.isFinite(offsetX) ? offsetX : 0.0D;
    }

    double offsetY() {
        return this.offsetY;
    }

    void setOffsetY(double offsetY) {
        this.offsetY = Double.isFinite(offsetY) ? offsetY : 0.0D;
    }

    float scale() {
        return this.scale;
    }

    void setScale(float scale) {
        this.scale = Float.isFinite(scale) && scale > 0.0F ? scale : DEFAULT_SCALE;
    }

    /**
     * Matches enum constant names exactly and case-sensitively, as save writes them; null, blank
     * or unknown names fall back to TOP_CENTER.
     */
    private static TrackedCraftOverlayAnchor parseAnchor(String rawAnchor) {
        if (rawAnchor == null || rawAnchor.isBlank()) {
            return TrackedCraftOverlayAnchor.TOP_CENTER;
        }

        try {
            return TrackedCraftOverlayAnchor.valueOf(rawAnchor);
        } catch (IllegalArgumentException exception) {
            return TrackedCraftOverlayAnchor.TOP_CENTER;
        }
    }

    /**
     * Mirror of the JSON layout. Its field initialisers supply values for keys absent from the
     * file, because Gson builds it through the no-argument constructor.
     */
    private static final class PreferencesData {
        private String anchor = TrackedCraftOverlayAnchor.TOP_CENTER.name();
        private double offsetX;
        private double offsetY;
        private float scale = DEFAULT_SCALE;
    }
}
