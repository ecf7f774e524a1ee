/*
 * Maps vanilla terrain blocks to material name strings. ADDITIONS lists extra material names in a
 * fixed order. The static initializer then builds the block-to-name table from fixed base entries
 * plus every addition. material() resolves a block state to its name, using a layer block's own
 * material first, and ice() groups the three ice names.
 */
package dev.verdant.layers;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Terrain material names and the vanilla blocks they stand for. */
public final class TerrainMaterials {

    /** Additional material names mapped to their vanilla full blocks, in insertion order. */
    public static final Map<String, Block> ADDITIONS;

    /**
     * Keyed by block identity, filled once in the static block and read-only afterwards.
     */
    private static final Map<Block, String> NAMES;

    static {
        // A LinkedHashMap keeps insertion order, so iterating ADDITIONS follows this listing.
        LinkedHashMap<String, Block> additions = new LinkedHashMap<>();
        additions.put("terracotta", Blocks.TERRACOTTA);
        additions.put("white_terracotta", Blocks.WHITE_TERRACOTTA);
        additions.put("orange_terracotta", Blocks.ORANGE_TERRACOTTA);
        additions.put("magenta_terracotta", Blocks.MAGENTA_TERRACOTTA);
        additions.put("light_blue_terracotta", Blocks.LIGHT_BLUE_TERRACOTTA);
        additions.put("yellow_terracotta", Blocks.YELLOW_TERRACOTTA);
        additions.put("lime_terracotta", Blocks.LIME_TERRACOTTA);
        additions.put("pink_terracotta", Blocks.PINK_TERRACOTTA);
        additions.put("gray_terracotta", Blocks.GRAY_TERRACOTTA);
        additions.put("light_gray_terracotta", Blocks.LIGHT_GRAY_TERRACOTTA);
        additions.put("cyan_terracotta", Blocks.CYAN_TERRACOTTA);
        additions.put("purple_terracotta", Blocks.PURPLE_TERRACOTTA);
        additions.put("blue_terracotta", Blocks.BLUE_TERRACOTTA);
        additions.put("brown_terracotta", Blocks.BROWN_TERRACOTTA);
        additions.put("green_terracotta", Blocks.GREEN_TERRACOTTA);
        additions.put("red_terracotta", Blocks.RED_TERRACOTTA);
        additions.put("black_terracotta", Blocks.BLACK_TERRACOTTA);
        additions.put("granite", Blocks.GRANITE);
        additions.put("diorite", Blocks.DIORITE);
        additions.put("andesite", Blocks.ANDESITE);
        additions.put("deepslate", Blocks.DEEPSLATE);
        additions.put("tuff", Blocks.TUFF);
        additions.put("calcite", Blocks.CALCITE);
        additions.put("dripstone_block", Blocks.DRIPSTONE_BLOCK);
        additions.put("sandstone", Blocks.SANDSTONE);
        additions.put("red_sandstone", Blocks.RED_SANDSTONE);
        // The name snow maps to the full snow block.
        additions.put("snow", Blocks.SNOW_BLOCK);
        additions.put("ice", Blocks.ICE);
        additions.put("packed_ice", Blocks.PACKED_ICE);
        additions.put("blue_ice", Blocks.BLUE_ICE);
        additions.put("obsidian", Blocks.OBSIDIAN);
        additions.put("crying_obsidian", Blocks.CRYING_OBSIDIAN);
        additions.put("netherrack", Blocks.NETHERRACK);
        additions.put("soul_sand", Blocks.SOUL_SAND);
        additions.put("soul_soil", Blocks.SOUL_SOIL);
        additions.put("basalt", Blocks.BASALT);
        additions.put("smooth_basalt", Blocks.SMOOTH_BASALT);
        additions.put("blackstone", Blocks.BLACKSTONE);
        additions.put("end_stone", Blocks.END_STONE);
        additions.put("amethyst_block", Blocks.AMETHYST_BLOCK);
        additions.put("magma_block", Blocks.MAGMA_BLOCK);
        additions.put("crimson_nylium", Blocks.CRIMSON_NYLIUM);
        additions.put("warped_nylium", Blocks.WARPED_NYLIUM);
        additions.put("mossy_cobblestone", Blocks.MOSSY_COBBLESTONE);
        additions.put("cobblestone", Blocks.COBBLESTONE);
        // The read-only view is published here, while the local map is still read below to fill
        // NAMES.
        ADDITIONS = Collections.unmodifiableMap(additions);

        // IdentityHashMap compares block keys by reference rather than by equals.
        IdentityHashMap<Block, String> names = new IdentityHashMap<>();
        names.put(Blocks.GRASS_BLOCK, "grass");
        names.put(Blocks.DIRT, "dirt");
        names.put(Blocks.DIRT_PATH, "dirt_path");
        names.put(Blocks.COARSE_DIRT, "coarse_dirt");
        names.put(Blocks.ROOTED_DIRT, "rooted_dirt");
        names.put(Blocks.PODZOL, "podzol");
        names.put(Blocks.MYCELIUM, "mycelium");
        names.put(Blocks.MOSS_BLOCK, "moss");
        names.put(Blocks.SAND, "sand");
        names.put(Blocks.RED_SAND, "red_sand");
        names.put(Blocks.GRAVEL, "gravel");
        names.put(Blocks.MUD, "mud");
        names.put(Blocks.CLAY, "clay");
        names.put(Blocks.STONE, "stone");
        names.put(Blocks.FARMLAND, "farmland");
        // Additions go in after the base entries, so a block listed in both would take the
        // addition's name; none of the blocks here appear in both.
        additions.forEach((name, block) -> names.put(block, name));
        NAMES = Collections.unmodifiableMap(names);
    }

    private TerrainMaterials() {
    }

    /** Returns the material name of this block state, or null for building layers and unknown blocks. */
    public static String material(BlockState state) {
        // Checked before TerrainLayerBlock, so a building layer returns null even if it also
        // passes the next test.
        if (state.getBlock() instanceof BuildingLayerBlock) return null;
        if (state.getBlock() instanceof TerrainLayerBlock layer) return layer.material;
        // Plain vanilla blocks resolve through NAMES, and any block not listed gives null.
        return NAMES.get(state.getBlock());
    }

    /** Returns whether a material name is one of the ice materials. */
    public static boolean ice(String name) {
        // Comparing from the constant side makes a null name return false.
        return "ice".equals(name) || "packed_ice".equals(name) || "blue_ice".equals(name);
    }
}
