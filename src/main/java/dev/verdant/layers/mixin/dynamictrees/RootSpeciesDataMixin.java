/*
 * Adds a list of layer material names to the block entity of rooty soil. The list records which
 * materials a mixed layer column had before roots replaced it. geostep$setSlices stores an
 * immutable copy, marks the entity dirty, refreshes its model data and sends a full block update.
 * The list is saved as a string list under "GeostepLayers" only when it is not empty. Loading
 * keeps at most 8 names, and only names found in VerdantLayers.LAYERS. An empty list means the
 * block carries no mixed layers, which the decay and tree code check for.
 */
package dev.verdant.layers.mixin.dynamictrees;

import dev.verdant.layers.VerdantLayers;
import dev.verdant.layers.compat.LayeredRoot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.dtteam.dynamictrees.block.soil.SpeciesBlockEntity", remap = false)
public abstract class RootSpeciesDataMixin extends BlockEntity implements LayeredRoot.Data {
    /**
     * Starts empty, so entities that were never given slices save nothing and report no mixed
     * data.
     */
    @Unique private List<String> geostep$slices = List.of();

    protected RootSpeciesDataMixin(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public List<String> geostep$slices() {
        return geostep$slices;
    }

    @Override
    public void geostep$setSlices(List<String> slices) {
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // affect the stored one. It throws on null elements.
        geostep$slices = List.copyOf(slices);
        setChanged();
        requestModelDataUpdate();
        // The level is null before the entity is placed, so only placed entities send an update.
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Inject(method = "saveAdditional", at = @At("TAIL"))
    private void saveCap(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        // Nothing is written for an empty list. On load, getList returns an empty list for the
        // missing key, so the round trip gives back an empty list.
        if (!geostep$slices.isEmpty()) {
            var list = new ListTag();
            for (var material : geostep$slices)
                list.add(StringTag.valueOf(material));
            tag.put("GeostepLayers", list);
        }
    }

    @Inject(method = "loadAdditional", at = @At("TAIL"))
    private void loadCap(CompoundTag tag, HolderLookup.Provider registries, CallbackInfo ci) {
        var loaded = new ArrayList<String>();
        var list = tag.getList("GeostepLayers", Tag.TAG_STRING);

        // Only the first 8 entries are looked at. Unknown names are dropped and later names move
        // up, so ["a", "unknown", "c"] loads as ["a", "c"].
        for (int i = 0; i < Math.min(8, list.size()); i++) {
            if (VerdantLayers.LAYERS.containsKey(list.getString(i)))
                loaded.add(list.getString(i));
        }
        geostep$slices = List.copyOf(loaded);
        requestModelDataUpdate();
        // On the client, UPDATE_CLIENTS asks for the block to be re-rendered with the newly loaded
        // slices.
        if (level != null && level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }
}
