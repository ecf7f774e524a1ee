// Stand-in for Minecraft (written from this mod's callers): a named tag; its members are bound in code, not loaded from data.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static final Map<TagKey<?>, Set<Object>> MEMBERS = new ConcurrentHashMap<>();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Adds a value to this tag, as the game's tag data would. */
    public void bind(T value) { MEMBERS.computeIfAbsent(this, key -> ConcurrentHashMap.newKeySet()).add(value); }

    public boolean contains(T value) { return MEMBERS.getOrDefault(this, Set.of()).contains(value); }
}
