package dev.verdant.layers;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/** Holds the slice materials of a mixed stack, from bottom to top. */
public final class MixedLayerEntity extends BlockEntity {
    /** The slices as handed to the block model. */
    public static final ModelProperty<List<String>> SLICES = new ModelProperty<>();
    private List<String> slices = List.of();

    public MixedLayerEntity(BlockPos position, BlockState state) {
        super(VerdantLayers.MIXED_ENTITY.get(), position, state);
    }

    /** The stored slices as an immutable list; the same instance until they change. */
    public List<String> slices() {
        return slices;
    }

    /** Stores a copy, marks the entity for saving and sends the change to clients. */
    public void setSlices(List<String> slices) {
        this.slices = List.copyOf(slices);
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag list = new ListTag();
        slices.forEach(material -> list.add(StringTag.valueOf(material)));
        tag.put("slices", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        ListTag list = tag.getList("slices", Tag.TAG_STRING);
        List<String> loaded = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            loaded.add(list.getString(i));
        }
        slices = List.copyOf(loaded);
        // A client receiving new slices redraws the stack.
        requestModelDataUpdate();
    }

    /** Clients get the slices with the chunk and with every block update. */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public ModelData getModelData() {
        return ModelData.builder().with(SLICES, slices).build();
    }
}
