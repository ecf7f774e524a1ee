// Stand-in for Minecraft (written from this mod's callers): a server world with no generator; chunks start as air.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ServerLevel extends Level implements WorldGenLevel {
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final List<ServerPlayer> players = new ArrayList<>();
    private MinecraftServer server;

    /** An Overworld: build heights -64 to 320, a temperate biome with rain. */
    public ServerLevel() { this(Level.OVERWORLD, Holder.direct(new Biome(0.8F, true))); }

    public ServerLevel(ResourceKey<Level> dimension, Holder<Biome> biome) { super(dimension, false, -64, 320, biome); }

    /** An Overworld of that server. */
    public ServerLevel(MinecraftServer server) { this(); this.server = server; }

    @Override public ServerLevel getLevel() { return this; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public int getSeaLevel() { return 63; }
    public MinecraftServer getServer() { return server; }
    /** The generator's biome at a quart position: the stand-in world has its one biome everywhere. */
    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) { return defaultBiome(); }
    @Override public RegistryAccess registryAccess() { return server == null ? super.registryAccess() : server.registryAccess(); }
    /** The players in this level. */
    public List<ServerPlayer> players() { return players; }
    public LevelLightEngine getLightEngine() { return lightEngine; }

    /** Stored light; a section without stored light is open sky and dark to block light. */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        DataLayer data = lightEngine.getLayerListener(layer).getDataLayerData(SectionPos.of(pos));
        return data == null ? (layer == LightLayer.SKY ? 15 : 0) : data.get(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** One game tick: time moves on and due block ticks run. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        runScheduledTicks();
    }
}
