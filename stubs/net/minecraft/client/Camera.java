// Stand-in for Minecraft (written from this mod's callers): the camera: where it is, where it looks, what it is in.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Vector3f forwards = new Vector3f(0, 0, 1);
    private FogType fluid = FogType.NONE;

    public Vec3 getPosition() { return position; }
    public void setPosition(Vec3 position) { this.position = position; }
    /** The unit vector it looks along (held, not copied). */
    public Vector3f getLookVector() { return forwards; }
    public FogType getFluidInCamera() { return fluid; }
    public void setFluidInCamera(FogType fluid) { this.fluid = fluid; }
}
