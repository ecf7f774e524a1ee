// Stand-in for Minecraft (written from this mod's callers): a reference to a registered value.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    /** A holder of a value that is in no registry. */
    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> { }
}
