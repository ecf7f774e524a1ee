// Stand-in for Minecraft (written from this mod's callers): the game's clock.
package net.minecraft;

public final class Util {
    private Util() { }

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
