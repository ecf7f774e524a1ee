/*
 * Holds one sampled distant-terrain tile: its key, sea level and 324 node values (9 by 9 nodes,
 * four ints each), copied on construction; Key checks alignment and measures player distance.
 */
package dev.verdant.layers.lod;

/** One aligned 64..512 block distant-terrain tile sampled on a GRID x GRID node grid. */
public record LodTile(Key key, int seaLevel, int[] nodes) {
    public static final int GRID = 9, VALUES = GRID * GRID * 4;
    public LodTile { if (nodes.length != VALUES) throw new IllegalArgumentException("Invalid LOD tile size"); nodes = nodes.clone(); }

    public record Key(int x, int z, int width) {
        public boolean valid() {
            return width >= 64 && width <= 512 && Integer.bitCount(width) == 1
                    && Math.floorMod(x, width) == 0 && Math.floorMod(z, width) == 0
                    && Math.abs((long) x) <= 29_998_000L && Math.abs((long) z) <= 29_998_000L;
        }
        public double distanceSquared(double px, double pz) {
            // Distance to the nearest point of [x, x + width]; zero when the point lies inside.
            double dx = Math.max(Math.max(x - px, px - (x + width)), 0);
            double dz = Math.max(Math.max(z - pz, pz - (z + width)), 0);
            return dx * dx + dz * dz;
        }
    }
}
