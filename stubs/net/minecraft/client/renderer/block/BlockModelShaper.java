// Stand-in for Minecraft (written from this mod's callers): the model id of a block state: block id and "name=value,..." variant.
package net.minecraft.client.renderer.block;

import java.util.StringJoiner;

import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BlockModelShaper {
    public static ModelResourceLocation stateToModelLocation(BlockState state) {
        StringJoiner variant = new StringJoiner(",");
        state.getValues().forEach((property, value) -> variant.add(property.getName() + "=" + name(property, value)));
        return new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), variant.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) { return property.getName((T) value); }
}
