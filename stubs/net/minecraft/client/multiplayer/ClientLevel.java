// Stand-in for Minecraft (written from this mod's callers): the client's copy of a world.
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    /**
     * This level keeps its own registries, holding a fresh biome registry. Minecraft's client
     * level takes them from its connection.
     */
    private final RegistryAccess registryAccess = new RegistryAccess(new MappedRegistry<>(Registries.BIOME));
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final DimensionSpecialEffects effects = new DimensionSpecialEffects();

    public ClientLevel(ResourceKey<Level> dimension, int minBuildHeight, int maxBuildHeight, Holder<Biome> biome) {
        super(dimension, true, minBuildHeight, maxBuildHeight, biome);
    }

    public RegistryAccess registryAccess() { return registryAccess; }
    public ClientChunkCache getChunkSource() { return chunkSource; }
    public DimensionSpecialEffects effects() { return effects; }
}
