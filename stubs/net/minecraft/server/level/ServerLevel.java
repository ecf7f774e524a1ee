// Stand-in for Minecraft (written from this mod's callers): a server world with no generator; chunks start as air.
package net.minecraft.server.level;

import java.util.function.BooleanSupplier;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;

public class ServerLevel extends Level implements WorldGenLevel {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final MinecraftServer server = new MinecraftServer();

    /** An Overworld: build heights -64 to 320, a temperate biome with rain. */
    public ServerLevel() { this(Level.OVERWORLD, Holder.direct(new Biome(0.8F, true))); }

    public ServerLevel(ResourceKey<Level> dimension, Holder<Biome> biome) { super(dimension, false, -64, 320, biome); }

    @Override public ServerLevel getLevel() { return this; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public MinecraftServer getServer() { return server; }
    /** The generator's biome at a quart position: the stand-in world has its one biome everywhere. */
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) { return defaultBiome(); }
    public int getSeaLevel() { return 63; }

    /** One game tick: time moves on and due block ticks run. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        runScheduledTicks();
    }
}
