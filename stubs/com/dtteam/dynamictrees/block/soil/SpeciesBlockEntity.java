// Stand-in for Dynamic Trees (written from this mod's callers): the block entity of a rooty soil, keeping its species.
package com.dtteam.dynamictrees.block.soil;

import com.dtteam.dynamictrees.tree.species.Species;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SpeciesBlockEntity extends BlockEntity {
    public static final BlockEntityType<SpeciesBlockEntity> TYPE = BlockEntityType.Builder.<SpeciesBlockEntity>of(SpeciesBlockEntity::new).build(null);
    private Species species = Species.NULL_SPECIES;

    public SpeciesBlockEntity(BlockPos pos, BlockState state) { super(TYPE, pos, state); }

    public Species getSpecies() { return species; }
    public void setSpecies(Species species) {
        this.species = species;
        setChanged();
    }
}
