// Stand-in for Minecraft (written from this mod's callers): the client's copy of a world.
package net.minecraft.client.multiplayer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, int minBuildHeight, int maxBuildHeight, Holder<Biome> biome) {
        super(dimension, true, minBuildHeight, maxBuildHeight, biome);
    }
}
