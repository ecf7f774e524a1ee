package dev.verdant.layers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** Building material names for player-placed layers and the vanilla blocks they stand for. */
public final class BuildingMaterials {

    /**
     * Names mapped to their vanilla full blocks, in insertion order. No name may be a terrain
     * material name: VerdantLayers.addBuilding fails on a clash.
     */
    public static final Map<String, Block> ADDITIONS;

    static {
        LinkedHashMap<String, Block> additions = new LinkedHashMap<>();
        additions.put("oak_planks", Blocks.OAK_PLANKS);
        additions.put("bricks", Blocks.BRICKS);
        additions.put("stone_bricks", Blocks.STONE_BRICKS);
        additions.put("glass", Blocks.GLASS);
        ADDITIONS = Collections.unmodifiableMap(additions);
    }

    private BuildingMaterials() {
    }

    /**
     * The base block's properties with the same layer settings as terrain layers. A see-through base
     * gets fresh properties with its colour and sound instead of a full copy, as ice does in
     * VerdantLayers.add, so its layers still hide the faces behind them like every layer.
     */
    public static BlockBehaviour.Properties properties(String material, Block baseBlock) {
        var properties = transparent(material)
                ? BlockBehaviour.Properties.of().mapColor(baseBlock.defaultMapColor())
                        .sound(baseBlock.defaultBlockState().getSoundType())
                : BlockBehaviour.Properties.ofFullCopy(baseBlock);
        return properties.strength(0.5F).forceSolidOn().randomTicks();
    }

    /** Whether the material's block can be seen through; terrain names and unknown names give false. */
    public static boolean transparent(String material) {
        return ADDITIONS.get(material) instanceof TransparentBlock;
    }
}
