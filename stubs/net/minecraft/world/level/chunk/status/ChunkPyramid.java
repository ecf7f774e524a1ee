// Stand-in for Minecraft (written from this mod's callers): the chain of generation steps.
package net.minecraft.world.level.chunk.status;

public final class ChunkPyramid {
    /** The stand-in host generates no chunks, so it builds no pyramid of steps. */
    public static final ChunkPyramid GENERATION_PYRAMID = new ChunkPyramid();

    private ChunkPyramid() { }

    public ChunkStep getStepTo(ChunkStatus status) {
        throw new UnsupportedOperationException("The stand-in host has no chunk generation pyramid");
    }
}
