package dev.verdant.layers;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A layer of a building material. It behaves as any layer when placed, but world generation never
 * treats it as terrain: TerrainMaterials gives it no material name.
 */
public class BuildingLayerBlock extends TerrainLayerBlock {
    public BuildingLayerBlock(String material, BlockBehaviour.Properties properties) {
        super(material, properties);
    }

    @Override protected MapCodec<? extends Block> codec() {
        return simpleCodec(properties -> new BuildingLayerBlock(material, properties));
    }
}
