// Stand-in for Minecraft (written from this mod's callers): shape construction and plain box tests.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));
    private static final VoxelShape EMPTY = new VoxelShape(List.of());

    private Shapes() { }

    public static VoxelShape block() { return BLOCK; }
    public static VoxelShape empty() { return EMPTY; }

    public static VoxelShape box(double x0, double y0, double z0, double x1, double y1, double z1) {
        if (x0 >= x1 || y0 >= y1 || z0 >= z1) return EMPTY;
        return x0 == 0 && y0 == 0 && z0 == 0 && x1 == 1 && y1 == 1 && z1 == 1 ? BLOCK : new VoxelShape(List.of(new AABB(x0, y0, z0, x1, y1, z1)));
    }

    public static VoxelShape create(AABB b) { return box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        List<AABB> boxes = new ArrayList<>(first.boxes);
        for (VoxelShape s : others) boxes.addAll(s.boxes);
        return boxes.isEmpty() ? EMPTY : new VoxelShape(boxes);
    }

    /** True when either shape fills its whole side facing the other: a's side d or b's opposite side. */
    public static boolean blockOccudes(VoxelShape a, VoxelShape b, net.minecraft.core.Direction d) { return fillsSide(a, d) || fillsSide(b, d.getOpposite()); }

    private static boolean fillsSide(VoxelShape shape, net.minecraft.core.Direction side) {
        for (AABB box : shape.boxes) {
            boolean fills = side.getAxisDirection() == net.minecraft.core.Direction.AxisDirection.POSITIVE ? box.max(side.getAxis()) >= 1 : box.min(side.getAxis()) <= 0;
            for (var axis : net.minecraft.core.Direction.Axis.values()) if (axis != side.getAxis()) fills &= box.min(axis) <= 0 && box.max(axis) >= 1;
            if (fills) return true;
        }
        return false;
    }

    /** Only AND is asked for by the mod: true when any box of one overlaps a box of the other. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op != BooleanOp.AND) throw new UnsupportedOperationException(op.name());
        for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.intersects(y)) return true;
        return false;
    }
}
