// Stand-in for Minecraft (written from this mod's callers): a world of chunks created on demand, all air at first.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final int minBuildHeight, maxBuildHeight;
    private final Holder<Biome> defaultBiome;
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final PriorityQueue<ScheduledTick> ticks = new PriorityQueue<>();
    public final RandomSource random = RandomSource.create(0);
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, int minBuildHeight, int maxBuildHeight, Holder<Biome> defaultBiome) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = maxBuildHeight;
        this.defaultBiome = defaultBiome;
    }

    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean isClientSide() { return isClientSide; }
    @Override public int getMinBuildHeight() { return minBuildHeight; }
    @Override public int getMaxBuildHeight() { return maxBuildHeight; }
    public Holder<Biome> defaultBiome() { return defaultBiome; }
    public RandomSource getRandom() { return random; }
    public long getGameTime() { return gameTime; }
    public DamageSources damageSources() { return new DamageSources(); }
    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.BUILT_IN; }

    public LevelChunk getChunk(int x, int z) { return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(key))); }
    /** Every chunk of the stand-in world is loaded, whatever status is asked for. */
    @Override public LevelChunk getChunk(int x, int z, net.minecraft.world.level.chunk.status.ChunkStatus status, boolean required) { return getChunk(x, z); }
    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    public boolean isInWorldBounds(BlockPos pos) { return !isOutsideBuildHeight(pos.getY()); }

    @Override public BlockState getBlockState(BlockPos pos) { return getChunkAt(pos).getBlockState(pos); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return getChunkAt(pos).getBlockEntity(pos); }
    public void removeBlockEntity(BlockPos pos) { getChunkAt(pos).removeBlockEntity(pos); }
    @Override public Holder<Biome> getBiome(BlockPos pos) { return getChunkAt(pos).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2); }
    @Override public int getHeight(Heightmap.Types type, int x, int z) { return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15) + 1; }

    /**
     * Sets the block, lets the new block react to its placement and, unless the flags say the shape
     * is known, lets the six neighbours update their shapes to it.
     */
    @Override public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos.getY())) return false;
        BlockState old = getChunkAt(pos).setBlockState(pos, state, false);
        if (old == null) return false;
        if (!isClientSide) state.onPlace(this, pos, old, false);
        if ((flags & 16) == 0) {
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                BlockState neighbour = getBlockState(next);
                BlockState updated = neighbour.updateShape(direction.getOpposite(), state, this, next, pos);
                if (updated != neighbour) setBlock(next, updated, (flags & ~Block.UPDATE_NEIGHBORS) | 16);
            }
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }
    /** The stand-in has no neighbour reactions beyond shapes: nothing listens for a neighbour change. */
    public void updateNeighborsAt(BlockPos pos, Block block) { }
    /** The stand-in has no clients to send the change to. */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState state, int flags) { }

    @Override public void scheduleTick(BlockPos pos, Block block, int delay) { ticks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay)); }
    @Override public void scheduleTick(BlockPos pos, Fluid fluid, int delay) { ticks.add(new ScheduledTick(pos.immutable(), fluid, gameTime + delay)); }

    /** Runs the block ticks that are due by the current game time; fluids do not flow in the stand-in. */
    protected void runScheduledTicks() {
        while (!ticks.isEmpty() && ticks.peek().due <= gameTime) {
            ScheduledTick tick = ticks.poll();
            BlockState state = getBlockState(tick.pos);
            if (tick.type instanceof Block block && state.is(block) && this instanceof net.minecraft.server.level.ServerLevel server) {
                state.tick(server, tick.pos, random);
            }
        }
    }

    /** The stand-in has no weather: it never rains. */
    public boolean isRainingAt(BlockPos pos) { return false; }

    public boolean addFreshEntity(Entity entity) { return entities.add(entity); }
    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /** The stand-in traces no rays through block shapes. */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        throw new UnsupportedOperationException("The stand-in host traces no rays");
    }

    /** True when no entity other than the asking one stands inside the state's collision shape at the position. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        for (AABB box : state.getCollisionShape(this, pos, context).move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            for (Entity entity : entities) if (entity != context.getEntity() && entity.getBoundingBox().intersects(box)) return false;
        }
        return true;
    }

    /** The stand-in has no sound device. */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { }
    /** The stand-in has no game-event listeners. */
    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) { }

    private record ScheduledTick(BlockPos pos, Object type, long due) implements Comparable<ScheduledTick> {
        @Override public int compareTo(ScheduledTick other) { return Long.compare(due, other.due); }
    }
}
