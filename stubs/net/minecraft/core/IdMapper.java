// Stand-in for Minecraft (written from this mod's callers): numbers values in the order they are added.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IdMapper<T> implements Iterable<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public synchronized void add(T value) {
        ids.put(value, values.size());
        values.add(value);
    }

    /** -1 when absent. */
    public synchronized int getId(T value) { return ids.getOrDefault(value, -1); }
    public synchronized T byId(int id) { return id >= 0 && id < values.size() ? values.get(id) : null; }
    public synchronized int size() { return values.size(); }
    @Override public synchronized Iterator<T> iterator() { return List.copyOf(values).iterator(); }
}
