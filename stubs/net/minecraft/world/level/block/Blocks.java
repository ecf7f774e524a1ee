// Stand-in for Minecraft (written from this mod's callers): the vanilla blocks the mod names, in their plainest form.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air().noCollission().replaceable()));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER).noCollission().replaceable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().noCollission().replaceable().liquid()));
    public static final Block BUBBLE_COLUMN = register("bubble_column", new BubbleColumnBlock(Properties.of().noCollission().replaceable().liquid()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().mapColor(MapColor.DIRT)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().mapColor(MapColor.DIRT)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().mapColor(MapColor.DIRT)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block MUD = register("mud", new Block(Properties.of().mapColor(MapColor.DIRT)));
    public static final Block CLAY = register("clay", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND)));
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of().mapColor(MapColor.SAND)));
    public static final Block TERRACOTTA = register("terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block WHITE_TERRACOTTA = register("white_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block ORANGE_TERRACOTTA = register("orange_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block MAGENTA_TERRACOTTA = register("magenta_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block LIGHT_BLUE_TERRACOTTA = register("light_blue_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block YELLOW_TERRACOTTA = register("yellow_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block LIME_TERRACOTTA = register("lime_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block PINK_TERRACOTTA = register("pink_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block GRAY_TERRACOTTA = register("gray_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block LIGHT_GRAY_TERRACOTTA = register("light_gray_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block CYAN_TERRACOTTA = register("cyan_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block PURPLE_TERRACOTTA = register("purple_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block BLUE_TERRACOTTA = register("blue_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block BROWN_TERRACOTTA = register("brown_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block GREEN_TERRACOTTA = register("green_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block RED_TERRACOTTA = register("red_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block BLACK_TERRACOTTA = register("black_terracotta", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block GRANITE = register("granite", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block DIORITE = register("diorite", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block TUFF = register("tuff", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block CALCITE = register("calcite", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block DRIPSTONE_BLOCK = register("dripstone_block", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block SANDSTONE = register("sandstone", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block RED_SANDSTONE = register("red_sandstone", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(Properties.of().mapColor(MapColor.ICE)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(Properties.of().mapColor(MapColor.ICE)));
    public static final Block OBSIDIAN = register("obsidian", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block SOUL_SAND = register("soul_sand", new Block(Properties.of().mapColor(MapColor.SAND)));
    public static final Block SOUL_SOIL = register("soul_soil", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block BASALT = register("basalt", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block SMOOTH_BASALT = register("smooth_basalt", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block BLACKSTONE = register("blackstone", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block END_STONE = register("end_stone", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block CRIMSON_NYLIUM = register("crimson_nylium", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block WARPED_NYLIUM = register("warped_nylium", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block BRICKS = register("bricks", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of()));
    public static final Block OAK_LEAVES = register("oak_leaves", new LeavesBlock(Properties.of().noOcclusion()));
    public static final Block COAL_ORE = register("coal_ore", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block DIAMOND_ORE = register("diamond_ore", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW).noCollission()));
    public static final Block BRAIN_CORAL_BLOCK = register("brain_coral_block", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block GRASS_BLOCK = register("grass_block", new SpreadingSnowyDirtBlock(Properties.of().mapColor(MapColor.GRASS).randomTicks()));
    public static final Block MYCELIUM = register("mycelium", new SpreadingSnowyDirtBlock(Properties.of().randomTicks()));
    public static final Block FARMLAND = register("farmland", new FarmBlock(Properties.of().mapColor(MapColor.DIRT).randomTicks()));
    public static final Block DIRT_PATH = register("dirt_path", new DirtPathBlock(Properties.of().mapColor(MapColor.DIRT)));
    public static final Block MAGMA_BLOCK = register("magma_block", new MagmaBlock(Properties.of()));
    public static final Block ICE = register("ice", new IceBlock(Properties.of().mapColor(MapColor.ICE).friction(0.98F).randomTicks().noOcclusion()));
    public static final Block FROSTED_ICE = register("frosted_ice", new IceBlock(Properties.of().mapColor(MapColor.ICE).friction(0.98F).noOcclusion()));
    public static final Block GLASS = register("glass", new TransparentBlock(Properties.of().noOcclusion().sound(SoundType.GLASS)));
    public static final Block SNOW = register("snow", new SnowLayerBlock(Properties.of().mapColor(MapColor.SNOW)));
    public static final Block SHORT_GRASS = register("short_grass", new TallGrassBlock(Properties.of().mapColor(MapColor.PLANT).noCollission().replaceable()));
    public static final Block DANDELION = register("dandelion", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollission()));
    public static final Block POPPY = register("poppy", new FlowerBlock(Properties.of().mapColor(MapColor.PLANT).noCollission()));
    public static final Block ROSE_BUSH = register("rose_bush", new DoublePlantBlock(Properties.of().mapColor(MapColor.PLANT).noCollission()));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new BambooSaplingBlock(Properties.of().mapColor(MapColor.PLANT)));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(Properties.of().mapColor(MapColor.PLANT)));
    public static final Block TORCH = register("torch", new BaseTorchBlock(Properties.of().noCollission()));
    public static final Block CANDLE = register("candle", new CandleBlock(Properties.of().noOcclusion()));
    public static final Block WHITE_WOOL = register("white_wool", new Block(Properties.of()));
    public static final Block WHITE_CARPET = register("white_carpet", new CarpetBlock(Properties.of()));
    public static final Block OAK_FENCE = register("oak_fence", new FenceBlock(Properties.of().noOcclusion()));

    public static final Block SEAGRASS = register("seagrass", new SeagrassBlock(Properties.of().mapColor(MapColor.WATER).noCollission().replaceable()));
    public static final Block KELP = register("kelp", new KelpBlock(Properties.of().mapColor(MapColor.WATER).noCollission()));
    public static final Block KELP_PLANT = register("kelp_plant", new KelpPlantBlock(Properties.of().mapColor(MapColor.WATER).noCollission()));

    private Blocks() { }

    private static <B extends Block> B register(String name, B block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(name), block);
    }
}
