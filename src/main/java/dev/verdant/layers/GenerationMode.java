package dev.verdant.layers;

import java.util.Locale;

/**
 * How many extra threads run the SURFACE and CARVERS steps of new chunks (see ParallelGeneration).
 * Stored in config/geostep-integrations.properties and read once at start-up, so a change needs a
 * restart. Loads no Minecraft class.
 */
public enum GenerationMode {
    /** No executor: every step runs where the game runs it. */
    OFF,
    /** Half of the spare processors, for playing while the world generates. */
    BALANCED,
    /** Every spare processor, for pre-generating or dedicated servers. */
    MAXIMUM;

    /** Each worker holds a chunk's noise and profile buffers at once; less heap than this per worker risks running out. */
    private static final long HEAP_PER_WORKER = 512L << 20;

    /** Suffix of the lang keys geostep.settings.threading.<key> and .tooltip, and the value saved in the file. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Worker count for this machine; 0 means no executor. C2ME already runs chunk generation in
     * parallel, so a second executor would only compete with it. One processor always stays free
     * for the server thread, and the heap bounds the count.
     */
    public int workers(boolean c2me, int processors, long maxMemoryBytes) {
        int spare = processors - 1;
        if (this == OFF || c2me || spare < 1) return 0;
        int wanted = this == MAXIMUM ? spare : Math.max(1, spare / 2);
        return (int) Math.min(wanted, maxMemoryBytes / HEAP_PER_WORKER);
    }

    /** Shown in log lines and reports. */
    @Override
    public String toString() {
        return key();
    }
}
