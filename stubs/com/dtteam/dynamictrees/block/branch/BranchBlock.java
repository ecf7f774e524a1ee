// Stand-in for Dynamic Trees (written from this mod's callers): a branch block, its radius kept in its state.
package com.dtteam.dynamictrees.block.branch;

import com.dtteam.dynamictrees.tree.Family;

import java.util.Optional;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Stores the branch radius, 1 to 32, in block state, and takes the primitive log from its family.
 */
public class BranchBlock extends Block {
    public static final IntegerProperty RADIUS = IntegerProperty.create("radius", 1, 32);
    private final Family family;

    public BranchBlock(Properties properties, Family family) {
        super(properties);
        this.family = family;
    }

    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) { builder.add(RADIUS); }

    public int getRadius(BlockState state) { return state.getValue(RADIUS); }
    public Family getFamily() { return family; }
    public Optional<Block> getPrimitiveLog() { return family.getPrimitiveLog(); }
}
