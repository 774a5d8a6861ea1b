// Stand-in for Minecraft's Level: a world with its dimension, height range, difficulty, time, biome and registries.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Difficulty;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(ResourceLocation.withDefaultNamespace("dimension"), ResourceLocation.withDefaultNamespace("overworld"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final Holder<Biome> biome;
    /**
     * The difficulty is fixed at normal here. In the game it comes from the world's settings and
     * can change.
     */
    private final Difficulty difficulty = Difficulty.NORMAL;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess, Holder<Biome> biome) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.biome = biome;
    }

    public abstract RecipeManager getRecipeManager();

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    /**
     * Here every position gives the same biome, unlike the game, which looks up the biome at the
     * given position.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return biome;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }
}
