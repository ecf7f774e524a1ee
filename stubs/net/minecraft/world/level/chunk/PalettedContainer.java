// Stand-in for Minecraft (written from this mod's callers): the 16x16x16 values of a section, kept in a plain array.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final Object[] values = new Object[4096];

    public PalettedContainer(T fill) { java.util.Arrays.fill(values, fill); }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) values[index(x, y, z)]; }

    @SuppressWarnings("unchecked")
    public T getAndSet(int x, int y, int z, T value) {
        int i = index(x, y, z);
        T old = (T) values[i];
        values[i] = value;
        return old;
    }

    @SuppressWarnings("unchecked")
    public boolean maybeHas(Predicate<T> test) {
        for (Object value : values) if (test.test((T) value)) return true;
        return false;
    }
}
