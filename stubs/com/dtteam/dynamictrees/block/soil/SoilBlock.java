// Stand-in for Dynamic Trees (written from this mod's callers): rooty soil, standing for its primitive soil block.
package com.dtteam.dynamictrees.block.soil;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class SoilBlock extends Block {
    public static final BooleanProperty IS_VARIANT = BooleanProperty.create("is_variant");
    private final Block primitiveSoilBlock;

    public SoilBlock(Properties properties, Block primitiveSoilBlock) {
        super(properties);
        this.primitiveSoilBlock = primitiveSoilBlock;
        registerDefaultState(defaultBlockState().setValue(IS_VARIANT, false));
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(IS_VARIANT); }

    public Block getPrimitiveSoilBlock() { return primitiveSoilBlock; }
}
