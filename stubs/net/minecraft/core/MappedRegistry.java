// Stand-in for Minecraft (written from this mod's callers): the one Registry implementation, in registration order.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * This class also does the work of the game's defaulted registry. With a default key, getKey, get
 * and byId fall back to that key's entry for unknown input. In the game, only the defaulted
 * subclass does this, not MappedRegistry itself.
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    /** Returned by get/getKey/byId for unknown entries (vanilla's defaulted registries), or null. */
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, T> byLocation = new HashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final List<T> byId = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    /**
     * This stub accepts registrations at any time, with no freeze check. The game's registry
     * throws once it has been frozen.
     */
    public synchronized T register(ResourceLocation id, T value) {
        if (byLocation.containsKey(id)) throw new IllegalStateException("Adding duplicate key '" + id + "' to registry " + key.location());
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry " + key.location());
        byLocation.put(id, value);
        byValue.put(value, id);
        toId.put(value, byId.size());
        byId.add(value);
        onAdd(id, value);
        return value;
    }

    /** Called after each registration (NeoForge's registry callbacks). */
    protected void onAdd(ResourceLocation id, T value) { }

    @Override public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? defaultKey : id;
    }

    @Override public T get(ResourceLocation id) {
        T value = id == null ? null : byLocation.get(id);
        return value == null && defaultKey != null ? byLocation.get(defaultKey) : value;
    }

    @Override public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(id); }

    @Override public int getId(T value) {
        Integer id = value == null ? null : toId.get(value);
        return id == null ? -1 : id;
    }

    @Override public T byId(int id) {
        return id >= 0 && id < byId.size() ? byId.get(id) : get(defaultKey);
    }

    @Override public Iterator<T> iterator() { return byId.iterator(); }

    @Override public String toString() { return "Registry[" + key.location() + "]"; }
}
