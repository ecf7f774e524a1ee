// Stand-in for Minecraft (written from this mod's callers): one step of chunk generation: the status it reaches and the neighbours it needs.
package net.minecraft.world.level.chunk.status;

import java.util.ArrayList;
import java.util.List;

/**
 * directDependencies.get(r) is the status this step needs r chunks away; accumulatedDependencies
 * adds what those steps need in turn. blockStateWriteRadius is how far out it may write blocks.
 */
public record ChunkStep(ChunkStatus targetStatus, ChunkDependencies directDependencies,
        ChunkDependencies accumulatedDependencies, int blockStateWriteRadius) {

    /** Collects a step's needs (the game's builder; the stand-in builds no pyramid with it). */
    public static class Builder {
        private final List<ChunkStatus> direct = new ArrayList<>();
        private int blockStateWriteRadius = -1;

        /** Needs the status at every distance up to the radius; a later status at a distance wins. */
        public Builder addRequirement(ChunkStatus required, int radius) {
            for (int r = 0; r <= radius; r++) {
                if (r == direct.size()) direct.add(required);
                else if (!direct.get(r).isOrAfter(required)) direct.set(r, required);
            }
            return this;
        }

        public Builder blockStateWriteRadius(int radius) {
            blockStateWriteRadius = radius;
            return this;
        }
    }
}
