// Stand-in for Minecraft (written from this mod's callers): a ray from one point to another and what it may hit.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from, to;
    private final CollisionContext collisionContext;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, CollisionContext collisionContext) {
        this.from = from;
        this.to = to;
        this.collisionContext = collisionContext;
    }

    public Vec3 getFrom() { return from; }
    public Vec3 getTo() { return to; }
    /** The outline of the block, the only kind of shape a ray is asked to hit. */
    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) { return state.getShape(level, pos, collisionContext); }

    public enum Block { OUTLINE }
    public enum Fluid { NONE }
}
