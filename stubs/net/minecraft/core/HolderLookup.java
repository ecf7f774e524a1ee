// Stand-in for Minecraft (written from this mod's callers): registry lookups; the mod only passes Provider along.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider { }
}
