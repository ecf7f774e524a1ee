// Stand-in for Minecraft (written from this mod's callers): a registry of values by id and by number.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    ResourceLocation getKey(T value);

    T get(ResourceLocation id);

    boolean containsKey(ResourceLocation id);

    /** Number of the value in registration order, -1 when absent. */
    int getId(T value);

    T byId(int id);

    default T getOrThrow(ResourceKey<T> key) {
        if (!containsKey(key.location())) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return get(key.location());
    }

    static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        ((MappedRegistry<? super T>) registry).register(id, value);
        return value;
    }
}
