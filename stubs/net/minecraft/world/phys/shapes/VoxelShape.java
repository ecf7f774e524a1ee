// Stand-in for Minecraft (written from this mod's callers): a shape kept as a list of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps the given boxes as they are, in order, even overlapping ones, unlike Minecraft's
 * VoxelShape, a voxel grid whose toAabbs returns merged boxes.
 */
public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = List.copyOf(boxes); }

    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }

    public double min(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> b.min(axis)).min().orElse(Double.POSITIVE_INFINITY);
    }

    public double max(Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> b.max(axis)).max().orElse(Double.NEGATIVE_INFINITY);
    }

    public AABB bounds() {
        if (isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        return new AABB(min(Direction.Axis.X), min(Direction.Axis.Y), min(Direction.Axis.Z), max(Direction.Axis.X), max(Direction.Axis.Y), max(Direction.Axis.Z));
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return isEmpty() ? this : new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    /** The nearest point where the segment from..to meets one of the boxes placed at pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        BlockHitResult nearest = null;
        double nearestT = Double.POSITIVE_INFINITY;
        for (AABB box : boxes) {
            AABB placed = box.move(pos);
            double enter = Double.NEGATIVE_INFINITY, exit = 1;
            Direction face = Direction.UP;
            for (Direction.Axis axis : Direction.Axis.values()) {
                double start = from.get(axis), length = to.get(axis) - start;
                if (length == 0) { if (start < placed.min(axis) || start > placed.max(axis)) exit = -1; continue; }
                double t0 = (placed.min(axis) - start) / length, t1 = (placed.max(axis) - start) / length;
                if (t0 > t1) { double t = t0; t0 = t1; t1 = t; }
                if (t0 > enter) { enter = t0; face = Direction.get(length > 0 ? Direction.AxisDirection.NEGATIVE : Direction.AxisDirection.POSITIVE, axis); }
                exit = Math.min(exit, t1);
            }
            double t = Math.max(enter, 0);
            if (t <= exit && t < nearestT) {
                nearestT = t;
                nearest = new BlockHitResult(from.add(to.subtract(from).scale(t)), face, pos, enter < 0);
            }
        }
        return nearest;
    }

    /**
     * Shapes with the same box list count as equal here, whereas Minecraft's VoxelShape keeps
     * identity equality.
     */
    @Override public boolean equals(Object o) { return o instanceof VoxelShape s && s.boxes.equals(boxes); }
    @Override public int hashCode() { return boxes.hashCode(); }
    @Override public String toString() { return "VoxelShape" + boxes; }
}
