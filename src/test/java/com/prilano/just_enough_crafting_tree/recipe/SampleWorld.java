/*
 * Shared fixture for the recipe tests. freshConfigDir points the mod's config at a new folder,
 * load reads the sample pack, and join builds a client with an 854x480 window at GUI scale 2 and
 * joins an overworld level on the pack's registries and recipe manager. stack and item look up
 * default-namespace items.
 */
package com.prilano.just_enough_crafting_tree.recipe;

import com.mojang.blaze3d.platform.Window;

import com.prilano.just_enough_crafting_tree.PlatformServices;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import standin.host.DataPack;

/** The sample data pack on the class path, joined as a singleplayer world the way the game does. */
final class SampleWorld {
    private SampleWorld() {
    }

    /** A new config dir under target/: the recipe cache writes on its own thread, after a test's temp dir may be gone. */
    static Path freshConfigDir() throws IOException {
        // target/test-config is created if absent, and each call adds a new, uniquely named folder
        // inside it.
        Path config = Files.createTempDirectory(Files.createDirectories(Path.of("target", "test-config")), "config");
        PlatformServices.setConfigDirSupplier(() -> config);
        return config;
    }

    static DataPack load() {
        try {
            // Climbs three levels from data/minecraft/recipe to reach the pack root; a bad
            // resource URI is rethrown unchecked.
            return DataPack.load(Path.of(SampleWorld.class.getResource("/data/minecraft/recipe").toURI()).getParent().getParent().getParent());
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static Minecraft join(DataPack pack) {
        Minecraft minecraft = new Minecraft(new Window(854, 480, 2), pack.resources());
        minecraft.joinWorld(new ClientLevel(Level.OVERWORLD, new DimensionType(-64, 384), pack.registryAccess(),
                new Holder.Direct<>(new Biome()), pack.recipeManager()), new LocalPlayer());
        return minecraft;
    }

    static ItemStack stack(String id, int count) {
        return new ItemStack(item(id), count);
    }

    static Item item(String id) {
        // withDefaultNamespace puts the id under minecraft, so "stick" means minecraft:stick.
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(id));
    }
}
