/*
 * Saves the recipe candidates for each item as a JSON file and reads them back. Files live under a
 * directory named by a digest of the loaded recipe ids, the item count and a JEI flag, so a
 * different recipe set uses a different directory. write converts candidates into plain holder
 * objects on the calling thread, then queues the disk work on one shared background thread, which
 * writes a temporary file and moves it over the target. read returns null when a file is missing,
 * unreadable or of another format version. Otherwise it rebuilds item stacks and components from
 * registry ids and drops any that no longer resolve.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.prilano.just_enough_crafting_tree.JustEnoughCraftingTree;
import com.prilano.just_enough_crafting_tree.PlatformServices;
import com.prilano.just_enough_crafting_tree.util.ItemStacks;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;

public final class RecipePersistentCache {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final int FORMAT_VERSION = 10;
    /**
     * One daemon thread runs the queued writes one at a time in submission order, so two writes
     * for the same item never run at once, and the thread does not keep the JVM alive on its own.
     */
    private static final ExecutorService WRITE_EXECUTOR = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "JECT Recipe Cache Writer");
        thread.setDaemon(true);
        return thread;
    });

    private final Path cacheRoot;

    private RecipePersistentCache(Path cacheRoot) {
        this.cacheRoot = cacheRoot;
    }

    /**
     * The fingerprint becomes the last directory name, so entries written under one recipe set are
     * never looked up under another.
     */
    public static RecipePersistentCache create(RecipeManager recipeManager, boolean hasJei) {
        String fingerprint = fingerprint(recipeManager, hasJei);
        Path root = PlatformServices.getConfigDir().resolve("just_enough_crafting_tree_recipe_cache");
        return new RecipePersistentCache(root.resolve(fingerprint));
    }

    public List<RecipeCandidate> read(Item item) {
        Path file = fileFor(item);
        // Null means no usable entry; a file with the current version but an empty candidate list
        // yields an empty list instead.
        if (!Files.exists(file)) return null;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            CacheFile cacheFile = GSON.fromJson(reader, CacheFile.class);
            if (cacheFile == null || cacheFile.formatVersion != FORMAT_VERSION) return null;
            List<RecipeCandidate> candidates = deserialize(cacheFile.candidates);
            return List.copyOf(candidates);
        } catch (IOException | RuntimeException exception) {
            JustEnoughCraftingTree.LOGGER.warn("Failed to read recipe cache entry {}", file, exception);
            return null;
        }
    }

    public void write(Item item, List<RecipeCandidate> candidates) {
        // Null or empty lists are never written, so an empty result is never cached.
        if (candidates == null || candidates.isEmpty()) return;
        Path file = fileFor(item);
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        CacheFile cacheFile = new CacheFile();
        cacheFile.formatVersion = FORMAT_VERSION;
        // Conversion happens here, before queueing, so the background task only reads the holder
        // objects built from the candidates at this moment.
        cacheFile.candidates = serialize(candidates);
        WRITE_EXECUTOR.execute(() -> writeSerialized(file, temp, cacheFile));
    }

    private static void writeSerialized(Path file, Path temp, CacheFile cacheFile) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(temp, StandardCharsets.UTF_8)) {
                GSON.toJson(cacheFile, writer);
            }
            try {
                // Moving the finished temporary file over the target lets a reader see the old
                // file or the new one rather than a half-written one; if the file system cannot
                // move atomically, a plain replacing move is used.
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Any I/O failure removes the temporary file when possible and is only logged, so the
            // caller never sees the error.
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
                // Cleanup is best-effort.
            }
            JustEnoughCraftingTree.LOGGER.warn("Failed to write recipe cache entry {}", file, exception);
        }
    }

    private Path fileFor(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // The namespace becomes a directory and the path plus .json becomes the file name; a path
        // containing '/' yields nested directories, which createDirectories in writeSerialized
        // creates.
        return cacheRoot.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }

    private List<CachedRecipeCandidate> serialize(List<RecipeCandidate> candidates) {
        List<CachedRecipeCandidate> serialized = new ArrayList<>(candidates.size());
        for (RecipeCandidate candidate : candidates) {
            if (candidate == null) continue;
            CachedRecipeCandidate entry = new CachedRecipeCandidate();
            entry.label = candidate.label();
            entry.outputCount = candidate.outputCount();
            entry.outputSlots = serializeSlots(candidate.outputSlots());
            entry.inputSlots = serializeSlots(candidate.inputSlots());
            entry.stationSlots = serializeSlots(candidate.stationSlots());
            entry.methodKey = candidate.methodKey();
            entry.methodGroup = candidate.methodGroup();
            entry.methodLabel = candidate.methodLabel();
            serialized.add(entry);
        }
        return serialized;
    }

    private List<CachedRecipeSlot> serializeSlots(List<RecipeSlot> slots) {
        List<CachedRecipeSlot> serialized = new ArrayList<>(slots.size());
        for (RecipeSlot slot : slots) {
            CachedRecipeSlot entry = new CachedRecipeSlot();
            entry.countPerCraft = slot.countPerCraft();
            entry.options = new ArrayList<>(slot.options().size());
            entry.components = new ArrayList<>(slot.components().size());
            // Only the registry id of each non-empty option is written, so the stack's count and
            // any other stack data are not stored; options whose key lookup returns null are
            // skipped.
            for (ItemStack option : slot.options()) {
                if (option.isEmpty()) continue;
                ResourceLocation id = BuiltInRegistries.ITEM.getKey(option.getItem());
                if (id != null) entry.options.add(id.toString());
            }
            for (RecipeComponent component : slot.components()) {
                entry.components.add(serializeComponent(component));
            }
            serialized.add(entry);
        }
        return serialized;
    }

    private CachedRecipeComponent serializeComponent(RecipeComponent component) {
        CachedRecipeComponent serialized = new CachedRecipeComponent();
        // A null component still produces an entry filled with the holder defaults, and that entry
        // reads back as an UNKNOWN component with ingredient uid "unknown", because that uid is
        // not blank.
        if (component == null) return serialized;
        serialized.type = component.type().name();
        serialized.ingredientTypeUid = component.ingredientTypeUid();
        serialized.ingredientUid = component.ingredientUid();
        serialized.displayName = component.displayName();
        serialized.amount = component.amount();
        serialized.data = component.data();
        ItemStack displayStack = component.displayStack();
        if (!displayStack.isEmpty()) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(displayStack.getItem());
            if (id != null) serialized.displayItemId = id.toString();
        }
        return serialized;
    }

    private List<RecipeCandidate> deserialize(List<CachedRecipeCandidate> cachedCandidates) {
        if (cachedCandidates == null || cachedCandidates.isEmpty()) return List.of();
        List<RecipeCandidate> candidates = new ArrayList<>(cachedCandidates.size());
        for (CachedRecipeCandidate cached : cachedCandidates) {
            // Entries without a label are dropped; outputCount is raised to at least 1, so a
            // stored 0 or an absent value reads back as 1.
            if (cached == null || cached.label == null) continue;
            List<RecipeSlot> outputSlots = deserializeSlots(cached.outputSlots);
            List<RecipeSlot> inputSlots = deserializeSlots(cached.inputSlots);
            List<RecipeSlot> stationSlots = deserializeSlots(cached.stationSlots);
            candidates.add(new RecipeCandidate(cached.label, Math.max(1, cached.outputCount), outputSlots,
                inputSlots, stationSlots, null,
                cached.methodKey, cached.methodGroup, cached.methodLabel));
        }
        return candidates;
    }

    private List<RecipeSlot> deserializeSlots(List<CachedRecipeSlot> cachedSlots) {
        if (cachedSlots == null || cachedSlots.isEmpty()) return List.of();
        List<RecipeSlot> slots = new ArrayList<>(cachedSlots.size());
        for (CachedRecipeSlot cached : cachedSlots) {
            if (cached == null) continue;
            List<ItemStack> options = deserializeOptions(cached.options);
            List<RecipeComponent> components = deserializeComponents(cached.components);
            // When components survive but no option does, the options are rebuilt from the
            // components through RecipeSlot.fromComponents; with no components the slot is built
            // from its options alone.
            if (!components.isEmpty()) {
                if (options.isEmpty()) options = RecipeSlot.fromComponents(components).options();
                slots.add(new RecipeSlot(options, Math.max(1, cached.countPerCraft), components));
            } else {
                slots.add(new RecipeSlot(options, Math.max(1, cached.countPerCraft)));
            }
        }
        return slots;
    }

    private List<ItemStack> deserializeOptions(List<String> cachedOptions) {
        if (cachedOptions == null || cachedOptions.isEmpty()) return List.of();
        List<ItemStack> options = new ArrayList<>(cachedOptions.size());
        for (String rawId : cachedOptions) {
            Item item = parseItem(rawId);
            // Ids that fail to parse or are absent from the item registry are dropped, so options
            // for removed items disappear instead of failing the whole read.
            if (item == null) continue;
            options.add(ItemStacks.singleCopy(new ItemStack(item)));
        }
        return List.copyOf(options);
    }

    private List<RecipeComponent> deserializeComponents(List<CachedRecipeComponent> cachedComponents) {
        if (cachedComponents == null || cachedComponents.isEmpty()) return List.of();
        List<RecipeComponent> components = new ArrayList<>(cachedComponents.size());
        for (CachedRecipeComponent cached : cachedComponents) {
            RecipeComponent component = deserializeComponent(cached);
            // One unreadable component empties the whole list, so deserializeSlots then builds
            // that slot from its options alone rather than from a partial component list.
            if (component == null) return List.of();
            components.add(component);
        }
        return List.copyOf(components);
    }

    private RecipeComponent deserializeComponent(CachedRecipeComponent cached) {
        // A missing, null or blank ingredient uid makes the component unreadable.
        if (cached == null || cached.ingredientUid == null || cached.ingredientUid.isBlank()) return null;
        RecipeComponentType type;
        try {
            // A type name that is unknown or null falls back to UNKNOWN; valueOf throws
            // NullPointerException for null, which this catch also covers.
            type = RecipeComponentType.valueOf(cached.type);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            type = RecipeComponentType.UNKNOWN;
        }
        Item displayItem = parseItem(cached.displayItemId);
        ItemStack displayStack = displayItem == null ? ItemStack.EMPTY : new ItemStack(displayItem);
        return new RecipeComponent(type, cached.ingredientTypeUid, cached.ingredientUid,
            cached.displayName, Math.max(1, cached.amount), cached.data, displayStack);
    }

    private static Item parseItem(String rawId) {
        if (rawId == null || rawId.isBlank()) return null;
        ResourceLocation id = ResourceLocation.tryParse(rawId);
        // containsKey is checked first, so an unknown id gives null rather than whatever get
        // returns for a missing key.
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
    }

    /**
     * Hashes the format version, the item registry size, the JEI flag, the recipe count and each
     * recipe id in the manager's iteration order, so a change to any of these gives a new
     * directory name. If hashing throws, a shorter name is built from the version, the item count
     * and the flag only.
     */
    private static String fingerprint(RecipeManager recipeManager, boolean hasJei) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            update(digest, "format:" + FORMAT_VERSION);
            update(digest, "|itemCount:" + BuiltInRegistries.ITEM.size());
            update(digest, "|jei:" + hasJei);
            if (recipeManager != null) {
                update(digest, "|recipeCount:" + recipeManager.getRecipes().size());
                for (RecipeHolder<?> recipeEntry : recipeManager.getRecipes()) {
                    Object id = recipeId(recipeEntry);
                    if (id != null) {
                        update(digest, "|recipe:" + id);
                    }
                }
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException | RuntimeException | LinkageError exception) {
            return "fallback-" + FORMAT_VERSION + "-" + BuiltInRegistries.ITEM.size() + "-" + hasJei;
        }
    }

    /**
     * A recipe whose id lookup throws is left out of the digest, so it does not abort the whole
     * fingerprint.
     */
    private static Object recipeId(RecipeHolder<?> recipeEntry) {
        try {
            return recipeEntry.id();
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static void update(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // The mask is needed because >> sign-extends a negative byte: for byte -1, (-1 >> 4) &
            // 0xF is 15, so the byte becomes "ff"; forDigit yields lowercase letters.
            builder.append(Character.forDigit((value >> 4) & 0xF, 16));
            builder.append(Character.forDigit(value & 0xF, 16));
        }
        return builder.toString();
    }

    /**
     * The holder types mirror the JSON layout. Field initializers supply the value when a key is
     * absent, while an explicit null in the file still arrives as null, which the deserialize
     * methods check; a missing formatVersion reads as 0 and fails the version check.
     */
    private static final class CacheFile {
        private int formatVersion;
        private List<CachedRecipeCandidate> candidates = List.of();
    }

    private static final class CachedRecipeCandidate {
        private String label;
        private int outputCount;
        private List<CachedRecipeSlot> outputSlots = List.of();
        private List<CachedRecipeSlot> inputSlots = List.of();
        private List<CachedRecipeSlot> stationSlots = List.of();
        private String methodKey;
        private String methodGroup;
        private String methodLabel;
    }

    private static final class CachedRecipeSlot {
        private int countPerCraft = 1;
        private List<String> options = List.of();
        private List<CachedRecipeComponent> components = List.of();
    }

    private static final class CachedRecipeComponent {
        private String type = RecipeComponentType.UNKNOWN.name();
        private String ingredientTypeUid = "unknown";
        private String ingredientUid = "unknown";
        private String displayName = "Unknown";
        private int amount = 1;
        private String data = "";
        private String displayItemId;
    }
}
