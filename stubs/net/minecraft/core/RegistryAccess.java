// Stand-in for Minecraft (written from this mod's callers): the registries of a running server, its own plus the built-in ones.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    /** The built-in registries alone, for a world made without a server. */
    public static final RegistryAccess BUILT_IN = new RegistryAccess();
    private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

    public RegistryAccess(Registry<?>... own) {
        for (Registry<?> registry : own) registries.put(registry.key(), registry);
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) registry = BuiltInRegistries.REGISTRY.get(key.location());
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }
}
