/*
 * Shows a VoxelChunk to the game's model, culling, tint and light code as a BlockAndTintGetter
 * taking world positions. Positions become chunk-local cells, scaled by step, and only cells from
 * -2 to 17 on each axis read from the chunk. Anything outside reads as air with full sky light and
 * no block light.
 */
package dev.verdant.layers.client.lod;

import dev.verdant.layers.lod.VoxelChunk;

import java.util.concurrent.CancellationException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;

final class VoxelView implements BlockAndTintGetter {
    final VoxelChunk chunk;
    final int step;
    final int originX;
    final int originZ;
    private final Registry<Biome> biomes;

    VoxelView(VoxelChunk chunk, int step) {
        this.chunk = chunk;
        this.step = step;
        originX = chunk.x() * 16;
        originZ = chunk.z() * 16;
        ClientLevel level = Minecraft.getInstance().level;
        // Without a client level there is no biome registry, so construction is cancelled.
        if (level == null) throw new CancellationException();
        biomes = level.registryAccess().registryOrThrow(Registries.BIOME);
    }

    /**
     * e.g. origin 160, step 2 and world X 165 give cell 10.
     */
    int x(BlockPos pos) { return (pos.getX() - originX) * step; }
    int z(BlockPos pos) { return (pos.getZ() - originZ) * step; }

    boolean inside(BlockPos pos) {
        return x(pos) >= -2 && x(pos) < 18 && z(pos) >= -2 && z(pos) < 18;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return inside(pos)
                ? Block.stateById(chunk.state(x(pos), pos.getY(), z(pos))) : Blocks.AIR.defaultBlockState();
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // Voxel data holds no block entities.
        return null;
    }
    /**
     * Height and minimum Y come from the chunk, so vertical range queries match its stored rows.
     */
    @Override public int getHeight() { return chunk.height(); }
    @Override public int getMinBuildHeight() { return chunk.minY(); }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // Fixed per-face shading is returned, with no level lighting behind it.
        if (!shade) return 1f;
        return switch (direction) {
            case DOWN -> 0.5f;
            case UP -> 1f;
            case NORTH, SOUTH -> 0.8f;
            case WEST, EAST -> 0.6f;
        };
    }

    /**
     * No light engine exists; light is answered only through getBrightness.
     */
    @Override public LevelLightEngine getLightEngine() { return null; }

    @Override
    public int getBrightness(LightLayer layer, BlockPos pos) {
        int packed = inside(pos)
                ? chunk.brightness(x(pos), pos.getY(), z(pos)) : 0xf0;
        return layer == LightLayer.SKY ? packed >> 4 : packed & 15;
    }

    @Override
    public int getRawBrightness(BlockPos pos, int skyDarken) {
        // e.g. block 3, sky 15 and darkening 11 give 4.
        return Math.max(getBrightness(LightLayer.BLOCK, pos),
                getBrightness(LightLayer.SKY, pos) - skyDarken);
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        Biome biome = biomes.byId(chunk.biome(x(pos), pos.getY(), z(pos)));
        // A biome id missing from the registry yields a fixed color.
        if (biome == null) return 0x7FB238;
        return resolver.getColor(biome, originX + x(pos), originZ + z(pos));
    }
}
