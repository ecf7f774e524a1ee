// Stand-in for Minecraft (written from this mod's callers): the world-generation steps of a chunk, in order.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    public static final ChunkStatus EMPTY = new ChunkStatus("empty", 0);
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    /**
     * Indices 2, 9 and 10 are skipped, since the game gives them to steps this stub leaves out.
     */
    public static final ChunkStatus BIOMES = new ChunkStatus("biomes", 3);
    public static final ChunkStatus NOISE = new ChunkStatus("noise", 4);
    public static final ChunkStatus SURFACE = new ChunkStatus("surface", 5);
    public static final ChunkStatus CARVERS = new ChunkStatus("carvers", 6);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 7);
    public static final ChunkStatus INITIALIZE_LIGHT = new ChunkStatus("initialize_light", 8);
    public static final ChunkStatus FULL = new ChunkStatus("full", 11);
    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) { this.name = name; this.index = index; }

    public int getIndex() { return index; }
    public boolean isOrAfter(ChunkStatus other) { return index >= other.index; }
    public boolean isBefore(ChunkStatus other) { return index < other.index; }
    @Override public String toString() { return name; }
}
