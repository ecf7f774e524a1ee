// Stand-in for Minecraft (written from this mod's callers): a reference to a registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    /** A holder of a value that is in no registry. */
    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    /** Whether this is the registered value of that key; a direct holder has none. */
    default boolean is(net.minecraft.resources.ResourceKey<T> key) { return false; }

    record Direct<T>(T value) implements Holder<T> { }

    /** A holder of a value registered under a key. */
    record Reference<T>(net.minecraft.resources.ResourceKey<T> key, T value) implements Holder<T> {
        @Override public boolean is(net.minecraft.resources.ResourceKey<T> key) { return this.key == key; }
    }
}
