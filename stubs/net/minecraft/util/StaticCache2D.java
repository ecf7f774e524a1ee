// Stand-in for Minecraft (written from this mod's callers): a square of values around a centre (a parameter type only).
package net.minecraft.util;

public final class StaticCache2D<T> {
}
