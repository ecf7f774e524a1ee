/*
 * An ordered list of terrain-layer material keys, one per slice, is validated in the compact
 * constructor. Both the serialization Codec and the network StreamCodec build instances through
 * that constructor, so an invalid list is reported as an error instead of producing a record. On
 * the wire, materials travel as block registry ids rather than as strings.
 */
package dev.verdant.layers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.level.block.Block;

/**
 * The terrain materials of a layer preset, one per slice; between one and
 * eight registered materials.
 */
public record LayerConfiguration(List<String> materials) {
    public LayerConfiguration {
        // Copying first makes the stored list unmodifiable and throws on null elements before the
        // size and key checks run.
        materials = List.copyOf(materials);
        if (materials.isEmpty() || materials.size() > 8
                || materials.stream().anyMatch(material -> !VerdantLayers.LAYERS.containsKey(material)))
            throw new IllegalArgumentException("A layer preset needs 1–8 registered terrain materials");
    }

    /**
     * listOf(1, 8) rejects wrong lengths at codec level. The constructor's
     * IllegalArgumentException, such as for an unknown key, becomes a DataResult error instead of
     * escaping.
     */
    public static final Codec<LayerConfiguration> CODEC = Codec.STRING.listOf(1, 8).comapFlatMap(materials -> {
        try {
            return DataResult.success(new LayerConfiguration(materials));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(exception::getMessage);
        }
    }, LayerConfiguration::materials);

    public static final StreamCodec<RegistryFriendlyByteBuf, LayerConfiguration> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public LayerConfiguration decode(RegistryFriendlyByteBuf buffer) {
                    // Length is one unsigned byte, matching encode's writeByte. It always fits
                    // because at most 8 materials are allowed.
                    int height = buffer.readUnsignedByte();
                    if (height < 1 || height > 8)
                        throw new DecoderException("Invalid layer preset height");

                    List<String> materials = new ArrayList<>(height);
                    for (int i = 0; i < height; i++) {
                        Block block = BuiltInRegistries.BLOCK.byId(buffer.readVarInt());
                        // Ids that decode to a non-layer block or to the mixed layer block are
                        // rejected, since neither names a single material.
                        if (!(block instanceof TerrainLayerBlock layer)
                                || layer instanceof MixedTerrainLayerBlock)
                            throw new DecoderException("Invalid layer preset material");
                        materials.add(layer.material);
                    }
                    return new LayerConfiguration(materials);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, LayerConfiguration value) {
                    buffer.writeByte(value.materials.size());
                    for (String material : value.materials)
                        buffer.writeVarInt(BuiltInRegistries.BLOCK.getId(
                                VerdantLayers.LAYERS.get(material).get()));
                }
            };
}
