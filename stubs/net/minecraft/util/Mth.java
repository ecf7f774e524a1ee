// Stand-in for Minecraft (written from this mod's callers): small number helpers.
package net.minecraft.util;

public final class Mth {
    private Mth() { }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }
    public static int floor(float value) { return (int) Math.floor(value); }
}
