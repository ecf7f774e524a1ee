// Stand-in for Minecraft (written from this mod's callers): the four corners of each block face, counter-clockwise seen from outside, as indices into a bounds array ordered like Direction (min y, max y, min z, max z, min x, max x).
package net.minecraft.client.renderer;

import net.minecraft.core.Direction;

public enum FaceInfo {
    DOWN(corner(4, 0, 3), corner(4, 0, 2), corner(5, 0, 2), corner(5, 0, 3)),
    UP(corner(4, 1, 2), corner(4, 1, 3), corner(5, 1, 3), corner(5, 1, 2)),
    NORTH(corner(5, 1, 2), corner(5, 0, 2), corner(4, 0, 2), corner(4, 1, 2)),
    SOUTH(corner(4, 1, 3), corner(4, 0, 3), corner(5, 0, 3), corner(5, 1, 3)),
    WEST(corner(4, 1, 2), corner(4, 0, 2), corner(4, 0, 3), corner(4, 1, 3)),
    EAST(corner(5, 1, 3), corner(5, 0, 3), corner(5, 0, 2), corner(5, 1, 2));

    private final VertexInfo[] infos;

    FaceInfo(VertexInfo... infos) { this.infos = infos; }

    public static FaceInfo fromFacing(Direction facing) { return values()[facing.ordinal()]; }
    public VertexInfo getVertexInfo(int corner) { return infos[corner]; }

    private static VertexInfo corner(int x, int y, int z) { return new VertexInfo(x, y, z); }

    public static class VertexInfo {
        public final int xFace, yFace, zFace;

        VertexInfo(int xFace, int yFace, int zFace) {
            this.xFace = xFace;
            this.yFace = yFace;
            this.zFace = zFace;
        }
    }

    public static final class Constants {
        public static final int MIN_Y = 0, MAX_Y = 1, MIN_Z = 2, MAX_Z = 3, MIN_X = 4, MAX_X = 5;
    }
}
