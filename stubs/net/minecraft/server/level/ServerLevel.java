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
    private MinecraftServer server;

    /** An Overworld: build heights -64 to 320, a temperate biome with rain. */
    public ServerLevel() { this(Level.OVERWORLD, Holder.direct(new Biome(0.8F, true))); }

    public ServerLevel(ResourceKey<Level> dimension, Holder<Biome> biome) { super(dimension, false, -64, 320, biome); }

    /** An Overworld of the given server. */
    public ServerLevel(MinecraftServer server) {
        this();
        this.server = server;
    }

    @Override public ServerLevel getLevel() { return this; }
    /** The server the world belongs to; null for a world made without one. */
    public MinecraftServer getServer() { return server; }
    public ServerChunkCache getChunkSource() { return chunkSource; }
    public int getSeaLevel() { return 63; }

    /** One game tick: time moves on and due block ticks run. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        runScheduledTicks();
    }
}
